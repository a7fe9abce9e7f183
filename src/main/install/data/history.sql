create table tbl_stat (
	f_domain text,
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
