create table tbl_history (
	f_idx integer primary key,
	f_pidx integer default -1,
	f_type integer default 0,
	f_service integer default 0,
	f_date integer default (cast(strftime('%s','now') as integer)),
	f_mid text default '',
	f_ip text default '',
	f_sender text default '',
	f_rcvr text default '',
	f_rcvr_type integer default 0,
	f_subject text default '',
	f_status integer default 0,
	f_status_desc text default '',
	f_mbox_idx integer default -1
);
create table tbl_stat (
	f_year integer,
	f_month integer,
	f_date integer,
	f_hour integer,
	f_time integer,
	f_send integer default 0,
	f_send_size integer default 0,
	f_recv integer default 0,
	f_recv_size integer default 0
);
