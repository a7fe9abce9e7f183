create table tbl_reserved (
	f_idx integer primary key,
	f_user_id text,
	f_domain_idx integer,
	f_mid text,
	f_eml_path text,
	f_env_from text default '',
	f_env_to text default '',
	f_mime_info text default '',
	f_date integer
);
