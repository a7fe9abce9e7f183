-- Mailboxes and the mails in them. The row with f_idx -1 stands for "no mailbox": top-level boxes
-- point at it through f_pidx. Triggers keep the counts and sizes of each box and the user's total.
create table tbl_mailbox (
	f_idx integer primary key,
	f_name text,
	f_pidx integer default -1 references tbl_mailbox(f_idx) on delete cascade,
	f_hier_pname text default '',
	f_size integer default 0,
	f_count integer default 0,
	f_recent integer default 0,
	f_seen integer default 0,
	f_use_pop3 integer default 0,
	f_default integer default 0,
	f_order integer default 0,
	f_subscribe integer default 0
);
insert into tbl_mailbox (f_idx, f_name, f_pidx) values (-1, '', -1);
insert into tbl_mailbox (f_idx, f_name, f_use_pop3, f_default, f_order, f_subscribe) values
	(1, 'INBOX', 1, 1, 1, 1), (2, 'Sent', 0, 1, 2, 1), (3, 'Drafts', 0, 1, 3, 1), (4, 'Trash', 0, 1, 4, 1),
	(5, 'Spam', 0, 1, 5, 1), (6, 'Outbox', 0, 1, 6, 1), (7, 'Reserved', 0, 1, 7, 1);

create table tbl_mailinfo (
	f_idx integer primary key,
	f_mid text,
	f_path text,
	f_mbox_idx integer references tbl_mailbox(f_idx) on delete cascade,
	f_subject text default '',
	f_from text default '',
	f_to text default '',
	f_cc text default '',
	f_bcc text default '',
	f_msginfo text default '',
	f_flag integer default 0,
	f_size integer default 0,
	f_attach text default '',
	f_date_sent integer default 0,
	f_date_recv integer default 0,
	f_sender text default '',
	f_reply_to text default '',
	f_in_reply_to text default '',
	f_message_id text default '',
	f_text text default ''
);

create table tbl_mail_total (
	f_size integer default 0
);
insert into tbl_mail_total default values;

create trigger trg_mailbox_hier after insert on tbl_mailbox when new.f_pidx > 0
begin
	update tbl_mailbox set f_hier_pname = (select f_hier_pname || f_name || '/' from tbl_mailbox where f_idx = new.f_pidx)
		where f_idx = new.f_idx;
end;

create trigger trg_mailinfo_insert after insert on tbl_mailinfo
begin
	update tbl_mailbox set f_count = f_count + 1, f_size = f_size + new.f_size,
		f_recent = f_recent + (new.f_flag & 2 = 2), f_seen = f_seen + (new.f_flag & 4 = 4) where f_idx = new.f_mbox_idx;
	update tbl_mail_total set f_size = f_size + new.f_size;
end;

create trigger trg_mailinfo_delete after delete on tbl_mailinfo
begin
	update tbl_mailbox set f_count = f_count - 1, f_size = f_size - old.f_size,
		f_recent = f_recent - (old.f_flag & 2 = 2), f_seen = f_seen - (old.f_flag & 4 = 4) where f_idx = old.f_mbox_idx;
	update tbl_mail_total set f_size = f_size - old.f_size;
end;

create trigger trg_mailinfo_update after update of f_mbox_idx, f_flag, f_size on tbl_mailinfo
begin
	update tbl_mailbox set f_count = f_count - 1, f_size = f_size - old.f_size,
		f_recent = f_recent - (old.f_flag & 2 = 2), f_seen = f_seen - (old.f_flag & 4 = 4) where f_idx = old.f_mbox_idx;
	update tbl_mailbox set f_count = f_count + 1, f_size = f_size + new.f_size,
		f_recent = f_recent + (new.f_flag & 2 = 2), f_seen = f_seen + (new.f_flag & 4 = 4) where f_idx = new.f_mbox_idx;
	update tbl_mail_total set f_size = f_size + new.f_size - old.f_size;
end;
