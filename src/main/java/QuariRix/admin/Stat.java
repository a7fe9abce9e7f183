/*
 * Reads sent and received counters from the SQLite table tbl_stat and returns them as StatItem
 * lists summed per day, month, year or hour. The overloads taking a User open that user's own
 * history.db. The overloads taking a domain string open the install-wide data/history.db, and they
 * filter on f_domain unless the domain is null. Each call opens its own connection, runs one
 * grouped query, and closes the connection in finally, so calls share no state and need no order.
 * The year, month and date methods pad periods that have no rows with zero items, giving one entry
 * per month, day or hour.
 */
package QuariRix.admin;

import QuariRix.lib.Env;
import QuariRix.lib.User;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class Stat {
    /**
     * Shared singleton: debugMode() decides whether the built SQL is printed, and getInstallPath()
     * locates the install-wide database for the domain overloads.
     */
    static Env env = Env.getInstance();
    static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Returns the distinct f_year values in the user's database in ascending order, or an empty
     * list when the table has no rows.
     */
    public static List<Integer> getYearList(User user) throws Exception {
        Connection db = null;
        List<Integer> listYear = new ArrayList<Integer>();
        
        try {
            // Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite: URL; a
            // missing driver surfaces as ClassNotFoundException.
            Class.forName("org.sqlite.JDBC");
            // The path is concatenated directly, so it must end with a separator: "/u1/" gives
            // jdbc:sqlite:/u1/history.db, while "/u1" would give /u1history.db.
            db = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
            Statement stat = db.createStatement();
            // The JDBC query timeout is in seconds, so a query is abandoned after 10 s.
            stat.setQueryTimeout(10);
            String sql = "select f_year from tbl_stat group by f_year order by f_year";
            ResultSet rs = stat.executeQuery(sql);
            while (rs.next()) {
                listYear.add(rs.getInt(1));
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            // An exception from close() thrown here replaces any exception already propagating
            // from the try block.
            try { if (db != null) db.close(); } catch (SQLException ex) { throw ex; }
        }
        
        return listYear;
    }
    
    
    /**
     * Per-day totals for rows whose f_time lies between dateFrom and dateTo, both ends included;
     * only days that have rows appear, with no padding, and hour is 0 in every item.
     */
    public static List<StatItem> getStatDaily(User user, java.util.Date dateFrom, java.util.Date dateTo) throws Exception {
        Connection db = null;
        List<StatItem> listStat = new ArrayList<StatItem>();
        
        // A missing bound returns an empty list before any database is opened.
        if (dateFrom == null || dateTo == null) {
            return listStat;
        }
        
        try {
            Class.forName("org.sqlite.JDBC");
            db = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
            Statement stat = db.createStatement();
            stat.setQueryTimeout(10);
            
            StringBuffer sb = new StringBuffer();
            sb.append("select f_year, f_month, f_date, sum(f_send), sum(f_send_size), sum(f_recv), sum(f_recv_size) from tbl_stat ");
            // Date.getTime() is in milliseconds, and dividing by 1000 compares f_time as epoch
            // seconds; the integer division truncates, so 1700000000999 ms becomes 1700000000.
            sb.append("where f_time>=" + (dateFrom.getTime() / 1000))
            .append(" and f_time<=" + (dateTo.getTime() / 1000))
            .append(" group by f_year, f_month, f_date order by f_year, f_month, f_date");
            if (env.debugMode()) System.out.println(sb.toString());
            
            ResultSet rs = stat.executeQuery(sb.toString());
            while (rs.next()) {
                // Column order maps to year, month, date, hour fixed at 0, sent count, sent size,
                // received count and received size.
                StatItem oneStat = new StatItem(rs.getInt(1), rs.getInt(2), rs.getInt(3), 0, rs.getInt(4), rs.getLong(5), rs.getInt(6), rs.getLong(7));
                listStat.add(oneStat);
            }
        } finally {
            // The connection is closed on both the normal and the exceptional path.
            if (db != null) db.close();
        }
        
        return listStat;
    }
    
    
    /**
     * One item per year that has rows, with totals over the whole table; month, date and hour are
     * 0.
     */
    public static List<StatItem> getStatYearly(User user) throws Exception {
        Connection db = null;
        List<StatItem> listStat = new ArrayList<StatItem>();
        
        try {
            Class.forName("org.sqlite.JDBC");
            db = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
            Statement stat = db.createStatement();
            stat.setQueryTimeout(10);
            
            StringBuffer sb = new StringBuffer();
            sb.append("select f_year, sum(f_send), sum(f_send_size), sum(f_recv), sum(f_recv_size) from tbl_stat ");
            // There is no where clause, so every row of the user's table is summed.
            sb.append(" group by f_year order by f_year");
            if (env.debugMode()) System.out.println(sb.toString());
            
            ResultSet rs = stat.executeQuery(sb.toString());
            // One item per year that has rows, as in getStatYearly(String).
            while (rs.next()) {
                StatItem oneStat = new StatItem(rs.getInt(1), 0, 0, 0, rs.getInt(2), rs.getLong(3), rs.getInt(4), rs.getLong(5));
                listStat.add(oneStat);
            }
        } finally {
            if (db != null) db.close();
        }
        
        return listStat;
    }
    
    
    /**
     * Per-month totals for nYear; when f_month holds 1..12, the list always has 12 items in month
     * order, and missing months are zero-filled.
     */
    public static List<StatItem> getStatYear(User user, int nYear) throws Exception {
        Connection db = null;
        List<StatItem> listStat = new ArrayList<StatItem>();
        
        try {
            Class.forName("org.sqlite.JDBC");
            db = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
            Statement stat = db.createStatement();
            stat.setQueryTimeout(10);
            
            StringBuffer sb = new StringBuffer();
            sb.append("select f_month, sum(f_send), sum(f_send_size), sum(f_recv), sum(f_recv_size) from tbl_stat ");
            // nYear is an int, so concatenating it can only add digits to the SQL.
            sb.append("where f_year=" + nYear).append(" group by f_month order by f_month");
            
            ResultSet rs = stat.executeQuery(sb.toString());
            // months without rows are filled with empty items
            int nFakeMonth = 1;
            while (rs.next()) {
                StatItem oneStat = new StatItem(nYear, rs.getInt(1), 0, 0, rs.getInt(2), rs.getLong(3), rs.getInt(4), rs.getLong(5));
                // nFakeMonth is the next month still owed to the list; every month before the
                // current row's month is added as an empty item. For rows in months 3 and 7, this
                // adds 1 and 2, then 3, then 4 to 6, then 7, and the tail loop adds 8 to 12.
                for (int i=nFakeMonth; i<oneStat.month; i++) {
                    StatItem newStat = new StatItem(nYear, i, 0, 0, 0, 0, 0, 0);
                    listStat.add(newStat);
                    nFakeMonth++;
                }
                
                listStat.add(oneStat);
                // Advances past the real row so the next gap starts after its month.
                nFakeMonth++;
            }
            
            // Pads the months after the last row, up to and including 12.
            for (int i=nFakeMonth; i<=12; i++) {
                StatItem newStat = new StatItem(nYear, i, 0, 0, 0, 0, 0, 0);
                listStat.add(newStat);
            }
        } finally {
            if (db != null) db.close();
        }
        
        return listStat;
    }
    
    
    /**
     * Per-day totals for one month, padded so that every day from 1 to the month's last day
     * appears once.
     */
    public static List<StatItem> getStatMonth(User user, int nYear, int nMonth) throws Exception {
        Connection db = null;
        List<StatItem> listStat = new ArrayList<StatItem>();
        
        try {
            Class.forName("org.sqlite.JDBC");
            db = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
            Statement stat = db.createStatement();
            stat.setQueryTimeout(10);
            
            StringBuffer sb = new StringBuffer();
            sb.append("select f_date, sum(f_send), sum(f_send_size), sum(f_recv), sum(f_recv_size) from tbl_stat ");
            sb.append("where f_year=" + nYear).append(" and f_month=" + nMonth).append(" group by f_date order by f_date");
            
            ResultSet rs = stat.executeQuery(sb.toString());
            // days without rows are filled with empty items
            int nFakeDate = 1;
            
            Calendar gcCurr = GregorianCalendar.getInstance();
            // Calendar months are zero-based, hence nMonth - 1; the day is also set to 1, so a
            // current day such as 31 cannot roll a shorter month forward before its length is
            // read.
            gcCurr.set(nYear, nMonth -1, 1);
            // getActualMaximum gives the month's real length, for example 29 for February of a
            // leap year and 30 for April.
            gcCurr.set(Calendar.DAY_OF_MONTH, gcCurr.getActualMaximum(Calendar.DAY_OF_MONTH));
            int nLastDay = gcCurr.get(Calendar.DAY_OF_MONTH);
            
            while (rs.next()) {
                StatItem oneStat = new StatItem(nYear, nMonth, rs.getInt(1), 0, rs.getInt(2), rs.getLong(3), rs.getInt(4), rs.getLong(5));
                for (int i=nFakeDate; i<oneStat.date; i++) {
                    StatItem newStat = new StatItem(nYear, nMonth, i, 0, 0, 0, 0, 0);
                    listStat.add(newStat);
                    nFakeDate++;
                }
                
                listStat.add(oneStat);
                nFakeDate++;
            }
            
            // Fills the days after the last row through nLastDay, inclusive.
            for (int i=nFakeDate; i<=nLastDay; i++) {
                StatItem newStat = new StatItem(nYear, nMonth, i, 0, 0, 0, 0, 0);
                listStat.add(newStat);
            }
        } finally {
            if (db != null) db.close();
        }
        
        return listStat;
    }
    
    
    /**
     * Per-hour totals for one day, padded to exactly 24 items for hours 0 to 23 when f_hour holds
     * values in that range.
     */
    public static List<StatItem> getStatDate(User user, int nYear, int nMonth, int nDate) throws Exception {
        Connection db = null;
        List<StatItem> listStat = new ArrayList<StatItem>();
        
        try {
            Class.forName("org.sqlite.JDBC");
            db = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
            Statement stat = db.createStatement();
            stat.setQueryTimeout(10);
            
            StringBuffer sb = new StringBuffer();
            sb.append("select f_hour, sum(f_send), sum(f_send_size), sum(f_recv), sum(f_recv_size) from tbl_stat ");
            sb.append("where f_year=" + nYear).append(" and f_month=" + nMonth).append(" and f_date=" + nDate).append(" group by f_hour order by f_hour");
            
            ResultSet rs = stat.executeQuery(sb.toString());
            // hours without rows are filled with empty items
            int nFakeHour = 0;
            while (rs.next()) {
                StatItem oneStat = new StatItem(nYear, nMonth, nDate, rs.getInt(1), rs.getInt(2), rs.getLong(3), rs.getInt(4), rs.getLong(5));
                for (int i=nFakeHour; i<oneStat.hour; i++) {
                    StatItem newStat = new StatItem(nYear, nMonth, nDate, i, 0, 0, 0, 0);
                    listStat.add(newStat);
                    nFakeHour++;
                }
                
                listStat.add(oneStat);
                nFakeHour++;
            }
            
            // The bound is exclusive because hour 23 is the last one.
            for (int i=nFakeHour; i<24; i++) {
                StatItem newStat = new StatItem(nYear, nMonth, nDate, i, 0, 0, 0, 0);
                listStat.add(newStat);
            }
        } finally {
            if (db != null) db.close();
        }
        
        return listStat;
    }

    /**
     * Distinct years in the install-wide database, limited to strDomain when it is given and
     * covering all domains when it is null.
     */
    public static List<Integer> getYearList(String strDomain) throws Exception {
        Connection db = null;
        List<Integer> listYear = new ArrayList<Integer>();
        
        try {
            Class.forName("org.sqlite.JDBC");
            // Every domain overload reads this one file under the install path, not a per-user
            // file.
            db = DriverManager.getConnection("jdbc:sqlite:" + env.getInstallPath() + "data/history.db");
            String sql;
            if (strDomain == null) {
                sql = "select f_year from tbl_stat group by f_year order by f_year";
            } else {
                sql = "select f_year from tbl_stat where f_domain=? group by f_year order by f_year";
            }
            // The domain is bound as a parameter, not concatenated into the SQL.
            PreparedStatement stat = db.prepareStatement(sql);
            stat.setQueryTimeout(10);
            // The SQL and the binding must agree: the single placeholder exists only when
            // strDomain is not null.
            if (strDomain != null) stat.setString(1, strDomain);
            ResultSet rs = stat.executeQuery();
            while (rs.next()) {
                listYear.add(rs.getInt(1));
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            try { if (db != null) db.close(); } catch (SQLException ex) { throw ex; }
        }
        
        return listYear;
    }
    
    /**
     * Same daily range query as the User version, but on the install-wide database with an
     * optional domain filter; a null bound returns an empty list.
     */
    public static List<StatItem> getStatDaily(String strDomain, java.util.Date dateFrom, java.util.Date dateTo) throws Exception {
        Connection db = null;
        List<StatItem> listStat = new ArrayList<StatItem>();
        
        if (dateFrom == null || dateTo == null) {
            return listStat;
        }
        
        try {
            Class.forName("org.sqlite.JDBC");
            db = DriverManager.getConnection("jdbc:sqlite:" + env.getInstallPath() + "data/history.db");
            
            StringBuffer sb = new StringBuffer();
            sb.append("select f_year, f_month, f_date, sum(f_send), sum(f_send_size), sum(f_recv), sum(f_recv_size) from tbl_stat ");
            if (strDomain == null) {
                // A bare "where" is followed by the f_time condition, whose leading space keeps
                // the SQL valid, for example "where f_time>=…"; with a domain, the text becomes
                // "where f_domain=? and f_time>=…".
                sb.append("where");
            } else {
                sb.append("where f_domain=? and");
            }
            // Date bounds are converted to epoch seconds and concatenated as numbers; only the
            // domain goes through a placeholder.
            sb.append(" f_time>=" + (dateFrom.getTime() / 1000))
            .append(" and f_time<=" + (dateTo.getTime() / 1000))
            .append(" group by f_year, f_month, f_date order by f_year, f_month, f_date");
            if (env.debugMode()) System.out.println(sb.toString());
            
            PreparedStatement stat = db.prepareStatement(sb.toString());
            stat.setQueryTimeout(10);
            // The domain is always parameter 1, since it is the only placeholder.
            if (strDomain != null) stat.setString(1, strDomain);
            ResultSet rs = stat.executeQuery();
            while (rs.next()) {
                StatItem oneStat = new StatItem(rs.getInt(1), rs.getInt(2), rs.getInt(3), 0, rs.getInt(4), rs.getLong(5), rs.getInt(6), rs.getLong(7));
                listStat.add(oneStat);
            }
        } finally {
            if (db != null) db.close();
        }
        
        return listStat;
    }
    
    /**
     * Yearly totals across all years, optionally for one domain; years without rows are absent.
     */
    public static List<StatItem> getStatYearly(String strDomain) throws Exception {
        Connection db = null;
        List<StatItem> listStat = new ArrayList<StatItem>();
        
        try {
            Class.forName("org.sqlite.JDBC");
            db = DriverManager.getConnection("jdbc:sqlite:" + env.getInstallPath() + "data/history.db");
            
            StringBuffer sb = new StringBuffer();
            sb.append("select f_year, sum(f_send), sum(f_send_size), sum(f_recv), sum(f_recv_size) from tbl_stat ");
            if (strDomain != null) {
                // No "and" follows here because only the group by clause comes next, and it starts
                // with its own space.
                sb.append("where f_domain=?");
            }
            sb.append(" group by f_year order by f_year");
            if (env.debugMode()) System.out.println(sb.toString());
            
            PreparedStatement stat = db.prepareStatement(sb.toString());
            stat.setQueryTimeout(10);
            if (strDomain != null) stat.setString(1, strDomain);
            ResultSet rs = stat.executeQuery();
            while (rs.next()) {
                StatItem oneStat = new StatItem(rs.getInt(1), 0, 0, 0, rs.getInt(2), rs.getLong(3), rs.getInt(4), rs.getLong(5));
                listStat.add(oneStat);
            }
        } finally {
            if (db != null) db.close();
        }
        
        return listStat;
    }

    /**
     * Domain-filtered version of the 12-month view, using the same zero-padding of missing months.
     */
    public static List<StatItem> getStatYear(String strDomain, int nYear) throws Exception {
        Connection db = null;
        List<StatItem> listStat = new ArrayList<StatItem>();
        
        try {
            Class.forName("org.sqlite.JDBC");
            db = DriverManager.getConnection("jdbc:sqlite:" + env.getInstallPath() + "data/history.db");
            
            StringBuffer sb = new StringBuffer();
            sb.append("select f_month, sum(f_send), sum(f_send_size), sum(f_recv), sum(f_recv_size) from tbl_stat ");
            if (strDomain == null) {
                sb.append("where");
            } else {
                sb.append("where f_domain=? and");
            }
            // The year condition always follows the where or and prefix built just above.
            sb.append(" f_year=" + nYear).append(" group by f_month order by f_month");
            
            PreparedStatement stat = db.prepareStatement(sb.toString());
            stat.setQueryTimeout(10);
            if (strDomain != null) stat.setString(1, strDomain);
            ResultSet rs = stat.executeQuery();
            // months without rows are filled with empty items
            int nFakeMonth = 1;
            while (rs.next()) {
                StatItem oneStat = new StatItem(nYear, rs.getInt(1), 0, 0, rs.getInt(2), rs.getLong(3), rs.getInt(4), rs.getLong(5));
                // Adds an empty item for each month between the last emitted month and this row's
                // month.
                for (int i=nFakeMonth; i<oneStat.month; i++) {
                    StatItem newStat = new StatItem(nYear, i, 0, 0, 0, 0, 0, 0);
                    listStat.add(newStat);
                    nFakeMonth++;
                }
                
                listStat.add(oneStat);
                nFakeMonth++;
            }
            
            // Pads the remaining months through 12.
            for (int i=nFakeMonth; i<=12; i++) {
                StatItem newStat = new StatItem(nYear, i, 0, 0, 0, 0, 0, 0);
                listStat.add(newStat);
            }
        } finally {
            if (db != null) db.close();
        }
        
        return listStat;
    }

    /**
     * Domain-filtered day view for one month, padded to the month's real length.
     */
    public static List<StatItem> getStatMonth(String strDomain, int nYear, int nMonth) throws Exception {
        Connection db = null;
        List<StatItem> listStat = new ArrayList<StatItem>();
        
        try {
            Class.forName("org.sqlite.JDBC");
            db = DriverManager.getConnection("jdbc:sqlite:" + env.getInstallPath() + "data/history.db");
            
            StringBuffer sb = new StringBuffer();
            sb.append("select f_date, sum(f_send), sum(f_send_size), sum(f_recv), sum(f_recv_size) from tbl_stat ");
            if (strDomain == null) {
                sb.append("where");
            } else {
                sb.append("where f_domain=? and");
            }
            sb.append(" f_year=" + nYear).append(" and f_month=" + nMonth).append(" group by f_date order by f_date");
            
            PreparedStatement stat = db.prepareStatement(sb.toString());
            stat.setQueryTimeout(10);
            if (strDomain != null) stat.setString(1, strDomain);
            ResultSet rs = stat.executeQuery();
            // days without rows are filled with empty items
            int nFakeDate = 1;
            
            Calendar gcCurr = GregorianCalendar.getInstance();
            // Day 1 is set together with the zero-based month, so the month length comes from the
            // requested month and not from today's day.
            gcCurr.set(nYear, nMonth -1, 1);
            gcCurr.set(Calendar.DAY_OF_MONTH, gcCurr.getActualMaximum(Calendar.DAY_OF_MONTH));
            int nLastDay = gcCurr.get(Calendar.DAY_OF_MONTH);
            
            while (rs.next()) {
                StatItem oneStat = new StatItem(nYear, nMonth, rs.getInt(1), 0, rs.getInt(2), rs.getLong(3), rs.getInt(4), rs.getLong(5));
                // Fills the day gaps before this row's day, keeping the days in order and
                // contiguous.
                for (int i=nFakeDate; i<oneStat.date; i++) {
                    StatItem newStat = new StatItem(nYear, nMonth, i, 0, 0, 0, 0, 0);
                    listStat.add(newStat);
                    nFakeDate++;
                }
                
                listStat.add(oneStat);
                nFakeDate++;
            }
            
            // Fills the days after the last row up to nLastDay.
            for (int i=nFakeDate; i<=nLastDay; i++) {
                StatItem newStat = new StatItem(nYear, nMonth, i, 0, 0, 0, 0, 0);
                listStat.add(newStat);
            }
        } finally {
            if (db != null) db.close();
        }
        
        return listStat;
    }

    /**
     * Domain-filtered hour view for one day, padded to hours 0 to 23.
     */
    public static List<StatItem> getStatDate(String strDomain, int nYear, int nMonth, int nDate) throws Exception {
        Connection db = null;
        List<StatItem> listStat = new ArrayList<StatItem>();
        
        try {
            Class.forName("org.sqlite.JDBC");
            db = DriverManager.getConnection("jdbc:sqlite:" + env.getInstallPath() + "data/history.db");
            
            StringBuffer sb = new StringBuffer();
            sb.append("select f_hour, sum(f_send), sum(f_send_size), sum(f_recv), sum(f_recv_size) from tbl_stat ");
            if (strDomain == null) {
                sb.append("where");
            } else {
                sb.append("where f_domain=? and");
            }
            sb.append(" f_year=" + nYear).append(" and f_month=" + nMonth).append(" and f_date=" + nDate).append(" group by f_hour order by f_hour");
            
            PreparedStatement stat = db.prepareStatement(sb.toString());
            stat.setQueryTimeout(10);
            if (strDomain != null) stat.setString(1, strDomain);
            ResultSet rs = stat.executeQuery();
            // hours without rows are filled with empty items
            int nFakeHour = 0;
            while (rs.next()) {
                StatItem oneStat = new StatItem(nYear, nMonth, nDate, rs.getInt(1), rs.getInt(2), rs.getLong(3), rs.getInt(4), rs.getLong(5));
                // Adds empty items for the hours between the previous row and this one.
                for (int i=nFakeHour; i<oneStat.hour; i++) {
                    StatItem newStat = new StatItem(nYear, nMonth, nDate, i, 0, 0, 0, 0);
                    listStat.add(newStat);
                    nFakeHour++;
                }
                
                listStat.add(oneStat);
                nFakeHour++;
            }
            
            // Pads the hours after the last row, up to hour 23.
            for (int i=nFakeHour; i<24; i++) {
                StatItem newStat = new StatItem(nYear, nMonth, nDate, i, 0, 0, 0, 0);
                listStat.add(newStat);
            }
        } finally {
            if (db != null) db.close();
        }
        
        return listStat;
    }
}
