create table tbl_bigfile (
	f_idx integer primary key,
	f_sys_filename text,
	f_filename text,
	f_due_date integer,
	f_max_download_cnt integer default 10,
	f_download_cnt integer default 0,
	f_date integer default (cast(strftime('%s','now') as integer))
);
