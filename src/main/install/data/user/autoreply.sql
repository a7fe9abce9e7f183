create table tbl_autoreply (
	f_idx integer primary key,
	f_use integer default 1,
	f_msg text default '',
	f_html text default '',
	f_forward text default '',
	f_date_start integer default 0,
	f_date_end integer default 0,
	f_date integer default (cast(strftime('%s','now') as integer))
);
