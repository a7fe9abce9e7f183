/*
 * Loads fixed rows into the domain statistics table and into one user's table, then checks each
 * Stat query against sums worked out from those rows. The year, month and day queries return one
 * entry per month, day or hour, with zero entries filling the gaps. The yearly and daily queries
 * here return only periods that have rows, and a null domain sums over all domains.
 */
package QuariRix.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import QuariRix.Install;
import QuariRix.lib.User;

/**
 * Statistics of a domain and of all domains, over rows of data/history.db, and of a user, over
 * rows of the user's history.db.
 */
class StatTest
{
	@BeforeAll
	static void rows() throws Exception
	{
		String insert = "insert into tbl_stat (f_domain, f_year, f_month, f_date, f_hour, f_time, f_send, f_send_size, f_recv, f_recv_size) values ";
		// The table is emptied first so that every sum below comes from these five rows only. The
		// two hour-5 rows of a.com fall in the same day and the same hour.
		Install.sql(Install.path() + "data/history.db", "delete from tbl_stat",
				insert + "('a.com', 2023, 12, 31, 23, 1704063600, 1, 100, 0, 0)",
				insert + "('a.com', 2024, 2, 29, 5, 1709182800, 2, 200, 1, 10)",
				insert + "('a.com', 2024, 2, 29, 5, 1709183000, 1, 50, 0, 0)",
				insert + "('a.com', 2024, 3, 1, 0, 1709251200, 0, 0, 4, 40)",
				insert + "('b.kr', 2024, 2, 29, 7, 1709190000, 5, 500, 5, 500)");
	}

	@Test
	void yearListAndYearlyOfADomainAndOfAll() throws Exception
	{
		assertEquals(List.of(2023, 2024), Stat.getYearList("a.com"));
		assertEquals(List.of(2024), Stat.getYearList("b.kr"));
		assertEquals(List.of(2023, 2024), Stat.getYearList((String)null));

		List<StatItem> yearly = Stat.getStatYearly("a.com");
		assertEquals(2, yearly.size());
		assertEquals(2024, yearly.get(1).year);
		// For a.com in 2024, sent is 2+1+0 = 3 and received size is 10+0+40 = 50.
		assertEquals(3, yearly.get(1).sentCnt);
		assertEquals(50, yearly.get(1).recvSize);
		// All domains in 2024 add b.kr's 5 sends to a.com's 3, giving 8.
		assertEquals(8, Stat.getStatYearly((String)null).get(1).sentCnt);
	}

	@Test
	void dailyBetweenTwoTimes() throws Exception
	{
		// Both bounds equal the f_time of a row, the second and the fourth a.com rows, and both
		// rows are counted, so the range includes its ends. The two February rows merge into day
		// 29 with 3 sends.
		List<StatItem> daily = Stat.getStatDaily("a.com", new Date(1709182800000L), new Date(1709251200000L));
		assertEquals(2, daily.size());
		assertEquals(29, daily.get(0).date);
		assertEquals(3, daily.get(0).sentCnt);
		assertEquals(1, daily.get(1).date);
		// Time zero up to b.kr's row takes the December row and every February row of both
		// domains, so day 29 sums 2+1+5 = 8.
		assertEquals(8, Stat.getStatDaily((String)null, new Date(0), new Date(1709190000000L)).get(1).sentCnt);
		// A null start gives an empty list rather than an exception.
		assertTrue(Stat.getStatDaily("a.com", null, new Date()).isEmpty());
	}

	@Test
	void yearMonthAndDateArePadded() throws Exception
	{
		List<StatItem> year = Stat.getStatYear("a.com", 2024);
		assertEquals(12, year.size());
		assertEquals(1, year.get(0).month);
		assertEquals(0, year.get(0).sentCnt);
		assertEquals(3, year.get(1).sentCnt);
		assertEquals(4, year.get(2).recvCnt);
		assertEquals(12, year.get(11).month);
		assertEquals(8, Stat.getStatYear((String)null, 2024).get(1).sentCnt);

		List<StatItem> month = Stat.getStatMonth("a.com", 2024, 2);
		// February 2024 has 29 days, so the padded list has 29 entries. Day 29 sits at index 28
		// with a sent size of 200+50 = 250.
		assertEquals(29, month.size());
		assertEquals(29, month.get(28).date);
		assertEquals(250, month.get(28).sentSize);
		assertEquals(0, month.get(27).sentCnt);
		assertEquals(31, Stat.getStatMonth((String)null, 2023, 12).size());

		List<StatItem> date = Stat.getStatDate("a.com", 2024, 2, 29);
		assertEquals(24, date.size());
		assertEquals(5, date.get(5).hour);
		assertEquals(3, date.get(5).sentCnt);
		assertEquals(23, date.get(23).hour);
		// Hour 7 of that day holds only b.kr's row, which has 5 sends.
		assertEquals(5, Stat.getStatDate((String)null, 2024, 2, 29).get(7).sentCnt);
	}

	@Test
	void statisticsOfAUser() throws Exception
	{
		User user = Install.user("stat@localdomain");
		String insert = "insert into tbl_stat (f_year, f_month, f_date, f_hour, f_time, f_send, f_send_size, f_recv, f_recv_size) values ";
		// The user's table has no domain column. The hour-6 row falls after the daily range end
		// below, so that query's day 29 counts only the 2 sends of hour 5.
		Install.sql(user.getPath() + "history.db",
				insert + "(2023, 12, 31, 23, 1704063600, 1, 100, 0, 0)",
				insert + "(2024, 2, 29, 5, 1709182800, 2, 200, 1, 10)",
				insert + "(2024, 2, 29, 6, 1709186400, 1, 50, 0, 0)");
		assertEquals(List.of(2023, 2024), Stat.getYearList(user));
		List<StatItem> yearly = Stat.getStatYearly(user);
		assertEquals(2, yearly.size());
		assertEquals(2023, yearly.get(0).year);
		assertEquals(2024, yearly.get(1).year);
		assertEquals(3, yearly.get(1).sentCnt);
		List<StatItem> daily = Stat.getStatDaily(user, new Date(1704063600000L), new Date(1709182800000L));
		assertEquals(2, daily.size());
		assertEquals(2, daily.get(1).sentCnt);
		List<StatItem> year = Stat.getStatYear(user, 2024);
		assertEquals(12, year.size());
		assertEquals(250, year.get(1).sentSize);
		List<StatItem> month = Stat.getStatMonth(user, 2024, 2);
		assertEquals(29, month.size());
		assertEquals(3, month.get(28).sentCnt);
		List<StatItem> date = Stat.getStatDate(user, 2024, 2, 29);
		assertEquals(24, date.size());
		assertEquals(1, date.get(6).sentCnt);
		assertEquals(0, date.get(7).sentCnt);
	}
}
