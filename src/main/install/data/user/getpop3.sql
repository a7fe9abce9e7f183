create table tbl_getpop3 (
	f_idx integer primary key,
	f_server text,
	f_port integer default 110,
	f_use_ssl integer default 0,
	f_id text,
	f_pw text default '',
	f_pw_secure text default '',
	f_mbox text default 'INBOX',
	f_delete_msg integer default 0,
	f_auto_run integer default 0
);
