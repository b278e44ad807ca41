/*
 * Stand-in for lib7za, the native library of decorder.scapDec.Un7Zip: the native methods that
 * the Java side calls, done by libarchive (archive_jni.h). The Java side passes them 7za's
 * command line, one word a parameter: a command (a, x, l), switches (-o<folder>, -p<password>,
 * -t<type>, -mx=<level>, -v<size>[k|m|g]) and then the archive (and, to add, the "|"-joined names
 * and their folder). The results are 7-Zip's codes as Un7Zip names them.
 */
#include "archive_jni.h"

#define RESULT_KSUCCESS 0
#define RESULT_KFATAL_ERROR 2
#define RESULT_KNOPASSWORD_ERROR 20
#define RESULT_KINVALIDPASSWORD_ERROR 21
#define RESULT_KUSERBREAK 255

typedef struct {
	char *words[8];
	int count;
	const char *password, *out, *type, *volume, *level;
	const char *positional[4];
	int positionals;
} command;

static void command_parse(JNIEnv *env, command *c, int n, jstring *args) {
	memset(c, 0, sizeof *c);
	for (int i = 0; i < n && i < 8; i++) {
		if (args[i] == NULL)
			continue;
		const char *s = (*env)->GetStringUTFChars(env, args[i], NULL);
		char *word = strdup(s);
		(*env)->ReleaseStringUTFChars(env, args[i], s);
		c->words[c->count++] = word;
		if (*word == 0)
			continue;
		if (strncmp(word, "-p", 2) == 0)
			c->password = word + 2;
		else if (strncmp(word, "-o", 2) == 0)
			c->out = word + 2;
		else if (strncmp(word, "-t", 2) == 0)
			c->type = word + 2;
		else if (strncmp(word, "-v", 2) == 0)
			c->volume = word + 2;
		else if (strncmp(word, "-mx", 3) == 0)
			c->level = word[3] == '=' ? word + 4 : word + 3;
		else if (i > 0 && c->positionals < 4)
			c->positional[c->positionals++] = word;
	}
}

static void command_free(command *c) {
	for (int i = 0; i < c->count; i++)
		free(c->words[i]);
}

static jint code(int result) {
	switch (result) {
	case R_SUCCESS: return RESULT_KSUCCESS;
	case R_NEED_PASSWORD: return RESULT_KNOPASSWORD_ERROR;
	case R_BAD_PASSWORD: return RESULT_KINVALIDPASSWORD_ERROR;
	case R_CANCEL: return RESULT_KUSERBREAK;
	default: return RESULT_KFATAL_ERROR;
	}
}

static jint run_extract(JNIEnv *env, jclass cls, int n, jstring *args, jstring charset, jlongArray indices, jint count) {
	reporter r;
	command c;
	reporter_init(&r, env, cls);
	command_parse(env, &c, n, args);
	char *cs = utf(env, charset);
	jlong *selected = indices ? (*env)->GetLongArrayElements(env, indices, NULL) : NULL;
	int result = R_ERROR;
	if (c.positionals > 0) {
		locale_t old = utf8_begin();
		result = extract(&r, c.positional[0], c.out ? c.out : ".", c.password, cs, selected, count);
		utf8_end(old);
	}
	if (selected)
		(*env)->ReleaseLongArrayElements(env, indices, selected, JNI_ABORT);
	free(cs);
	command_free(&c);
	return code(result);
}

static jint run_list(JNIEnv *env, jclass cls, int n, jstring *args, jstring charset) {
	reporter r;
	command c;
	reporter_init(&r, env, cls);
	command_parse(env, &c, n, args);
	char *cs = utf(env, charset);
	int result = R_ERROR;
	if (c.positionals > 0) {
		locale_t old = utf8_begin();
		result = list(&r, c.positional[0], c.password, cs, 0);
		utf8_end(old);
	}
	free(cs);
	command_free(&c);
	return code(result);
}

/* Volumes of at most size bytes: path.001, path.002 ... as 7za names them */
typedef struct {
	const char *path;
	long long size, used;
	int index;
	FILE *file;
} volumes;

static la_ssize_t volume_write(struct archive *a, void *data, const void *buffer, size_t n) {
	volumes *v = data;
	const char *p = buffer;
	size_t left = n;
	while (left > 0) {
		if (v->file == NULL || v->used == v->size) {
			char name[4096];
			if (v->file)
				fclose(v->file);
			snprintf(name, sizeof name, "%s.%03d", v->path, ++v->index);
			v->file = fopen(name, "wb");
			v->used = 0;
			if (v->file == NULL) {
				archive_set_error(a, errno, "cannot create %s", name);
				return -1;
			}
		}
		size_t k = left < (size_t) (v->size - v->used) ? left : (size_t) (v->size - v->used);
		if (fwrite(p, 1, k, v->file) != k) {
			archive_set_error(a, errno, "cannot write volume %d", v->index);
			return -1;
		}
		v->used += k;
		p += k;
		left -= k;
	}
	return n;
}

static int volume_close(struct archive *a, void *data) {
	volumes *v = data;
	(void) a;
	if (v->file)
		fclose(v->file);
	v->file = NULL;
	return ARCHIVE_OK;
}

static long long volume_size(const char *s) {
	char *end;
	long long n = strtoll(s, &end, 10);
	switch (*end) {
	case 'k': case 'K': return n << 10;
	case 'm': case 'M': return n << 20;
	case 'g': case 'G': return n << 30;
	default: return n;
	}
}

/* Adds one name of the list (a file or a folder with all it holds) under base to the archive */
static int add_tree(reporter *r, struct archive *w, const char *base, const char *name, long long *done, long long total,
		int count_only) {
	struct archive *d = archive_read_disk_new();
	struct archive_entry *e;
	char *full = join(base, name);
	size_t skip = strlen(base) + 1;
	int rc, result = R_SUCCESS;
	archive_read_disk_set_standard_lookup(d);
	archive_read_disk_set_behavior(d, ARCHIVE_READDISK_NO_XATTR | ARCHIVE_READDISK_NO_ACL | ARCHIVE_READDISK_NO_FFLAGS);
	if (archive_read_disk_open(d, full) != ARCHIVE_OK) {
		archive_read_free(d);
		free(full);
		return R_ERROR;
	}
	for (;;) {
		e = archive_entry_new();
		rc = archive_read_next_header2(d, e);
		if (rc == ARCHIVE_EOF || rc < ARCHIVE_WARN || stopped(r)) {
			if (rc < ARCHIVE_WARN)
				result = R_ERROR;
			if (stopped(r))
				result = R_CANCEL;
			archive_entry_free(e);
			break;
		}
		archive_read_disk_descend(d);
		if (count_only) {
			if (archive_entry_filetype(e) == AE_IFREG)
				*done += archive_entry_size(e);
			archive_entry_free(e);
			continue;
		}
		const char *source = archive_entry_sourcepath(e);
		char *entry = strdup(strlen(source) > skip ? source + skip : source);
		archive_entry_set_pathname(e, entry);
		report_name(r, r->start, entry);
		if (archive_write_header(w, e) < ARCHIVE_WARN) {
			result = R_ERROR;
		} else if (archive_entry_filetype(e) == AE_IFREG) {
			FILE *f = fopen(source, "rb");
			char buffer[65536];
			size_t n;
			if (f == NULL)
				result = R_ERROR;
			while (f && result == R_SUCCESS && (n = fread(buffer, 1, sizeof buffer, f)) > 0) {
				if (archive_write_data(w, buffer, n) < 0)
					result = R_ERROR;
				*done += n;
				report_progress(r, *done, total);
				if (stopped(r))
					result = R_CANCEL;
			}
			if (f)
				fclose(f);
		}
		if (result == R_SUCCESS)
			report_name(r, r->end, entry);
		free(entry);
		archive_entry_free(e);
		if (result != R_SUCCESS)
			break;
	}
	archive_read_free(d);
	free(full);
	return result;
}

/* a -t<type> -mx=<level> [-p<password>] [-v<size>] <archive> <name|name...> <folder> */
static int create(reporter *r, command *c) {
	if (c->positionals < 3)
		return R_ERROR;
	const char *path = c->positional[0], *base = c->positional[2];
	char *names = strdup(c->positional[1]), *name, *state = NULL;
	const char *type = c->type && *c->type ? c->type : "7z";
	long long done = 0, total = 0;
	int result = R_SUCCESS;
	struct archive *w = archive_write_new();
	volumes v = { path, 0, 0, 0, NULL };

	if (archive_write_set_format_by_name(w, strcmp(type, "7z") == 0 ? "7zip" : type) != ARCHIVE_OK) {
		result = R_ERROR;
	} else if (c->password && *c->password) {
		/* libarchive encrypts zip only: a password for any other type (7z) fails here */
		if (archive_write_set_format_option(w, "zip", "encryption", "zipcrypt") != ARCHIVE_OK
				|| archive_write_set_passphrase(w, c->password) != ARCHIVE_OK)
			result = R_ERROR;
	}
	if (result == R_SUCCESS && c->level && *c->level) {
		char option[64];
		snprintf(option, sizeof option, "compression-level=%d", atoi(c->level));
		archive_write_set_options(w, option);
	}
	archive_write_set_bytes_in_last_block(w, 1);
	if (result == R_SUCCESS) {
		v.size = c->volume ? volume_size(c->volume) : 0;
		if (v.size > 0)
			result = archive_write_open2(w, &v, NULL, volume_write, volume_close, NULL) == ARCHIVE_OK ? R_SUCCESS : R_ERROR;
		else
			result = archive_write_open_filename(w, path) == ARCHIVE_OK ? R_SUCCESS : R_ERROR;
	}
	if (result == R_SUCCESS) {
		char *copy = strdup(names);
		for (name = strtok_r(copy, "|", &state); name; name = strtok_r(NULL, "|", &state))
			add_tree(r, w, base, name, &total, 0, 1);
		free(copy);
		state = NULL;
		for (name = strtok_r(names, "|", &state); name && result == R_SUCCESS; name = strtok_r(NULL, "|", &state))
			result = add_tree(r, w, base, name, &done, total, 0);
		if (archive_write_close(w) != ARCHIVE_OK && result == R_SUCCESS)
			result = R_ERROR;
	}
	archive_write_free(w);
	if (result != R_SUCCESS && v.size == 0)
		unlink(path);
	free(names);
	return result;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_archive7ZipPassword2(JNIEnv *env, jclass cls, jstring a0, jstring a1,
		jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7) {
	jstring args[] = { a0, a1, a2, a3, a4, a5, a6, a7 };
	reporter r;
	command c;
	reporter_init(&r, env, cls);
	command_parse(env, &c, 8, args);
	locale_t old = utf8_begin();
	int result = create(&r, &c);
	utf8_end(old);
	command_free(&c);
	return code(result);
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_extract7Zip(JNIEnv *env, jclass cls, jstring a0, jstring a1, jstring a2,
		jint mode) {
	jstring args[] = { a0, a1, a2 };
	(void) mode;
	return run_extract(env, cls, 3, args, NULL, NULL, 0);
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_extract7ZipPassword(JNIEnv *env, jclass cls, jstring a0, jstring a1,
		jstring a2, jstring a3, jint mode) {
	jstring args[] = { a0, a1, a2, a3 };
	(void) mode;
	return run_extract(env, cls, 4, args, NULL, NULL, 0);
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_extractZip(JNIEnv *env, jclass cls, jstring a0, jstring a1, jstring a2,
		jstring charset) {
	jstring args[] = { a0, a1, a2 };
	return run_extract(env, cls, 3, args, charset, NULL, 0);
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_extractZipPassword2(JNIEnv *env, jclass cls, jstring a0, jstring a1,
		jstring a2, jstring a3, jstring charset) {
	jstring args[] = { a0, a1, a2, a3 };
	return run_extract(env, cls, 4, args, charset, NULL, 0);
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_selArrExtract(JNIEnv *env, jclass cls, jstring a0, jstring a1,
		jstring a2, jstring a3, jint mode, jlongArray indices, jint count) {
	jstring args[] = { a0, a1, a2, a3 };
	(void) mode;
	return run_extract(env, cls, 4, args, NULL, indices, count);
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_selArrZipExtract(JNIEnv *env, jclass cls, jstring a0, jstring a1,
		jstring a2, jstring a3, jstring charset, jlongArray indices, jint count) {
	jstring args[] = { a0, a1, a2, a3 };
	return run_extract(env, cls, 4, args, charset, indices, count);
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_list7Zip(JNIEnv *env, jclass cls, jstring a0, jstring a1, jstring a2,
		jint mode) {
	jstring args[] = { a0, a1, a2 };
	(void) mode;
	return run_list(env, cls, 3, args, NULL);
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_listZip(JNIEnv *env, jclass cls, jstring a0, jstring a1, jstring a2,
		jstring charset) {
	jstring args[] = { a0, a1, a2 };
	return run_list(env, cls, 3, args, charset);
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_cancel(JNIEnv *env, jclass cls) {
	(void) env;
	(void) cls;
	cancelled = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_getProgressValue(JNIEnv *env, jclass cls) {
	(void) env;
	(void) cls;
	return progress_value;
}
