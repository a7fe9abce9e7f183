/*
 * Builds one queue item in queue/003, made of a SQLite table of envelope rows and an .eml file,
 * and adds a stray file beside it. It then checks the queue directory listing and the item detail
 * read from that table.
 */
package QuariRix.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import QuariRix.Install;

class QueueDirTest
{
	@Test
	void listsQueueItemsStrayFilesAndItemDetail() throws Exception
	{
		String strQ = Install.path() + "queue/003/";
		Install.sql(strQ + "q1.db",
				"create table tbl_q (f_name text, f_value text, f_domain text, f_retry integer, f_desc text)",
				"insert into tbl_q values ('recv_date', '1700000000', '', 0, '')",
				"insert into tbl_q values ('peer_ip', '127.0.0.9', '', 0, '')",
				"insert into tbl_q values ('env_from', 'hong', 'a.com', 0, '')",
				"insert into tbl_q values ('env_to', 'kim', 'b.kr', 2, '451 later')",
				"insert into tbl_q values ('env_to', 'lee', 'c.org', -1, 'sent')");
		// The .eml is 20 bytes, which is the size reported for the item: 10 for the subject text,
		// 2 for each of the three CRLFs and 4 for the body.
		Files.write(new File(strQ + "q1.eml").toPath(), "Subject: q\r\n\r\nbody\r\n".getBytes());
		Files.write(new File(strQ + "stray.tmp").toPath(), "x".getBytes());

		List<QueueDir> dirs = QueueDir.getQDirList();
		// The install's queue count of 10 gives ten directories, and index 3 is the one named 003.
		assertEquals(10, dirs.size());
		QueueDir dir = dirs.get(3);
		assertEquals("003", dir.name);
		assertEquals(1, dir.qList.size());
		assertEquals("q1", dir.qList.get(0).name);
		assertEquals(20, dir.qList.get(0).size);
		assertEquals(new File(strQ + "q1.db").lastModified(), dir.oldest);
		assertEquals(1, dir.nonQList.size());
		assertEquals("stray.tmp", dir.nonQList.get(0).name);
		// A directory with no items reports 0 as its oldest time.
		assertEquals(0, dirs.get(0).oldest);
		assertThrows(Exception.class, () -> new QueueDir(strQ + "stray.tmp"));

		QueueItemDetail detail = new QueueItemDetail(dir.qList.get(0).path);
		// recv_date is stored in seconds and comes back in milliseconds.
		assertEquals(1700000000000L, detail.recvTime);
		assertEquals("127.0.0.9", detail.ip);
		assertEquals("hong@a.com", detail.sender);
		assertEquals(2, detail.sendInfo.size());
		assertEquals("kim@b.kr", detail.sendInfo.get(0).receiver);
		assertFalse(detail.sendInfo.get(0).sent);
		assertEquals(2, detail.sendInfo.get(0).retry);
		assertEquals("451 later", detail.sendInfo.get(0).desc);
		// A retry of -1 marks the recipient as sent. Other rows keep their retry count and their
		// description.
		assertTrue(detail.sendInfo.get(1).sent);
	}
}
