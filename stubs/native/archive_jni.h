/*
 * Stand-in for the native archive libraries that the app loads (lib7za for Un7Zip, libunrar-jni
 * for UnRar): the part both share. Debian's libarchive (package libarchive-dev) reads and writes
 * the archives; the events go back to the static callbacks that the Java class declares
 * (onTotalFileCnt, onFileStart, onFileEnd, onProgressUpdate, onFileInfoList). Built by
 * build/native.sh; 7za.c and unrar-jni.c hold the native methods of each class.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <errno.h>
#include <locale.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

enum { R_SUCCESS, R_ERROR, R_OPEN, R_NEED_PASSWORD, R_BAD_PASSWORD, R_CANCEL };

static volatile int cancelled;
static volatile int progress_value;

/* The Java class and its callbacks */
typedef struct {
	JNIEnv *env;
	jclass cls;
	jmethodID total, start, end, progress, list;
	int percent;
} reporter;

static void reporter_init(reporter *r, JNIEnv *env, jclass cls) {
	r->env = env;
	r->cls = cls;
	r->total = (*env)->GetStaticMethodID(env, cls, "onTotalFileCnt", "(I)V");
	r->start = (*env)->GetStaticMethodID(env, cls, "onFileStart", "(Ljava/lang/String;I)V");
	r->end = (*env)->GetStaticMethodID(env, cls, "onFileEnd", "(Ljava/lang/String;I)V");
	r->progress = (*env)->GetStaticMethodID(env, cls, "onProgressUpdate", "(I)V");
	r->list = (*env)->GetStaticMethodID(env, cls, "onFileInfoList", "([Ljava/lang/String;)V");
	r->percent = -1;
	cancelled = 0;
	progress_value = 0;
}

static char *utf(JNIEnv *env, jstring s) {
	if (s == NULL)
		return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* NewStringUTF takes (modified) UTF-8 only: other bytes become '?' */
static jstring new_string(JNIEnv *env, const char *s) {
	size_t n = strlen(s), i = 0, j = 0;
	char *t = malloc(n + 1);
	while (i < n) {
		unsigned char c = (unsigned char) s[i];
		size_t len = c < 0x80 ? 1 : (c >> 5) == 6 ? 2 : (c >> 4) == 14 ? 3 : 0;
		int ok = len > 0 && i + len <= n;
		for (size_t k = 1; ok && k < len; k++)
			ok = (s[i + k] & 0xC0) == 0x80;
		if (ok) {
			memcpy(t + j, s + i, len);
			j += len;
			i += len;
		} else {
			t[j++] = '?';
			i++;
		}
	}
	t[j] = 0;
	jstring r = (*env)->NewStringUTF(env, t);
	free(t);
	return r;
}

/* A Java exception thrown by a listener stops the work, like a cancel */
static int stopped(reporter *r) {
	return cancelled || (*r->env)->ExceptionCheck(r->env);
}

static void report_name(reporter *r, jmethodID m, const char *name) {
	if (m == NULL || (*r->env)->ExceptionCheck(r->env))
		return;
	jstring s = new_string(r->env, name);
	(*r->env)->CallStaticVoidMethod(r->env, r->cls, m, s, 0);
	(*r->env)->DeleteLocalRef(r->env, s);
}

static void report_int(reporter *r, jmethodID m, int value) {
	if (m != NULL && !(*r->env)->ExceptionCheck(r->env))
		(*r->env)->CallStaticVoidMethod(r->env, r->cls, m, value);
}

static void report_progress(reporter *r, long long done, long long total) {
	int percent = total > 0 ? (int) (done * 100 / total) : 0;
	progress_value = percent;
	if (percent != r->percent) {
		r->percent = percent;
		report_int(r, r->progress, percent);
	}
}

/* Entry names come out as UTF-8 while the work runs (the process's own locale is left alone) */
static locale_t utf8_begin(void) {
	locale_t loc = newlocale(LC_CTYPE_MASK, "C.UTF-8", (locale_t) 0);
	return loc ? uselocale(loc) : (locale_t) 0;
}

static void utf8_end(locale_t old) {
	if (old) {
		locale_t loc = uselocale(old);
		freelocale(loc);
	}
}

/* Opens path for reading; a split archive (name.7z.001, .002 ...) is read as one stream */
static struct archive *open_reader(const char *path, const char *password, const char *charset) {
	struct archive *a = archive_read_new();
	archive_read_support_format_all(a);
	archive_read_support_filter_all(a);
	if (password && *password)
		archive_read_add_passphrase(a, password);
	if (charset && *charset) {
		char option[128];
		snprintf(option, sizeof option, "hdrcharset=%s", charset);
		archive_read_set_options(a, option);
	}
	size_t n = strlen(path);
	int rc;
	if (n > 4 && strcmp(path + n - 4, ".001") == 0) {
		char *names[1000];
		int count;
		struct stat st;
		for (count = 0; count < 999; count++) {
			names[count] = malloc(n + 1);
			memcpy(names[count], path, n - 3);
			snprintf(names[count] + n - 3, 4, "%03d", count + 1);
			if (stat(names[count], &st) != 0) {
				free(names[count]);
				break;
			}
		}
		names[count] = NULL;
		rc = archive_read_open_filenames(a, (const char **) names, 65536);
		for (int i = 0; i < count; i++)
			free(names[i]);
	} else {
		rc = archive_read_open_filename(a, path, 65536);
	}
	if (rc != ARCHIVE_OK) {
		archive_read_free(a);
		return NULL;
	}
	return a;
}

/* What a failed read means: a password wanted, a wrong one, or some other error */
static int classify(struct archive *a, const char *password) {
	const char *msg = archive_error_string(a);
	if (msg && strstr(msg, "not supported") == NULL
			&& (strstr(msg, "assphrase") || strstr(msg, "ncrypted") || strstr(msg, "assword")))
		return password && *password ? R_BAD_PASSWORD : R_NEED_PASSWORD;
	return R_ERROR;
}

static int is_selected(const jlong *selected, int count, int index) {
	if (selected == NULL)
		return 1;
	for (int i = 0; i < count; i++)
		if (selected[i] == index)
			return 1;
	return 0;
}

static char *join(const char *dir, const char *name) {
	while (*name == '/')
		name++;
	char *s = malloc(strlen(dir) + strlen(name) + 2);
	sprintf(s, "%s/%s", dir, name);
	return s;
}

/*
 * Extracts into out every entry of path, or those whose index (their order in the archive, as
 * the listing gives it) is among selected[0..count). Reports the number of entries, each entry's
 * start and end, and the percent of bytes written.
 */
static int extract(reporter *r, const char *path, const char *out, const char *password, const char *charset,
		const jlong *selected, int count) {
	struct archive *a = open_reader(path, password, charset);
	struct archive_entry *e;
	long long total = 0, done = 0;
	int files = 0, index = 0, rc, result = R_SUCCESS;
	if (a == NULL)
		return R_OPEN;
	while ((rc = archive_read_next_header(a, &e)) == ARCHIVE_OK || rc == ARCHIVE_WARN) {
		if (is_selected(selected, count, index++)) {
			files++;
			total += archive_entry_size(e);
		}
	}
	if (rc != ARCHIVE_EOF)
		result = classify(a, password);
	archive_read_free(a);
	if (result != R_SUCCESS)
		return result;
	report_int(r, r->total, files);

	a = open_reader(path, password, charset);
	if (a == NULL)
		return R_OPEN;
	struct archive *w = archive_write_disk_new();
	archive_write_disk_set_options(w, ARCHIVE_EXTRACT_TIME | ARCHIVE_EXTRACT_SECURE_NODOTDOT
			| ARCHIVE_EXTRACT_SECURE_SYMLINKS);
	archive_write_disk_set_standard_lookup(w);
	index = 0;
	while (result == R_SUCCESS && ((rc = archive_read_next_header(a, &e)) == ARCHIVE_OK || rc == ARCHIVE_WARN)) {
		if (!is_selected(selected, count, index++))
			continue;
		if (archive_entry_is_encrypted(e) && !(password && *password)) {
			result = R_NEED_PASSWORD;
			break;
		}
		const char *entry = archive_entry_pathname(e);
		char *name = strdup(entry ? entry : "?");
		report_name(r, r->start, name);
		char *full = join(out, name);
		archive_entry_set_pathname(e, full);
		free(full);
		if (archive_entry_hardlink(e)) {
			full = join(out, archive_entry_hardlink(e));
			archive_entry_set_hardlink(e, full);
			free(full);
		}
		if (archive_write_header(w, e) < ARCHIVE_WARN) {
			result = R_ERROR;
		} else {
			const void *buffer;
			size_t size;
			la_int64_t offset;
			while (!stopped(r) && (rc = archive_read_data_block(a, &buffer, &size, &offset)) == ARCHIVE_OK) {
				if (archive_write_data_block(w, buffer, size, offset) < ARCHIVE_WARN) {
					rc = ARCHIVE_FATAL;
					break;
				}
				done += size;
				report_progress(r, done, total);
			}
			if (stopped(r))
				result = R_CANCEL;
			else if (rc != ARCHIVE_EOF)
				result = classify(a, password);
			if (archive_write_finish_entry(w) < ARCHIVE_WARN && result == R_SUCCESS)
				result = R_ERROR;
			/* data that could not be read (a wrong password) leaves no file behind */
			if (result != R_CANCEL && rc != ARCHIVE_EOF)
				unlink(archive_entry_pathname(e));
		}
		if (result == R_SUCCESS)
			report_name(r, r->end, name);
		free(name);
	}
	if (result == R_SUCCESS && rc != ARCHIVE_EOF)
		result = classify(a, password);
	archive_write_free(w);
	archive_read_free(a);
	return result;
}

/*
 * Hands the entries to the Java class's onFileInfoList, one line each:
 * "path|packed size|size|type (1: folder)|date|index", with "|encrypted (1)" before the index
 * when locked is set (the rar listing). libarchive gives no packed size: the size is given for both.
 */
static int list(reporter *r, const char *path, const char *password, const char *charset, int locked) {
	struct archive *a = open_reader(path, password, charset);
	struct archive_entry *e;
	int rc, count = 0, capacity = 64, result = R_SUCCESS;
	char **lines;
	if (a == NULL)
		return R_OPEN;
	lines = malloc(capacity * sizeof(char *));
	while ((rc = archive_read_next_header(a, &e)) == ARCHIVE_OK || rc == ARCHIVE_WARN) {
		const char *name = archive_entry_pathname(e);
		char date[32] = "";
		time_t mtime = archive_entry_mtime(e);
		struct tm tm;
		if (localtime_r(&mtime, &tm))
			strftime(date, sizeof date, "%Y-%m-%d %H:%M", &tm);
		long long size = archive_entry_size(e);
		int folder = archive_entry_filetype(e) == AE_IFDIR;
		if (count == capacity)
			lines = realloc(lines, (capacity *= 2) * sizeof(char *));
		int ok;
		if (locked)
			ok = asprintf(&lines[count], "%s|%lld|%lld|%d|%s|%d|%d", name ? name : "?", size, size, folder, date,
					archive_entry_is_encrypted(e) ? 1 : 0, count);
		else
			ok = asprintf(&lines[count], "%s|%lld|%lld|%d|%s|%d", name ? name : "?", size, size, folder, date, count);
		if (ok < 0)
			lines[count] = strdup("");
		count++;
		if (cancelled) {
			result = R_CANCEL;
			break;
		}
	}
	if (result == R_SUCCESS && rc != ARCHIVE_EOF)
		result = classify(a, password);
	archive_read_free(a);
	if (result == R_SUCCESS && r->list) {
		JNIEnv *env = r->env;
		jobjectArray array = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
		for (int i = 0; i < count; i++) {
			jstring s = new_string(env, lines[i]);
			(*env)->SetObjectArrayElement(env, array, i, s);
			(*env)->DeleteLocalRef(env, s);
		}
		(*env)->CallStaticVoidMethod(env, r->cls, r->list, array);
		(*env)->DeleteLocalRef(env, array);
	}
	for (int i = 0; i < count; i++)
		free(lines[i]);
	free(lines);
	return result;
}
