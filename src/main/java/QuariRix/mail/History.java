/*
 * Reads mail history records for a user from the SQLite file history.db and attaches mailinfo.db
 * as mbox so that entries can be joined to their mailbox names. A row with f_pidx -1 is a
 * top-level entry; other rows point to a parent through f_pidx. The queries either gather a parent
 * together with its children, or take the newest row of a group to supply status and mailbox.
 * getList pages over top-level entries grouped by message id and type, and getCount counts the
 * same groups so callers can work out page totals. Each method opens and closes its own
 * connection.
 */
package QuariRix.mail;

import QuariRix.lib.User;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class History {
	/**
	 * Sort keys for getList. Each one adds a single column to the order by clause.
	 */
	public enum EOrder {
		TIME,
		IP,
		SENDER,
		RECVER,
		SUBJECT,
		STAT
	}

	public static List<HistoryItem> getListIdx(User user, int nIdx) throws Exception {
		List<HistoryItem> listHistory = new ArrayList<HistoryItem>();
		Connection connection = null;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			// The attach has to run before the select, because the select reads mbox.tbl_mailbox.
			statement.executeUpdate("attach \"" + user.getPath() + "mailinfo.db\" as mbox");
			// Matches the entry whose index is nIdx together with every row whose parent is nIdx.
			// Mailbox index -1 gives an empty name; any other index gives the parent path followed
			// by the mailbox name.
			String strQry = "select f_type, f_date, f_mid, f_ip, f_sender, f_rcvr, f_subject, f_status, f_status_desc, case when h.f_mbox_idx=-1 then '' else  m.f_hier_pname||m.f_name end from tbl_history h, mbox.tbl_mailbox m where m.f_idx=f_mbox_idx and (h.f_idx=" + nIdx + " or h.f_pidx=" + nIdx + ")";
			ResultSet rs = statement.executeQuery(strQry);
			while(rs.next()){
				HistoryItem item = new HistoryItem();
				// Each returned item carries the requested nIdx rather than the row's own index,
				// so child rows report their parent's index.
				item.m_nIdx = nIdx;
				item.setType(rs.getInt(1));
				item.m_nTime = rs.getInt(2);
				item.m_strMID = rs.getString(3);
				item.m_strIP = rs.getString(4);
				item.m_strSender = rs.getString(5);
				item.m_strRecv = rs.getString(6);
				item.m_strSubject = rs.getString(7);
				item.setStat(rs.getInt(8));
				item.m_strStatDesc = rs.getString(9);
				item.m_strMBox = rs.getString(10);

				listHistory.add(item);
			}
		}
		finally {
			if(connection != null)
				connection.close();
		}
		return listHistory;
	}

	public static List<HistoryItem> getListMID(User user, String strMID) throws Exception {
		List<HistoryItem> listHistory = new ArrayList<HistoryItem>();
		Connection connection = null;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			statement.executeUpdate("attach \"" + user.getPath() + "mailinfo.db\" as mbox");
			// Selects the top-level rows for the message id. The two status subqueries take the
			// newest row by f_idx among the row and its children. The mailbox subquery takes the
			// newest row that has the same type and message id.
			String strQry = "select f_idx, f_type, f_date, f_ip, f_sender, f_rcvr, f_subject, (select f_status from tbl_history c where p.f_idx=c.f_idx or p.f_idx=c.f_pidx order by f_idx desc), (select f_status_desc from tbl_history c where p.f_idx=c.f_idx or p.f_idx=c.f_pidx order by f_idx desc), (select case when c.f_mbox_idx=-1 then '' else  m.f_hier_pname||m.f_name end from tbl_history c, mbox.tbl_mailbox m where p.f_type=c.f_type and p.f_mid=c.f_mid and m.f_idx=f_mbox_idx order by c.f_idx desc) from tbl_history p where f_pidx=-1 and f_mid=?";
			// Here the message id is bound as a parameter, whereas getListIdx builds nIdx into the
			// query text.
			PreparedStatement query = connection.prepareStatement(strQry);
			query.setQueryTimeout(10);
			query.setString(1, strMID);
			ResultSet rs = query.executeQuery();
			while(rs.next()){
				HistoryItem item = new HistoryItem();
				item.m_nIdx = rs.getInt(1);
				item.setType(rs.getInt(2));
				item.m_nTime = rs.getInt(3);
				item.m_strMID = strMID;
				item.m_strIP = rs.getString(4);
				item.m_strSender = rs.getString(5);
				item.m_strRecv = rs.getString(6);
				item.m_strSubject = rs.getString(7);
				item.setStat(rs.getInt(8));
				item.m_strStatDesc = rs.getString(9);
				item.m_strMBox = rs.getString(10);

				listHistory.add(item);
			}
		}
		finally {
			if(connection != null)
				connection.close();
		}
		return listHistory;
	}

	public static List<HistoryItem> getList(User user, int nPageSize, int nPageIdx, EOrder order, boolean bAscending) throws Exception {
		// A negative page size is clamped to 0, so limit 0 returns no rows. Page numbers start at
		// 1.
		if(nPageSize < 0)
			nPageSize = 0;
		if(nPageIdx < 1)
			nPageIdx = 1;

		List<HistoryItem> listHistory = new ArrayList<HistoryItem>();
		Connection connection = null;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			statement.executeUpdate("attach \"" + user.getPath() + "mailinfo.db\" as mbox");
			// Top-level rows are grouped by message id and type, so one item stands for one
			// message of one type, and count(f_rcvr) gives the number of rows in the group. The
			// alias f_final_status is what the STAT sort orders by.
			String strQry = "select f_idx, f_type, f_date, f_mid, f_ip, f_sender, f_rcvr, count(f_rcvr), f_subject, (select f_status from tbl_history c where p.f_type=c.f_type and p.f_mid=c.f_mid order by f_idx desc) f_final_status, (select f_status_desc from tbl_history c where p.f_type=c.f_type and p.f_mid=c.f_mid order by f_idx desc), (select case when c.f_mbox_idx=-1 then '' else  m.f_hier_pname||m.f_name end from tbl_history c, mbox.tbl_mailbox m where p.f_type=c.f_type and p.f_mid=c.f_mid and m.f_idx=f_mbox_idx order by c.f_idx desc) from tbl_history p where f_pidx=-1 group by f_mid, f_type";
			switch(order){
			case TIME:
				strQry += " order by f_date";
				break;
			case IP:
				strQry += " order by f_ip";
				break;
			case SENDER:
				strQry += " order by f_sender";
				break;
			case RECVER:
				strQry += " order by f_rcvr";
				break;
			case SUBJECT:
				strQry += " order by f_subject";
				break;
			case STAT:
				strQry += " order by f_final_status";
				break;
			}
			// desc is appended after whichever order by clause was chosen.
			if(!bAscending)
				strQry += " desc";
			// The offset is (page - 1) times the page size: page 3 with size 20 gives limit 20
			// offset 40.
			strQry += " limit " + nPageSize + " offset " + ((nPageIdx - 1) * nPageSize);
			ResultSet rs = statement.executeQuery(strQry);
			while(rs.next()){
				HistoryItem item = new HistoryItem();
				item.m_nIdx = rs.getInt(1);
				item.setType(rs.getInt(2));
				item.m_nTime = rs.getInt(3);
				item.m_strMID = rs.getString(4);
				item.m_strIP = rs.getString(5);
				item.m_strSender = rs.getString(6);
				item.m_strRecv = rs.getString(7);
				// Column 8 is the group's row count, so every later column sits one position
				// further along than in the other two queries.
				item.m_nRecvCnt = rs.getInt(8);
				item.m_strSubject = rs.getString(9);
				item.setStat(rs.getInt(10));
				item.m_strStatDesc = rs.getString(11);
				item.m_strMBox = rs.getString(12);

				listHistory.add(item);
			}
		}
		finally {
			if(connection != null)
				connection.close();
		}
		return listHistory;
	}

	public static int getCount(User user) throws Exception {
		Connection connection = null;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			// Counts the same f_mid and f_type groups that getList pages over, so the result
			// equals the number of items getList can return across all pages.
			String strQry = "select count(f_idx) from (select f_idx from tbl_history where f_pidx=-1 group by f_mid, f_type)";
			ResultSet rs = statement.executeQuery(strQry);
			if(rs.next())
				return rs.getInt(1);
		}
		finally {
			if(connection != null)
				connection.close();
		}
		// Reached only if the count query returns no row.
		return 0;
	}
}
