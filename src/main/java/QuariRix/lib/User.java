/*
 * Loads one mail account's identity, storage path, password, status, quota and right from SQLite
 * files, and writes single settings back through the setters. The address constructor resolves the
 * domain through the shared Env, looks the ID up in that domain's database and follows an alias to
 * its real account. It then reads the account's env.db under the resolved path. The other
 * constructor skips the lookup and trusts a given path. Every method opens and closes its own
 * connection, so instances hold no open database handle.
 */
package QuariRix.lib;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class User
{
	/**
	 * Stored as 0, 2, 3 and 4 in f_status; 1 is never read or written, and loading any other code
	 * throws.
	 */
	public enum EStatus
	{
		NORMAL,
		TEMP_STOPPED,
		STOPPED,
		DELETED;
	};
	
	/**
	 * Loaded from f_right, where 0 is NORMAL, both 1 and 2 are ADMIN, and 3 is GROUP; setRight
	 * writes ADMIN back as 2, so a stored 1 becomes 2 after a round trip.
	 */
	public enum ERight
	{
		NORMAL,
		ADMIN,
		GROUP;
	}

	/**
	 * Supplies the default domain, the domain table, the install path, the password type and the
	 * encryption key.
	 */
	Env m_env = Env.getInstance();

	public int 		getIdx() 		{ return m_nIdx; }
	public String 	getID() 		{ return m_strID; }
	public String 	getDomain() 	{ return m_strDomain; }
	public String 	getPath() 		{ return m_strPath; }
	public String 	getPW() 		{ return m_strPW; }
	public long 	getQuota() 		{ return m_nQuota; }
	public EStatus 	getStatus() 	{ return m_Status; }
	public ERight 	getRight() 		{ return m_Right; }
	
	/**
	 * Reads the first row's f_size from tbl_mail_total and throws if that table has no row.
	 */
	public long getUsage() throws Exception
	{
		long nUsage = 0;

		Connection conn = null;
		Statement stmt;
		try
		{
			Class.forName("org.sqlite.JDBC");
			// File names are appended to m_strPath directly, so the path must already end with a
			// separator.
			conn = DriverManager.getConnection("jdbc:sqlite:" + m_strPath + "mailinfo.db");
			stmt = conn.createStatement();
			stmt.setQueryTimeout(10);

			ResultSet rs = stmt.executeQuery("SELECT f_size FROM tbl_mail_total");
			if (rs.next()) {
				nUsage = rs.getLong(1);
			} else {
				throw new Exception("No mailinfo dbj");
			}			

			rs.close();
			stmt.close();
			conn.close();							
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try {		if (conn != null) conn.close();	}
			catch (SQLException e )
			{
				throw e;
			}
		}			
		
		return nUsage; 
	}
	
	/**
	 * The field is set before encryption and the write, so it keeps the new plaintext even if
	 * those steps throw.
	 */
	public void setPW(String strPW) throws Exception
	{		
		m_strPW = strPW;
		
		// 1: 3DES, 2: ARIA
		if (m_env.getPWType() == 1)
		{
			// With type 1 the password is stored as hex of its 3DES encryption, the inverse of
			// what the constructors decode; other types besides 2 store it as given.
			strPW = Util.toHexa(Util.enc3DES(m_env.getEncKey().getBytes(), strPW.getBytes()));
		}
		else if (m_env.getPWType() == 2)
		{
			throw new Exception("PW type ARIA is not support in JAVA");			
		}
				
		Connection conn = null;
		PreparedStatement stmt;
		try
		{
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + m_strPath + "env.db");
			// No WHERE clause, so every row of tbl_env is updated; env.db is expected to hold one
			// row.
			stmt = conn.prepareStatement("update tbl_env set f_password=?");
			stmt.setString(1, strPW);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try {		if (conn != null) conn.close();	}
			catch (SQLException e )
			{
				throw e;
			}
		}
	}
	
	public void setQuota(long nQuota) throws Exception
	{
		m_nQuota = nQuota;
		
		Connection conn = null;
		Statement stmt;
		try
		{
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + m_strPath + "env.db");
			stmt = conn.createStatement();

			// Zero is stored as is; on the next load a zero quota is replaced by the domain's
			// quota.
			stmt.executeUpdate("update tbl_env set f_quota_mail='" + m_nQuota + "'");
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try {		if (conn != null) conn.close();	}
			catch (SQLException e )
			{
				throw e;
			}
		}		
	}	
	
	public void setStatus(EStatus Status) throws Exception
	{
		m_Status = Status;

		int nStatus = 0;
		
		// Inverse of the constructors' status decoding; for example TEMP_STOPPED is written as 2.
		switch(Status)
		{			
		case NORMAL: 
			nStatus = 0;
			break;
		case TEMP_STOPPED: 
			nStatus = 2;
			break;
		case STOPPED: 
			nStatus = 3;
			break;
		case DELETED: 
			nStatus = 4;
			break;
		}
		
		Connection conn = null;
		Statement stmt;
		try
		{
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + m_strPath + "env.db");			
			stmt = conn.createStatement();

			stmt.executeUpdate("update tbl_env set f_status=" + nStatus);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try {		if (conn != null) conn.close();	}
			catch (SQLException e )
			{
				throw e;
			}
		}		
	}
	
	public void setRight(ERight Right) throws Exception
	{
		m_Right = Right;

		int nRight = 0;
		
		// NORMAL, ADMIN and GROUP are written as 0, 2 and 3.
		switch(m_Right)
		{			
			case NORMAL: nRight = 0; break;
			case ADMIN: nRight = 2; break;
			case GROUP: nRight = 3; break;
		}
		
		Connection conn = null;
		Statement stmt;
		try
		{
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + m_strPath + "env.db");			
			stmt = conn.createStatement();

			stmt.executeUpdate("update tbl_env set f_right=" + nRight);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try {		if (conn != null) conn.close();	}
			catch (SQLException e )
			{
				throw e;
			}
		}		
	}	

	/**
	 * Accepts "id@domain" or a bare ID, which takes the default domain; throws if the user or its
	 * env row is missing, or if a stored code is unknown.
	 */
	public User(String strEmail) throws Exception
	{
		// Splits at the first '@', so in "a@b@c" the ID is "a" and the domain is "b@c".
		int nDelimit = strEmail.indexOf('@');
		if (nDelimit == -1)
		{
			m_strID = strEmail;
			
			m_strDomain = m_env.getDefaultDomain();
			if (m_strDomain.length() == 0)
			{
				throw new Exception("domain name should be set. Format [ID@Domain]");
			}
		}
		else
		{
			m_strID = strEmail.substring(0, nDelimit);
			m_strDomain = strEmail.substring(nDelimit+1);
		}
		
		// Replaces the parsed domain with the name held by the returned Domain, which also names
		// the database file opened below.
		Domain domain = m_env.getDomain(m_strDomain);
		if (m_strDomain != domain.m_strName)
		{
			m_strDomain = domain.m_strName;
		}
		
		// Lowercasing happens before the lookup, so with case ignored "Bob" finds the row stored
		// as "bob".
		if (domain.m_bIDCaseIgnore)
		{
			m_strID = m_strID.toLowerCase();
		}

		Connection conn = null;
		Statement stmt;
		try
		{
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + m_env.getInstallPath() + "data/" + m_strDomain + ".db");
					
			stmt = conn.createStatement();
			stmt.setQueryTimeout(10);

			// f_real_idx is -1 for a real account; any other value is the f_idx of the account
			// this ID aliases.
			PreparedStatement pstmt = conn.prepareStatement("select f_idx, f_path, f_real_idx from tbl_user where f_id=?");
			pstmt.setQueryTimeout(10);
			pstmt.setString(1, m_strID);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next())
			{
				// f_real_idx of -1 means a real account, otherwise it points to the aliased account
				int nRealIdx = rs.getInt(3);
				if (nRealIdx == -1)
				{
					m_nIdx = rs.getInt(1);
					m_strPath = rs.getString(2);
					
					// '#' prefix: path relative to the domain path
					if (m_strPath.charAt(0) == '#')
					{
						// '#' makes the stored path relative to the domain: with a domain path
						// "/d/", a stored "#u" and ID "bob", the result is "/d/u/bob/" before
						// separators are fixed.
						m_strPath = domain.m_strPath + m_strPath.substring(1) + "/" + m_strID + "/";
					}
					
					m_strPath = Util.fixFileSeparator(m_strPath);
				}
				else
				{
					rs = stmt.executeQuery("select f_idx, f_id, f_path from tbl_user where f_idx=" + nRealIdx);
					if (!rs.next()) 
					{
						throw new Exception("No such user[" + strEmail + "]");
					}				
					
					m_nIdx = rs.getInt(1);
					// For an alias the ID becomes the real account's ID, so getID returns that,
					// not the name the caller passed.
					m_strID = rs.getString(2);
					m_strPath = rs.getString(3);
					
					if (m_strPath.charAt(0) == '#')
					{
						m_strPath = domain.m_strPath + m_strPath.substring(1) + "/" + m_strID + "/";
					}					
					
					m_strPath = Util.fixFileSeparator(m_strPath);
				}
			}
			else
			{
				throw new Exception("No such user[" + strEmail + "]");
			}
			
			rs.close();
			pstmt.close();
			stmt.close();
			conn.close();
						
			// The second connection opens the account's own env.db, which needs the path resolved
			// above.
			conn = DriverManager.getConnection("jdbc:sqlite:" + m_strPath + "env.db");			
			stmt = conn.createStatement();
			
			rs = stmt.executeQuery("select f_password, f_status, f_quota_mail, f_right from tbl_env");
			if (rs.next()) {
				m_strPW = rs.getString(1);
				
				switch (rs.getInt(2))
				{
				case 0: 		m_Status = EStatus.NORMAL; 				break;
				case 2:			m_Status = EStatus.TEMP_STOPPED;		break;
				case 3:			m_Status = EStatus.STOPPED;				break;
				case 4:			m_Status = EStatus.DELETED;				break;
				default:
					throw new Exception("User Status value[" + rs.getInt(2) + "] is out of scope");
				}
								
				m_nQuota = rs.getLong(3);
				// A quota of 0 means the account has no quota of its own and takes the domain's
				// quota.
				if (m_nQuota == 0) 
				{
					m_nQuota = domain.m_nQuota;
				}
				
				// Codes 1 and 2 both load as ADMIN.
				switch(rs.getInt(4))
				{				
					case 0:		m_Right = ERight.NORMAL; break;
					case 1:
					case 2:		m_Right = ERight.ADMIN; break;
					case 3:		m_Right = ERight.GROUP; break;

					default:
						throw new Exception("User Right value[" + rs.getInt(4) + "] is out of scope");
				}
			}
			else
			{
				throw new Exception("Fail to get user env");
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try {		if (conn != null) conn.close();	}
			catch (SQLException e )
			{
				throw e;
			}
		}

		// Decoding runs after the connection closes; type 1 turns the stored hex back into
		// plaintext, so m_strPW holds plaintext after construction.
		if (m_env.getPWType() == 1)
		{
			m_strPW = new String(Util.dec3DES(m_env.getEncKey().getBytes(), Util.fromHexa(m_strPW)));
		}
		else if (m_env.getPWType() == 2)
		{
			throw new Exception("PW type ARIA is not support in JAVA");    
		}

	}
	
	/**
	 * The caller supplies the index, ID and path, which are not checked against the domain
	 * database, and the path must end with a separator because env.db is appended to it.
	 */
	public User(int nUserIdx, String strUID, String strDomain, String strUserPath) throws Exception
	{
		m_nIdx = nUserIdx;
		m_strID = strUID;
		m_strDomain = strDomain;

		Domain domain = m_env.getDomain(m_strDomain);
		if (m_strDomain != domain.m_strName)
		{
			m_strDomain = domain.m_strName;
		}
		
		if (domain.m_bIDCaseIgnore)
		{
			m_strID = m_strID.toLowerCase();
		}
		
		// Taken as given: unlike the address constructor, no '#' expansion or separator fixing is
		// applied.
		m_strPath = strUserPath;			
						
		Connection conn = null;
		Statement stmt;
		try
		{
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + m_strPath + "env.db");
			stmt = conn.createStatement();
			stmt.setQueryTimeout(10);
			
			ResultSet rs = stmt.executeQuery("select f_password, f_status, f_quota_mail, f_right from tbl_env");
			if (rs.next()) {
				m_strPW = rs.getString(1);

				switch (rs.getInt(2))
				{
					case 0: 		m_Status = EStatus.NORMAL; break;
					case 2: 		m_Status = EStatus.TEMP_STOPPED; break;
					case 3:			m_Status = EStatus.STOPPED; break;
					case 4:			m_Status = EStatus.DELETED; break;
					default:
						throw new Exception("User Status value["+rs.getInt(2)+"] is out of scope");
				}
								
				m_nQuota = rs.getLong(3);			
				if (m_nQuota == 0) 
				{
					m_nQuota = domain.m_nQuota;
				}
				
				switch(rs.getInt(4))
				{				
					case 0:		m_Right = ERight.NORMAL; break;
					case 1:
					case 2:		m_Right = ERight.ADMIN; break;
					case 3:		m_Right = ERight.GROUP; break;
					default:
						throw new Exception("User Right value[" + rs.getInt(4) + "] is out of scope");
				}
			}
			else
			{
				throw new Exception("Fail to get user env");
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try {		if (conn != null) conn.close();	}
			catch (SQLException e )
			{
				throw e;
			}
		}
		
		if (m_env.getPWType() == 1)
		{
			m_strPW = new String(Util.dec3DES(m_env.getEncKey().getBytes(), Util.fromHexa(m_strPW)));
		}
		else if (m_env.getPWType() == 2)
		{
			throw new Exception("PW type ARIA is not support in JAVA");  
		}

	}
	
	/**
	 * Defaults before loading; a successful constructor overwrites all of them except that the
	 * index stays as passed in the second constructor.
	 */
	int 		m_nIdx = -1;
	String 		m_strID = null;
	String 		m_strDomain = null;
	String 		m_strPath = null;
	
	String 		m_strPW = null;
	long		m_nQuota = 0;
	EStatus		m_Status = EStatus.NORMAL;
	ERight 		m_Right = ERight.NORMAL;
}
