/*
 * Holds process-wide settings and a cache of mail domains, reached through one lazily created
 * instance. Settings are read on first use from three config files: a file at a fixed location
 * that gives the install path, core.cfg (through CoreConfig) and smtp.cfg. Each getter checks
 * whether a field is still null to decide if its file needs reading. Domains and aliases live in
 * the SQLite table tbl_domain in data/domain.db: a row with f_real_idx -1 is a domain, and any
 * other row is an alias that points at a domain's f_idx. setDomainInfo loads these rows into two
 * maps that the lookups read, and the add, remove and modify methods write the table and update
 * the maps to match.
 */
package QuariRix.lib;

import QuariRix.admin.config.CoreConfig;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Env            // singleton 이다.
{
    private static volatile Env INSTANCE = null;        // 2 for volatile. 생성자의 초기화코드를 먼저 실행하고 메모리 할당하게 할 수 있다.

    /**
     * Static, so it keeps false until the first getInstance call parses the debug_mode system
     * property; a value that is not a number makes that call throw NumberFormatException.
     */
    static boolean m_bDebugMode = false;
    /**
     * Read once when the class loads; an empty string when the product_type property is not given.
     */
    final static String productType = System.getProperty("product_type", "");
    /**
     * Milliseconds east of UTC, fixed when the instance is made, so a daylight saving change later
     * in the process is not reflected.
     */
    static int tzOffset = 0;

    /**
     * Maps an alias name (exact case) to the name of the domain it resolves to; it holds only
     * aliases whose row has f_use=1 at load time.
     */
    Map<String, String> m_mapDomainAlias;
    /**
     * Keyed by the exact domain name; null means the cache is not loaded, and every lookup method
     * calls setDomainInfo when it sees null.
     */
    Map<String, Domain>   m_mapDomain = null;
    /**
     * Filled by setInstallPath; many paths here are built as this value followed directly by
     * "user/", "data/" and similar.
     */
    String m_strInstallPath = null;
    String m_strDefaultDomain = null;
    String m_strDefaultCharset = "UTF-8";
    /**
     * Still null until core.cfg has been read; readCoreCfg defaults it to EUC-KR.
     */
    String m_strDefaultEMLCharset = null;
    String m_strEncKey = null;
    int m_nPWType = 0;
    /**
     * This and the int and boolean fields below hold working defaults until readCoreCfg or
     * readSmtpCfg overwrites them.
     */
    int m_nUserEmlDirCnt = 100;
    int m_nHostSID = 1;

    /**
     * Null until smtp.cfg has been read; getQPath and getQCount use that null as their "not read
     * yet" test.
     */
    String m_strQPath = null;
    int m_nQCnt = 10;

    String bigfileRep = null;
    String m_strHostname = null;
    boolean m_bUseSaveText = false;
    int m_nMaxTextSize = 30000;

    public static Env getInstance()
    {
        if ( INSTANCE == null )
        {
            synchronized (Env.class) {      // 1 for synchronized. 멀티쓰레드 환경에서 동시에 접근할 시 오류를 방지하기 위해
                if ( INSTANCE == null )     // 4 for double checking. 호출마다 lock을 할 필요는 없다. null일 경우에만 동기화를 걸어준다.
                {
                    // The native library is loaded once per process, by the call that makes the
                    // instance.
                    System.loadLibrary("moreoemjni");
					// -Dproperty=value
                    m_bDebugMode = Integer.parseInt(System.getProperty("debug_mode", "0")) != 0;

                    // The offset is taken at the current instant, so it includes any daylight
                    // saving shift in force when the instance is made.
                    TimeZone tz = TimeZone.getDefault();
                    Calendar cal = GregorianCalendar.getInstance(tz);
                    tzOffset = tz.getOffset(cal.getTimeInMillis());
                    // Published last, so no thread sees the instance before the settings above,
                    // and a failed library load is tried again on the next call.
                    INSTANCE = new Env();
                }
            }
        }
        return INSTANCE;
    }

    public int getTimezoneOffset()
    {
        return tzOffset;
    }

    public boolean debugMode()
    {
        return m_bDebugMode;
    }

    public String getProductType()
    {
        return productType;
    }

    /**
     * The install path is resolved once and reused; a missing or empty install_path makes every
     * call throw until the file is fixed.
     */
    public String getInstallPath() throws Exception
    {
        if ( m_strInstallPath == null )
        {
            setInstallPath();
        }

        return m_strInstallPath;
    }

    public String getDefaultCharset() {
        return m_strDefaultCharset;
    }

    /**
     * Checks its own field; readCoreCfg always sets it, so core.cfg is read at most once through
     * this getter.
     */
    public String getDefaultEMLCharset() throws Exception {
        if ( m_strDefaultEMLCharset == null )
        {
            readCoreCfg();
        }

        return m_strDefaultEMLCharset;
    }

    public String getDefaultDomain() throws Exception
    {
        if ( m_strDefaultDomain == null )
        {
            readCoreCfg();
        }

        return m_strDefaultDomain;
    }

    public void setDefaultDomain(String name) throws Exception {
        if ( name.equalsIgnoreCase(getDefaultDomain()) )
        {
            return;
        }

        Domain domain = getDomain(name);
        domain.m_bDefault = true;

        // The old default is cleared only after the new one is flagged, then the choice is written
        // to core.cfg. An empty default (no default_domain in core.cfg) has nothing to clear.
        if ( m_strDefaultDomain.length() > 0 )
        {
            domain = getDomain(m_strDefaultDomain);
            domain.m_bDefault = false;
        }

        m_strDefaultDomain = name;

        ConfigFile config = new ConfigFile();
        config.open( m_strInstallPath + "/config/core.cfg");
        config.setValue("default_domain", name, true);
        config.save();
    }

    /**
     * readCoreCfg always gives the key a non-null value, so core.cfg is read only on the first
     * call here.
     */
    public String getEncKey() throws Exception
    {
        if ( m_strEncKey == null )
        {
            readCoreCfg();
        }

        return m_strEncKey;
    }

    /**
     * This getter and most below use m_strDefaultDomain as the "core.cfg loaded" marker;
     * readCoreCfg sets it to at least "", so core.cfg is read once even when no default domain is
     * configured.
     */
    public int getPWType() throws Exception
    {
        if ( m_strDefaultDomain == null )
        {
            readCoreCfg();
        }

        return m_nPWType;
    }

    public int getUserEmlDirCnt() throws Exception
    {
        if ( m_strDefaultDomain == null )
        {
            readCoreCfg();
        }

        return m_nUserEmlDirCnt;
    }

    public int getHostSID() throws Exception
    {
        if ( m_strDefaultDomain == null )
        {
            readCoreCfg();
        }

        return m_nHostSID;
    }

    public String getBigfileRep() throws Exception
    {
        if ( m_strDefaultDomain == null )
        {
            readCoreCfg();
        }

        return bigfileRep;
    }
    
    /**
     * Returns the queue directory from smtp.cfg with %INSTALL_PATH% expanded, always ending in
     * "/".
     */
    public String getQPath() throws Exception
    {
        if ( m_strQPath == null )
        {
            readSmtpCfg();
        }

        return m_strQPath;
    }
    
    public int getQCount() throws Exception
    {
        if ( m_strQPath == null )
        {
            readSmtpCfg();
        }

        return m_nQCnt;
    }
    
    public boolean useSaveText() throws Exception {
        if ( m_strDefaultDomain == null )
        {
            readCoreCfg();
        }

        return m_bUseSaveText;
    }
    
    public int getMaxTextSize() throws Exception {
        if ( m_strDefaultDomain == null )
        {
            readCoreCfg();
        }

        return m_nMaxTextSize;
    }

    /**
     * Returns the live cache map, not a copy, so changes made through it also change what
     * getDomain sees.
     */
    public Map<String, Domain> getDomainList() throws Exception
    {
        if (m_mapDomain == null)
        {
            setDomainInfo();
        }

        return m_mapDomain;
    }

    public enum EDomainOrder {
        NAME,
        DEFAULT,
        TIME
    }

    /**
     * Sorts a new list copied from the cache, so the map itself keeps its order; the list holds
     * the same Domain objects as the cache.
     */
    public List<Domain> getDomainList(EDomainOrder order, boolean bAsc) throws Exception
    {
        if ( m_mapDomain == null )
        {
            setDomainInfo();
        }

        List<Domain> listDomain = new ArrayList<Domain>(m_mapDomain.values());

        // Name order uses case-sensitive String.compareTo, so "B.com" sorts before "a.com".
        if ( order == EDomainOrder.NAME )
        {
            if ( bAsc )
            {
                Collections.sort(listDomain, new Comparator<Domain>() {
                    @Override
                    public int compare(Domain d1, Domain d2)
                    {
                        return d1.m_strName.compareTo(d2.m_strName);
                    }
                });
            }
            else
            {
                Collections.sort(listDomain, new Comparator<Domain>() {
                    @Override
                    public int compare(Domain d1, Domain d2)
                    {
                        return d2.m_strName.compareTo(d1.m_strName);
                    }
                });
            }
        }
        else if ( order == EDomainOrder.DEFAULT )
        {
            // Boolean ordering puts false before true, so ascending lists the default domain last
            // and descending lists it first; ties keep the map's iteration order because the sort
            // is stable.
            if ( bAsc )
            {
                Collections.sort(listDomain, new Comparator<Domain>() {
                    @Override
                    public int compare(Domain d1, Domain d2)
                    {
                        return (Boolean.valueOf(d1.m_bDefault)).compareTo(d2.m_bDefault);
                    }
                });
            }
            else
            {
                Collections.sort(listDomain, new Comparator<Domain>() {
                    @Override
                    public int compare(Domain d1, Domain d2)
                    {
                        return (Boolean.valueOf(d2.m_bDefault)).compareTo(d1.m_bDefault);
                    }
                });
            }
        }
        else
        {
            // TIME and any other value, including null, fall through to ordering by creation time
            // in milliseconds.
            if ( bAsc )
            {
                Collections.sort(listDomain, new Comparator<Domain>() {
                    @Override
                    public int compare(Domain d1, Domain d2)
                    {
                        return Long.compare(d1.m_Time, d2.m_Time);
                    }
                });
            }
            else
            {
                Collections.sort(listDomain, new Comparator<Domain>() {
                    @Override
                    public int compare(Domain d1, Domain d2)
                    {
                        return Long.compare(d2.m_Time, d1.m_Time);
                    }
                });
            }
        }

        return listDomain;
    }

    /**
     * Returns the cached Domain object, so callers that change its fields change the cache as
     * well.
     */
    public Domain getDomain(String strDomainName) throws Exception
    {
        Domain domain;
        if ( m_mapDomain == null )
        {
            setDomainInfo();
        }

        // Aliases resolve only one level, and the lookup is case-sensitive.
        if ( m_mapDomainAlias.containsKey(strDomainName) )
        {
            strDomainName = m_mapDomainAlias.get(strDomainName);
        }

        // The error message carries the resolved name, so an alias whose target is missing reports
        // the target's name.
        domain = m_mapDomain.get(strDomainName);
        if ( domain == null )
        {
            throw new Exception("No such domain[" + strDomainName + "]");
        }

        return domain;
    }

    /**
     * Writes a new domain row, copies the per-domain database template, then caches the Domain;
     * the cache changes only after both steps succeed.
     */
    public void addDomain(String strDomainName, String strPath, long nQuota, boolean bIDCaseIgnore) throws Exception
    {
        // An existing domain or alias with this name makes the call return without changes. The
        // domains are loaded first, so a failed load throws instead of counting as a free name.
        getDomainList();
        try {
            getDomain(strDomainName);
            return;
        } catch (Exception e) {}

        // Any quota below -1 is stored as -1; for example -5 becomes -1, while -1 and 0 are kept.
        if ( nQuota < -1 )
        {
            nQuota = -1;
        }
        Domain domain = new Domain();
        domain.m_strName = strDomainName;
        domain.m_strPath = strPath;
        if ( domain.m_strPath.length() == 0 )
        {
            // f_path is still written to the table as the caller's empty string, so setDomainInfo
            // rebuilds this same default path on the next load.
            domain.m_strPath = m_strInstallPath + "user/" + domain.m_strName + "/";
        }
        domain.m_strPath = Util.fixFileSeparator(domain.m_strPath);
        domain.m_nQuota = nQuota;
        domain.m_bIDCaseIgnore = bIDCaseIgnore;
        // Truncated to whole seconds to match setDomainInfo, which reads f_date_created in seconds
        // and multiplies by 1000; for example 1234567 ms becomes 1234000.
        domain.m_Time = System.currentTimeMillis() / 1000 * 1000;

        String strQry;
        Connection connection = null;
        Statement statement;

        try {
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + getInstallPath() +"data/domain.db");
            statement = connection.createStatement();
            statement.setQueryTimeout(10);

            strQry = "insert into tbl_domain (f_name, f_path, f_id_case_ignore, f_quota_mail) values ('"
                    + escapeSql(strDomainName) + "', '" + escapeSql(strPath) + "', "
                    + (bIDCaseIgnore ? 1 : 0) + ", " + nQuota + ")";
            statement.executeUpdate(strQry);
            // last_insert_rowid is scoped to the connection, so it must run on the same connection
            // as the insert to return this row's id.
            ResultSet rs = statement.executeQuery("select last_insert_rowid()");
            if ( rs.next() )
            {
                domain.m_nIdx = rs.getInt(1);
            }

            // Each domain gets its own database file, named after the domain and copied from the
            // DomainName.db template.
            Util.fileCopy(getInstallPath() + "data/DomainName.db", getInstallPath() + "data/" + strDomainName + ".db");

            connection.close();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException sqle) {
                throw sqle;
            }
        }

        m_mapDomain.put(strDomainName, domain);
    }

    /**
     * Adds an alias row that points at the named domain, unless the alias name is already taken by
     * a domain or alias.
     */
    public void addDomainAlias(String strDomainName, String strRealDomainName) throws Exception
    {
        getDomainList();
        try {
            getDomain(strDomainName);
            return;
        } catch (Exception e) {}

        String strQry;
        Connection connection = null;
        Statement statement;
        int nInserted = 0;

        try {
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + getInstallPath() + "data/domain.db");
            statement = connection.createStatement();
            statement.setQueryTimeout(10);

            // When no row is named strRealDomainName, the select yields no rows, so nothing is
            // inserted, no error is raised and the cache is left as it is.
            strQry = "insert into tbl_domain (f_name, f_real_idx) select '" + escapeSql(strDomainName) + "', "
                    + "f_idx from tbl_domain where f_name='" + escapeSql(strRealDomainName) + "'";
            nInserted = statement.executeUpdate(strQry);

            connection.close();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException sqle) {
                throw sqle;
            }
        }

        // The alias is cached under the given real domain name only when the insert actually found
        // that domain.
        if ( nInserted > 0 )
        {
            m_mapDomainAlias.put(strDomainName, strRealDomainName);
        }
    }

    /**
     * Removes a domain or an alias by name; the default domain is refused before anything changes.
     */
    public void removeDomain(String strDomainName) throws Exception
    {
        Domain domain = getDomain(strDomainName);
        if ( domain.m_bDefault )
        {
            throw new Exception("Default domain can not be removed");
        }

        // The name given matches the resolved domain's own name only when it is a real domain; an
        // alias resolves to a different name and takes the else branch.
        if ( domain.m_strName.equals(strDomainName) )
        {
            m_mapDomain.remove(strDomainName);
            File file = new File(getInstallPath() + "data/" + strDomainName + ".db");
            if (file.exists()) {
                file.delete();
            }
        }
        else
        {
            // Only the cache entry and the row with this exact name are removed; the table delete
            // below runs in both branches.
            m_mapDomainAlias.remove(strDomainName);
        }

        Connection connection = null;
        Statement statement;

        try {
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + getInstallPath() +"data/domain.db");
            statement = connection.createStatement();
            statement.setQueryTimeout(10);

            String strQry = "delete from tbl_domain where f_name='" + escapeSql(strDomainName) + "'";
            statement.executeUpdate(strQry);

            connection.close();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException sqle) {
                throw sqle;
            }
        }
    }

    /**
     * No lookup is done first, so an unknown name removes nothing and raises no error.
     */
    public void removeDomainAlias(String strDomainName) throws Exception {
        m_mapDomainAlias.remove(strDomainName);

        Connection connection = null;
        Statement statement;

        try {
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + getInstallPath() + "data/domain.db");
            statement = connection.createStatement();
            statement.setQueryTimeout(10);

            String strQry = "delete from tbl_domain where f_name='" + escapeSql(strDomainName) + "'";
            statement.executeUpdate(strQry);

            connection.close();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException sqle) {
                throw sqle;
            }
        }
    }

    /**
     * Builds one update statement from the fields that changed, updating the cached Domain as it
     * goes, and then runs the statement.
     */
    public void modifyDomain(String strDomainName, String strPath, boolean bIDCaseIgnore, long nQuota, boolean bUse) throws Exception
    {
        Domain domain = getDomain(strDomainName);
        if ( nQuota < -1 )
        {
            nQuota = -1;
        }

        // f_use is always written, so the update sets at least one column and its SET clause is
        // never empty.
        String strQry = "f_use = " + (bUse ? 1 : 0);
        // An alias row is only turned on or off; the real domain it resolves to is left as it is.
        boolean bAlias = !strDomainName.equals(domain.m_strName);
        // An empty path stands for the default user/<name>/ layout, so a domain already there
        // does not move.
        String strNewPath = strPath.length() == 0 ? getInstallPath() + "user/" + domain.m_strName + "/" : strPath;
        if ( !bAlias && !domain.m_strPath.equals(strNewPath) )
        {
            File file = new File(Util.fixFileSeparator(domain.m_strPath));
            File fileTo = new File(Util.fixFileSeparator(strNewPath));
            // A folder that cannot be moved, e.g. onto a taken path, stops the change before the
            // cache or the database is touched.
            if ( file.exists() && !file.renameTo(fileTo) )
            {
                throw new Exception("fail to rename " + domain.m_strPath + " -> " + strNewPath);
            }

            // The table gets the caller's raw path (empty for the default layout), while the cache
            // keeps the expanded path.
            strQry += ", f_path = '" + escapeSql(strPath) + "'";
            domain.m_strPath = strNewPath;
        }
        if ( !bAlias )
        {
            domain.m_bUse = bUse;
        }

        if ( !bAlias && domain.m_bIDCaseIgnore != bIDCaseIgnore )
        {
            strQry += ", f_id_case_ignore = " + (bIDCaseIgnore ? 1 : 0);
            domain.m_bIDCaseIgnore = bIDCaseIgnore;
        }

        if ( !bAlias && domain.m_nQuota != nQuota )
        {
            strQry += ", f_quota_mail = " + nQuota;
            domain.m_nQuota = nQuota;
        }

        // A disabled alias is dropped from the cache at once so it stops resolving; a disabled
        // domain stays cached with m_bUse false.
        if ( !bUse )
        {
            if ( bAlias )
            {
                m_mapDomainAlias.remove(strDomainName);
            }
        }

        Connection connection = null;
        Statement statement;

        try {
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + getInstallPath() + "data/domain.db");
            statement = connection.createStatement();
            statement.setQueryTimeout(10);

            // The WHERE clause uses the name as given, so for an alias only the alias row is
            // updated.
            strQry = "update tbl_domain set " + strQry + " where f_name='" + escapeSql(strDomainName) + "'";
            statement.executeUpdate(strQry);

            connection.close();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException sqle) {
                throw sqle;
            }
        }
    }

    /**
     * Reads the table directly instead of the cache, so disabled aliases are included; an unknown
     * domain makes the subselect yield NULL, which matches no row, so the list comes back empty.
     */
    public List<String> getDomainAlias(String strDomainName) throws Exception {
        List<String> listAlias = new ArrayList<String>();
        Connection connection = null;
        Statement statement;
        ResultSet rs;

        try {
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + getInstallPath() + "data/domain.db");
            statement = connection.createStatement();
            statement.setQueryTimeout(10);

            rs = statement.executeQuery("select f_name from tbl_domain where f_real_idx"
                    + "=(select f_idx from tbl_domain where f_name='" + escapeSql(strDomainName) + "')");
            while ( rs.next() )
            {
                listAlias.add(rs.getString(1));
            }

            connection.close();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException sqle) {
                throw sqle;
            }
        }

        return listAlias;
    }

    /**
     * Replaces all aliases of a domain: the old alias rows are deleted and one row is inserted per
     * entry, inside one exclusive transaction; an empty array just clears them.
     */
    public void setDomainAlias(String domainName, String[] aliases) throws Exception {
        Connection connection = null;
        Statement stmt;
        String sql;

        try {
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + getInstallPath() + "data/domain.db");
            stmt = connection.createStatement();
            stmt.setQueryTimeout(10);
            // The exclusive lock keeps other connections from reading or writing the table between
            // the delete and the inserts.
            stmt.executeUpdate("BEGIN EXCLUSIVE");

            // Removes every row whose f_real_idx points at this domain, which are exactly its
            // aliases.
            sql = "delete from tbl_domain where f_real_idx=(select f_idx from tbl_domain where f_name='" + escapeSql(domainName) + "')";
            if ( m_bDebugMode )
            {
                System.out.println(sql);
            }
            stmt.executeUpdate(sql);

            // Each insert copies f_idx from the domain's row; if the domain does not exist the
            // select yields no rows and nothing is inserted.
            for ( String alias : aliases )
            {
                sql = "insert into tbl_domain (f_name, f_real_idx) select '" + escapeSql(alias) + "', "
                        + "f_idx from tbl_domain where f_name='" + escapeSql(domainName) + "'";
                if ( m_bDebugMode )
                {
                    System.out.println(sql);
                }
                stmt.executeUpdate(sql);
            }

            stmt.executeUpdate("COMMIT");
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException sqle) {
                throw sqle;
            }
        }

        // Both alias maps are loaded again, so the new aliases resolve at once.
        setDomainInfo();
    }

    // SQLite string literals escape a single quote by doubling it
    private static String escapeSql(String value)
    {
        // For example O'Neil becomes O''Neil; null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Loads every core.cfg-backed field in one pass, so any getter's first call fills them all.
     */
    private void readCoreCfg() throws Exception
    {
        CoreConfig config = new CoreConfig();
        config.open();
		// The local host name is looked up even when host_name is set, because the default
		// argument is evaluated before getValue runs.
		m_strHostname = config.getValue("host_name", InetAddress.getLocalHost().getHostName());
        // An empty string, never null, when no default domain is configured, which is why later
        // null checks on this field do not reread the file.
        m_strDefaultDomain = config.getValue("default_domain", "");
        m_strDefaultEMLCharset = config.getValue("default_charset", "EUC-KR");
        m_nPWType = Integer.parseInt(config.getValue("password_type", "0"), 10);
        m_strEncKey = config.getValue("encrypt_key", "ENCRYPT_KEY_PLACEHOLDER");
        m_nUserEmlDirCnt = Integer.parseInt(config.getValue("user_eml_dir_cnt", "100"), 10);
        
        m_bUseSaveText = Integer.parseInt(config.getValue("use_save_text", "0")) != 0;
        m_nMaxTextSize = Integer.parseInt(config.getValue("max_text_size", "30000"));

        // %INSTALL_PATH% is replaced with the install path, so reading core.cfg also resolves the
        // install path.
        bigfileRep = config.getValue("bigfile_rep", "%INSTALL_PATH%/bigfile");
        bigfileRep = bigfileRep.replace("%INSTALL_PATH%", getInstallPath());

        // A configured "/data/big" becomes "/data/big/", so callers can append file names
        // directly.
        if ( !bigfileRep.endsWith("/") )
        {
            bigfileRep += "/";
        }
    }

    /**
     * Resolves the install path first, because both the smtp.cfg location and the queue directory
     * default are built from it.
     */
    private void readSmtpCfg() throws Exception
    {
        if ( m_strInstallPath == null )
        {
            setInstallPath();
        }

        ConfigFile config = new ConfigFile();
        config.open( m_strInstallPath + "/config/smtp.cfg");

        // With install path "/opt/quaririx/", the default becomes "/opt/quaririx/queue/".
        m_strQPath = config.getValue("queue_dir", "%INSTALL_PATH%queue/");
        m_strQPath = m_strQPath.replace("%INSTALL_PATH%", m_strInstallPath);
        if ( !m_strQPath.endsWith("/") )
        {
            m_strQPath += "/";
        }
        // A queue_count that is not a number throws after the queue path is already set, so later
        // getQCount calls will not retry.
        m_nQCnt = Integer.parseInt(config.getValue("queue_count", "10"));
    }

    private void setDomainInfo() throws Exception
    {
        // Both maps are replaced before loading, so each call rebuilds the cache from the
        // database; a failed load leaves m_mapDomain null, so the next lookup loads again.
        m_mapDomainAlias = Collections.synchronizedMap(new HashMap<String, String>());
        m_mapDomain = Collections.synchronizedMap(new HashMap<String, Domain>());
        String strSql;
        Connection connection = null;
        Statement statement;
        ResultSet rs;

        try {
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + getInstallPath() +"data/domain.db");
            statement = connection.createStatement();
            statement.setQueryTimeout(10);

            // For each alias that is in use, the correlated subselect fetches the name of the row
            // whose f_idx matches the alias's f_real_idx, giving alias → domain name pairs.
            strSql = "select f_name, (select f_name from tbl_domain where"
                    + " f_idx=r.f_real_idx) as rname from tbl_domain as r where f_real_idx!=-1 and f_use=1";
            rs = statement.executeQuery(strSql);
            while ( rs.next() )
            {
                m_mapDomainAlias.put(rs.getString(1), rs.getString(2));
            }

            // Real domains are loaded whether enabled or not; f_use only sets m_bUse.
            strSql = "select f_idx, f_name, f_path, f_quota_mail, f_id_case_ignore, f_use, f_default, f_date_created" +
                    " from tbl_domain where f_real_idx=-1";
            rs = statement.executeQuery(strSql);
            while ( rs.next() )
            {
                Domain domain = new Domain();
                domain.m_nIdx = rs.getInt(1);
                domain.m_strName = rs.getString(2);
                domain.m_strPath = rs.getString(3);
                if ( domain.m_strPath.length() == 0 )
                {
                    // m_strInstallPath is set here because getInstallPath ran when the connection
                    // was opened.
                    domain.m_strPath = m_strInstallPath + "user/" + domain.m_strName + "/";
                }
                domain.m_strPath = Util.fixFileSeparator(domain.m_strPath);
                domain.m_nQuota = rs.getLong(4);
                domain.m_bIDCaseIgnore = rs.getInt(5) != 0;
                domain.m_bUse = rs.getInt(6) != 0;
                // The default flag is matched without regard to case, and the first call here may
                // read core.cfg.
                if ( getDefaultDomain().equalsIgnoreCase(domain.m_strName) )
                {
                    domain.m_bDefault = true;
                }
                else
                {
                    domain.m_bDefault = false;
                }
                // f_date_created is stored in seconds and converted to the milliseconds used by
                // the TIME ordering.
                domain.m_Time = rs.getLong(8) * 1000L;

                m_mapDomain.put(domain.m_strName, domain);
            }

            connection.close();
        } catch (Exception e) {
            m_mapDomain = null;
            throw e;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException sqle) {
                throw sqle;
            }
        }
    }

    /**
     * Reads install_path from a machine-wide config file whose location depends on the OS, and
     * stores it with separators normalized.
     */
    private void setInstallPath() throws Exception
    {
        String strCfgFile = "/usr/local/etc/quaririx.cfg";

        // On Windows the file is looked up in the directory named by the WINDIR environment
        // variable instead of /usr/local/etc.
        if ( System.getProperty("os.name").indexOf("Windows") >= 0 )
        {
            strCfgFile = System.getenv("WINDIR") + "/quaririx.cfg";
        }

        try {
            ConfigFile config = new ConfigFile();
            config.open(strCfgFile);

            m_strInstallPath = config.getValue("install_path", "");
            if ( m_strInstallPath.length() == 0 )
            {
                throw new Exception("Not found install_path info");
            }

            m_strInstallPath = Util.fixFileSeparator(m_strInstallPath);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns host_name from core.cfg, or the local host name when that key is absent.
     */
    public String getHostname() throws Exception {
		if ( m_strDefaultDomain == null )
        {
            readCoreCfg();
        }

        return m_strHostname;
    }
}
