/*
 * Stand-in for the mail server's native library moreoemjni, which cannot be had: the native
 * methods of QuariRix.lib.EmailAddr, QuariRix.mail.Mail and QuariRix.mail.MailAttach, handing the
 * MIME work on to GMime 3.
 *
 * A Mail handle points at a struct holding the file's bytes and a table of its leaf parts (part
 * number, type, charset, file name, inline Content-ID, transfer encoding and the byte offsets of
 * the encoded body). getMimeInfoJNI writes that table one part a line, tab-separated:
 *   id  attach(0/1)  enc(B/Q/U/N)  start  end  content-type  charset  filename  content-id
 * and setMimeInfoJNI reads it back, so texts and attachments are read without parsing again.
 * replaceCIDJNI turns "cid:ID" of an inline part into DOWNLOADURL?mid=MID&cid=ID ('&' in place of
 * '?' when DOWNLOADURL already holds a '?').
 */
#include <jni.h>
#include <string.h>
#include <stdint.h>
#include <gmime/gmime.h>

typedef struct {
	char *id, *ctype, *charset, *filename, *cid;
	int attach;
	char enc;
	gint64 start, end;
} Part;

typedef struct {
	char *data, *defcs;
	gsize len;
	GMimeMessage *msg;
	GPtrArray *parts;
	guint attach_it, cid_it, text_it;
	gint64 rpos;
	GMimeEncoding dec;
	int dec_init;
} Mail;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	g_mime_init();
	return JNI_VERSION_1_6;
}

static void throw_ex(JNIEnv *e, const char *msg)
{
	(*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/Exception"), msg);
}

/* Java strings go through UTF-8 bytes both ways, so characters outside the BMP survive. */
static char *cstr(JNIEnv *e, jstring s)
{
	if (!s)
		return NULL;
	jclass cls = (*e)->GetObjectClass(e, s);
	jmethodID mid = (*e)->GetMethodID(e, cls, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray arr = (*e)->CallObjectMethod(e, s, mid, (*e)->NewStringUTF(e, "UTF-8"));
	jsize n = (*e)->GetArrayLength(e, arr);
	char *out = g_malloc(n + 1);
	(*e)->GetByteArrayRegion(e, arr, 0, n, (jbyte *)out);
	out[n] = 0;
	return out;
}

static jstring jstr(JNIEnv *e, const char *s)
{
	if (!s)
		return NULL;
	jsize n = strlen(s);
	jbyteArray arr = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, arr, 0, n, (const jbyte *)s);
	jclass cls = (*e)->FindClass(e, "java/lang/String");
	jmethodID mid = (*e)->GetMethodID(e, cls, "<init>", "([BLjava/lang/String;)V");
	return (*e)->NewObject(e, cls, mid, arr, (*e)->NewStringUTF(e, "UTF-8"));
}

static void call_str(JNIEnv *e, jobject o, const char *name, const char *val)
{
	jmethodID mid = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name, "(Ljava/lang/String;)V");
	(*e)->CallVoidMethod(e, o, mid, jstr(e, val));
}

static void call_int(JNIEnv *e, jobject o, const char *name, jint val)
{
	jmethodID mid = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name, "(I)V");
	(*e)->CallVoidMethod(e, o, mid, val);
}

static GMimeParserOptions *opts_for(const char *charset)
{
	GMimeParserOptions *o = g_mime_parser_options_new();
	const char *list[] = { "UTF-8", charset ? charset : "UTF-8", NULL };
	g_mime_parser_options_set_fallback_charsets(o, list);
	return o;
}

/* n bytes in charset cs (else fallback) to UTF-8; invalid bytes are replaced as a last resort. */
static char *to_utf8(const char *buf, size_t n, const char *cs, const char *fallback)
{
	const char *list[] = { cs, fallback };
	for (int i = 0; i < 2; i++) {
		if (!list[i])
			continue;
		iconv_t cd = g_mime_iconv_open("UTF-8", list[i]);
		if (cd == (iconv_t)-1)
			continue;
		char *out = g_mime_iconv_strndup(cd, buf, n);
		g_mime_iconv_close(cd);
		if (out)
			return out;
	}
	return g_utf8_make_valid(buf, n);
}

static gboolean q_word(const GMatchInfo *mi, GString *out, gpointer data)
{
	char *cs = g_match_info_fetch(mi, 1), *b64 = g_match_info_fetch(mi, 2);
	gsize n;
	guchar *bytes = g_base64_decode(b64, &n);
	g_string_append_printf(out, "=?%s?Q?", cs);
	for (gsize i = 0; i < n; i++)
		g_string_append_printf(out, "=%02X", bytes[i]);
	g_string_append(out, "?=");
	g_free(bytes); g_free(b64); g_free(cs);
	return FALSE;
}

/* text with each base64 encoded word written as a Q one of the same bytes. GMime 3.2 joins
 * adjacent encoded words of one charset before it decodes them, which cuts base64 words short at
 * the first '=' padding; Q words come out whole. */
static char *q_words(const char *text)
{
	GRegex *re = g_regex_new("=\\?([^?\\s]+)\\?[Bb]\\?([A-Za-z0-9+/=]*)\\?=", G_REGEX_RAW, 0, NULL);
	char *ret = g_regex_replace_eval(re, text, -1, 0, 0, q_word, NULL, NULL);
	g_regex_unref(re);
	return ret ? ret : g_strdup(text);
}

static GMimeContentEncoding enc_of(char c)
{
	return c == 'B' ? GMIME_CONTENT_ENCODING_BASE64 : c == 'Q' ? GMIME_CONTENT_ENCODING_QUOTEDPRINTABLE
		: c == 'U' ? GMIME_CONTENT_ENCODING_UUENCODE : GMIME_CONTENT_ENCODING_DEFAULT;
}

static size_t dec_step(GMimeEncoding *st, const char *in, size_t n, char **out, gboolean flush)
{
	if (st->encoding == GMIME_CONTENT_ENCODING_DEFAULT) {
		*out = g_memdup2(in, n);
		return n;
	}
	*out = g_malloc(g_mime_encoding_outlen(st, n) + 16);
	return flush ? g_mime_encoding_flush(st, in, n, *out) : g_mime_encoding_step(st, in, n, *out);
}

static void free_part(gpointer ptr)
{
	Part *p = ptr;
	g_free(p->id); g_free(p->ctype); g_free(p->charset); g_free(p->filename); g_free(p->cid);
	g_free(p);
}

static Mail *M(jlong h)
{
	return (Mail *)(intptr_t)h;
}

static int ensure_msg(JNIEnv *e, Mail *m)
{
	if (m->msg)
		return 1;
	GMimeStream *st = g_mime_stream_mem_new_with_buffer(m->data, m->len);
	GMimeParser *parser = g_mime_parser_new_with_stream(st);
	GMimeParserOptions *o = opts_for(m->defcs);
	m->msg = g_mime_parser_construct_message(parser, o);
	g_mime_parser_options_free(o);
	g_object_unref(parser);
	g_object_unref(st);
	if (!m->msg)
		throw_ex(e, "mail can not be parsed");
	return m->msg != NULL;
}

/* The part's file name, found as g_mime_part_get_filename finds it, in its headers read through
 * q_words. */
static char *part_filename(GMimeObject *obj, const char *cs)
{
	const char *where[] = { "Content-Disposition", "filename", "Content-Type", "name" };
	GMimeParserOptions *o = opts_for(cs);
	char *ret = NULL;
	for (int i = 0; i < 4 && !ret; i += 2) {
		GMimeHeader *hdr = g_mime_header_list_get_header(g_mime_object_get_header_list(obj), where[i]);
		const char *raw = hdr ? strchr(g_mime_header_get_raw_value(hdr), ';') : NULL;
		char *text = raw ? q_words(raw) : NULL;
		GMimeParamList *list = text ? g_mime_param_list_parse(o, text) : NULL;
		GMimeParam *param = list ? g_mime_param_list_get_parameter(list, where[i + 1]) : NULL;
		ret = param ? g_strdup(g_mime_param_get_value(param)) : NULL;
		if (list)
			g_object_unref(list);
		g_free(text);
	}
	g_mime_parser_options_free(o);
	return ret;
}

static void walk(Mail *m, GMimeObject *obj, const char *id)
{
	if (GMIME_IS_MULTIPART(obj)) {
		int n = g_mime_multipart_get_count(GMIME_MULTIPART(obj));
		for (int i = 0; i < n; i++) {
			char *cid = *id ? g_strdup_printf("%s.%d", id, i + 1) : g_strdup_printf("%d", i + 1);
			walk(m, g_mime_multipart_get_part(GMIME_MULTIPART(obj), i), cid);
			g_free(cid);
		}
		return;
	}
	Part *p = g_new0(Part, 1);
	GMimeContentType *ct = g_mime_object_get_content_type(obj);
	GMimeContentDisposition *disp = g_mime_object_get_content_disposition(obj);
	gboolean disp_attach = disp && g_mime_content_disposition_is_attachment(disp);
	char *type = g_mime_content_type_get_mime_type(ct);
	p->id = g_strdup(*id ? id : "1");
	p->ctype = g_ascii_strdown(type, -1);
	g_free(type);
	p->charset = g_strdup(g_mime_content_type_get_parameter(ct, "charset"));
	p->enc = 'N';
	if (GMIME_IS_PART(obj)) {
		GMimePart *part = GMIME_PART(obj);
		GMimeDataWrapper *content = g_mime_part_get_content(part);
		p->filename = part_filename(obj, m->defcs);
		switch (g_mime_part_get_content_encoding(part)) {
		case GMIME_CONTENT_ENCODING_BASE64: p->enc = 'B'; break;
		case GMIME_CONTENT_ENCODING_QUOTEDPRINTABLE: p->enc = 'Q'; break;
		case GMIME_CONTENT_ENCODING_UUENCODE: p->enc = 'U'; break;
		default: break;
		}
		if (content) {
			GMimeStream *st = g_mime_data_wrapper_get_stream(content);
			p->start = st->bound_start;
			p->end = st->bound_end < 0 ? (gint64)m->len : st->bound_end;
		}
	}
	if (g_mime_object_get_content_id(obj) && !disp_attach)
		p->cid = g_strdup(g_mime_object_get_content_id(obj));
	p->attach = p->filename || disp_attach;
	g_ptr_array_add(m->parts, p);
}

static void reset_parts(Mail *m)
{
	g_ptr_array_set_size(m->parts, 0);
	m->attach_it = m->cid_it = m->text_it = 0;
}

JNIEXPORT jlong JNICALL Java_QuariRix_mail_Mail_openJNI(JNIEnv *e, jobject self, jstring path, jstring defcs)
{
	char *p = cstr(e, path);
	Mail *m = g_new0(Mail, 1);
	GError *err = NULL;
	if (!g_file_get_contents(p, &m->data, &m->len, &err)) {
		throw_ex(e, err->message);
		g_error_free(err);
		g_free(m);
		g_free(p);
		return 0;
	}
	g_free(p);
	m->defcs = cstr(e, defcs);
	m->parts = g_ptr_array_new_with_free_func(free_part);
	return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL Java_QuariRix_mail_Mail_closeJNI(JNIEnv *e, jobject self, jlong h)
{
	Mail *m = M(h);
	if (m->msg)
		g_object_unref(m->msg);
	g_ptr_array_free(m->parts, TRUE);
	g_free(m->data);
	g_free(m->defcs);
	g_free(m);
}

JNIEXPORT void JNICALL Java_QuariRix_mail_Mail_parseJNI(JNIEnv *e, jobject self, jlong h)
{
	Mail *m = M(h);
	if (!ensure_msg(e, m))
		return;
	reset_parts(m);
	walk(m, g_mime_message_get_mime_part(m->msg), "");
}

static void clean_field(GString *s, const char *v)
{
	for (; v && *v; v++)
		g_string_append_c(s, (*v == '\t' || *v == '\n' || *v == '\r') ? ' ' : *v);
}

JNIEXPORT jstring JNICALL Java_QuariRix_mail_Mail_getMimeInfoJNI(JNIEnv *e, jobject self, jlong h)
{
	Mail *m = M(h);
	GString *s = g_string_new("");
	for (guint i = 0; i < m->parts->len; i++) {
		Part *p = g_ptr_array_index(m->parts, i);
		g_string_append_printf(s, "%s\t%d\t%c\t%" G_GINT64_FORMAT "\t%" G_GINT64_FORMAT "\t",
			p->id, p->attach, p->enc, p->start, p->end);
		const char *rest[] = { p->ctype, p->charset, p->filename, p->cid };
		for (int k = 0; k < 4; k++) {
			clean_field(s, rest[k]);
			g_string_append_c(s, k < 3 ? '\t' : '\n');
		}
	}
	jstring ret = jstr(e, s->str);
	g_string_free(s, TRUE);
	return ret;
}

JNIEXPORT void JNICALL Java_QuariRix_mail_Mail_setMimeInfoJNI(JNIEnv *e, jobject self, jlong h, jstring info)
{
	Mail *m = M(h);
	char *text = cstr(e, info);
	if (!text)
		return;
	reset_parts(m);
	char **lines = g_strsplit(text, "\n", -1);
	for (char **l = lines; *l; l++) {
		char **f = g_strsplit(*l, "\t", -1);
		if (g_strv_length(f) == 9) {
			Part *p = g_new0(Part, 1);
			p->id = g_strdup(f[0]);
			p->attach = atoi(f[1]);
			p->enc = f[2][0];
			p->start = g_ascii_strtoll(f[3], NULL, 10);
			p->end = g_ascii_strtoll(f[4], NULL, 10);
			p->ctype = g_strdup(f[5]);
			p->charset = *f[6] ? g_strdup(f[6]) : NULL;
			p->filename = *f[7] ? g_strdup(f[7]) : NULL;
			p->cid = *f[8] ? g_strdup(f[8]) : NULL;
			g_ptr_array_add(m->parts, p);
		}
		g_strfreev(f);
	}
	g_strfreev(lines);
	g_free(text);
}

static const char *raw_header(JNIEnv *e, Mail *m, const char *name)
{
	if (!ensure_msg(e, m))
		return NULL;
	GMimeHeader *hdr = g_mime_header_list_get_header(g_mime_object_get_header_list(GMIME_OBJECT(m->msg)), name);
	return hdr ? g_mime_header_get_raw_value(hdr) : NULL;
}

JNIEXPORT jstring JNICALL Java_QuariRix_mail_Mail_getHdrJNI(JNIEnv *e, jobject self, jlong h)
{
	Mail *m = M(h);
	gsize n = m->len;
	for (gsize i = 0; i + 1 < m->len; i++) {
		if (m->data[i] == '\n' && (m->data[i + 1] == '\n' || (m->data[i + 1] == '\r' && i + 2 < m->len && m->data[i + 2] == '\n'))) {
			n = i + 1;
			break;
		}
	}
	char *s = to_utf8(m->data, n, g_utf8_validate(m->data, n, NULL) ? "UTF-8" : m->defcs, NULL);
	jstring ret = jstr(e, s);
	g_free(s);
	return ret;
}

JNIEXPORT jstring JNICALL Java_QuariRix_mail_Mail_getHdrValueJNI(JNIEnv *e, jobject self, jlong h, jstring name, jstring from, jstring to)
{
	char *n = cstr(e, name), *cs = cstr(e, from);
	const char *raw = raw_header(e, M(h), n);
	jstring ret = NULL;
	if (!(*e)->ExceptionCheck(e)) {
		char *unf = g_mime_utils_header_unfold(raw ? raw : ""), *q = q_words(unf);
		GMimeParserOptions *o = opts_for(cs);
		char *dec = g_mime_utils_header_decode_text(o, g_strstrip(q));
		ret = jstr(e, dec);
		g_mime_parser_options_free(o);
		g_free(dec);
		g_free(q);
		g_free(unf);
	}
	g_free(n);
	g_free(cs);
	return ret;
}

static jint header_time(JNIEnv *e, const char *value, const char *what)
{
	GDateTime *dt = value ? g_mime_utils_header_decode_date(value) : NULL;
	if (!dt) {
		throw_ex(e, what);
		return 0;
	}
	jint t = (jint)g_date_time_to_unix(dt);
	g_date_time_unref(dt);
	return t;
}

JNIEXPORT jint JNICALL Java_QuariRix_mail_Mail_getSentTimeJNI(JNIEnv *e, jobject self, jlong h)
{
	const char *raw = raw_header(e, M(h), "Date");
	return (*e)->ExceptionCheck(e) ? 0 : header_time(e, raw, "No Date header");
}

JNIEXPORT jint JNICALL Java_QuariRix_mail_Mail_getRecvTimeJNI(JNIEnv *e, jobject self, jlong h)
{
	const char *raw = raw_header(e, M(h), "Received");
	if ((*e)->ExceptionCheck(e))
		return 0;
	const char *semi = raw ? strrchr(raw, ';') : NULL;
	return header_time(e, semi ? semi + 1 : NULL, "No date in Received header");
}

JNIEXPORT jint JNICALL Java_QuariRix_mail_Mail_getSizeJNI(JNIEnv *e, jobject self, jlong h)
{
	return (jint)M(h)->len;
}

JNIEXPORT jobject JNICALL Java_QuariRix_mail_Mail_getPriority(JNIEnv *e, jobject self, jlong h)
{
	Mail *m = M(h);
	const char *name = "NORMAL";
	const char *xp = raw_header(e, m, "X-Priority");
	const char *imp = raw_header(e, m, "Importance");
	if ((*e)->ExceptionCheck(e))
		return NULL;
	while (xp && g_ascii_isspace(*xp))
		xp++;
	while (imp && g_ascii_isspace(*imp))
		imp++;
	if (xp && (*xp == '1' || *xp == '2'))
		name = "HIGH";
	else if (xp && (*xp == '4' || *xp == '5'))
		name = "LOW";
	else if (imp && g_ascii_strncasecmp(imp, "high", 4) == 0)
		name = "HIGH";
	else if (imp && g_ascii_strncasecmp(imp, "low", 3) == 0)
		name = "LOW";
	jclass cls = (*e)->FindClass(e, "QuariRix/mail/Mail$EPriority");
	jfieldID fid = (*e)->GetStaticFieldID(e, cls, name, "LQuariRix/mail/Mail$EPriority;");
	return (*e)->GetStaticObjectField(e, cls, fid);
}

/* The decoded body of a part, in UTF-8. */
static char *part_text(Mail *m, Part *p, const char *from)
{
	GMimeEncoding st;
	char *raw;
	g_mime_encoding_init_decode(&st, enc_of(p->enc));
	size_t n = dec_step(&st, m->data + p->start, p->end - p->start, &raw, TRUE);
	char *s = to_utf8(raw, n, p->charset, from);
	g_free(raw);
	return s;
}

static int is_text(Part *p)
{
	return !p->attach && g_str_has_prefix(p->ctype, "text/");
}

static void fill_text(JNIEnv *e, Mail *m, Part *p, jstring from, jstring to, jobject mt)
{
	char *cs = cstr(e, from);
	char *text = p ? part_text(m, p, cs) : g_strdup("");
	jmethodID mid = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, mt), "setHTML", "(Z)V");
	(*e)->CallVoidMethod(e, mt, mid, (jboolean)(p && strcmp(p->ctype, "text/html") == 0));
	call_str(e, mt, "setFromCharset", p && p->charset ? p->charset : cs);
	(*e)->CallVoidMethod(e, mt, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, mt), "setToCharset", "(Ljava/lang/String;)V"), to);
	call_str(e, mt, "setText", text);
	g_free(text);
	g_free(cs);
}

JNIEXPORT void JNICALL Java_QuariRix_mail_Mail_getTextJNI(JNIEnv *e, jobject self, jlong h, jstring from, jstring to, jobject mt)
{
	Mail *m = M(h);
	Part *found = NULL;
	for (guint i = 0; i < m->parts->len; i++) {
		Part *p = g_ptr_array_index(m->parts, i);
		if (is_text(p) && (!found || (strcmp(p->ctype, "text/html") == 0 && strcmp(found->ctype, "text/html") != 0)))
			found = p;
	}
	fill_text(e, m, found, from, to, mt);
}

JNIEXPORT jboolean JNICALL Java_QuariRix_mail_Mail_getNextTextJNI(JNIEnv *e, jobject self, jlong h, jstring from, jstring to, jobject mt)
{
	Mail *m = M(h);
	for (; m->text_it < m->parts->len; m->text_it++) {
		Part *p = g_ptr_array_index(m->parts, m->text_it);
		if (is_text(p)) {
			m->text_it++;
			fill_text(e, m, p, from, to, mt);
			return JNI_TRUE;
		}
	}
	return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_QuariRix_mail_Mail_replaceCIDJNI(JNIEnv *e, jobject self, jlong h, jstring text, jstring url, jstring mid)
{
	Mail *m = M(h);
	char *s = cstr(e, text), *u = cstr(e, url), *id = cstr(e, mid);
	for (guint i = 0; i < m->parts->len; i++) {
		Part *p = g_ptr_array_index(m->parts, i);
		if (!p->cid)
			continue;
		char *pattern = g_strconcat("cid:", p->cid, NULL);
		char *link = g_strdup_printf("%s%cmid=%s&cid=%s", u, strchr(u, '?') ? '&' : '?', id, p->cid);
		char **pieces = g_strsplit(s, pattern, -1);
		g_free(s);
		s = g_strjoinv(link, pieces);
		g_strfreev(pieces);
		g_free(pattern);
		g_free(link);
	}
	jstring ret = jstr(e, s);
	g_free(s); g_free(u); g_free(id);
	return ret;
}

static jboolean next_part(JNIEnv *e, Mail *m, guint *it, int cids, jobject ma)
{
	for (; *it < m->parts->len; (*it)++) {
		Part *p = g_ptr_array_index(m->parts, *it);
		if (cids ? p->cid == NULL : !p->attach)
			continue;
		(*it)++;
		call_str(e, ma, "setID", cids ? p->cid : p->id);
		call_str(e, ma, "setContentType", p->ctype);
		call_str(e, ma, "setFilename", p->filename ? p->filename : "");
		call_int(e, ma, "setEncodedSize", (jint)(p->end - p->start));
		(*e)->CallVoidMethod(e, ma, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, ma), "setEncType", "(C)V"), (jchar)p->enc);
		call_int(e, ma, "setStartOffset", (jint)p->start);
		call_int(e, ma, "setEndOffset", (jint)p->end);
		return JNI_TRUE;
	}
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_QuariRix_mail_Mail_initAttachIterJNI(JNIEnv *e, jobject self, jlong h)
{
	M(h)->attach_it = 0;
}

JNIEXPORT jboolean JNICALL Java_QuariRix_mail_Mail_getNextAttachJNI(JNIEnv *e, jobject self, jlong h, jstring from, jstring to, jobject ma)
{
	return next_part(e, M(h), &M(h)->attach_it, 0, ma);
}

JNIEXPORT void JNICALL Java_QuariRix_mail_Mail_initCIDIterJNI(JNIEnv *e, jobject self, jlong h)
{
	M(h)->cid_it = 0;
}

JNIEXPORT jboolean JNICALL Java_QuariRix_mail_Mail_getNextCIDJNI(JNIEnv *e, jobject self, jlong h, jstring from, jstring to, jobject ma)
{
	return next_part(e, M(h), &M(h)->cid_it, 1, ma);
}

JNIEXPORT void JNICALL Java_QuariRix_mail_MailAttach_openJNI(JNIEnv *e, jobject self, jlong h, jint start)
{
	M(h)->rpos = start;
	M(h)->dec_init = 0;
}

JNIEXPORT jbyteArray JNICALL Java_QuariRix_mail_MailAttach_getLineJNI(JNIEnv *e, jobject self, jlong h, jint end, jchar enc)
{
	Mail *m = M(h);
	if (end > (jint)m->len)
		end = m->len;
	if (m->rpos >= end)
		return NULL;
	if (!m->dec_init) {
		g_mime_encoding_init_decode(&m->dec, enc_of((char)enc));
		m->dec_init = 1;
	}
	const char *line = m->data + m->rpos;
	const char *nl = memchr(line, '\n', end - m->rpos);
	gint64 n = nl ? nl - line + 1 : end - m->rpos;
	m->rpos += n;
	char *out;
	size_t len = dec_step(&m->dec, line, n, &out, m->rpos >= end);
	jbyteArray arr = (*e)->NewByteArray(e, len);
	(*e)->SetByteArrayRegion(e, arr, 0, len, (const jbyte *)out);
	g_free(out);
	return arr;
}

/* EmailAddr */

static jobject fill_addr(JNIEnv *e, jobject target, const char *name, const char *addr, const char *defdomain, gboolean dq)
{
	jclass cls = (*e)->FindClass(e, "QuariRix/lib/EmailAddr");
	if (!target)
		target = (*e)->NewObject(e, cls, (*e)->GetMethodID(e, cls, "<init>", "()V"));
	gboolean null_addr = !addr || !*addr;
	const char *at = addr ? strrchr(addr, '@') : NULL;
	char *id = at ? g_strndup(addr, at - addr) : g_strdup(addr ? addr : "");
	char *domain = g_strdup(at ? at + 1 : (defdomain && !null_addr ? defdomain : ""));
	char *full = null_addr ? g_strdup("") : *domain ? g_strconcat(id, "@", domain, NULL) : g_strdup(id);
	jmethodID set = (*e)->GetMethodID(e, cls, "set",
		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZ)V");
	(*e)->CallVoidMethod(e, target, set, jstr(e, name ? name : ""), jstr(e, full), jstr(e, id), jstr(e, domain),
		(jboolean)dq, (jboolean)null_addr);
	g_free(id); g_free(domain); g_free(full);
	return target;
}

/* Mailboxes of an address list, the members of groups included. */
static void flatten(InternetAddressList *list, GPtrArray *out)
{
	for (int i = 0; list && i < internet_address_list_length(list); i++) {
		InternetAddress *ia = internet_address_list_get_address(list, i);
		if (INTERNET_ADDRESS_IS_GROUP(ia))
			flatten(internet_address_group_get_members(INTERNET_ADDRESS_GROUP(ia)), out);
		else
			g_ptr_array_add(out, ia);
	}
}

static gboolean quoted(const char *text, const char *name)
{
	char *q = g_strdup_printf("\"%s\"", name);
	gboolean ret = strstr(text, q) != NULL;
	g_free(q);
	return ret;
}

/* The addresses of text, its encoded words read through q_words. */
static InternetAddressList *parse_list(const char *text, const char *cs)
{
	GMimeParserOptions *o = opts_for(cs);
	char *q = q_words(text);
	InternetAddressList *list = internet_address_list_parse(o, q);
	g_mime_parser_options_free(o);
	g_free(q);
	return list;
}

JNIEXPORT jobject JNICALL Java_QuariRix_lib_EmailAddr_parseHdrAddrJNI(JNIEnv *e, jclass cls, jstring hdr, jstring defcs)
{
	char *text = cstr(e, hdr), *cs = cstr(e, defcs);
	jclass lcls = (*e)->FindClass(e, "java/util/ArrayList");
	jobject ret = (*e)->NewObject(e, lcls, (*e)->GetMethodID(e, lcls, "<init>", "()V"));
	jmethodID add = (*e)->GetMethodID(e, lcls, "add", "(Ljava/lang/Object;)Z");
	InternetAddressList *list = text ? parse_list(text, cs) : NULL;
	GPtrArray *boxes = g_ptr_array_new();
	flatten(list, boxes);
	for (guint i = 0; i < boxes->len; i++) {
		InternetAddress *ia = g_ptr_array_index(boxes, i);
		const char *name = internet_address_get_name(ia);
		jobject a = fill_addr(e, NULL, name, internet_address_mailbox_get_addr(INTERNET_ADDRESS_MAILBOX(ia)), NULL,
			name && quoted(text, name));
		(*e)->CallBooleanMethod(e, ret, add, a);
	}
	g_ptr_array_free(boxes, TRUE);
	if (list)
		g_object_unref(list);
	g_free(text); g_free(cs);
	return ret;
}

/* The one mailbox of addr, or NULL. */
static InternetAddressList *parse_one(const char *addr, const char *cs, InternetAddress **box)
{
	InternetAddressList *list = parse_list(addr, cs);
	*box = NULL;
	if (list && internet_address_list_length(list) == 1 &&
	    INTERNET_ADDRESS_IS_MAILBOX(internet_address_list_get_address(list, 0)))
		*box = internet_address_list_get_address(list, 0);
	return list;
}

JNIEXPORT jboolean JNICALL Java_QuariRix_lib_EmailAddr_isValidJNI(JNIEnv *e, jobject self, jstring addr)
{
	char *text = cstr(e, addr);
	InternetAddress *box;
	InternetAddressList *list = text ? parse_one(text, NULL, &box) : NULL;
	gboolean ok = FALSE;
	if (list && box) {
		const char *a = internet_address_mailbox_get_addr(INTERNET_ADDRESS_MAILBOX(box));
		const char *at = a ? strrchr(a, '@') : NULL;
		ok = at && at > a && at[1] && !strchr(a, ' ');
	}
	if (list)
		g_object_unref(list);
	g_free(text);
	return ok;
}

JNIEXPORT void JNICALL Java_QuariRix_lib_EmailAddr_parseJNI(JNIEnv *e, jobject self, jstring addr, jstring defdomain, jstring defcs, jobject target)
{
	char *text = cstr(e, addr), *dom = cstr(e, defdomain), *cs = cstr(e, defcs);
	char *trimmed = g_strstrip(g_strdup(text ? text : ""));
	InternetAddress *box = NULL;
	InternetAddressList *list = NULL;
	if (strcmp(trimmed, "<>") == 0 || g_str_has_suffix(trimmed, "<>"))
		fill_addr(e, target, NULL, "", NULL, FALSE);
	else if ((list = parse_one(trimmed, cs, &box)) && box)
		fill_addr(e, target, internet_address_get_name(box), internet_address_mailbox_get_addr(INTERNET_ADDRESS_MAILBOX(box)),
			dom, trimmed[0] == '"');
	else
		throw_ex(e, "Invalid address");
	if (list)
		g_object_unref(list);
	g_free(trimmed); g_free(text); g_free(dom); g_free(cs);
}

static char *field(JNIEnv *e, jobject o, const char *name)
{
	jfieldID fid = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, "Ljava/lang/String;");
	return cstr(e, (*e)->GetObjectField(e, o, fid));
}

JNIEXPORT jstring JNICALL Java_QuariRix_lib_EmailAddr_toStringJNI(JNIEnv *e, jobject self, jobject addr)
{
	jfieldID fnull = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, addr), "m_bNullAddr", "Z");
	if ((*e)->GetBooleanField(e, addr, fnull))
		return jstr(e, "<>");
	char *name = field(e, addr, "m_strName"), *id = field(e, addr, "m_strID"), *dom = field(e, addr, "m_strDomain");
	char *a = g_strdup_printf("%s@%s", id ? id : "", dom ? dom : "");
	char *s;
	if (name && *name) {
		GString *q = g_string_new("\"");
		for (char *c = name; *c; c++) {
			if (*c == '"' || *c == '\\')
				g_string_append_c(q, '\\');
			g_string_append_c(q, *c);
		}
		s = g_strdup_printf("%s\" <%s>", q->str, a);
		g_string_free(q, TRUE);
	} else {
		s = g_strdup(a);
	}
	jstring ret = jstr(e, s);
	g_free(s); g_free(a); g_free(name); g_free(id); g_free(dom);
	return ret;
}
