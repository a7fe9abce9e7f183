create table tbl_domain (
	f_idx integer primary key,
	f_name text,
	f_path text default '',
	f_real_idx integer default -1,
	f_id_case_ignore integer default 1,
	f_quota_mail integer default 0,
	f_use integer default 1,
	f_default integer default 0,
	f_date_created integer default (cast(strftime('%s','now') as integer))
);
