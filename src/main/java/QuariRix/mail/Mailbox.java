/*
 * Keeps each user's mail in a per-user SQLite database, mailinfo.db, with the message files stored
 * under the user's path, and also describes one mailbox through its instance fields. Incoming
 * messages go through addMail, which copies the file, parses it and inserts a tbl_mailinfo row.
 * The list, count and search methods read those rows back, adding mailbox, flag-bit, text and date
 * conditions plus ordering and paging. Reserved messages are first stored like any mail and then
 * copied into a shared reserved.db that every user shares; removeMail deletes both the row and its
 * file. Every database method opens its own connection and closes it in a finally block, so no
 * connection is kept between calls.
 */
package QuariRix.mail;

import QuariRix.lib.Domain;
import QuariRix.lib.Env;
import QuariRix.lib.User;
import QuariRix.lib.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;

public class Mailbox {
	/**
	 * Shared settings object, read for the install path, debug printing, default charsets, the
	 * bucket count for message files, the text-saving switch and domain lookup.
	 */
	static Env env = Env.getInstance();
	/**
	 * Separator written between attachment file names in f_attach, which lets one column hold
	 * every name while a search with like '%name%' can still match any single name.
	 */
	static final char AttachDEL=(char)5;
	
	/**
	 * Runs the mboxbackup tool from the install path's tools directory, naming the user as
	 * id@domain. The tool counts as successful only when it prints nothing to standard output.
	 */
	public static void backup(User user, int mboxIdx, String zipFilePath, int logLevel) throws Exception {
		// The arguments go as an array, so a path with spaces stays one argument.
		String[] aCmd = {env.getInstallPath()+"/tools/mboxbackup", "--user="+user.getID()+'@'+user.getDomain(), "--mboxidx="+mboxIdx, "--out="+zipFilePath, "--log_level="+logLevel};

		// Joining with spaces is only for the debug printout; the process still receives the
		// separate array elements.
		if (env.debugMode()) System.out.println(String.join(" ", aCmd));
		String strError = new String();
		Process p = Runtime.getRuntime().exec(aCmd);
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		// Lines are joined with no separator, so output "disk" then "full" becomes the message
		// "diskfull".
		while ((line = in.readLine()) != null)
			strError += line;
		in.close();

		// Any printed text at all, even a warning, is turned into an exception carrying that text.
		if (strError.length() > 0) 
			throw new Exception(strError);
	}
	
	/**
	 * Mirror of backup: runs mboxrestore with the zip as input for the same user and mailbox
	 * index, and treats any standard output as the error text.
	 */
	public static void restore(String zipFilePath, User user, int mboxIdx, int logLevel) throws Exception 
	{
		String[] aCmd = {env.getInstallPath()+"/tools/mboxrestore", "--in="+zipFilePath, "--user="+user.getID()+'@'+user.getDomain(), "--mboxidx="+mboxIdx, "--log_level="+logLevel};

		if (env.debugMode()) System.out.println(String.join(" ", aCmd));
		String strError = new String();
		Process p = Runtime.getRuntime().exec(aCmd);
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = in.readLine()) != null)
			strError += line;
		in.close();

		if (strError.length() > 0) 
			throw new Exception(strError);
	}
	
	/**
	 * Fixes the target charset to UTF-8 and the fallback charset to EUC-KR, instead of taking the
	 * env defaults that the addMail overloads use.
	 */
	public static Mail addReserveMail(User user, String strMID, String strEmlPath) throws Exception
	{
		return addReserveMail(user, strMID, strEmlPath, "UTF-8", "EUC-KR");
	}
	
	/**
	 * Stores the message under mailbox index 7 with addMail, reads the new row back and inserts a
	 * reservation into reserved.db. If any step after addMail fails, the stored mail is removed
	 * before the exception is rethrown, so no mail is left without its reservation.
	 */
	public static Mail addReserveMail(User user, String strMID, String strEmlPath, String strToCharset, String strDefaultCharset) throws Exception
	{
		Mail mail = addMail(user, 7, strMID, strEmlPath, MailInfo.NEW, strToCharset, strDefaultCharset);
		try
		{
			Connection connection = null;
			Class.forName("org.sqlite.JDBC");

			String strEnvFrom, strEnvTo, strMimeInfo;
			long lDate;
			// The domain is looked up before any database is opened; its m_nIdx becomes
			// f_domain_idx, which removeReserveMail later matches on.
			Domain domain = env.getDomain(user.getDomain());
			
			try
			{
				connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");
				Statement statement = connection.createStatement();
				statement.setQueryTimeout(10); // set timeout to 10 sec
				
				// Reads back the row that addMail just inserted, using the same mid, so the
				// reservation holds the parsed addresses and not the raw file.
				ResultSet rs = statement.executeQuery("select f_path, f_from, f_to, f_cc, f_bcc, f_msginfo, f_date_sent from tbl_mailinfo where f_mid='"+sqlEscape(strMID)+"'");
				if (rs.next())
				{
					// The caller's source path is replaced by the stored relative path,
					// emls/NNN/mid.eml, so the reservation points at the copy kept under the
					// user's path.
					strEmlPath = rs.getString(1);
					strEnvFrom = rs.getString(2);
					strEnvTo = rs.getString(3);
					String strCc = rs.getString(4);
					// Builds the envelope recipients from to, then cc, then bcc, joined by ", "
					// and skipping empty parts: to "a@x", cc "" and bcc "b@y" give "a@x, b@y".
					if (strCc.length()>0) strEnvTo = strEnvTo.length()>0 ? strEnvTo+", "+strCc : strCc;
					String strBcc = rs.getString(5);
					if (strBcc.length()>0) strEnvTo = strEnvTo.length()>0 ? strEnvTo+", "+strBcc : strBcc;
					strMimeInfo = rs.getString(6);
					// The sent time is stored as whole seconds; it is read as an int and widened
					// for setLong.
					lDate = rs.getInt(7);
				}
				else throw new Exception("No such mid["+strMID+"] in mailinfo db");
			}
			catch(Exception e)
			{
				// The finally block closes the mailinfo.db connection before the same variable is
				// reused for reserved.db, so only one connection is open at a time.
				throw e;
			}
			finally
			{
				try
				{
					if (connection != null) connection.close();
				}
				catch(SQLException e)
				{
					throw e;
				}
			}
			
			try 
			{
				// reserved.db sits under the install path rather than the user's path, so one
				// table holds reservations for every user, told apart by user id and domain index.
				connection = DriverManager.getConnection("jdbc:sqlite:"+env.getInstallPath()+"/data/reserved.db");

				PreparedStatement preStmt = connection.prepareStatement("insert into tbl_reserved (f_user_id, f_domain_idx, f_mid, f_eml_path, f_env_from, f_env_to, f_mime_info, f_date) values(?, ?, ?, ?, ?, ?, ?, ?)");
				preStmt.setString(1, user.getID());
				preStmt.setInt(2, domain.m_nIdx);
				preStmt.setString(3, strMID);
				preStmt.setString(4,  strEmlPath);
				preStmt.setString(5,  strEnvFrom);
				preStmt.setString(6,  strEnvTo);
				preStmt.setString(7,  strMimeInfo);
				preStmt.setLong(8, lDate);
				preStmt.executeUpdate();
			}
			catch(Exception e)
			{
				throw e;
			}
			finally
			{
				try
				{
					if (connection != null) connection.close();
				}
				catch(SQLException e)
				{
					throw e;
				}
			}
		}
		catch(Exception e)
		{
			// Undoes addMail by deleting both the row and the copied file, then passes the
			// original failure on to the caller.
			removeMail(user, strMID);
			throw e;
		}
		return mail;
	}
	
	/**
	 * Deletes the reservation that matches mid, user id and domain index. Then it either removes
	 * the mail entirely (bPerm) or keeps it and sets bit 16 in its flags. The reservation is gone
	 * before the second step runs, so a failure there leaves the mail without a reservation.
	 */
	public static void removeReserveMail(User user, String strMID, boolean bPerm) throws Exception
	{
		Connection connection = null;
		Class.forName("org.sqlite.JDBC");
		Domain domain = env.getDomain(user.getDomain());
		try 
		{
			connection = DriverManager.getConnection("jdbc:sqlite:"+env.getInstallPath()+"/data/reserved.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10); // set timeout to 10 sec

			// All three keys must match, so the same mid reserved by another user or in another
			// domain is left alone.
			statement.executeUpdate("delete from tbl_reserved where f_mid='"+sqlEscape(strMID)+"' and f_user_id='"+sqlEscape(user.getID())+"' and f_domain_idx="+domain.m_nIdx);
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (connection != null) connection.close();
			}
			catch(SQLException e)
			{
				throw e;
			}
		}
		
		if (bPerm)
		{
			removeMail(user, strMID);
		}
		else
		{
			try 
			{
				connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");
				Statement statement = connection.createStatement();
				statement.setQueryTimeout(10);

				// The OR sets bit 16 and keeps every other bit, so running it twice leaves the
				// same value.
				statement.executeUpdate("update tbl_mailinfo set f_flag=f_flag|16 where f_mid='"+sqlEscape(strMID)+"'");
			}
			catch(Exception e)
			{
				throw e;
			}
			finally
			{
				try
				{
					if (connection != null) connection.close();
				}
				catch(SQLException e)
				{
					throw e;
				}
			}
		}
	}
	
	/**
	 * Convenience form: flag NEW and both charsets taken from env.
	 */
	public static Mail addMail(User user, int mboxIdx, String mid, String emlPath) throws Exception {
		return addMail(user, mboxIdx, mid, emlPath, MailInfo.NEW, env.getDefaultCharset(), env.getDefaultEMLCharset());
	}

	/**
	 * Same as above with a caller-chosen starting flag; addMail still ORs attachment and priority
	 * bits into it.
	 */
	public static Mail addMail(User user, int mboxIdx, String mid, String emlPath, int flag) throws Exception {
		return addMail(user, mboxIdx, mid, emlPath, flag, env.getDefaultCharset(), env.getDefaultEMLCharset());
	}

	/**
	 * Picks a bucket directory from the clock, copies the file there as mid.eml, parses the copy
	 * and inserts one tbl_mailinfo row. The returned Mail has already been closed by the time the
	 * caller gets it.
	 */
	public static Mail addMail(User user, int mboxIdx, String mid, String emlPath, int flag, String toCharset, String defaultCharset) throws Exception {
		long lNow = Calendar.getInstance().getTimeInMillis();
		// The bucket is the current milliseconds modulo env.getUserEmlDirCnt(), padded by %03d to
		// at least three digits. Example: 1234567 ms with a count of 100 gives 67, so the path is
		// "emls/067/". This spreads files across directories.
		String emlDBPath = "emls"+File.separator+String.format("%03d", lNow%env.getUserEmlDirCnt())+File.separator;
		// Current time in seconds, used below when the message's own sent or received time cannot
		// be read.
		int nNow = (int)(lNow/1000);

		File dir = new File(user.getPath()+emlDBPath);
		File emlFile = new File(dir, mid+".eml");
		// Rejects a mid that resolves outside the bucket. Example: "../x" gives emls/067/../x.eml,
		// which becomes emls/x.eml and does not start with emls/067/, so the method throws before
		// any directory or file is created.
		if (!emlFile.getCanonicalPath().startsWith(dir.getCanonicalPath()+File.separator))
			throw new Exception("Invalid mid["+mid+"]");
		// mkdirs also creates a missing emls parent on first use.
		if (!dir.exists()) dir.mkdirs();

		// From here on, emlDBPath is the path relative to the user's directory; it is stored in
		// f_path, and removeMail and addReserveMail resolve it against user.getPath().
		emlDBPath += mid+".eml";
		Util.fileCopy(emlPath, user.getPath()+emlDBPath);
		
		Mail mail = new Mail();
		// Parsing works on the copy inside the user's store, not on the caller's source file.
		mail.open(user.getPath()+emlDBPath, toCharset, defaultCharset);
		Connection connection = null;
		
		// The mail is closed in the finally below, also when parsing it fails.
		try {
			mail.parse();

			MailText text = new MailText();
			// f_text receives body text only while env.useSaveText() is on; otherwise the new
			// MailText's text is bound unchanged. The f_text searches depend on this column.
			if (env.useSaveText())
			{
				mail.getText(text);
				// HTML bodies are reduced to their visible text, so f_text searches match words
				// rather than markup.
				if (text.m_bHTML) text.m_strText = Jsoup.parse(text.m_strText).text();
			}
			
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");
			PreparedStatement preStmt = connection.prepareStatement("insert into tbl_mailinfo (f_mid, f_path, f_mbox_idx, f_subject, f_from, f_to, f_cc, f_bcc, f_msginfo, f_flag, f_size, f_attach, f_date_sent, f_date_recv, f_sender, f_reply_to, f_in_reply_to, f_message_id, f_text) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			preStmt.setString(1, mid);
			preStmt.setString(2, emlDBPath);
			preStmt.setInt(3, mboxIdx);
			preStmt.setString(4, mail.getSubject());
			preStmt.setString(5, mail.getFrom());
			preStmt.setString(6, mail.getTo());
			preStmt.setString(7, mail.getCc());
			preStmt.setString(8, mail.getBcc());
			preStmt.setString(9, mail.getMimeInfo());
			// Attachment and priority information are added to the caller's flag as bits; a normal
			// priority adds nothing.
			if (mail.getAttachList().size() > 0) flag|=MailInfo.HAS_ATTACH;
			switch (mail.getPriority()) {
			case LOW: flag|=MailInfo.LOW; break;
			case HIGH: flag|=MailInfo.HIGH; break;
			default: break;
			}			
			preStmt.setInt(10, flag);
			preStmt.setInt(11, mail.getSize());
			// With no attachments the column gets "" rather than null; a name search then finds
			// nothing there.
			if (mail.getAttachList().size() > 0)
				preStmt.setString(12, getAttachString(mail));
			else
				preStmt.setString(12, "");
			// Any exception from reading the sent time falls back to the insert time in seconds,
			// so the row is still written.
			try { preStmt.setInt(13, mail.getSentTime());

			} catch (Exception e) { preStmt.setInt(13, nNow); }
			// Same fallback for the received time, which the TIME order and the date filters sort
			// and compare on.
			try { preStmt.setInt(14, mail.getRecvTime()); } catch (Exception e) { preStmt.setInt(14, nNow); }
			preStmt.setString(15, mail.getHdrValue("sender"));
			preStmt.setString(16, mail.getHdrValue("reply-to"));
			preStmt.setString(17, mail.getHdrValue("in-reply-to"));
			preStmt.setString(18, mail.getHdrValue("message-id"));
			preStmt.setString(19, text.m_strText);

			preStmt.executeUpdate();
		} finally {
			// Runs on success and on failure alike; the connection is null only if the failure
			// happened before it was opened.
			mail.close();
			if (connection != null) connection.close();
		}
		return mail;
	}
	
	/**
	 * Joins attachment file names with AttachDEL placed only between names: ["a.pdf", "b.txt"]
	 * gives "a.pdf", the separator, then "b.txt".
	 */
	private static String getAttachString(Mail mail) throws Exception
	{
		List<MailAttach> attachs = mail.getAttachList();
		StringBuilder attachStr = new StringBuilder();
		
		for( MailAttach attach : attachs )
			if (attachStr.length() == 0)
				attachStr.append(attach.m_strFilename);
			else
				attachStr.append(AttachDEL).append(attach.m_strFilename);
		
		return attachStr.toString();
	}
	
	/**
	 * Deletes the row for strMID and then its file, and throws when no row matches. addReserveMail
	 * uses it to undo a store, and removeReserveMail uses it for permanent deletion.
	 */
	public static void removeMail(User user, String strMID) throws Exception 
	{
		Connection connection = null;
		
		try 
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");

			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10); // set timeout to 10 sec
			
			ResultSet rs = statement.executeQuery("select f_path from tbl_mailinfo where f_mid='"+sqlEscape(strMID)+"'");
			if (rs.next())
			{
				// The path must be read before the delete, because the row holding it is gone
				// afterwards.
				String strPath = rs.getString(1);
				rs.close();
				statement.executeUpdate("delete from tbl_mailinfo where f_mid='"+sqlEscape(strMID)+"'");
				File file = new File(Util.fixFileSeparator(user.getPath()+strPath));
				// File.delete reports failure by returning false, which is ignored here, so a
				// missing file does not stop the removal.
				file.delete();
			}
			else throw new Exception("No such MID["+strMID+"]");
		}
		finally
		{
			if (connection != null) connection.close();
		}
	}
	
	/**
	 * Turns the target mailbox name into its index through MailboxList, then changes f_mbox_idx of
	 * the matching row. An unknown mid changes no rows and raises nothing.
	 */
	public static void moveMail(User user, String strMID, String strToMBoxName) throws Exception
	{
		Connection connection = null;
		
		try 
		{
			Class.forName("org.sqlite.JDBC");

			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");

			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10); // set timeout to 10 sec
			
			statement.executeUpdate("update tbl_mailinfo set f_mbox_idx="+MailboxList.getMailboxIdx(user, strToMBoxName)+" where f_mid='"+sqlEscape(strMID)+"'");
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (connection != null) connection.close();
			}
			catch(SQLException e)
			{
				throw e;
			}
		}
	}

	/**
	 * Returns the f_count stored in tbl_mailbox rather than counting rows, and 0 when the mailbox
	 * index has no row. The loop returns on the first row.
	 */
	public static int getCount(User user, int mboxIdx) throws Exception 
	{
		if (env.debugMode())
		{
			System.out.println("API: Mailbox.getCount("+user.getID()+"@"+user.getDomain()+", "+mboxIdx+")");
		}
		
		Connection connection = null;
		
		try 
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");

			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10); // set timeout to 10 sec
			
			ResultSet resultSet = statement.executeQuery("select f_count from tbl_mailbox where f_idx="+mboxIdx);
			while(resultSet.next()) {
				return resultSet.getInt(1);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (connection != null) connection.close();
			}
			catch(SQLException e)
			{
				throw e;
			}
		}
		return 0;
	}

	/**
	 * One page of a mailbox's rows. A negative pageSize becomes 0, which gives an empty page, and
	 * pageIdx is 1-based with a floor of 1. order must not be null, since a switch on a null enum
	 * throws NullPointerException.
	 */
	public static List<MailInfo> getMailInfoList(User user, int mboxIdx, int pageSize, int pageIdx, EOrder order, boolean asc) throws Exception 
	{
		if (pageSize < 0) pageSize = 0;
		if (pageIdx < 1) pageIdx = 1;
		
		List<MailInfo> listMailInfo = new ArrayList<MailInfo>();
		
		Connection connection = null;
		
		try 
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");

			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10); // set timeout to 10 sec
			
			// f_flagged and f_urgent are the masked bits (0 or 8, 0 or 512) used only as sort
			// keys; MailInfo is built from the first 15 columns.
			String strQry = "select f_idx, f_mid, f_path, f_mbox_idx, f_subject, f_from, f_to, f_cc, f_bcc, f_msginfo, f_flag, f_size,"+
							" f_date_sent, f_date_recv, f_attach, f_flag&8 as f_flagged, f_flag&512 as f_urgent"+
							" from tbl_mailinfo where f_mbox_idx="+mboxIdx;
			switch (order)
			{
			case TIME: strQry += " order by f_date_recv"; break;
			case FROM: strQry += " order by f_from"; break;
			case TO: strQry += " order by f_to";  break;
			case SUBJECT: strQry += " order by f_subject"; break;
			case SIZE: strQry += " order by f_size"; break;
			case ATTACH: strQry += " order by f_attach"; break;
			case FLAG: strQry += " order by f_flagged"; break;
			case URGENT: strQry += " order by f_urgent"; break;
			}
			
			// desc applies to the chosen sort key, so with FLAG descending the rows with bit 8 set
			// come first.
			if (!asc) strQry+=" desc";
			
			// Example: pageSize 20 and pageIdx 3 give "limit 20 offset 40", which returns rows 41
			// to 60.
			strQry += " limit "+pageSize+" offset "+((pageIdx-1)*pageSize);
			if (env.debugMode()) System.out.println(strQry);
			
			ResultSet rs = statement.executeQuery(strQry);
			while(rs.next())
				listMailInfo.add(new MailInfo(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), rs.getString(10), rs.getInt(11), rs.getInt(12), rs.getInt(13), rs.getInt(14), rs.getString(15)));
			
			return listMailInfo;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (connection != null) connection.close();
			}
			catch(SQLException e)
			{
				throw e;
			}
		}
	}
	
	/**
	 * ALL returns the stored f_count; every other filter counts rows by testing one flag bit.
	 * Example: a row with f_flag 13 (1+4+8) is counted by FLAGGED and ATTACHED but not by UNSEEN,
	 * because bit 4 is set.
	 */
	public static int getCount(User user, int mboxIdx, EFilter filter) throws Exception
	{

		if (env.debugMode())
		{
			System.out.println("API: Mailbox.getCount("+user.getID()+"@"+user.getDomain()+", "+mboxIdx+", "+filter+")");
		}
		
		Connection connection = null;
		
		try 
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");

			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10); // set timeout to 10 sec

			
			String sql = "select f_count from tbl_mailbox where f_idx="+mboxIdx;
			
			switch (filter)
			{
			// UNSEEN matches rows whose bit 4 is clear; the other three filters match rows whose
			// bit is set.
			case UNSEEN:	sql = "select count(f_idx) from tbl_mailinfo where f_mbox_idx="+mboxIdx+" and f_flag&4<>4"; break;
			case FLAGGED:	sql = "select count(f_idx) from tbl_mailinfo where f_mbox_idx="+mboxIdx+" and f_flag&8=8"; break;
			case ATTACHED:	sql = "select count(f_idx) from tbl_mailinfo where f_mbox_idx="+mboxIdx+" and f_flag&1=1"; break;
			case URGENT:	sql = "select count(f_idx) from tbl_mailinfo where f_mbox_idx="+mboxIdx+" and f_flag&512=512"; break;
			default: break;
			}
			
			if (env.debugMode()) System.out.println(sql);
			ResultSet resultSet = statement.executeQuery(sql);
			while(resultSet.next()) {
				return resultSet.getInt(1);
			}
		}
		finally
		{
			if (connection != null) connection.close();
		}
		return 0;
	}
	
	
	/**
	 * Same as the unfiltered list, with the filter's bit test added before ordering and paging.
	 */
	public static List<MailInfo> getMailInfoList(User user, int mboxIdx, EFilter filter, int pageSize, int pageIdx, EOrder order, boolean asc) throws Exception 
	{
		if (pageSize < 0) pageSize = 0;
		if (pageIdx < 1) pageIdx = 1;
		
		List<MailInfo> listMailInfo = new ArrayList<MailInfo>();
		
		Connection connection = null;
		
		try 
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");

			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10); // set timeout to 10 sec
			
			String strQry = 
					"select f_idx, f_mid, f_path, f_mbox_idx, f_subject, f_from, f_to, f_cc, f_bcc, f_msginfo, f_flag, f_size,"+
					" f_date_sent, f_date_recv, f_attach, f_flag&8 as f_flagged, f_flag&512 as f_urgent"+
					" from tbl_mailinfo where f_mbox_idx="+mboxIdx;
			switch (filter)
			{
			case UNSEEN:	strQry += " and f_flag&4<>4"; break;
			case FLAGGED:	strQry += " and f_flag&8=8"; break;
			case ATTACHED:	strQry += " and f_flag&1=1"; break;
			case URGENT:	strQry += " and f_flag&512=512"; break;
			default: break;
			}

			switch (order)
			{
			case TIME: strQry += " order by f_date_recv"; break;
			case FROM: strQry += " order by f_from"; break;
			case TO: strQry += " order by f_to";  break;
			case SUBJECT: strQry += " order by f_subject"; break;
			case SIZE: strQry += " order by f_size"; break;
			case ATTACH: strQry += " order by f_attach"; break;
			case FLAG: strQry += " order by f_flagged"; break;
			case URGENT: strQry += " order by f_urgent"; break;
			}
			
			if (!asc) strQry+=" desc";
			
			strQry += " limit "+pageSize+" offset "+((pageIdx-1)*pageSize);
			
			if (env.debugMode()) System.out.println(strQry);
			
			ResultSet rs = statement.executeQuery(strQry);
			while(rs.next())
				listMailInfo.add(new MailInfo(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), rs.getString(10), rs.getInt(11), rs.getInt(12), rs.getInt(13), rs.getInt(14), rs.getString(15)));
			
			return listMailInfo;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (connection != null) connection.close();
			}
			catch(SQLException e)
			{
				throw e;
			}
		}
	}


	/**
	 * Counts rows that match the field search. A mailbox index of 0 or less searches every
	 * mailbox.
	 */
	public static int searchCount(User user, int nMBoxIdx, String subject, String sender, String recver, String attachName, boolean bAnd,  Date dateFrom, Date dateTo) throws SQLException, ClassNotFoundException
	{
		String searchStr = getSearchStr(subject, sender, recver, attachName, bAnd,  dateFrom, dateTo);
		Connection connection = null;
		try 
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			StringBuffer sql = new StringBuffer();
			
			// "where 1=1" lets every later condition start with " and" whether or not an earlier
			// one was added.
			sql.append("select count(f_idx) from tbl_mailinfo where 1=1");
			
			if (nMBoxIdx > 0)
				sql.append(" and f_mbox_idx="+nMBoxIdx);
			
			// getSearchStr starts with a space, so this yields " and (f_subject like ...".
			if (searchStr.length() > 0)
				sql.append(" and"+searchStr);
			
			if (env.debugMode()) System.out.println(sql.toString());
			
			ResultSet rs = statement.executeQuery(sql.toString());
			if (rs.next()) return rs.getInt(1);
			return 0;
		}
		finally
		{
			if (connection != null) connection.close();
		}
	}
	
	/**
	 * Paged version of the field-search count above, with the same conditions followed by order,
	 * direction and limit/offset.
	 */
	public static List<MailInfo> search(User user, int nMBoxIdx, String subject, String sender, String recver, String attachName, boolean bAnd,  Date dateFrom, Date dateTo, int nPageSize, int nPageIdx, EOrder order, boolean bAscending) throws Exception
	{
		String searchStr = getSearchStr(subject, sender, recver, attachName, bAnd,  dateFrom, dateTo);

		if (nPageSize < 0) nPageSize = 0;
		if (nPageIdx < 1) nPageIdx = 1;

		List<MailInfo> listMail = new ArrayList<MailInfo>();
		Connection connection = null;
		
		
		try 
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");
			
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("select f_idx, f_mid, f_path, f_mbox_idx, f_subject, f_from, f_to, f_cc, f_bcc, f_msginfo, f_flag, f_size,").append(" f_date_sent, f_date_recv, f_attach,")
				.append(" f_flag&8 as f_flagged, f_flag&512 as f_urgent ").append("from tbl_mailinfo ").append("where 1=1");
			
			if (nMBoxIdx > 0)
				sql.append(" and f_mbox_idx="+nMBoxIdx);
			
			if (searchStr.length() > 0)
				sql.append(" and"+searchStr);
			
			switch (order) 
			{
			case TIME: 		sql.append(" order by f_date_recv"); break;
			case FROM:		sql.append(" order by f_from"); break;
			case TO:		sql.append(" order by f_to");  break;
			case SUBJECT:	sql.append(" order by f_subject"); break;
			case SIZE:		sql.append(" order by f_size"); break;
			case ATTACH:	sql.append(" order by f_attach"); break;
			case FLAG:		sql.append(" order by f_flagged"); break;
			case URGENT:	sql.append(" order by f_urgent"); break;
			}
			
			if (!bAscending) sql.append(" desc");
			
			sql.append(" limit "+nPageSize+" offset "+((nPageIdx-1)*nPageSize));
			
			if (env.debugMode()) System.out.println(sql.toString());
			
			ResultSet rs = statement.executeQuery(sql.toString());
			while(rs.next())
				listMail.add(new MailInfo(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), rs.getString(10), rs.getInt(11), rs.getInt(12), rs.getInt(13), rs.getInt(14), rs.getString(15)));

			return listMail;
		}
		finally
		{
			if (connection != null) connection.close();
		}
	}
	
	/**
	 * Field-search count with a flag filter added; mailbox, filter and search conditions are all
	 * joined with and.
	 */
	public static int searchCount(User user, int nMBoxIdx, EFilter filter, String subject, String sender, String recver, String attachName, boolean bAnd,  Date dateFrom, Date dateTo) throws SQLException, ClassNotFoundException
	{
		String searchStr = getSearchStr(subject, sender, recver, attachName, bAnd,  dateFrom, dateTo);
		Connection connection = null;
		try 
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("select count(f_idx) from tbl_mailinfo where 1=1");
			
			if (nMBoxIdx > 0)
				sql.append(" and f_mbox_idx="+nMBoxIdx);
			
			switch (filter)
			{
			case UNSEEN:	sql.append(" and f_flag&4<>4"); break;
			case FLAGGED:	sql.append(" and f_flag&8=8"); break;
			case ATTACHED:	sql.append(" and f_flag&1=1"); break;
			case URGENT:	sql.append(" and f_flag&512=512"); break;
			default: break;
			}
			
			if (searchStr.length() > 0)
				sql.append(" and"+searchStr);
			
			if (env.debugMode()) System.out.println(sql.toString());
			
			ResultSet rs = statement.executeQuery(sql.toString());
			if (rs.next()) return rs.getInt(1);
			return 0;
		}
		finally
		{
			if (connection != null) connection.close();
		}
	}
	
	/**
	 * Paged field search with a flag filter; it applies the same conditions in the same order as
	 * the count above, so both agree on which rows match.
	 */
	public static List<MailInfo> search(User user, int nMBoxIdx, EFilter filter, String subject, String sender, String recver, String attachName, boolean bAnd,  Date dateFrom, Date dateTo, int nPageSize, int nPageIdx, EOrder order, boolean bAscending) throws Exception
	{
		String searchStr = getSearchStr(subject, sender, recver, attachName, bAnd,  dateFrom, dateTo);

		if (nPageSize < 0) nPageSize = 0;
		if (nPageIdx < 1) nPageIdx = 1;

		List<MailInfo> listMail = new ArrayList<MailInfo>();
		Connection connection = null;
		
		
		try 
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");
			
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("select f_idx, f_mid, f_path, f_mbox_idx, f_subject, f_from, f_to, f_cc, f_bcc, f_msginfo, f_flag, f_size,").append(" f_date_sent, f_date_recv, f_attach,")
				.append(" f_flag&8 as f_flagged, f_flag&512 as f_urgent ").append("from tbl_mailinfo ").append("where 1=1");
			
			if (nMBoxIdx > 0)
				sql.append(" and f_mbox_idx="+nMBoxIdx);
			
			switch (filter)
			{
			case UNSEEN:	sql.append(" and f_flag&4<>4"); break;
			case FLAGGED:	sql.append(" and f_flag&8=8"); break;
			case ATTACHED:	sql.append(" and f_flag&1=1"); break;
			case URGENT:	sql.append(" and f_flag&512=512"); break;
			default: break;
			}
			
			if (searchStr.length() > 0)
				sql.append(" and"+searchStr);
			
			switch (order) 
			{
			case TIME: 		sql.append(" order by f_date_recv"); break;
			case FROM:		sql.append(" order by f_from"); break;
			case TO:		sql.append(" order by f_to");  break;
			case SUBJECT:	sql.append(" order by f_subject"); break;
			case SIZE:		sql.append(" order by f_size"); break;
			case ATTACH:	sql.append(" order by f_attach"); break;
			case FLAG:		sql.append(" order by f_flagged"); break;
			case URGENT:	sql.append(" order by f_urgent"); break;
			}
			
			if (!bAscending) sql.append(" desc");
			
			sql.append(" limit "+nPageSize+" offset "+((nPageIdx-1)*nPageSize));
			
			if (env.debugMode()) System.out.println(sql.toString());
			
			ResultSet rs = statement.executeQuery(sql.toString());
			while(rs.next())
				listMail.add(new MailInfo(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), rs.getString(10), rs.getInt(11), rs.getInt(12), rs.getInt(13), rs.getInt(14), rs.getString(15)));

			return listMail;
		}
		finally
		{
			if (connection != null) connection.close();
		}
	}
	
	/**
	 * Moves every row that matches the search into mboxIdxTo and returns how many rows changed.
	 * Equal indexes return 0 at once, a negative source throws, and a source of 0 takes matches
	 * from every mailbox.
	 */
	public static int move(User user, int mboxIdxFrom, int mboxIdxTo, String subject, String sender, String recver, String attachName, boolean bAnd,  Date dateFrom, Date dateTo) throws Exception
	{
		if (mboxIdxFrom == mboxIdxTo) return 0;
		if (mboxIdxFrom < 0) throw new Exception("Invalid mailbox[from] idx["+mboxIdxFrom+"]");
		
		String searchStr = getSearchStr(subject, sender, recver, attachName, bAnd,  dateFrom, dateTo);
		Connection connection = null;
		try 
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			
			// The update picks rows by f_idx through a subquery, so the search string can be
			// reused unchanged from the select methods.
			String sql = "update tbl_mailinfo set f_mbox_idx="+mboxIdxTo+" where f_idx in (select f_idx from tbl_mailinfo where 1=1";
			
			if (mboxIdxFrom > 0)
				sql += " and f_mbox_idx="+mboxIdxFrom;
			
			if (searchStr.length() > 0)
				sql += " and"+searchStr;
			
			sql += ")";
			if (env.debugMode()) System.out.println(sql);
			
			// SQLite turns foreign key checks on per connection, so this makes any foreign key
			// declared on the table apply to this update.
			statement.executeUpdate("pragma foreign_keys=on");
			return statement.executeUpdate(sql);
		}
		finally
		{
			if (connection != null) connection.close();
		}
	}
	
	// doubles single quotes so the value can be placed inside an SQL string literal
	private static String sqlEscape(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Returns "" or a string starting with a space. Subject, sender, recipient and attachment
	 * conditions form one parenthesized group joined by and/or according to bAnd; the date bounds
	 * are always ANDed after it. Null and empty strings add nothing.
	 */
	static String getSearchStr(String subject, String sender, String recver, String attachName, boolean bAnd,  Date dateFrom, Date dateTo)
	{
		subject = sqlEscape(subject);
		sender = sqlEscape(sender);
		recver = sqlEscape(recver);
		attachName = sqlEscape(attachName);
		StringBuffer buf = new StringBuffer();
		if (subject != null && subject.length() > 0) buf.append(" (f_subject like '%"+subject+"%'");
		if (sender != null && sender.length() > 0)
		{
			if (buf.length() == 0) buf.append(" (f_from like '%"+sender+"%'");
			else if (bAnd) buf.append(" and f_from like '%"+sender+"%'");
			else buf.append(" or f_from like '%"+sender+"%'");
		}
		if (recver != null && recver.length() > 0)
		{
			// The first condition opens the outer group; the recipient test adds its own inner
			// group, so a match in to, cc or bcc counts as one condition.
			if (buf.length() == 0) buf.append(" ((f_to like '%"+recver+"%'").append(" or f_cc like '%"+recver+"%'").append(" or f_bcc like '%"+recver+"%')");
			else if (bAnd) buf.append(" and (f_to like '%"+recver+"%'").append(" or f_cc like '%"+recver+"%'").append(" or f_bcc like '%"+recver+"%')");
			else buf.append(" or (f_to like '%"+recver+"%'").append(" or f_cc like '%"+recver+"%'").append(" or f_bcc like '%"+recver+"%')");
		}
		if (attachName != null && attachName.length() > 0)
		{
			if (buf.length() == 0) buf.append(" (f_attach like '%"+attachName+"%'");
			else if (bAnd) buf.append(" and f_attach like '%"+attachName+"%'");
			else buf.append(" or f_attach like '%"+attachName+"%'");
		}
		// Closing here puts the dates outside the group. Example: subject "rep", sender "sales",
		// bAnd false and a dateFrom give " (f_subject like '%rep%' or f_from like '%sales%') and
		// f_date_recv>=N".
		if (buf.length() > 0) buf.append(")");
		if (dateFrom != null)
		{
			// Dates become whole seconds to match f_date_recv: 1700000000999 ms gives 1700000000.
			if (buf.length() > 0) buf.append(" and f_date_recv>=" + ((int)(dateFrom.getTime()/1000)));
			else buf.append(" f_date_recv>="+ ((int)(dateFrom.getTime()/1000)));
		}	
		if (dateTo != null)
		{
			if (buf.length() > 0) buf.append(" and f_date_recv<="+ ((int)(dateTo.getTime()/1000)));
			else buf.append(" f_date_recv<="+((int)(dateTo.getTime()/1000)));
		}
		
		return buf.toString();
	}
	
	/**
	 * Counts rows whose saved body text contains searchText, combined with the mailbox, flag and
	 * date conditions. f_text holds body text only for mail stored while env.useSaveText() was on.
	 */
	public static int searchCount(User user, int mboxIdx, EFilter filter, String searchText, Date dateFrom, Date dateTo) throws SQLException, ClassNotFoundException
	{
		Connection connection = null;
		try 
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("select count(f_idx) from tbl_mailinfo where 1=1");
			
			if (mboxIdx > 0)
				sql.append(" and f_mbox_idx="+mboxIdx);
			
			switch (filter)
			{
			case UNSEEN:	sql.append(" and f_flag&4<>4"); break;
			case FLAGGED:	sql.append(" and f_flag&8=8"); break;
			case ATTACHED:	sql.append(" and f_flag&1=1"); break;
			case URGENT:	sql.append(" and f_flag&512=512"); break;
			default: break;
			}
			
			// The text is quote-escaped and wrapped in % so it matches anywhere in the body.
			if (searchText != null && searchText.length() > 0) sql.append(" and f_text like '%"+sqlEscape(searchText)+"%'");
			if (dateFrom != null) sql.append(" and f_date_recv>=" + ((int)(dateFrom.getTime()/1000)));
			if (dateTo != null) sql.append(" and f_date_recv<=" + ((int)(dateTo.getTime()/1000)));
			
			if (env.debugMode()) System.out.println(sql.toString());
			
			ResultSet rs = statement.executeQuery(sql.toString());
			if (rs.next()) return rs.getInt(1);
			return 0;
		}
		finally
		{
			if (connection != null) connection.close();
		}
	}

	/**
	 * Paged version of the body-text count, with the same conditions and then the same ordering
	 * and limit/offset as the other lists.
	 */
	public static List<MailInfo> search(User user, int mboxIdx, EFilter filter, String searchText, Date dateFrom, Date dateTo, int pageSize, int pageIdx, EOrder order, boolean ascending) throws Exception
	{
		if (pageSize < 0) pageSize = 0;
		if (pageIdx < 1) pageIdx = 1;
		
		List<MailInfo> listMail = new ArrayList<MailInfo>();
		Connection connection = null;
		
		try 
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");
			
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("select f_idx, f_mid, f_path, f_mbox_idx, f_subject, f_from, f_to, f_cc, f_bcc, f_msginfo, f_flag, f_size,").append(" f_date_sent, f_date_recv, f_attach,")
				.append(" f_flag&8 as f_flagged, f_flag&512 as f_urgent ").append("from tbl_mailinfo ").append("where 1=1");
			
			if (mboxIdx > 0)
				sql.append(" and f_mbox_idx="+mboxIdx);
			
			switch (filter)
			{
			case UNSEEN:	sql.append(" and f_flag&4<>4"); break;
			case FLAGGED:	sql.append(" and f_flag&8=8"); break;
			case ATTACHED:	sql.append(" and f_flag&1=1"); break;
			case URGENT:	sql.append(" and f_flag&512=512"); break;
			default: break;
			}
			
			if (searchText != null && searchText.length() > 0) sql.append(" and f_text like '%"+sqlEscape(searchText)+"%'");
			if (dateFrom != null) sql.append(" and f_date_recv>=" + ((int)(dateFrom.getTime()/1000)));
			if (dateTo != null) sql.append(" and f_date_recv<=" + ((int)(dateTo.getTime()/1000)));
			
			switch (order)
			{
			case TIME:		sql.append(" order by f_date_recv"); break;
			case FROM:		sql.append(" order by f_from"); break;
			case TO:		sql.append(" order by f_to");  break;
			case SUBJECT:	sql.append(" order by f_subject"); break;
			case SIZE:		sql.append(" order by f_size"); break;
			case ATTACH:	sql.append(" order by f_attach"); break;
			case FLAG:		sql.append(" order by f_flagged"); break;
			case URGENT:	sql.append(" order by f_urgent"); break;
			}
			
			if (!ascending) sql.append(" desc");
			
			sql.append(" limit "+pageSize+" offset "+((pageIdx-1)*pageSize));
			
			if (env.debugMode()) System.out.println(sql.toString());
			
			ResultSet rs = statement.executeQuery(sql.toString());
			while(rs.next())
				listMail.add(new MailInfo(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), rs.getString(10), rs.getInt(11), rs.getInt(12), rs.getInt(13), rs.getInt(14), rs.getString(15)));

			return listMail;
		}
		finally
		{
			if (connection != null) connection.close();
		}
	}


	/**
	 * Returns the first row matching the optional mailbox index and mid, or throws. A mailbox
	 * index of 0 or less skips the mailbox test, and a null mid skips the mid test, so the first
	 * row of the table is returned.
	 */
	public static MailInfo getMailInfo(User user, int mboxIdx, String mid) throws Exception
	{
		Connection connection = null;
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+user.getPath()+"mailinfo.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			String qry = "select f_idx, f_mid, f_path, f_mbox_idx, f_subject, f_from, f_to, f_cc, f_bcc, f_msginfo, f_flag, f_size, f_date_sent, f_date_recv, f_attach"
							+" from tbl_mailinfo where 1=1";
							
			if (mboxIdx > 0) qry += " and f_mbox_idx="+mboxIdx;
			if (mid != null) qry += " and f_mid='"+sqlEscape(mid)+"'";
			
			if (env.debugMode()) System.out.println(qry);
			
			ResultSet rs = statement.executeQuery(qry);
			if (rs.next())
				return new MailInfo(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), rs.getString(10), rs.getInt(11), rs.getInt(12), rs.getInt(13), rs.getInt(14), rs.getString(15));
			throw new Exception("No such mid["+mid+"]");
		}
		finally
		{
			if (connection != null) connection.close();
		}
	}	
	
	/**
	 * ALL adds no condition in the list and search methods, and in getCount it keeps the stored
	 * f_count.
	 */
	public static enum EFilter {ALL, UNSEEN, FLAGGED, ATTACHED, URGENT};
	/**
	 * Each value maps to one "order by" column; FLAG and URGENT sort on the masked flag bits.
	 */
	public static enum EOrder {TIME, FROM, TO, SUBJECT, SIZE, ATTACH, FLAG, URGENT};
	
	public Mailbox()
	{
	}
	
	/**
	 * Holds one mailbox's metadata as given; nothing is read from a database here.
	 */
	public Mailbox(int nIdx, String strName, String strPName, int nSize, int nCount, int nRecent, int nSeen, boolean bUsePOP3, boolean bDefault, int nOrder)
	{
		m_nIdx = nIdx;
		m_strName = strName;
		m_strPName = strPName;
		m_nSize = nSize;
		m_nCount = nCount;
		m_nRecent = nRecent;
		m_nSeen = nSeen;
		m_bUsePOP3 = bUsePOP3;
		m_bDefault = bDefault;
		m_nOrder = nOrder;
	}
	
	public int getIdx()
	{
		return m_nIdx;
	}
	
	public String getName()
	{
		return m_strName;
	}
	
	/**
	 * Concatenates m_strPName and m_strName with no separator added, so a hierarchy separator has
	 * to be part of m_strPName already.
	 */
	public String getFullName()
	{
		return m_strPName+m_strName;
	}
	
	public int getMailSize()
	{
		return m_nSize;
	}
	
	public int getMailCount()
	{
		return m_nCount;
	}
	
	public int getRecentCount()
	{
		return m_nRecent;
	}
	
	public int getSeenCount()
	{
		return m_nSeen;
	}
	
	public boolean usePOP3()
	{
		return m_bUsePOP3;
	}
	
	public boolean isDefault()
	{
		return m_bDefault;
	}
	
	public int getOrder()
	{
		return m_nOrder;
	}

	
	/**
	 * Package-private fields, set here only by the constructor and exposed read-only through the
	 * getters above.
	 */
	int m_nIdx;
	String m_strName;
	String m_strPName;
	int m_nSize;
	int m_nCount;
	int m_nRecent;
	int m_nSeen;
	boolean m_bUsePOP3;
	boolean m_bDefault;
	int m_nOrder;
}
