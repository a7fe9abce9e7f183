create table tbl_reject (
	f_idx integer primary key,
	f_type integer default 0,
	f_from text,
	f_date integer default (cast(strftime('%s','now') as integer))
);
