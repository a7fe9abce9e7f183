/*
 * Keeps each user's mailbox tree in the SQLite table tbl_mailbox inside mailinfo.db, under the
 * user's path; a row holds a leaf name (f_name), a parent index (f_pidx) and the stored parent
 * path (f_hier_pname). A slash-separated mailbox path is split by parseHMBoxName into leaf and
 * parent path, and getMailboxIdx turns the path into f_idx; the add, remove and rename operations
 * are built on these two. Every public method opens its own connection and closes it in finally,
 * so no connection is shared between calls. addMailbox and getParentMailboxIdx call each other to
 * create missing ancestors, and renameMailbox walks the path level by level through
 * renameMailboxImp, which passes its open connection to updateParentName to rewrite descendants.
 */
package QuariRix.mail;

import QuariRix.lib.Env;
import QuariRix.lib.User;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class MailboxList {
    /**
     * Shared Env instance; here it only decides whether SQL text is printed.
     */
    static Env env = Env.getInstance();
    
    /**
     * Appends the leaf name to strName and the parent path, with its trailing slash, to strPName,
     * so callers pass empty buffers; an empty name leaves both untouched. Example: "inbox/W/"
     * loses its trailing slash, giving "inbox/W" with the last slash at 5; the first level is
     * folded to "INBOX/", so strName gets "W" and strPName gets "INBOX/".
     */
    static void parseHMBoxName(String strMBoxName, StringBuffer strName, StringBuffer strPName) {
        if (strMBoxName.length() <= 0) return;
        
        // Only one trailing slash is dropped, so "A/B/" parses the same as "A/B".
        if (strMBoxName.charAt(strMBoxName.length() - 1) == '/') {
            strMBoxName = strMBoxName.substring(0, strMBoxName.length() - 1);
        }
        
        int nPos = strMBoxName.lastIndexOf('/');
        
        if (nPos == -1) {
            // A top-level inbox is stored as "INBOX" whatever case the caller used.
            if (strMBoxName.compareToIgnoreCase("inbox") == 0) {
                strMBoxName = "INBOX";
            }
            strName.append(strMBoxName);                
        } else {
            // Only the first level is case-folded. The replacement has the same length as the
            // original prefix, so nPos, found beforehand, still points at the same slash.
            if (strMBoxName.length() > "inbox/".length() ) {
                if (strMBoxName.substring(0, "inbox/".length()).compareToIgnoreCase("inbox/") == 0) {
                    strMBoxName = "INBOX/" + strMBoxName.substring("inbox/".length());
                }
            }
            strName.append(strMBoxName.substring(nPos+1));                
            strPName.append(strMBoxName.substring(0, nPos+1));
        }
    }
    
    /**
     * Returns f_idx for a mailbox path and throws when there is no row. addMailbox,
     * getParentMailboxIdx and renameMailbox catch that exception as their "not found" test. When
     * several rows match, the first one returned is used.
     */
    public static int getMailboxIdx(User user, String strMBoxName) throws Exception {
        int nIdx = 0;
        StringBuffer strName = new StringBuffer();
        StringBuffer strPName = new StringBuffer();
        String strQry = "";
        
        parseHMBoxName(strMBoxName, strName, strPName);
        
        // A top-level box is matched by f_pidx=-1. A nested box is matched by its leaf name
        // together with the stored parent path, e.g. "W" and "INBOX/".
        if (strPName.toString().length() == 0) {
            strQry = "select f_idx from tbl_mailbox where f_name = ? and f_pidx=-1";
        } else {
            strQry = "select f_idx from tbl_mailbox where f_name = ? and f_hier_pname = ?";
        }
        
        Connection con = null;
        try {
            Class.forName("org.sqlite.JDBC");
            // No separator is inserted here, so the path from user.getPath() must already end with
            // one.
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "mailinfo.db");
            
            PreparedStatement stmt = con.prepareStatement(strQry);
            stmt.setQueryTimeout(10);
            stmt.setString(1, strName.toString());
            // The second parameter exists only in the nested-box query.
            if (strPName.toString().length() > 0) {
                stmt.setString(2, strPName.toString());
            }

            ResultSet rs = stmt.executeQuery();

            if (!rs.next()) {
                throw new Exception("No such mailbox[" + strMBoxName + "]");
            }
            nIdx = rs.getInt(1);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (con != null) con.close();
            } catch (SQLException e) {
                throw e;
            }             
        }
        return nIdx;
    }

    /**
     * Loads one row by f_idx into a Mailbox and throws when there is none. The select's column
     * order matches the constructor's argument order. The integer columns f_use_pop3 and f_default
     * become booleans by a non-zero test.
     */
    public static Mailbox getMailbox(User user, int mboxIdx) throws Exception {
        Mailbox mbox = null;
        Connection con = null;
        String sql = "";

        try {
            Class.forName("org.sqlite.JDBC");
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "mailinfo.db");

            Statement stmt = con.createStatement();
            stmt.setQueryTimeout(10);

            sql = "select f_idx, f_name, f_hier_pname, f_size, f_count, f_recent, f_seen, f_use_pop3, f_default, f_order from tbl_mailbox where f_idx="
                + mboxIdx;

            if (env.debugMode()) System.out.println(sql);

            ResultSet rs = stmt.executeQuery(sql);

            if (rs.next()) {
                mbox = new Mailbox(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4),
                        rs.getInt(5),rs.getInt(6),rs.getInt(7),
                        (rs.getInt(8) != 0), (rs.getInt(9) != 0), rs.getInt(10));
            } else {
                throw new Exception("No such mailbox");
            }
        } finally {
            if (con != null) con.close();
        }

        return mbox;
    }
    
    /**
     * Returns every row with a positive f_idx; an empty table gives an empty list. There is no
     * ORDER BY, so rows come back in whatever order SQLite yields, and f_order is only carried
     * along, not applied.
     */
    public static List<Mailbox> getMailboxList(User user) throws Exception {
        List<Mailbox> mailboxList = new ArrayList<Mailbox>();
        
        Connection con = null;
        try {
            Class.forName("org.sqlite.JDBC");
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "mailinfo.db");
            
            Statement stmt = con.createStatement();
            stmt.setQueryTimeout(10);

            String sql = "select f_idx, f_name, f_hier_pname, f_size, f_count, f_recent, f_seen, f_use_pop3, f_default, f_order from tbl_mailbox where f_idx>0";
            ResultSet rs = stmt.executeQuery(sql);

            while (rs.next()) {
                mailboxList.add(
                    new Mailbox(rs.getInt(1),rs.getString(2),rs.getString(3),rs.getInt(4),rs.getInt(5),rs.getInt(6),rs.getInt(7),
                            (rs.getInt(8)!=0), (rs.getInt(9)!=0), rs.getInt(10)));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (con != null) con.close();
            } catch (SQLException e) {
                throw e;
            }             
        }
        return mailboxList;
    }

    /**
     * Writes f_order for one box. The affected-row count is ignored, so an unknown index changes
     * nothing and raises no error.
     */
    public static void setMailboxOrder(User user, int mboxIdx, int order) throws Exception {
        Connection con = null;
        String sql="";
        
        try {
            Class.forName("org.sqlite.JDBC");
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "mailinfo.db");

            Statement stmt = con.createStatement();
            stmt.setQueryTimeout(10);

            sql = "update tbl_mailbox set f_order=" + order + " where f_idx=" + mboxIdx;

            if (env.debugMode()) System.out.println(sql);

            stmt.executeUpdate(sql);
        } finally {
            if (con != null) con.close();
        }
    }

    /**
     * Returns f_order for one box. An unknown index throws, so the initial -1 is never returned.
     */
    public static int getMailboxOrder(User user, int mboxIdx) throws Exception {
        Connection con = null;
        String sql="";
        int order = -1;

        try {
            Class.forName("org.sqlite.JDBC");
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "mailinfo.db");

            Statement stmt = con.createStatement();
            stmt.setQueryTimeout(10);

            sql = "select f_order from tbl_mailbox where f_idx=" + mboxIdx;

            if (env.debugMode()) System.out.println(sql);

            ResultSet rs = stmt.executeQuery(sql);

            if (rs.next()) {
                order = rs.getInt(1);
            } else {
                throw new Exception("No such mbox[" + mboxIdx + "]");
            }
        } finally {
            if (con != null) con.close();
        }

        return order;
    }
    
    /**
     * Returns quietly when the path already resolves. Otherwise it resolves or creates the parent,
     * then inserts the leaf with f_subscribe=1. Because getParentMailboxIdx calls back into this
     * method, adding "A/B/C" with nothing present inserts "A", then "A/B", then "A/B/C", each
     * ancestor before its child.
     */
    public static void addMailbox(User user, String strMBoxName) throws Exception {
        try {
            getMailboxIdx(user, strMBoxName); //check mbox
            return; // already exists
        } catch (Exception e) { // not found
        }
        
        StringBuffer strName = new StringBuffer();
        StringBuffer strPName = new StringBuffer();
        
        parseHMBoxName(strMBoxName, strName, strPName);

        int nPIdx = getParentMailboxIdx(user, strPName.toString());
        
        Connection con = null;
        
        try {
            Class.forName("org.sqlite.JDBC");
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "mailinfo.db");

            PreparedStatement stmt;
            // A positive nPIdx means a parent was found. For a top-level box (-1), f_pidx is left
            // out of the insert and takes the table's default.
            if (nPIdx > 0) {
                stmt = con.prepareStatement("INSERT INTO tbl_mailbox (f_name, f_pidx, f_subscribe) VALUES (?, "
                    + nPIdx + ", 1)");
            } else {
                stmt = con.prepareStatement("INSERT INTO tbl_mailbox (f_name, f_subscribe) VALUES (?, 1)");
            }
            stmt.setQueryTimeout(10);
            stmt.setString(1, strName.toString());
            stmt.executeUpdate();
                
        } catch (Exception e) {
            throw e;    
        } finally {
            try {
                if (con != null) con.close();
            } catch (SQLException e) {
                throw e;
            }
        }
    }
    
    /**
     * f_idx of the parent path, which is made first when missing; -1 for a top-level box, whose
     * parent path is empty.
     */
    static int getParentMailboxIdx(User user, String strPName) throws Exception {
        int nPIdx = -1;
        if (strPName.length() > 0) {
            try {
                nPIdx = getMailboxIdx(user, strPName);
            } catch (Exception e) {
                // Each call creates its own parent first, and the path loses one level per call
                // ("A/B/" parses to leaf "B" with parent "A/"), so the recursion ends at the top
                // level.
                addMailbox(user, strPName); // create parent mbox
                nPIdx = getMailboxIdx(user, strPName);
            }
        }
        return nPIdx;
    }
    
    /**
     * The index is looked up first, so an unknown name throws before any delete.
     */
    public static void removeMailbox(User user, String strMBoxName) throws Exception {
        removeMailbox(user, getMailboxIdx(user, strMBoxName));
    }

    public static void removeMailbox(User user, int nMBoxIdx) throws Exception {
        Connection con = null;
        
        try {
            Class.forName("org.sqlite.JDBC");    
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "mailinfo.db");
            
            Statement stmt = con.createStatement();
            stmt.setQueryTimeout(10);
            stmt.executeUpdate("pragma foreign_keys=on");
            stmt.executeUpdate("delete from tbl_mailbox where f_idx = " + nMBoxIdx);
        } catch (Exception e) {
            throw e;    
        } finally {
            try {
                if (con != null) con.close();
            } catch (SQLException e) {
                throw e;
            }
        }        
    }

    /**
     * Renames level by level; source and target need the same depth. Under a target folder that
     * exists already, the box itself moves there instead.
     */
    public static void renameMailbox(User user, String strFromMBoxName, String strToMBoxName) throws Exception {
        // The throw inside this try is caught by the catch just below. An existing target is
        // therefore detected by nIdx > 0 after the block, not by that exception.
        int nIdx = -1;
        try {
            nIdx = getMailboxIdx(user, strToMBoxName);//check mbox
            throw new Exception("Mailbox[" + strToMBoxName + "] exist");
        } catch (Exception e) { // not found
        }
        if (nIdx > 0) { // already exists
            throw new Exception("Mailbox[" + strToMBoxName + "] exist");
        }
        
        // split drops trailing empty strings, so "A/B/" and "A/B" both count as depth 2.
        String[] mboxesFrom = strFromMBoxName.split("/");
        String[] mboxesTo = strToMBoxName.split("/");
        if (mboxesFrom.length != mboxesTo.length) {
            throw new Exception("Rename mailbox hierarchy depth is not match. ["+mboxesFrom.length+"/"+mboxesTo.length+"]");
        }
        
        int i, n;
        String mboxFrom = "";
        String mboxTo = "";
        // Renames each differing ancestor before the leaf, e.g. "A/B" to "X/D": "A" becomes "X",
        // then "X/B" becomes "X/D". When "X" exists, "A" stays and "A/B" moves to "X/D", with
        // any missing parent of "X/D" made first.
        for (i=0, n=mboxesFrom.length-1;i<n;i++) {
            // mboxFrom and mboxTo grow one level per pass into matching prefixes, e.g. "A" then
            // "A/B".
            if (mboxFrom.length() == 0) {
                mboxFrom = mboxesFrom[i];
            } else {
                mboxFrom += "/" + mboxesFrom[i];
            }
            
            if (mboxTo.length() == 0) {
                mboxTo = mboxesTo[i];
            } else {
                mboxTo += "/" + mboxesTo[i];
            }            
            
            // Levels whose names already match are skipped.
            if (!mboxFrom.equals(mboxTo)) {
                boolean bExist = true;
                try {
                    getMailboxIdx(user, mboxTo);
                } catch (Exception e) {
                    bExist = false;
                }
                if (bExist) {
                    // Appends the remaining source levels so the whole source box is addressed,
                    // e.g. "A/B", and it moves under the existing target folder.
                    for (int j=i+1;j<mboxesFrom.length;j++) {
                        mboxFrom += "/" + mboxesFrom[j];
                    }
                    renameMailboxImp(user, mboxFrom, strToMBoxName);
                    return;
                }
                renameMailboxImp(user, mboxFrom, mboxTo);
            }
            // The ancestor now carries the target name, so the next level continues from the
            // target prefix.
            mboxFrom = mboxTo;
        }
        // After the loop i equals n, so mboxesFrom[i] is the leaf. At depth 1 n is 0, the loop
        // does not run, and the source name is used unchanged; otherwise the leaf is addressed
        // under the renamed ancestors, e.g. "X/B".
        if (n > 0) {
            strFromMBoxName = mboxTo + "/" + mboxesFrom[i];
        }
        renameMailboxImp(user, strFromMBoxName, strToMBoxName);
    } 
    
    /**
     * Renames one mailbox's leaf name, puts it under the target's parent and rewrites the stored
     * parent path of every row under it.
     */
    static void renameMailboxImp(User user, String strFromMBoxName, String strToMBoxName) throws Exception {
        // Both names are parsed the same way, so leaf and parent parts are directly comparable.
        StringBuffer strToName = new StringBuffer();
        StringBuffer strToPName = new StringBuffer();
        parseHMBoxName(strToMBoxName, strToName, strToPName);
        StringBuffer strFromName = new StringBuffer();
        StringBuffer strFromPName = new StringBuffer();
        parseHMBoxName(strFromMBoxName, strFromName, strFromPName);
        
        // The source must exist; otherwise this throws before anything is written.
        int nIdx = getMailboxIdx(user, strFromMBoxName);
        // Children are found and rewritten by the stored form of both paths, e.g. "INBOX/W" for
        // "inbox/W/".
        strFromMBoxName = strFromPName.toString() + strFromName;
        strToMBoxName = strToPName.toString() + strToName;
        // A missing parent of the target is made first, e.g. "X/Y" for "X/Y/D".
        int nPIdx = getParentMailboxIdx(user, strToPName.toString());
        
        Connection con = null;

        try {
            Class.forName("org.sqlite.JDBC");
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "mailinfo.db");
            
            // The f_default=0 condition leaves default mailboxes unchanged without raising any
            // error; their descendants are still rewritten below.
            String sql = "update tbl_mailbox set f_name = ?, f_pidx = " + nPIdx + ", f_hier_pname = ? where f_idx=" + nIdx
                + " and f_default=0";
            if (env.debugMode()) System.out.println(sql);
            PreparedStatement stmt = con.prepareStatement(sql);
            stmt.setQueryTimeout(10);
            stmt.setString(1, strToName.toString());
            stmt.setString(2, strToPName.toString());
            stmt.executeUpdate();
            
            // instr(...)=1 holds only when the argument occurs at the very start of f_hier_pname,
            // which makes it a prefix test.
            sql = "select f_idx, f_hier_pname from tbl_mailbox where instr(f_hier_pname, ?) = 1";
            if (env.debugMode()) System.out.println(sql);
            PreparedStatement query = con.prepareStatement(sql);
            query.setQueryTimeout(10);
            // Exact prefix match: source "A" matches stored parent paths "A/" and "A/B/", not "AB/",
            // "a/" or, for "A_", "AB/".
            query.setString(1, strFromMBoxName + "/");
            ResultSet rs = query.executeQuery();
            
            // Every descendant row is rewritten on this same open connection.
            while (rs.next()) {
                updateParentName(con, rs.getInt(1), rs.getString(2), strFromMBoxName, strToMBoxName);
            }

        } catch (Exception e) {
            throw e; 
        } finally {
            try {
                if (con != null) con.close();
            } catch (SQLException e) {
                throw e;
            }
        }
    }
    
    /**
     * Replaces the leading parentNameFrom in a stored parent path with parentNameTo and keeps the
     * rest. With from "A" and to "X", a stored "A/B/" becomes "X" + "/B/" = "X/B/", and "A/"
     * becomes "X/". Rows with a non-zero f_default are left as they are. Only the statement is
     * closed here; the connection belongs to the caller.
     */
    static void updateParentName(Connection con, int mboxIdx, String parentName, String parentNameFrom, String parentNameTo) throws Exception {
        String newParentName = parentNameTo;
        PreparedStatement stmt = null;
        
        if (parentName.length() > parentNameFrom.length()) {
            newParentName += parentName.substring(parentNameFrom.length());
        }
        try {
            String sql = "update tbl_mailbox set f_hier_pname = ? where f_idx=" + mboxIdx
                + " and f_default=0";
            stmt = con.prepareStatement(sql);
            stmt.setQueryTimeout(10);
            stmt.setString(1, newParentName);
            
            if (env.debugMode()) System.out.println(sql);
            stmt.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
                throw e;
            }        
        }
    }
}
