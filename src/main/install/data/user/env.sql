create table tbl_env (
	f_password text default '',
	f_status integer default 0,
	f_quota_mail integer default 0,
	f_right integer default 0
);
insert into tbl_env default values;
