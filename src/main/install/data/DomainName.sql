create table tbl_user (
	f_idx integer primary key,
	f_id text,
	f_path text,
	f_real_idx integer default -1,
	f_date_created integer default (cast(strftime('%s','now') as integer))
);
