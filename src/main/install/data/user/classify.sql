create table tbl_classify (
	f_idx integer primary key,
	f_order integer default 0,
	f_midx integer,
	f_or integer default 0,
	f_from text default '',
	f_from_cond integer default 0,
	f_to text default '',
	f_to_cond integer default 0,
	f_subject text default '',
	f_subject_cond integer default 0,
	f_date integer default (cast(strftime('%s','now') as integer))
);
