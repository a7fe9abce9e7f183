/*
 * Drives BigFile.getFile with encrypted link tokens over rows in the shared bigfile.db or a
 * sender's own bigfile.db. row() stores the metadata and, when asked, the file itself in the
 * big-file repository, in a per-domain folder named after the due day. Each successful download
 * raises the stored count, so the order of calls in the test decides which result each one gets.
 */
package QuariRix.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import QuariRix.Install;
import QuariRix.lib.Env;
import QuariRix.lib.SecureUrlParam;
import QuariRix.lib.User;

class BigFileTest
{
	static Env env = Env.getInstance();

	/** A tbl_bigfile row in db, and the file itself when bFile. */
	static void row(String strDB, String strDomain, String fid, long lDue, int nMax, int nCount, boolean bFile) throws Exception
	{
		Install.sql(strDB, "insert into tbl_bigfile (f_sys_filename, f_filename, f_due_date, f_max_download_cnt, f_download_cnt) values ('"
				+ fid + "', 'report " + fid + ".pdf', " + lDue + ", " + nMax + ", " + nCount + ")");
		if (bFile)
		{
			// The path is repository + domain + "/" + due day as yyyyMMdd + "/" + fid; lDue is in
			// seconds, hence the multiplication by 1000.
			File file = new File(env.getBigfileRep() + strDomain + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date(lDue * 1000)) + "/" + fid);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), fid.getBytes());
		}
	}

	/**
	 * Encrypts a plain query string with the Env key, so getFile receives a token it can decrypt.
	 */
	static BigFile get(String strParam) throws Exception
	{
		return BigFile.getFile(SecureUrlParam.encrypt(env.getEncKey(), strParam));
	}

	@Test
	void getFileByDomainAndSenderLinkWithEveryResult() throws Exception
	{
		String strDB = Install.path() + "data/bigfile.db";
		// Due time one day ahead in epoch seconds; d2 subtracts two days, so its due time has
		// already passed.
		long lTomorrow = System.currentTimeMillis() / 1000 + 86400;
		row(strDB, "localdomain", "d1", lTomorrow, 2, 0, true);
		row(strDB, "localdomain", "d2", lTomorrow - 2 * 86400, 2, 0, true);
		row(strDB, "localdomain", "d3", lTomorrow, 2, 2, true);
		row(strDB, "localdomain", "d4", lTomorrow, 2, 0, false);

		BigFile file = get("fid=d1&domain=localdomain");
		assertEquals(BigFile.Result.SUCCESS, file.result);
		assertEquals("report d1.pdf", file.filename);
		assertEquals("d1", Files.readString(file.file.toPath()));
		// d1 allows two downloads: the first two calls succeed and the third gives OVER_COUNT.
		assertEquals(BigFile.Result.SUCCESS, get("fid=d1&domain=localdomain").result);
		assertEquals(BigFile.Result.OVER_COUNT, get("fid=d1&domain=localdomain").result);
		assertEquals(BigFile.Result.OVER_DATE, get("fid=d2&domain=localdomain").result);
		assertEquals(BigFile.Result.OVER_COUNT, get("fid=d3&domain=localdomain").result);
		// d4 has a row but no file on disk.
		assertEquals(BigFile.Result.FILE_NOT_FOUND, get("fid=d4&domain=localdomain").result);

		// A null or non-hex token, a missing fid or domain, and an unknown fid all give
		// INVALID_PARAM instead of throwing.
		assertEquals(BigFile.Result.INVALID_PARAM, BigFile.getFile(null).result);
		assertEquals(BigFile.Result.INVALID_PARAM, BigFile.getFile("0011zz").result);
		assertEquals(BigFile.Result.INVALID_PARAM, get("domain=localdomain").result);
		assertEquals(BigFile.Result.INVALID_PARAM, get("fid=d1").result);
		assertEquals(BigFile.Result.INVALID_PARAM, get("fid=nothing&domain=localdomain").result);

		User user = Install.user("bigfile@localdomain");
		// With sender in place of domain, the row is read from that user's own bigfile.db; s1
		// allows one download, and an unknown sender gives NO_SUCH_USER.
		row(user.getPath() + "bigfile.db", "localdomain", "s1", lTomorrow, 1, 0, true);
		file = get("fid=s1&sender=bigfile@localdomain");
		assertEquals(BigFile.Result.SUCCESS, file.result);
		assertEquals("report s1.pdf", file.filename);
		assertEquals(BigFile.Result.OVER_COUNT, get("fid=s1&sender=bigfile@localdomain").result);
		assertEquals(BigFile.Result.NO_SUCH_USER, get("fid=s1&sender=nobody@localdomain").result);
	}
}
