/*
 * Keeps a user's POP3 account list in the SQLite file getpop3.db under the user's path, and
 * fetches mail for one account by launching an external tool. add and update store the password as
 * hex-encoded 3DES ciphertext in f_pw_secure, made with the environment key, and blank f_pw.
 * getList decrypts f_pw_secure only when f_pw is empty, so the items it returns carry plain
 * passwords, which run passes on the command line. Each database method opens its own connection
 * and closes it in finally.
 */
package QuariRix.mail;

import QuariRix.lib.Env;
import QuariRix.lib.User;
import QuariRix.lib.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class GetPop3 {
	static Env env = Env.getInstance();

	/**
	 * Shortcut for an account on port 110 with SSL off, no mailbox name and the delete flag off.
	 */
	public static void add(User user, String strServer, String strID, String strPW) throws Exception {
		add(user, strServer, 110, false, strID, strPW, "", false);
	}

	public static void add(User user, String strServer, int nPort, boolean bUseSSL, String strID, String strPW, String strMBox, boolean bDeleteMsg) throws Exception {
		// The password is replaced by its encrypted hex form first, so the insert below only ever
		// binds ciphertext.
		strPW = Util.toHexa(Util.enc3DES(env.getEncKey().getBytes(), strPW.getBytes()));
		if(strMBox == null)
			strMBox = "";
		
		// A non-empty mailbox name is registered through MailboxList before the row is written. A
		// null or empty name skips this and is stored as an empty string.
		if(strMBox.length() > 0){
			MailboxList.addMailbox(user, strMBox);
		}

		//	Mail Server DB	//	
		Connection connection = null;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "getpop3.db");
			// Every new row starts with f_auto_run set to 0; in this file only update can change
			// it.
			String sql = "insert into tbl_getpop3 (f_server, f_port, f_use_ssl, f_id, f_pw, f_pw_secure, f_mbox, f_delete_msg, f_auto_run) values (?, ?, ?, ?, '', ?, ?, ?, 0)";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setQueryTimeout(10);
			statement.setString(1, strServer);
			statement.setInt(2, nPort);
			statement.setInt(3, bUseSSL ? 1 : 0);
			statement.setString(4, strID);
			statement.setString(5, strPW);
			statement.setString(6, strMBox);
			statement.setInt(7, bDeleteMsg ? 1 : 0);
			if(env.debugMode())
				System.out.println(sql);
			statement.executeUpdate();
		}
		finally {
			if(connection != null)
				connection.close();
		}
	}

	public static void remove(User user, int nIdx) throws Exception {
		Connection connection = null;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "getpop3.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			// Deleting an index that matches no row removes nothing and raises no error.
			statement.executeUpdate("delete from tbl_getpop3 where f_idx=" + nIdx);
		}
		finally {
			if(connection != null)
				connection.close();
		}
	}

	public static void update(User user, int nIdx, String strServer, int nPort, boolean bUseSSL, String strID, String strPW, String strMBox, boolean bDeleteMsg, boolean bAutoRun) throws Exception {
		if(strMBox == null)
			strMBox = "";
		
		Connection connection = null;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "getpop3.db");
			// Unlike add, update does not register strMBox with MailboxList, and it encrypts the
			// password only after the connection is open.
			strPW = Util.toHexa(Util.enc3DES(env.getEncKey().getBytes(), strPW.getBytes()));
			String sql = "update tbl_getpop3 set f_server=?, f_port=?, f_use_ssl=?, f_id=?, f_pw='', f_pw_secure=?, f_mbox=?, f_delete_msg=?, f_auto_run=? where f_idx=?";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setQueryTimeout(10);
			statement.setString(1, strServer);
			statement.setInt(2, nPort);
			statement.setInt(3, bUseSSL ? 1 : 0);
			statement.setString(4, strID);
			statement.setString(5, strPW);
			statement.setString(6, strMBox);
			statement.setInt(7, bDeleteMsg ? 1 : 0);
			statement.setInt(8, bAutoRun ? 1 : 0);
			statement.setInt(9, nIdx);
			if(env.debugMode())
				System.out.println(sql);
			statement.executeUpdate();
		}
		finally {
			if(connection != null)
				connection.close();
		}
	}

	public static List<GetPop3Item> getList(User user) throws Exception {
		List<GetPop3Item> listGetPop3 = new ArrayList<GetPop3Item>();
		Connection connection = null;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "getpop3.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			ResultSet rs = statement.executeQuery("select f_idx, f_server, f_port, f_use_ssl, f_id, f_pw, f_pw_secure, f_mbox, f_delete_msg, f_auto_run from tbl_getpop3");
			while(rs.next()){
				String strPW = rs.getString(6);
				// A non-empty plain f_pw is used as it is. Otherwise the hex text in f_pw_secure
				// is decoded and decrypted with the same key that add and update used.
				if(strPW == null || strPW.length() == 0){
					strPW = rs.getString(7);
					strPW = new String(Util.dec3DES(env.getEncKey().getBytes(), Util.fromHexa(strPW)));
				}
				
				// Integer flag columns become true when they are non-zero. Column 6 and column 7
				// are replaced by the single strPW chosen above.
				listGetPop3.add(new GetPop3Item(
						rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getInt(4) != 0, rs.getString(5), strPW, rs.getString(8), rs.getInt(9) != 0, rs.getInt(10) != 0));
			}
		}
		finally {
			if(connection != null)
				connection.close();
		}
		
		return listGetPop3;
	}

	public static void run(User user, GetPop3Item item) throws Exception {
		List<String> listCmd = new ArrayList<String>();
		// Each argument is a separate array entry, so Runtime.exec passes values containing spaces
		// without splitting them through a shell.
		listCmd.add(env.getInstallPath() + "/tools/getpop3msg");
		listCmd.add("--user=" + user.getID() + '@' + user.getDomain());
		listCmd.add("--server=" + item.m_strServer);
		listCmd.add("--port=" + item.m_nPort);
		listCmd.add("--id=" + item.m_strID);
		listCmd.add("--pw=" + item.m_strPW);

		if(item.m_strMBox.length() > 0){
			// The mailbox name is turned into its index only when a name is set. An empty name
			// leaves --mboxidx out.
			int mboxIdx = MailboxList.getMailboxIdx(user, item.m_strMBox);
			listCmd.add("--mboxidx=" + mboxIdx);
		}
		
		if(item.m_bUseSSL)
			listCmd.add("--use_ssl");
		
		if(item.m_bDeleteMsg)
			listCmd.add("--delete_msg");
		
		//	Password is masked in the debug output	//	
		if(env.debugMode()){
			StringBuilder sbCmd = new StringBuilder();
			for(String arg : listCmd){
				if(sbCmd.length() > 0)
					sbCmd.append(' ');
				sbCmd.append(arg.startsWith("--pw=") ? "--pw=****" : arg);
			}
			System.out.println(sbCmd.toString());
		}
		
		String strError = new String();
		Process p = Runtime.getRuntime().exec(listCmd.toArray(new String[listCmd.size()]));
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Every line the tool writes to standard output is joined without separators. Any output
		// at all is treated as an error and thrown once the stream ends.
		for(String line; (line = in.readLine()) != null; )
			strError += line;
		in.close();
		
		if(strError.length() > 0)
			throw new Exception(strError);
	}
}
