-- Mailboxes and the mails in them. tbl_mailbox is a view over tbl_mbox that adds the count, size,
-- recent (flag 0x2) and seen (flag 0x4) mails of each box, and tbl_mail_total the user's total
-- size, so they stay right as mails are added, removed, moved and flagged. The row with f_idx -1
-- stands for "no mailbox": top-level boxes point at it through f_pidx.
create table tbl_mbox (
	f_idx integer primary key,
	f_name text,
	f_pidx integer default -1 references tbl_mbox(f_idx) on delete cascade,
	f_hier_pname text default '',
	f_use_pop3 integer default 0,
	f_default integer default 0,
	f_order integer default 0,
	f_subscribe integer default 0
);
insert into tbl_mbox (f_idx, f_name, f_pidx) values (-1, '', -1);
insert into tbl_mbox (f_idx, f_name, f_use_pop3, f_default, f_order, f_subscribe) values
	(1, 'INBOX', 1, 1, 1, 1), (2, 'Sent', 0, 1, 2, 1), (3, 'Drafts', 0, 1, 3, 1), (4, 'Trash', 0, 1, 4, 1),
	(5, 'Spam', 0, 1, 5, 1), (6, 'Outbox', 0, 1, 6, 1), (7, 'Reserved', 0, 1, 7, 1);

create table tbl_mailinfo (
	f_idx integer primary key,
	f_mid text,
	f_path text,
	f_mbox_idx integer references tbl_mbox(f_idx) on delete cascade,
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

create index idx_mailinfo_mbox on tbl_mailinfo (f_mbox_idx);
create index idx_mailinfo_mid on tbl_mailinfo (f_mid);

create view tbl_mailbox as
	select b.f_idx, b.f_name, b.f_pidx, b.f_hier_pname, b.f_use_pop3, b.f_default, b.f_order, b.f_subscribe,
		coalesce(sum(m.f_size), 0) as f_size, count(m.f_idx) as f_count,
		coalesce(sum(m.f_flag & 2 = 2), 0) as f_recent, coalesce(sum(m.f_flag & 4 = 4), 0) as f_seen
	from tbl_mbox b left join tbl_mailinfo m on m.f_mbox_idx = b.f_idx group by b.f_idx;

create view tbl_mail_total as select coalesce(sum(f_size), 0) as f_size from tbl_mailinfo;

-- A new child box takes its parent's path in f_hier_pname, e.g. "A/B/" under "A/B".
create trigger trg_mailbox_insert instead of insert on tbl_mailbox
begin
	insert into tbl_mbox (f_idx, f_name, f_pidx, f_hier_pname, f_use_pop3, f_default, f_order, f_subscribe)
	values (new.f_idx, new.f_name, coalesce(new.f_pidx, -1),
		coalesce((select f_hier_pname || f_name || '/' from tbl_mbox where f_idx = new.f_pidx and new.f_pidx > 0), ''),
		coalesce(new.f_use_pop3, 0), coalesce(new.f_default, 0), coalesce(new.f_order, 0), coalesce(new.f_subscribe, 0));
end;

create trigger trg_mailbox_update instead of update on tbl_mailbox
begin
	update tbl_mbox set f_name = new.f_name, f_pidx = new.f_pidx, f_hier_pname = new.f_hier_pname, f_use_pop3 = new.f_use_pop3,
		f_default = new.f_default, f_order = new.f_order, f_subscribe = new.f_subscribe where f_idx = old.f_idx;
end;

-- With pragma foreign_keys on, the box's child boxes and mails go with it.
create trigger trg_mailbox_delete instead of delete on tbl_mailbox
begin
	delete from tbl_mbox where f_idx = old.f_idx;
end;
