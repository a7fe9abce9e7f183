create table tbl_smart_host (
	f_idx integer primary key,
	f_type integer,
	f_to text default '',
	f_server text,
	f_port integer default 25,
	f_ssl integer default 0,
	f_service integer default 0,
	f_date integer default (cast(strftime('%s','now') as integer))
);
