/*
 * Keeps each user's reject list of senders in the SQLite table tbl_reject inside reject.db, under
 * the user's path; a row holds an index, a type code, a from string and f_date. On writes,
 * RejectItem.toInt turns the type into code 0 for EMAIL or 1 for DOMAIN; on reads, RejectItem's
 * constructor turns the code back into a type. Every method opens its own connection and closes it
 * in finally.
 */
package QuariRix.mail;

import QuariRix.lib.User;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Reject {
    /**
     * Only f_type and f_from are written, so f_idx and f_date take the table's defaults.
     */
    public static void add(User user, RejectItem.EType type, String strFrom) throws Exception {
        Connection con = null;
        try {
            Class.forName("org.sqlite.JDBC");
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "reject.db");
            
            PreparedStatement stmt = con.prepareStatement("insert into tbl_reject (f_type, f_from) values (" +
                RejectItem.toInt(type) + ", ?)");
            stmt.setQueryTimeout(10);
            stmt.setString(1, strFrom);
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
     * Deletes every row whose f_from equals strFrom, of either type.
     */
    public static void remove(User user, String strFrom) throws Exception {
        Connection con = null;
        
        try {
            Class.forName("org.sqlite.JDBC");    
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "reject.db");
            
            PreparedStatement stmt = con.prepareStatement("delete from tbl_reject where f_from=?");
            stmt.setQueryTimeout(10);
            stmt.setString(1, strFrom);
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
     * Deletes the single row with this index; an unknown index deletes nothing and raises no
     * error.
     */
    public static void remove(User user, int nIdx) throws Exception {
        Connection con = null;
        
        try {
            Class.forName("org.sqlite.JDBC");    
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "reject.db");
            
            Statement stmt = con.createStatement();
            stmt.setQueryTimeout(10);
            stmt.executeUpdate("delete from tbl_reject where f_idx="+nIdx);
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
     * Replaces both the type and the from string of one row; the affected-row count is ignored.
     */
    public static void update(User user, int nIdx, RejectItem.EType type, String strFrom) throws Exception {
        Connection con = null;
        try {
            Class.forName("org.sqlite.JDBC");
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "reject.db");
            
            PreparedStatement stmt = con.prepareStatement("update tbl_reject set f_type=" +
                RejectItem.toInt(type) + ", f_from=? where f_idx=" + nIdx);
            stmt.setQueryTimeout(10);
            stmt.setString(1, strFrom);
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
     * Returns every row; an empty table gives an empty list. f_date is read as an int into the
     * item's time. A row whose f_type is neither 0 nor 1 makes the RejectItem constructor throw,
     * which aborts the whole list.
     */
    public static List<RejectItem> getList(User user) throws Exception {
        List<RejectItem> listReject = new ArrayList<RejectItem>();
        
        Connection con = null;
        try {
            Class.forName("org.sqlite.JDBC");
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "reject.db");
            
            Statement stmt = con.createStatement();
            stmt.setQueryTimeout(10);

            ResultSet rs = stmt.executeQuery("select f_idx, f_type, f_from, f_date from tbl_reject");

            while (rs.next()) {
                listReject.add(new RejectItem(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4)));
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
        return listReject;
    }
    
    public static List<RejectItem> getList(User user, RejectItem.EType type) throws Exception {
        List<RejectItem> listReject = new ArrayList<RejectItem>();
        
        Connection con = null;
        try {
            Class.forName("org.sqlite.JDBC");
            con = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "reject.db");
            
            Statement stmt = con.createStatement();
            stmt.setQueryTimeout(10);

            ResultSet rs;
            // Mirrors toInt: DOMAIN selects code 1, and any other value, including null, selects
            // 0.
            if (type == RejectItem.EType.DOMAIN) {
                rs = stmt.executeQuery("select f_idx, f_type, f_from, f_date from tbl_reject where f_type=1");
            } else {
                rs = stmt.executeQuery("select f_idx, f_type, f_from, f_date from tbl_reject where f_type=0");
            }

            while (rs.next()) {
                listReject.add(new RejectItem(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4)));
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
        return listReject;
    }
}
