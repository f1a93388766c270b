/*
 * Stand-in for the missing native chart engine (libnavnative), it.brinotor.NavManager's half: coordinates,
 * a plain chart drawing, search, object details and user objects (UGC), computed from a plain-text chart
 * package. It is not a chart engine: no coast, no depths. The NativeObject natives are in station_track.c.
 *
 * Map units are spherical-Mercator metres (R 6378137): x east, y north, lat 0 / lon 0 at 0,0.
 *
 * Chart package: <external>/Brinotor/charts/<c_dir given to initNav>/, plain UTF-8 text, '#' lines are comments:
 *  categories.txt  name|Italian name|description|icon drawable|sequence|category id
 *  objects.txt     id|category name|icon drawable|name|lat|lon[|KEY=value]...
 *                  KEY is a detail key of QuickInfoDetailAdapter (DI, T, FUEL, REP, MAXL, I, ...).
 *  stations.txt    T|key|name|lat|lon|datum Z0 m|constituents...   C|key|name|lat|lon|flood|ebb|constituents...
 *                  (fields 0-4 are read here; station_track.c reads the rest). Stations are objects of the
 *                  categories with id 258 (tide) and 259 (current).
 * Object urls: "<id>/<icon drawable>" for chart objects, the key for stations, "ugc-<time>-<n>" for new UGC.
 *
 * UGC: a tile (file from the UGC server, also loaded from <cache>/UGC/UGC_*.xml at initNav) is
 *  <ugc><object url=".." x="int" y="int" cat=".." kind=".." deleted="0|1"><field name="key">value</field>...</object></ugc>
 * and each change is written to <cache>/ugc-change-<time>-<n>.xml for UgcNetManager to upload:
 *  <ugc><change action="update|delete|undelete|move" url=".." x="int" y="int" cat=".." kind=".."><field ...>..</field></change></ugc>
 * with the object's whole state (position and all fields); a later change of the object replaces its file still
 * waiting. cat is the feature (UgcConstants.FEATURE_*), kind the code, field keys the form tags "1".."23" (table F),
 * check box values "true"/"false", the depth unit "1" m, "2" ft, "3" fathoms.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include "nav.h"

#define RE 6378137.0
#define WRAP 40075016.686
#define NF 23
#define MAXRES 500

typedef struct { char name[48], it[48], descr[80], icon[48]; int seq, id; } Cat;
typedef struct { char url[96], name[128]; int cat, x, y; char *det; } Obj;
typedef struct { char url[96]; int x, y, cat, kind, deleted; char *val[NF]; char pend[1300]; } Ugc;

/* UGC form fields: tag i+1, label, 's' text 'b' check box 'r' depth unit, detail key. */
static const struct { const char *label; char type; const char *key; } F[NF] = {
	{"Name", 's', ""}, {"Information", 's', "I"}, {"Telephone", 's', "T"}, {"VHF", 's', "VHF"},
	{"Transient berths", 's', "B"}, {"Maximum length", 's', "MAXL"}, {"Street", 's', "DI"}, {"City", 's', "DI"},
	{"Zip code", 's', "DI"}, {"Website", 's', "W"}, {"Propellor", 'b', "REP"}, {"Sail", 'b', "REP"},
	{"Gas", 'b', "REP"}, {"Diesel", 'b', "REP"}, {"Wood", 'b', "REP"}, {"Fiber glass", 'b', "REP"},
	{"Electrics", 'b', "REP"}, {"Gasoline", 'b', "FUEL"}, {"Diesel (fuel)", 'b', "FUEL"}, {"Fog signal", 'b', "S"},
	{"Light", 'b', "S"}, {"Value of sounding", 's', "D"}, {"Depth unit", 'r', ""}};

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char chartDir[1024], cacheDir[1024], lang[8] = "EN";
static int haveChart, haveCache, ugcOn = 1, depthUnits = 1, safetyDepth, change;
static Cat *cats; static int ncat;
static Obj *objs; static int nobj;
static Ugc *ugcs; static int nugc;
static int res[MAXRES], nres;            /* >= 0 chart object, < 0 user object -(i+1) */
static int selW, selS, selE = 1, selN = 1;

const char *nav_chart_dir(void) { return haveChart ? chartDir : NULL; }
const char *nav_cache_dir(void) { return haveCache ? cacheDir : NULL; }

/* ---------- helpers ---------- */

typedef struct { char *s; size_t n, cap; } Buf;
static void bput(Buf *b, const char *s, size_t n)
{
	if (b->n + n + 1 > b->cap) { b->cap = (b->n + n + 1) * 2; b->s = realloc(b->s, b->cap); }
	memcpy(b->s + b->n, s, n); b->n += n; b->s[b->n] = 0;
}
static void bcat(Buf *b, const char *s) { bput(b, s, strlen(s)); }
static void bfmt(Buf *b, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static void bfmt(Buf *b, const char *fmt, ...)
{
	char t[512]; va_list a; va_start(a, fmt); vsnprintf(t, sizeof t, fmt, a); va_end(a); bcat(b, t);
}
/* Text for the '^'/'|' records: separators become blanks. */
static void bsafe(Buf *b, const char *s) { for (; *s; s++) bput(b, (*s == '|' || *s == '^') ? " " : s, 1); }

static char *slurp(const char *path)
{
	FILE *f = fopen(path, "rb"); long n; char *s;
	if (!f) return NULL;
	fseek(f, 0, SEEK_END); n = ftell(f); fseek(f, 0, SEEK_SET);
	s = malloc(n + 1); n = (long)fread(s, 1, n, f); s[n] = 0; fclose(f);
	return s;
}
static int split(char *line, char **f, int max)
{
	int n = 0;
	f[n++] = line;
	for (; *line && n < max; line++) if (*line == '|') { *line = 0; f[n++] = line + 1; }
	return n;
}
static void copy(char *dst, size_t n, const char *s) { snprintf(dst, n, "%s", s ? s : ""); }

/* Modified UTF-8 for NewStringUTF: 4-byte sequences become surrogate pairs. */
static jstring jstr(JNIEnv *env, const char *s)
{
	Buf b = {0}; jstring r;
	bcat(&b, "");
	for (const unsigned char *p = (const unsigned char *)s; *p; p++) {
		if ((*p & 0xF8) == 0xF0 && p[1] && p[2] && p[3]) {
			unsigned c = ((p[0] & 7u) << 18 | (p[1] & 63u) << 12 | (p[2] & 63u) << 6 | (p[3] & 63u)) - 0x10000, h[2];
			h[0] = 0xD800 + (c >> 10); h[1] = 0xDC00 + (c & 0x3FF);
			for (int i = 0; i < 2; i++) { char e[3] = {(char)(0xE0 | h[i] >> 12), (char)(0x80 | (h[i] >> 6 & 63)), (char)(0x80 | (h[i] & 63))}; bput(&b, e, 3); }
			p += 3;
		} else bput(&b, (const char *)p, 1);
	}
	r = (*env)->NewStringUTF(env, b.s);
	free(b.s);
	return r;
}
static char *cstr(JNIEnv *env, jstring s)
{
	const char *c; char *r;
	if (!s) return strdup("");
	c = (*env)->GetStringUTFChars(env, s, NULL); r = strdup(c); (*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* ---------- coordinates ---------- */

static void toMm(double lat, double lon, int *x, int *y)
{
	if (lat > 85.0511) lat = 85.0511;
	if (lat < -85.0511) lat = -85.0511;
	*x = (int)lround(RE * lon * M_PI / 180);
	*y = (int)lround(RE * log(tan(M_PI / 4 + lat * M_PI / 360)));
}
static void toLatLon(double x, double y, double *lat, double *lon)
{
	*lat = (2 * atan(exp(y / RE)) - M_PI / 2) * 180 / M_PI;
	*lon = fmod(x / RE * 180 / M_PI + 540, 360) - 180;
}

JNIEXPORT jintArray JNICALL Java_it_brinotor_NavManager_latLongToMm(JNIEnv *env, jclass c, jdouble lat, jdouble lon)
{
	jint v[2]; jintArray a = (*env)->NewIntArray(env, 2);
	toMm(lat, lon, &v[0], &v[1]);
	(*env)->SetIntArrayRegion(env, a, 0, 2, v);
	return a;
}
JNIEXPORT jdoubleArray JNICALL Java_it_brinotor_NavManager_mMtoLatLong(JNIEnv *env, jclass c, jint x, jint y)
{
	jdouble v[2]; jdoubleArray a = (*env)->NewDoubleArray(env, 2);
	toLatLon(x, y, &v[0], &v[1]);
	(*env)->SetDoubleArrayRegion(env, a, 0, 2, v);
	return a;
}
/* Great-circle distance in nautical miles. */
JNIEXPORT jfloat JNICALL Java_it_brinotor_NavManager_getDistance(JNIEnv *env, jclass c, jint x1, jint y1, jint x2, jint y2)
{
	double la1, lo1, la2, lo2, r = M_PI / 180, h;
	toLatLon(x1, y1, &la1, &lo1); toLatLon(x2, y2, &la2, &lo2);
	h = pow(sin((la2 - la1) * r / 2), 2) + cos(la1 * r) * cos(la2 * r) * pow(sin((lo2 - lo1) * r / 2), 2);
	return (jfloat)(2 * 6371008.8 * asin(sqrt(h)) / 1852);
}
/* Course from point 1 to point 2, degrees clockwise from north: a straight chart line is a rhumb line. */
JNIEXPORT jfloat JNICALL Java_it_brinotor_NavManager_getBearing(JNIEnv *env, jclass c, jint x1, jint y1, jint x2, jint y2)
{
	double b = atan2((double)x2 - x1, (double)y2 - y1) * 180 / M_PI;
	return (jfloat)(b < 0 ? b + 360 : b);
}
JNIEXPORT jstring JNICALL Java_it_brinotor_NavManager_getGeoCoreVersion(JNIEnv *env, jclass c)
{
	return (*env)->NewStringUTF(env, "navnative stand-in 1.0");
}

/* ---------- chart package ---------- */

static Cat *catByName(const char *n)
{
	for (int i = 0; i < ncat; i++) if (!strcmp(cats[i].name, n) || !strcmp(cats[i].it, n)) return &cats[i];
	return NULL;
}
static Cat *catById(int id)
{
	for (int i = 0; i < ncat; i++) if (cats[i].id == id) return &cats[i];
	return NULL;
}
static const char *catName(Cat *k) { return strcmp(lang, "IT") ? k->name : k->it; }

static void addObj(const char *url, const char *name, Cat *k, double lat, double lon, char *det)
{
	Obj *o;
	objs = realloc(objs, (nobj + 1) * sizeof *objs); o = &objs[nobj++];
	copy(o->url, sizeof o->url, url); copy(o->name, sizeof o->name, name);
	o->cat = (int)(k - cats); o->det = det;
	toMm(lat, lon, &o->x, &o->y);
}

static void loadChart(void)
{
	char path[1200], *txt, *line, *save, *f[40];
	int n;
	for (int i = 0; i < nobj; i++) free(objs[i].det);
	free(cats); free(objs); cats = NULL; objs = NULL; ncat = nobj = 0;
	snprintf(path, sizeof path, "%s/categories.txt", chartDir);
	if ((txt = slurp(path))) {
		for (line = strtok_r(txt, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
			if (*line == '#' || split(line, f, 40) < 6) continue;
			cats = realloc(cats, (ncat + 1) * sizeof *cats);
			copy(cats[ncat].name, 48, f[0]); copy(cats[ncat].it, 48, f[1]); copy(cats[ncat].descr, 80, f[2]);
			copy(cats[ncat].icon, 48, f[3]); cats[ncat].seq = atoi(f[4]); cats[ncat].id = atoi(f[5]); ncat++;
		}
		free(txt);
	}
	snprintf(path, sizeof path, "%s/objects.txt", chartDir);
	if ((txt = slurp(path))) {
		for (line = strtok_r(txt, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
			Cat *k; Buf d = {0}; char url[200];
			if (*line == '#' || (n = split(line, f, 40)) < 6 || !(k = catByName(f[1]))) continue;
			for (int i = 6; i < n; i++) {
				char *eq = strchr(f[i], '=');
				if (!eq || !eq[1]) continue;
				*eq = 0; bsafe(&d, f[i]); bcat(&d, "|"); bsafe(&d, eq + 1); bcat(&d, "|");
			}
			bcat(&d, "END");
			snprintf(url, sizeof url, "%s/%s", f[0], f[2]);
			addObj(url, f[3], k, atof(f[4]), atof(f[5]), d.s);
		}
		free(txt);
	}
	snprintf(path, sizeof path, "%s/stations.txt", chartDir);
	if ((txt = slurp(path))) {
		for (line = strtok_r(txt, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
			Cat *k; Buf d = {0};
			if (*line == '#' || split(line, f, 40) < 5 || !(k = catById(*f[0] == 'T' ? 258 : 259))) continue;
			bcat(&d, "DI|"); bsafe(&d, f[2]); bcat(&d, "|END");
			addObj(f[1], f[2], k, atof(f[3]), atof(f[4]), d.s);
		}
		free(txt);
	}
}

/* ---------- user objects ---------- */

static const char *kindLabel(int cat, int kind)
{
	switch (cat) {
	case 2: return "Anchorage";
	case 5: case 6: case 7: case 8: case 9: case 43: return "Beacon";
	case 11: case 13: case 14: case 15: case 16: case 94: return "Buoy";
	case 27: return "Coast guard station";
	case 33: return "Travel lift";
	case 39: return "Dam";
	case 59: return "Fishing facility";
	case 62: return "Lock gate";
	case 71: case 72: case 73: case 116: return "Light";
	case 96: return "Obstruction";
	case 97: return "Offshore platform";
	case 108: return "Pylon";
	case 126: case 158: return "Seabed";
	case 131: return "Boat ramp";
	case 136: return "Sounding";
	case 154: return "Rock";
	case 157: return "Water turbulence";
	case 159: return "Wreck";
	case 205: return "Text note";
	case 218: return kind == 2 ? "Diving spot" : "Fishing spot";
	case 214: return "Service";
	case 257: return "Marina";
	case 266: return "Port";
	}
	return "User object";
}
/* The chart category a user object belongs to, if any. */
static Cat *ugcCat(Ugc *u)
{
	int k = u->kind;
	if (u->cat == 257 || u->cat == 266) return catByName("Marina");
	if (u->cat != 214) return NULL;
	if (k == 23 || k == 24) return catByName("Restaurant");
	if (k == 22 || k == 124 || k == 125 || k == 126) return catByName("Dealer");
	if (k == 2 || k == 41) return catByName("Repair");
	if (k == 3 || k == 20 || k == 25 || k == 127 || k == 130) return catByName("Sport Shop");
	return NULL;
}
static const char *ugcCatName(Ugc *u) { Cat *k = ugcCat(u); return k ? catName(k) : kindLabel(u->cat, u->kind); }
static const char *ugcName(Ugc *u)
{
	const char *n = u->val[0];
	if (n) for (const char *p = n; *p; p++) if (*p != ' ' && *p != '\'' && *p != '^' && *p != '|') return n;
	return kindLabel(u->cat, u->kind);
}
/* Form fields of a feature, bit i = tag i+1, after UgcConstants.layoutForCategory. */
static int fieldMask(int cat)
{
	switch (cat) {
	case 5: case 6: case 7: case 8: case 9: case 11: case 13: case 14: case 15: case 16: case 94: return 3 | 3 << 19;
	case 96: case 154: case 159: case 213: case 218: return 3 | 3 << 21;
	case 126: case 158: return 0;
	case 136: return 3 << 21;
	case 214: return (1 << 10) - 1;
	case 257: case 266: return (1 << 19) - 1;
	}
	return 3;
}
static Ugc *ugcFind(const char *url)
{
	for (int i = 0; i < nugc; i++) if (!strcmp(ugcs[i].url, url)) return &ugcs[i];
	return NULL;
}
static Ugc *ugcGet(const char *url)
{
	Ugc *u = ugcFind(url);
	if (u) return u;
	ugcs = realloc(ugcs, (nugc + 1) * sizeof *ugcs); u = &ugcs[nugc++];
	memset(u, 0, sizeof *u); copy(u->url, sizeof u->url, url);
	return u;
}
static void setVal(Ugc *u, int i, const char *v) { free(u->val[i]); u->val[i] = v ? strdup(v) : NULL; }

static void xesc(Buf *b, const char *s)
{
	for (; *s; s++)
		switch (*s) {
		case '&': bcat(b, "&amp;"); break;
		case '<': bcat(b, "&lt;"); break;
		case '>': bcat(b, "&gt;"); break;
		case '"': bcat(b, "&quot;"); break;
		default: bput(b, s, 1);
		}
}
/* Writes one change for upload, with the whole state of the object, under a temporary name first so the
 * uploader never reads half a file. It replaces the object's change still waiting, as uploads go in no order. */
static void ugcWrite(const char *action, Ugc *u)
{
	Buf b = {0}; char tmp[1300], fin[1200]; FILE *f;
	if (!haveCache) return;
	if (u->pend[0]) unlink(u->pend);
	bcat(&b, "<ugc><change action=\""); bcat(&b, action); bcat(&b, "\" url=\""); xesc(&b, u->url);
	bfmt(&b, "\" x=\"%d\" y=\"%d\" cat=\"%d\" kind=\"%d\">", u->x, u->y, u->cat, u->kind);
	for (int i = 0; i < NF; i++)
		if (u->val[i]) { bfmt(&b, "<field name=\"%d\">", i + 1); xesc(&b, u->val[i]); bcat(&b, "</field>"); }
	bcat(&b, "</change></ugc>\n");
	snprintf(fin, sizeof fin, "%s/ugc-change-%ld-%d.xml", cacheDir, (long)time(NULL), ++change);
	snprintf(tmp, sizeof tmp, "%s.part", fin);
	if ((f = fopen(tmp, "wb"))) { fputs(b.s, f); fclose(f); rename(tmp, fin); copy(u->pend, sizeof u->pend, fin); }
	free(b.s);
}

/* Tiny XML reader: value of attribute a in the tag text t (up to '>'), unescaped. */
static void xunesc(char *s)
{
	static const char *e[][2] = {{"&amp;", "&"}, {"&lt;", "<"}, {"&gt;", ">"}, {"&quot;", "\""}, {"&apos;", "'"}};
	char *w = s;
	while (*s) {
		int k = -1;
		if (*s == '&') for (int i = 0; i < 5; i++) if (!strncmp(s, e[i][0], strlen(e[i][0]))) k = i;
		if (k >= 0) { *w++ = e[k][1][0]; s += strlen(e[k][0]); } else *w++ = *s++;
	}
	*w = 0;
}
static char *xattr(const char *t, const char *a)
{
	size_t n = strlen(a);
	for (const char *p = t; *p && *p != '>'; p++)
		if (!strncmp(p, a, n) && (p[-1] == ' ' || p[-1] == '\t' || p[-1] == '\n') && p[n] == '=' && (p[n + 1] == '"' || p[n + 1] == '\'')) {
			const char *v = p + n + 2, *e = strchr(v, p[n + 1]);
			char *r;
			if (!e) return NULL;
			r = strndup(v, e - v); xunesc(r);
			return r;
		}
	return NULL;
}
static int xint(const char *t, const char *a, int def)
{
	char *v = xattr(t, a); int r = v ? atoi(v) : def;
	free(v);
	return r;
}
static void loadTile(const char *path)
{
	char *txt = slurp(path), *p, *url;
	if (!txt) return;
	for (p = txt; (p = strstr(p, "<object")); ) {
		Ugc *u; char *end = strchr(p, '>'), *close;
		if (!end || !(url = xattr(p, "url"))) break;
		u = ugcGet(url); free(url);
		if (u->pend[0] && !access(u->pend, F_OK)) { p = end + 1; continue; } /* local change not yet sent */
		u->x = xint(p, "x", 0); u->y = xint(p, "y", 0); u->cat = xint(p, "cat", 0);
		u->kind = xint(p, "kind", 0); u->deleted = xint(p, "deleted", 0);
		for (int i = 0; i < NF; i++) setVal(u, i, NULL);
		p = end + 1;
		if (end[-1] == '/') continue;
		close = strstr(p, "</object>");
		while ((p = strstr(p, "<field")) && (!close || p < close)) {
			char *v = strchr(p, '>'), *ve, *name = xattr(p, "name");
			int i = name ? atoi(name) - 1 : -1;
			free(name);
			if (v && v[-1] == '/') { if (i >= 0 && i < NF) setVal(u, i, ""); p = v + 1; continue; }
			if (!v || !(ve = strstr(v, "</field>"))) break;
			if (i >= 0 && i < NF) { char *s = strndup(v + 1, ve - v - 1); xunesc(s); setVal(u, i, s); free(s); }
			p = ve + 8;
		}
		if (!close) break;
		p = close + 9;
	}
	free(txt);
}

/* ---------- tiny JSON reader for the UGC form JSON ---------- */

static void jws(const char **p) { while (**p == ' ' || **p == '\t' || **p == '\r' || **p == '\n') (*p)++; }
static void jtext(const char **p, Buf *o)
{
	(*p)++;
	while (**p && **p != '"') {
		char c = *(*p)++;
		if (c != '\\') { bput(o, &c, 1); continue; }
		c = *(*p)++;
		if (c == 'u') {
			unsigned u = 0;
			char e[3]; int n = 0;
			for (int i = 0; i < 4 && isxdigit((unsigned char)**p); i++, (*p)++) u = u * 16 + (isdigit((unsigned char)**p) ? **p - '0' : (**p | 32) - 'a' + 10);
			if (u < 0x80) e[n++] = (char)u;
			else if (u < 0x800) { e[n++] = (char)(0xC0 | u >> 6); e[n++] = (char)(0x80 | (u & 63)); }
			else { e[n++] = (char)(0xE0 | u >> 12); e[n++] = (char)(0x80 | (u >> 6 & 63)); e[n++] = (char)(0x80 | (u & 63)); }
			bput(o, e, n);
		} else {
			char r = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
			bput(o, &r, 1);
		}
	}
	if (**p) (*p)++;
}
/* Reads any value: text of strings, numbers and literals into o; objects and arrays are skipped. */
static void jval(const char **p, Buf *o)
{
	int depth = 0;
	jws(p);
	if (**p == '"') { jtext(p, o); return; }
	if (**p != '{' && **p != '[') {
		while (**p && !strchr(",}] \t\r\n", **p)) bput(o, (*p)++, 1);
		return;
	}
	do {
		if (**p == '"') { Buf t = {0}; jtext(p, &t); free(t.s); continue; }
		if (**p == '{' || **p == '[') depth++;
		if (**p == '}' || **p == ']') depth--;
		(*p)++;
	} while (**p && depth > 0);
}
/* {"id":cat,"code":kind,"<tag>":{"name":..,"value":..},...} into u (id/code only when set). */
static void jread(const char *s, Ugc *u, int kindToo)
{
	const char *p = s;
	jws(&p);
	if (*p++ != '{') return;
	for (;;) {
		Buf k = {0}, v = {0};
		jws(&p);
		if (*p != '"') break;
		jtext(&p, &k); jws(&p);
		if (*p == ':') p++;
		jws(&p);
		if (*p == '{' && atoi(k.s) > 0 && atoi(k.s) <= NF) {
			p++;
			for (;;) {
				Buf k2 = {0}, v2 = {0};
				jws(&p);
				if (*p != '"') break;
				jtext(&p, &k2); jws(&p);
				if (*p == ':') p++;
				jval(&p, &v2);
				if (!strcmp(k2.s, "value")) setVal(u, atoi(k.s) - 1, v2.s ? v2.s : "");
				free(k2.s); free(v2.s);
				jws(&p);
				if (*p == ',') p++;
			}
			if (*p == '}') p++;
		} else {
			jval(&p, &v);
			if (kindToo && !strcmp(k.s, "id")) u->cat = atoi(v.s ? v.s : "0");
			if (kindToo && !strcmp(k.s, "code")) u->kind = atoi(v.s ? v.s : "0");
		}
		free(k.s); free(v.s);
		jws(&p);
		if (*p != ',') break;
		p++;
	}
}
static void jesc(Buf *b, const char *s)
{
	bcat(b, "\"");
	for (; *s; s++) {
		if (*s == '"' || *s == '\\') { bput(b, "\\", 1); bput(b, s, 1); }
		else if ((unsigned char)*s < 0x20) bfmt(b, "\\u%04x", *s);
		else bput(b, s, 1);
	}
	bcat(b, "\"");
}
/* The form JSON of a feature, filled from u when given. */
static char *formJson(int cat, int kind, Ugc *u)
{
	Buf b = {0}; int m = fieldMask(cat);
	bfmt(&b, "{\"id\":%d,\"code\":%d", cat, kind);
	for (int i = 0; i < NF; i++) {
		const char *v = u ? u->val[i] : NULL;
		if (!(m >> i & 1)) continue;
		bfmt(&b, ",\"%d\":{\"name\":", i + 1); jesc(&b, F[i].label); bcat(&b, ",\"value\":");
		if (F[i].type == 'b') bcat(&b, v && !strcmp(v, "true") ? "true" : "false");
		else if (F[i].type == 'r' && !v) bfmt(&b, "\"%d\"", depthUnits);
		else jesc(&b, v ? v : "");
		bcat(&b, "}");
	}
	bcat(&b, "}");
	return b.s;
}
/* Detail text of a user object, in the KEY|value|...|END form of QuickInfoDetailAdapter. */
static char *ugcDetails(Ugc *u)
{
	static const char *keys[] = {"DI", "T", "VHF", "B", "MAXL", "W", "I", "REP", "FUEL", "S", "D"};
	static const char *units[] = {"m", "m", "ft", "fathoms"};
	Buf b = {0};
	for (unsigned k = 0; k < sizeof keys / sizeof *keys; k++) {
		Buf v = {0};
		for (int i = 0; i < NF; i++) {
			const char *s = u->val[i];
			if (!s || !*s || strcmp(F[i].key, keys[k])) continue;
			if (F[i].type == 'b' && strcmp(s, "true")) continue;
			if (v.n) bcat(&v, k == 7 || k == 8 ? ";" : ", ");
			bsafe(&v, F[i].type == 'b' ? F[i].label : s);
		}
		if (!v.n) continue;
		bcat(&b, keys[k]); bcat(&b, "|");
		if (k == 2) bcat(&b, "VHF ");
		if (k == 3) bcat(&b, "Transient berths: ");
		if (k == 10) bcat(&b, "Depth: ");
		bcat(&b, v.s);
		if (k == 10) { int d = u->val[22] ? atoi(u->val[22]) : 1; bcat(&b, " "); bcat(&b, units[d >= 1 && d <= 3 ? d : 0]); }
		bcat(&b, "|");
		free(v.s);
	}
	if (u->deleted) bcat(&b, "I|Deleted by a user|");
	bcat(&b, "END");
	return b.s;
}

/* ---------- records ---------- */

/* name^MD^x^y^catId^category^url of a result reference (see res). */
static void record(Buf *b, int r)
{
	if (r >= 0) {
		Obj *o = &objs[r];
		bsafe(b, o->name); bfmt(b, "^MD^%d^%d^%d^", o->x, o->y, cats[o->cat].id);
		bsafe(b, catName(&cats[o->cat])); bcat(b, "^"); bsafe(b, o->url);
	} else {
		Ugc *u = &ugcs[-r - 1];
		bsafe(b, ugcName(u)); bfmt(b, "^MD^%d^%d^%d^", u->x, u->y, u->cat);
		bsafe(b, ugcCatName(u)); bcat(b, "^"); bsafe(b, u->url);
	}
}
static const char *refName(int r) { return r >= 0 ? objs[r].name : ugcName(&ugcs[-r - 1]); }
static int byName(const void *a, const void *b) { return strcasecmp(refName(*(const int *)a), refName(*(const int *)b)); }
static int wordPrefix(const char *s, const char *k)
{
	size_t n = strlen(k);
	for (const char *p = s; *p; p++)
		if ((p == s || p[-1] == ' ' || p[-1] == '-' || p[-1] == ',') && !strncasecmp(p, k, n)) return 1;
	return 0;
}
static void addRes(int r) { if (nres < MAXRES) res[nres++] = r; }

/* ---------- NavManager natives ---------- */

JNIEXPORT jint JNICALL Java_it_brinotor_NavManager_initNav(JNIEnv *env, jobject o, jint w, jint h, jstring k, jstring ex, jstring cc, jstring cdir)
{
	char *e = cstr(env, ex), *c = cstr(env, cc), *d = cstr(env, cdir), path[1400];
	size_t n;
	DIR *dir;
	struct dirent *de;
	pthread_mutex_lock(&mu);
	snprintf(chartDir, sizeof chartDir, "%s/Brinotor/charts/%s", e, d);
	while ((n = strlen(chartDir)) > 1 && chartDir[n - 1] == '/') chartDir[n - 1] = 0;
	copy(cacheDir, sizeof cacheDir, c);
	haveChart = haveCache = 1;
	loadChart();
	snprintf(path, sizeof path, "%s/UGC", cacheDir);
	if ((dir = opendir(path))) {
		while ((de = readdir(dir)))
			if (!strncmp(de->d_name, "UGC_", 4) && strstr(de->d_name, ".xml")) {
				snprintf(path, sizeof path, "%s/UGC/%s", cacheDir, de->d_name);
				loadTile(path);
			}
		closedir(dir);
	}
	n = (size_t)nobj;
	pthread_mutex_unlock(&mu);
	free(e); free(c); free(d);
	return (jint)n;
}
JNIEXPORT void JNICALL Java_it_brinotor_NavManager_setLanguage(JNIEnv *env, jobject o, jstring s)
{
	char *l = cstr(env, s);
	pthread_mutex_lock(&mu); copy(lang, sizeof lang, l); pthread_mutex_unlock(&mu);
	free(l);
}
JNIEXPORT void JNICALL Java_it_brinotor_NavManager_setDeptUnits(JNIEnv *env, jobject o, jint units) { depthUnits = units; }
JNIEXPORT void JNICALL Java_it_brinotor_NavManager_setSafetyDepth(JNIEnv *env, jobject o, jint depth) { safetyDepth = depth; }
JNIEXPORT void JNICALL Java_it_brinotor_NavManager_activateUGC(JNIEnv *env, jobject o, jboolean active) { ugcOn = active; }

/* type 1 (live): a word of the name starts with text; type 0 (full): text anywhere in name, category or details. */
JNIEXPORT jint JNICALL Java_it_brinotor_NavManager_search(JNIEnv *env, jobject o, jstring text, jint type)
{
	char *k = cstr(env, text);
	int n;
	pthread_mutex_lock(&mu);
	nres = 0;
	for (int i = 0; i < nobj && *k; i++) {
		Obj *b = &objs[i];
		if (type ? wordPrefix(b->name, k) : (strcasestr(b->name, k) || strcasestr(catName(&cats[b->cat]), k) || strcasestr(b->det, k)))
			addRes(i);
	}
	for (int i = 0; ugcOn && i < nugc && *k; i++) {
		Ugc *u = &ugcs[i];
		char *d = type ? NULL : ugcDetails(u);
		if (!u->deleted && (type ? wordPrefix(ugcName(u), k) : (strcasestr(ugcName(u), k) || strcasestr(ugcCatName(u), k) || strcasestr(d, k))))
			addRes(-i - 1);
		free(d);
	}
	qsort(res, nres, sizeof *res, byName);
	n = nres;
	pthread_mutex_unlock(&mu);
	free(k);
	return n;
}
JNIEXPORT jint JNICALL Java_it_brinotor_NavManager_searchInCategoryFrom(JNIEnv *env, jobject o, jstring prefix, jstring category)
{
	char *pre = cstr(env, prefix), *name = cstr(env, category);
	int n;
	pthread_mutex_lock(&mu);
	Cat *k = catByName(name);
	nres = 0;
	for (int i = 0; k && i < nobj; i++)
		if (&cats[objs[i].cat] == k && (!*pre || wordPrefix(objs[i].name, pre))) addRes(i);
	for (int i = 0; k && ugcOn && i < nugc; i++)
		if (!ugcs[i].deleted && ugcCat(&ugcs[i]) == k && (!*pre || wordPrefix(ugcName(&ugcs[i]), pre))) addRes(-i - 1);
	n = nres;
	pthread_mutex_unlock(&mu);
	free(pre); free(name);
	return n;
}
JNIEXPORT jstring JNICALL Java_it_brinotor_NavManager_getSearchNameAtIndex(JNIEnv *env, jobject o, jint i)
{
	Buf b = {0}; jstring r;
	pthread_mutex_lock(&mu);
	if (i >= 0 && i < nres) record(&b, res[i]);
	else bcat(&b, "?^NO^0^0^0^?");
	pthread_mutex_unlock(&mu);
	r = jstr(env, b.s); free(b.s);
	return r;
}
/* Categories that hold objects: name^description^icon^sequence|... */
JNIEXPORT jstring JNICALL Java_it_brinotor_NavManager_getCategory(JNIEnv *env, jobject o)
{
	Buf b = {0}; jstring r;
	bcat(&b, "");
	pthread_mutex_lock(&mu);
	for (int c = 0; c < ncat; c++) {
		int used = 0;
		for (int i = 0; i < nobj && !used; i++) used = objs[i].cat == c;
		for (int i = 0; ugcOn && i < nugc && !used; i++) used = !ugcs[i].deleted && ugcCat(&ugcs[i]) == &cats[c];
		if (!used) continue;
		if (b.n) bcat(&b, "|");
		bsafe(&b, catName(&cats[c])); bcat(&b, "^"); bsafe(&b, cats[c].descr); bcat(&b, "^");
		bsafe(&b, cats[c].icon); bfmt(&b, "^%d", cats[c].seq);
	}
	pthread_mutex_unlock(&mu);
	r = jstr(env, b.s); free(b.s);
	return r;
}
/* Objects within radius of the point, nearest first; a nearest station answers @TIDE@/@CURRENT@key^x^y|. */
JNIEXPORT jstring JNICALL Java_it_brinotor_NavManager_quickInfo(JNIEnv *env, jobject o, jint x, jint y, jint radius)
{
	Buf b = {0}; jstring r;
	double dist[MAXRES];
	int ref[MAXRES], n = 0;
	bcat(&b, "");
	pthread_mutex_lock(&mu);
	for (int i = -nugc; i < nobj; i++) {
		int px, py, j;
		double d;
		if (i < 0 && !ugcOn) continue;
		px = i >= 0 ? objs[i].x : ugcs[-i - 1].x; py = i >= 0 ? objs[i].y : ugcs[-i - 1].y;
		d = hypot((double)px - x, (double)py - y);
		if (d > radius || n == MAXRES) continue;
		for (j = n++; j > 0 && dist[j - 1] > d; j--) { dist[j] = dist[j - 1]; ref[j] = ref[j - 1]; }
		dist[j] = d; ref[j] = i;
	}
	if (n && ref[0] >= 0 && (cats[objs[ref[0]].cat].id == 258 || cats[objs[ref[0]].cat].id == 259)) {
		Obj *s = &objs[ref[0]];
		bcat(&b, cats[s->cat].id == 258 ? "@TIDE@" : "@CURRENT@");
		bsafe(&b, s->url); bfmt(&b, "^%d^%d|", s->x, s->y);
	} else
		for (int j = 0; j < n; j++) { if (j) bcat(&b, "|"); record(&b, ref[j]); }
	pthread_mutex_unlock(&mu);
	r = jstr(env, b.s); free(b.s);
	return r;
}
JNIEXPORT jstring JNICALL Java_it_brinotor_NavManager_getDetailedInfoForUrl(JNIEnv *env, jobject o, jstring url, jstring name, jint x, jint y, jboolean withUgc)
{
	char *u = cstr(env, url), *d = NULL;
	Ugc *g;
	jstring r;
	pthread_mutex_lock(&mu);
	for (int i = 0; i < nobj && !d; i++) if (!strcmp(objs[i].url, u)) d = strdup(objs[i].det);
	if (!d && withUgc && (g = ugcFind(u))) d = ugcDetails(g);
	pthread_mutex_unlock(&mu);
	r = jstr(env, d ? d : "END");
	free(d); free(u);
	return r;
}

/* ---------- drawing ---------- */

JNIEXPORT jint JNICALL Java_it_brinotor_NavManager_selectMap(JNIEnv *env, jobject o, jint w, jint s, jint e, jint n)
{
	pthread_mutex_lock(&mu);
	selW = w; selS = s; selE = e > w ? e : w + 1; selN = n > s ? n : s + 1;
	pthread_mutex_unlock(&mu);
	return 0;
}
static void pix(unsigned char *p, int side, int x, int y, const unsigned char *c)
{
	if (x < 0 || y < 0 || x >= side || y >= side) return;
	p += ((size_t)y * side + x) * 4;
	p[0] = c[0]; p[1] = c[1]; p[2] = c[2]; p[3] = 255;
}
/* A filled mark with a dark rim: a square, or a disc when round. */
static void mark(unsigned char *p, int side, int cx, int cy, int r, const unsigned char *c, int round)
{
	static const unsigned char rim[3] = {40, 40, 40};
	for (int dy = -r; dy <= r; dy++)
		for (int dx = -r; dx <= r; dx++) {
			int q = dx * dx + dy * dy;
			if (round && q > r * r) continue;
			pix(p, side, cx + dx, cy + dy, (round ? q > (r - 1) * (r - 1) : (abs(dx) == r || abs(dy) == r)) ? rim : c);
		}
}
static void place(unsigned char *p, int side, double x, double y, int r, const unsigned char *c, int round)
{
	double sx = side / ((double)selE - selW), sy = side / ((double)selN - selS);
	for (int k = -1; k <= 1; k++) {
		double px = (x + k * WRAP - selW) * sx, py = (selN - y) * sy;
		if (px > -r && px < side + r && py > -r && py < side + r) mark(p, side, (int)px, (int)py, r, c, round);
	}
}
/* Fills the caller's buffer: side x side pixels of 4 bytes R,G,B,A, row 0 north, column 0 west. */
JNIEXPORT jint JNICALL Java_it_brinotor_NavManager_draw(JNIEnv *env, jobject o, jobject buf, jboolean transparent)
{
	static const unsigned char sea[3] = {181, 208, 230}, grid[3] = {150, 182, 210}, ugcCol[3] = {255, 140, 0}, gone[3] = {150, 150, 150};
	static const unsigned char col[9][3] = {{120, 120, 120}, {220, 30, 30}, {250, 160, 20}, {140, 60, 170}, {140, 90, 40},
		{30, 150, 60}, {250, 230, 40}, {0, 200, 220}, {30, 60, 160}};
	unsigned char *p = (*env)->GetDirectBufferAddress(env, buf);
	jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
	int side = (int)sqrt(cap / 2.0), r = side / 128 + 2;
	if (!p || side <= 0) return -1;
	pthread_mutex_lock(&mu);
	for (size_t i = 0; i < (size_t)side * side; i++) {
		if (transparent) memset(p + i * 4, 0, 4);
		else { p[i * 4] = sea[0]; p[i * 4 + 1] = sea[1]; p[i * 4 + 2] = sea[2]; p[i * 4 + 3] = 255; }
	}
	if (!transparent) {
		/* Graticule, a few lines per frame, so panning and zooming show over open sea. */
		static const double steps[] = {0.001, 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1, 2, 5, 10, 20, 45};
		double span = ((double)selE - selW) / RE * 180 / M_PI, st = 90, la0, la1, lo;
		for (int i = 0; i < 15; i++) if (span / steps[i] <= 8) { st = steps[i]; break; }
		toLatLon(selW, selS, &la0, &lo); toLatLon(selW, selN, &la1, &lo);
		for (double g = ceil(selW / RE * 180 / M_PI / st) * st; g <= selE / RE * 180 / M_PI; g += st) {
			int px = (int)((g * M_PI / 180 * RE - selW) * side / ((double)selE - selW));
			for (int yy = 0; yy < side; yy++) pix(p, side, px, yy, grid);
		}
		for (double g = ceil(la0 / st) * st; g <= la1 && g < 85; g += st) {
			int gx, gy, py;
			toMm(g, 0, &gx, &gy);
			py = (int)(((double)selN - gy) * side / ((double)selN - selS));
			for (int xx = 0; xx < side; xx++) pix(p, side, xx, py, grid);
		}
	}
	for (int i = 0; i < nobj; i++) {
		int id = cats[objs[i].cat].id, seq = cats[objs[i].cat].seq;
		place(p, side, objs[i].x, objs[i].y, id == 258 || id == 259 ? r + 1 : r, col[seq >= 1 && seq <= 8 ? seq : 0], 0);
	}
	for (int i = 0; ugcOn && i < nugc; i++) place(p, side, ugcs[i].x, ugcs[i].y, r, ugcs[i].deleted ? gone : ugcCol, 1);
	pthread_mutex_unlock(&mu);
	return 0;
}

/* ---------- UGC natives ---------- */

JNIEXPORT void JNICALL Java_it_brinotor_NavManager_updateUgcTile(JNIEnv *env, jobject o, jstring path)
{
	char *f = cstr(env, path);
	pthread_mutex_lock(&mu); loadTile(f); pthread_mutex_unlock(&mu);
	free(f);
}
static void ugcSet(JNIEnv *env, jstring url, int del)
{
	char *u = cstr(env, url);
	Ugc *g;
	pthread_mutex_lock(&mu);
	if ((g = ugcFind(u))) { g->deleted = del; ugcWrite(del ? "delete" : "undelete", g); }
	pthread_mutex_unlock(&mu);
	free(u);
}
JNIEXPORT void JNICALL Java_it_brinotor_NavManager_ugcDelete(JNIEnv *env, jclass c, jstring url) { ugcSet(env, url, 1); }
JNIEXPORT void JNICALL Java_it_brinotor_NavManager_ugcUndelete(JNIEnv *env, jclass c, jstring url) { ugcSet(env, url, 0); }
/* Called as (new x, new y, url). */
JNIEXPORT void JNICALL Java_it_brinotor_NavManager_ugcMove(JNIEnv *env, jclass c, jint x, jint y, jstring url)
{
	char *u = cstr(env, url);
	Ugc *g;
	pthread_mutex_lock(&mu);
	if ((g = ugcFind(u))) { g->x = x; g->y = y; ugcWrite("move", g); }
	pthread_mutex_unlock(&mu);
	free(u);
}
/* Called as (url or null for a new object, x, y, form JSON). */
JNIEXPORT void JNICALL Java_it_brinotor_NavManager_ugcUpdateInfos(JNIEnv *env, jclass c, jstring url, jint x, jint y, jstring text)
{
	char *t = cstr(env, text), *u = url ? cstr(env, url) : NULL, id[96];
	static int seq;
	Ugc *g;
	pthread_mutex_lock(&mu);
	if (!u) snprintf(id, sizeof id, "ugc-%ld-%d", (long)time(NULL), ++seq);
	g = ugcGet(u ? u : id);
	jread(t, g, !u);
	g->x = x; g->y = y;
	ugcWrite("update", g);
	pthread_mutex_unlock(&mu);
	free(t); free(u);
}
JNIEXPORT jstring JNICALL Java_it_brinotor_NavManager_ugcGetEmptyInfos(JNIEnv *env, jclass c, jint cat, jint kind)
{
	char *s = formJson(cat, kind, NULL);
	jstring r = jstr(env, s);
	free(s);
	return r;
}
JNIEXPORT jstring JNICALL Java_it_brinotor_NavManager_ugcGetInfosForURL(JNIEnv *env, jclass c, jstring url)
{
	char *u = cstr(env, url), *s;
	Ugc *g;
	jstring r;
	pthread_mutex_lock(&mu);
	s = (g = ugcFind(u)) ? formJson(g->cat, g->kind, g) : strdup("{}");
	pthread_mutex_unlock(&mu);
	r = jstr(env, s);
	free(s); free(u);
	return r;
}
/* User objects are editable and added by users; chart objects are neither. */
JNIEXPORT jstring JNICALL Java_it_brinotor_NavManager_ugcGetMetainfoForURL(JNIEnv *env, jclass c, jstring url)
{
	char *u = cstr(env, url), s[96] = "{}";
	Ugc *g;
	pthread_mutex_lock(&mu);
	if ((g = ugcFind(u))) snprintf(s, sizeof s, "{\"isEditable\":true,\"isAdded\":true,\"isDeleted\":%s}", g->deleted ? "true" : "false");
	else for (int i = 0; i < nobj; i++)
		if (*u && !strcmp(objs[i].url, u)) { strcpy(s, "{\"isEditable\":false,\"isAdded\":false,\"isDeleted\":false}"); break; }
	pthread_mutex_unlock(&mu);
	free(u);
	return (*env)->NewStringUTF(env, s);
}
