/*
 * Resolves an encrypted download parameter to a stored large file. The public getFile decrypts the
 * parameter with the environment key and reads fid, domain and sender from it. It then picks a
 * database: the shared data/bigfile.db under the install path when domain is present, otherwise
 * bigfile.db in the sender's user directory, paired with the sender's domain. The private getFile
 * looks up the row, checks expiry, then download count, then file presence, and on success raises
 * the download count by one. Every outcome is reported through result rather than as a thrown
 * exception.
 */
package QuariRix.mail;

import QuariRix.lib.Env;
import QuariRix.lib.SecureUrlParam;
import QuariRix.lib.User;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BigFile {
	/**
	 * NONE is only the starting value; each path through getFile replaces it.
	 */
	public static enum Result { 
		NONE, SUCCESS, INVALID_PARAM, OVER_DATE, OVER_COUNT, 
		FILE_NOT_FOUND, EXCEPTION, NO_SUCH_USER };
	static Env env = Env.getInstance();
	// One formatter per thread, since SimpleDateFormat is not safe to share.
	static final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd"));
    	
	public Result result = Result.NONE;
	public String filename = null;
	/**
	 * Set before the existence check, so it is non-null on FILE_NOT_FOUND as well as on SUCCESS;
	 * filename is filled only on the success path.
	 */
	public File file = null;

	public static BigFile getFile(String urlParam) {
		if (urlParam == null) {
			BigFile bigFile = new BigFile();
			bigFile.result = Result.INVALID_PARAM;
			return bigFile;
		}
		// decrypt urlParam
		HashMap<String, String> map = null;
		try {
			map = SecureUrlParam.decrypt(env.getEncKey(), urlParam);
		} catch (Exception e1) {
			BigFile bigFile = new BigFile();
			bigFile.result = Result.INVALID_PARAM;
			return bigFile;
		} 
		
		String fid = map.get("fid");
		String domainName = map.get("domain");
		String sender = map.get("sender");
		if (fid == null) {
			BigFile bigFile = new BigFile();
			bigFile.result = Result.INVALID_PARAM;
			return bigFile;
		}
		
		// A domain value takes precedence, and sender is not consulted at all in that case.
		if (domainName != null) {
			try {
				return getFile(fid, "jdbc:sqlite:" + env.getInstallPath() + "data/bigfile.db", domainName);
			} catch (Exception e) {
				BigFile bigFile = new BigFile();
				bigFile.result = Result.EXCEPTION;
				return  bigFile;
			}
		}
		
		if (sender == null) {
			BigFile bigFile = new BigFile();
			bigFile.result = Result.INVALID_PARAM;
			return bigFile;
		}
			
		User user = null;
		try {
			user = new User(sender);
		} catch (Exception e1) {
			BigFile bigFile = new BigFile();
			bigFile.result = Result.NO_SUCH_USER;
			return bigFile;
		}
		
		return getFile(fid, "jdbc:sqlite:" + user.getPath() + "/bigfile.db", user.getDomain());
	}
	private static BigFile getFile(String fid, String dbUrl, String domainName) {
		BigFile bigFile = new BigFile();
		
		Connection connection = null;
		try {
	       // create a database connection
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection(dbUrl);
			String sql = "select f_due_date, f_max_download_cnt, f_download_cnt, f_filename from tbl_bigfile where f_sys_filename=?";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
			statement.setString(1, fid);
			ResultSet rs = statement.executeQuery();
			if (!rs.next()) {
				bigFile.result = Result.INVALID_PARAM;
				return bigFile;
			}
			
			long nNow = System.currentTimeMillis();
			// f_due_date is held in seconds and is scaled to milliseconds to compare with the
			// clock. A stored 60 becomes 60000, and the link counts as expired from that instant
			// on.
			long nDueDate = rs.getLong(1) * 1000;
			if (nNow >= nDueDate) {
				bigFile.result = Result.OVER_DATE;
				return bigFile;
			}
			// Blocks once the download count reaches the maximum. With a maximum of 3, a count of
			// 3 gives OVER_COUNT, and a maximum of 0 blocks every download.
			if (rs.getInt(3) >= rs.getInt(2)) {
				bigFile.result = Result.OVER_COUNT;
				return bigFile;
			}
				
			// The file lives under the repository, then the domain, then a directory named by the
			// due date in yyyyMMdd form, then fid.
			bigFile.file = new File(env.getBigfileRep() + domainName + "/" + dateFormat.get().format(new Date(nDueDate)) +
					"/" + fid);
			if (!bigFile.file.exists()) {
				bigFile.result = Result.FILE_NOT_FOUND;
				return bigFile;
			}
			bigFile.filename = rs.getString(4);
			rs.close();
			// The count is raised only after every check has passed and the filename has been
			// read, so refused requests never use up a download.
			sql = "update tbl_bigfile set f_download_cnt=f_download_cnt+1 where f_sys_filename=?";
			PreparedStatement updateStatement = connection.prepareStatement(sql);
			updateStatement.setString(1, fid);
			updateStatement.executeUpdate();
		}
		catch (Exception e) {
			bigFile.result = Result.EXCEPTION;
			return bigFile;
		}
		finally {
			// Because this block returns, a failed close turns any outcome into EXCEPTION,
			// including one already returned from the try block.
			try {
				if(connection != null)
					connection.close();
	       	} catch(SQLException e) {
				bigFile.result = Result.EXCEPTION;
				return bigFile;
	       	}
		}
		bigFile.result = Result.SUCCESS;
		return bigFile;
	}
}
