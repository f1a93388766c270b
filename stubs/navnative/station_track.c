/* Stand-in for the missing native engine (libnavnative): the natives of NavStation, Tide, Current,
 * Point3D, TrackPoint, TrackSegment, Track and GribData. Plain computations, no chart engine.
 *
 * Stations: <chart dir>/stations.txt (nav_chart_dir(), see nav.h), read at each Tide/Current create:
 *   T|<key>|<name>|<lat>|<lon>|<datum Z0 m>|<constituent>:<amp m>:<phase deg>[,...]
 *   C|<key>|<name>|<lat>|<lon>|<flood dir deg>|<ebb dir deg>|<constituent>:<amp knots>:<phase deg>[,...]
 *   '#' lines are comments. Prediction: h(t) = Z0 + sum A cos(w t - g), t in hours since
 *   2000-01-01 00:00 GMT, w the constituent's standard speed, no nodal corrections. A current is the
 *   signed speed along the flood axis (flood > 0, ebb < 0). Days are GMT days; event and sample times
 *   are minutes after that day's 00:00 GMT. A station without constituents has no data: its daily
 *   predictions are null. Sun and moon: low-precision almanac positions
 *   (Montenbruck & Pfleger), rise/set where the altitude crosses -0.833 deg (sun) / +0.133 deg (moon).
 *
 * Track file (text): one line per item, "S" starts a segment, "P <x> <y> <z> <epoch ms>" adds a point
 *   (map units) to the current segment; other lines are ignored. Track flag 30 starts an empty track
 *   (a new recording), any other flag reads the file if it exists (a missing file gives an empty track).
 *
 * GribData.loadFromFile: GRIB2 messages, grid template 3.0, product template 4.0, data
 *   representation 5.0 (simple packing), no bitmap; the first UGRD and VGRD (discipline 0, category 2,
 *   numbers 2 and 3) at 10 m above ground (surface 103) give udata/vdata[row j][column i] in m/s, in
 *   the grid's own scanning order (latitude_start/longitude_start = first point, steps signed). */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include "nav.h"

#define RAD (M_PI / 180.0)
#define DAY_MS 86400000LL
#define EPOCH2000_MS 946684800000LL

static jlong get_peer(JNIEnv *env, jobject o)
{
	return (*env)->GetLongField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "mPeer", "J"));
}

static void set_peer(JNIEnv *env, jobject o, void *p)
{
	(*env)->SetLongField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "mPeer", "J"), (jlong)(intptr_t)p);
}

static long long cal_ms(JNIEnv *env, jobject cal)
{
	jclass c = (*env)->FindClass(env, "java/util/Calendar");
	return (*env)->CallLongMethod(env, cal, (*env)->GetMethodID(env, c, "getTimeInMillis", "()J"));
}

static jobject new_cal(JNIEnv *env, long long ms)
{
	jclass c = (*env)->FindClass(env, "java/util/GregorianCalendar");
	jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	(*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, "setTimeInMillis", "(J)V"), (jlong)ms);
	return o;
}

static long long day_start(long long ms)
{
	long long d = ms / DAY_MS;
	if (ms % DAY_MS < 0) d--;
	return d * DAY_MS;
}

/* ---------------------------------------------------------------- stations */

static const struct { const char *name; double speed; } speeds[] = {
	{"M2", 28.9841042}, {"S2", 30.0}, {"N2", 28.4397295}, {"K2", 30.0821373}, {"K1", 15.0410686},
	{"O1", 13.9430356}, {"P1", 14.9589314}, {"Q1", 13.3986609}, {"M4", 57.9682084}, {"MS4", 58.9841042},
	{"MN4", 57.4238337}, {"M6", 86.9523127}, {"M8", 115.9364166}, {"S4", 60.0}, {"S6", 90.0},
	{"M3", 43.4761563}, {"MK3", 44.0251729}, {"2N2", 27.8953548}, {"MU2", 27.9682084}, {"NU2", 28.5125831},
	{"L2", 29.5284789}, {"T2", 29.9589333}, {"R2", 30.0410667}, {"LAM2", 29.4556253}, {"2SM2", 31.0158958},
	{"J1", 15.5854433}, {"M1", 14.4966939}, {"OO1", 16.1391017}, {"2Q1", 12.8542862}, {"RHO1", 13.4715145},
	{"S1", 15.0}, {"MF", 1.0980331}, {"MM", 0.5443747}, {"MSF", 1.0158958}, {"SA", 0.0410686}, {"SSA", 0.0821373},
};

#define MAXC 64
typedef struct {
	char *name;
	double lat, lon, z0, flood, ebb;
	int n;
	double w[MAXC], a[MAXC], g[MAXC]; /* rad/hour, amplitude, rad */
} station;

/* Level (tide, m) or signed speed (current, knots) at ms, or its time derivative per hour. */
static double level(const station *s, long long ms, int deriv)
{
	double t = (ms - EPOCH2000_MS) / 3600000.0, v = deriv ? 0 : s->z0;
	for (int i = 0; i < s->n; i++)
		v += deriv ? -s->a[i] * s->w[i] * sin(s->w[i] * t - s->g[i]) : s->a[i] * cos(s->w[i] * t - s->g[i]);
	return v;
}

static station *load_station(const char *key, char type)
{
	const char *dir = nav_chart_dir();
	char path[4096], *line = NULL;
	size_t cap = 0;
	station *st = NULL;
	if (!dir || !key) return NULL;
	snprintf(path, sizeof path, "%s/stations.txt", dir);
	FILE *f = fopen(path, "r");
	if (!f) return NULL;
	while (!st && getline(&line, &cap, f) > 0) {
		char *fld[16], *p = line;
		int nf = 0;
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] != type || line[1] != '|') continue;
		while (nf < 16) { fld[nf++] = p; p = strchr(p, '|'); if (!p) break; *p++ = 0; }
		int ci = type == 'T' ? 6 : 7;
		if (nf <= ci || strcmp(fld[1], key)) continue;
		st = calloc(1, sizeof *st);
		st->name = strdup(fld[2]);
		st->lat = atof(fld[3]);
		st->lon = atof(fld[4]);
		if (type == 'T') st->z0 = atof(fld[5]);
		else { st->flood = atof(fld[5]); st->ebb = atof(fld[6]); }
		char *save;
		for (char *c = strtok_r(fld[ci], ",", &save); c && st->n < MAXC; c = strtok_r(NULL, ",", &save)) {
			char nm[16];
			double a, g;
			if (sscanf(c, " %15[^:]:%lf:%lf", nm, &a, &g) != 3) continue;
			for (size_t k = 0; k < sizeof speeds / sizeof speeds[0]; k++)
				if (!strcasecmp(nm, speeds[k].name)) {
					st->w[st->n] = speeds[k].speed * RAD; st->a[st->n] = a; st->g[st->n] = g * RAD; st->n++;
					break;
				}
		}
	}
	free(line);
	fclose(f);
	return st;
}

static jboolean station_create(JNIEnv *env, jobject self, jstring key, char type)
{
	if (!key) return JNI_FALSE;
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	station *st = load_station(k, type);
	(*env)->ReleaseStringUTFChars(env, key, k);
	if (!st) return JNI_FALSE;
	set_peer(env, self, st);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_it_brinotor_tideAndCurrent_Tide_create(JNIEnv *env, jobject self, jstring key)
{
	return station_create(env, self, key, 'T');
}

JNIEXPORT jboolean JNICALL Java_it_brinotor_tideAndCurrent_Current_create(JNIEnv *env, jobject self, jstring key)
{
	return station_create(env, self, key, 'C');
}

JNIEXPORT void JNICALL Java_it_brinotor_common_NavStation_free(JNIEnv *env, jobject self)
{
	station *st = (station *)(intptr_t)get_peer(env, self);
	if (st) { free(st->name); free(st); }
	set_peer(env, self, NULL);
}

JNIEXPORT jstring JNICALL Java_it_brinotor_common_NavStation_getStationName(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, ((station *)(intptr_t)get_peer(env, self))->name);
}

/* Extremes (kind 1 max, -1 min) and zero crossings (kind 0) in the GMT day from d0, by a one-minute
 * scan refined by bisection. Returns the count; times in minutes after d0. */
static int find_events(const station *s, long long d0, int kind, double *tm, double *val, int max)
{
	int n = 0, deriv = kind != 0;
	double prev = level(s, d0, deriv);
	for (int m = 0; m < 1440 && n < max; m++) {
		double next = level(s, d0 + (m + 1) * 60000LL, deriv);
		/* a root at the minute's start counts here, one at its end in the next minute */
		int down = prev >= 0 && next < 0, up = prev <= 0 && next > 0;
		if (kind > 0 ? down : kind < 0 ? up : down || up) {
			double lo = m, hi = m + 1;
			for (int i = 0; i < 30; i++) {
				double mid = (lo + hi) / 2, fm = level(s, d0 + (long long)(mid * 60000), deriv);
				if (fm * next > 0) hi = mid; else lo = mid;
			}
			tm[n] = (lo + hi) / 2;
			val[n] = level(s, d0 + (long long)(tm[n] * 60000), 0);
			n++;
		}
		prev = next;
	}
	return n;
}

static jobject tide_sample(JNIEnv *env, jclass c, jmethodID ctor, double v, long long t)
{
	return (*env)->NewObject(env, c, ctor, (jfloat)v, (jlong)t);
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_tideAndCurrent_Tide_getDailyPrediction(JNIEnv *env, jobject self, jobject when)
{
	station *st = (station *)(intptr_t)get_peer(env, self);
	jclass c = (*env)->FindClass(env, "it/brinotor/tideAndCurrent/Tide$TideSample");
	jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(FJ)V");
	long long d0 = day_start(cal_ms(env, when));
	if (!st->n) return NULL;
	jobjectArray r = (*env)->NewObjectArray(env, 480, c, NULL);
	for (int i = 0; i < 480; i++) {
		jobject o = tide_sample(env, c, ctor, level(st, d0 + i * 180000LL, 0), i * 3);
		(*env)->SetObjectArrayElement(env, r, i, o);
		(*env)->DeleteLocalRef(env, o);
	}
	return r;
}

JNIEXPORT jfloatArray JNICALL Java_it_brinotor_tideAndCurrent_Tide_getWeekTidePrediction(JNIEnv *env, jobject self, jobject start)
{
	station *st = (station *)(intptr_t)get_peer(env, self);
	long long s0 = cal_ms(env, start);
	jfloat v[3360];
	for (int i = 0; i < 3360; i++) v[i] = (jfloat)level(st, s0 + i * 180000LL, 0);
	jfloatArray r = (*env)->NewFloatArray(env, 3360);
	(*env)->SetFloatArrayRegion(env, r, 0, 3360, v);
	return r;
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_tideAndCurrent_Tide_getDailyEvents(JNIEnv *env, jobject self, jobject date)
{
	station *st = (station *)(intptr_t)get_peer(env, self);
	jclass c = (*env)->FindClass(env, "it/brinotor/tideAndCurrent/Tide$TideSample");
	jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(FJ)V");
	jobjectArray r = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "[Lit/brinotor/tideAndCurrent/Tide$TideSample;"), NULL);
	long long d0 = day_start(cal_ms(env, date));
	double tm[64], val[64];
	for (int row = 0; row < 2; row++) { /* 0 lows, 1 highs */
		int n = find_events(st, d0, row ? 1 : -1, tm, val, 64);
		jobjectArray a = (*env)->NewObjectArray(env, n, c, NULL);
		for (int i = 0; i < n; i++) {
			jobject o = tide_sample(env, c, ctor, val[i], (long long)floor(tm[i] + 0.5));
			(*env)->SetObjectArrayElement(env, a, i, o);
			(*env)->DeleteLocalRef(env, o);
		}
		(*env)->SetObjectArrayElement(env, r, row, a);
		(*env)->DeleteLocalRef(env, a);
	}
	return r;
}

static jobject current_sample(JNIEnv *env, jclass c, jmethodID ctor, const station *st, double v, long long t)
{
	return (*env)->NewObject(env, c, ctor, (jdouble)v, (jdouble)(v >= 0 ? st->flood : st->ebb), (jlong)t);
}

static jobjectArray current_samples(JNIEnv *env, jobject self, long long s0, int n)
{
	station *st = (station *)(intptr_t)get_peer(env, self);
	jclass c = (*env)->FindClass(env, "it/brinotor/tideAndCurrent/Current$CurrentSample");
	jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(DDJ)V");
	jobjectArray r = (*env)->NewObjectArray(env, n, c, NULL);
	for (int i = 0; i < n; i++) {
		long long ms = s0 + i * 180000LL;
		jobject o = current_sample(env, c, ctor, st, level(st, ms, 0), (ms - day_start(ms)) / 60000);
		(*env)->SetObjectArrayElement(env, r, i, o);
		(*env)->DeleteLocalRef(env, o);
	}
	return r;
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_tideAndCurrent_Current_getDailyPrediction(JNIEnv *env, jobject self, jobject date)
{
	if (!((station *)(intptr_t)get_peer(env, self))->n) return NULL;
	return current_samples(env, self, day_start(cal_ms(env, date)), 480);
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_tideAndCurrent_Current_getWeekCurrentPrediction(JNIEnv *env, jobject self, jobject date)
{
	return current_samples(env, self, cal_ms(env, date), 3360);
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_tideAndCurrent_Current_getDailyEvents(JNIEnv *env, jobject self, jobject date)
{
	station *st = (station *)(intptr_t)get_peer(env, self);
	jclass c = (*env)->FindClass(env, "it/brinotor/tideAndCurrent/Current$CurrentSample");
	jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(DDJ)V");
	jobjectArray r = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "[Lit/brinotor/tideAndCurrent/Current$CurrentSample;"), NULL);
	long long d0 = day_start(cal_ms(env, date));
	double tm[64], val[64];
	for (int row = 0; row < 3; row++) { /* 0 flood maxima, 1 ebb maxima, 2 slacks */
		int n = find_events(st, d0, row == 0 ? 1 : row == 1 ? -1 : 0, tm, val, 64), k = 0;
		for (int i = 0; i < n; i++)
			if (row == 2 || (row == 0 ? val[i] > 0 : val[i] < 0)) { tm[k] = tm[i]; val[k++] = row == 2 ? 0 : val[i]; }
		jobjectArray a = (*env)->NewObjectArray(env, k, c, NULL);
		for (int i = 0; i < k; i++) {
			jobject o = current_sample(env, c, ctor, st, val[i], (long long)floor(tm[i] + 0.5));
			(*env)->SetObjectArrayElement(env, a, i, o);
			(*env)->DeleteLocalRef(env, o);
		}
		(*env)->SetObjectArrayElement(env, r, row, a);
		(*env)->DeleteLocalRef(env, a);
	}
	return r;
}

/* ---------------------------------------------------------------- sun and moon */

static double frac(double x) { return x - floor(x); }

static void sun_ecl(double T, double *lon)
{
	double M = 2 * M_PI * frac(0.993133 + 99.997361 * T);
	*lon = 2 * M_PI * frac(0.7859453 + M / (2 * M_PI) + (6893.0 * sin(M) + 72.0 * sin(2 * M) + 6191.2 * T) / 1296000.0);
}

static void moon_ecl(double T, double *lon, double *lat)
{
	const double ARC = 206264.8062;
	double L0 = frac(0.606433 + 1336.855225 * T), l = 2 * M_PI * frac(0.374897 + 1325.552410 * T);
	double ls = 2 * M_PI * frac(0.993133 + 99.997361 * T), D = 2 * M_PI * frac(0.827361 + 1236.853086 * T);
	double F = 2 * M_PI * frac(0.259086 + 1342.227825 * T);
	double dL = 22640 * sin(l) - 4586 * sin(l - 2 * D) + 2370 * sin(2 * D) + 769 * sin(2 * l) - 668 * sin(ls)
		- 412 * sin(2 * F) - 212 * sin(2 * l - 2 * D) - 206 * sin(l + ls - 2 * D) + 192 * sin(l + 2 * D)
		- 165 * sin(ls - 2 * D) - 125 * sin(D) - 110 * sin(l + ls) + 148 * sin(l - ls) - 55 * sin(2 * F - 2 * D);
	double S = F + (dL + 412 * sin(2 * F) + 541 * sin(ls)) / ARC, h = F - 2 * D;
	double N = -526 * sin(h) + 44 * sin(l + h) - 31 * sin(-l + h) - 23 * sin(ls + h) + 11 * sin(-ls + h)
		- 25 * sin(-2 * l + F) + 21 * sin(-l + F);
	*lon = 2 * M_PI * frac(L0 + dL / 1296000.0);
	*lat = (18520.0 * sin(S) + N) / ARC;
}

/* Sine of the body's altitude at ms for the station; moon != 0 selects the moon. */
static double sin_alt(const station *st, long long ms, int moon)
{
	double jd = ms / 86400000.0 + 2440587.5, T = (jd - 2451545.0) / 36525.0, lon, lat = 0;
	if (moon) moon_ecl(T, &lon, &lat); else sun_ecl(T, &lon);
	double eps = (23.43929111 - 0.0130042 * T) * RAD;
	double ra = atan2(sin(lon) * cos(eps) - tan(lat) * sin(eps), cos(lon));
	double dec = asin(sin(lat) * cos(eps) + cos(lat) * sin(eps) * sin(lon));
	double H = (280.46061837 + 360.98564736629 * (jd - 2451545.0) + st->lon) * RAD - ra;
	return sin(st->lat * RAD) * sin(dec) + cos(st->lat * RAD) * cos(dec) * cos(H);
}

static jobject rise_set(JNIEnv *env, jobject self, jobject date, int moon)
{
	station *st = (station *)(intptr_t)get_peer(env, self);
	long long d0 = day_start(cal_ms(env, date)), t[2] = {0, 0};
	double h0 = sin((moon ? 0.133 : -0.833) * RAD), prev = sin_alt(st, d0, moon) - h0;
	int got[2] = {0, 0};
	for (long long ms = d0 + 300000; ms <= d0 + DAY_MS; ms += 300000) {
		double next = sin_alt(st, ms, moon) - h0;
		int k = prev < 0 && next >= 0 ? 0 : prev >= 0 && next < 0 ? 1 : -1; /* 0 rise, 1 set */
		if (k >= 0 && !got[k]) { got[k] = 1; t[k] = ms - 300000 + (long long)(300000 * prev / (prev - next)); }
		prev = next;
	}
	jclass c = (*env)->FindClass(env, "it/brinotor/common/NavStation$RiseAndSet");
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/util/Calendar;Ljava/util/Calendar;)V"),
		got[0] ? new_cal(env, t[0]) : NULL, got[1] ? new_cal(env, t[1]) : NULL);
}

JNIEXPORT jobject JNICALL Java_it_brinotor_common_NavStation_getSunsetAndSunrise(JNIEnv *env, jobject self, jobject date)
{
	return rise_set(env, self, date, 0);
}

JNIEXPORT jobject JNICALL Java_it_brinotor_common_NavStation_getMoonsetAndMoonrise(JNIEnv *env, jobject self, jobject date)
{
	return rise_set(env, self, date, 1);
}

JNIEXPORT jint JNICALL Java_it_brinotor_common_NavStation_getMoonPhase(JNIEnv *env, jobject self, jobject date)
{
	if (!date) return -1;
	double T = (cal_ms(env, date) / 86400000.0 + 2440587.5 - 2451545.0) / 36525.0, ml, mb, sl;
	moon_ecl(T, &ml, &mb);
	sun_ecl(T, &sl);
	double e = fmod((ml - sl) / RAD + 360.0, 360.0);
	return (jint)floor((e + 22.5) / 45.0) % 8;
}

/* ---------------------------------------------------------------- tracks */

typedef struct { jint x, y, z; long long t; } tpt; /* peer of Point3D and TrackPoint */
typedef struct { int n, cap; tpt *p; } seg;         /* a track's segment; a TrackSegment peer is a copy */
typedef struct { char *file; int ns; seg *s; } track;

static tpt *pt_copy(const tpt *p)
{
	tpt *c = malloc(sizeof *c);
	*c = *p;
	return c;
}

static jobject make_point(JNIEnv *env, const char *cls, const char *sig, const tpt *p)
{
	jclass c = (*env)->FindClass(env, cls);
	return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "fromNativeTakingCare", sig), (jlong)(intptr_t)pt_copy(p));
}
#define TRACKPOINT(env, p) make_point(env, "it/brinotor/track/TrackPoint", "(J)Lit/brinotor/track/TrackPoint;", p)
#define POINT3D(env, p) make_point(env, "it/brinotor/track/Point3D", "(J)Lit/brinotor/track/Point3D;", p)

JNIEXPORT void JNICALL Java_it_brinotor_track_Point3D_create(JNIEnv *env, jobject self, jint x, jint y, jint z)
{
	/* TrackPoint's constructors reach here through super(): they set their own peer, so none is made. */
	if ((*env)->IsInstanceOf(env, self, (*env)->FindClass(env, "it/brinotor/track/TrackPoint"))) return;
	tpt p = {x, y, z, 0};
	set_peer(env, self, pt_copy(&p));
}

JNIEXPORT jint JNICALL Java_it_brinotor_track_Point3D_getX(JNIEnv *env, jobject self)
{
	return ((tpt *)(intptr_t)get_peer(env, self))->x;
}

JNIEXPORT jint JNICALL Java_it_brinotor_track_Point3D_getY(JNIEnv *env, jobject self)
{
	return ((tpt *)(intptr_t)get_peer(env, self))->y;
}

JNIEXPORT void JNICALL Java_it_brinotor_track_Point3D_free(JNIEnv *env, jobject self)
{
	free((void *)(intptr_t)get_peer(env, self));
	set_peer(env, self, NULL);
}

JNIEXPORT void JNICALL Java_it_brinotor_track_TrackPoint_create(JNIEnv *env, jobject self, jint x, jint y, jint z, jobject time)
{
	tpt *p = (tpt *)(intptr_t)get_peer(env, self);
	if (!p) p = malloc(sizeof *p);
	p->x = x; p->y = y; p->z = z; p->t = cal_ms(env, time);
	set_peer(env, self, p);
}

JNIEXPORT void JNICALL Java_it_brinotor_track_TrackPoint_free(JNIEnv *env, jobject self)
{
	Java_it_brinotor_track_Point3D_free(env, self);
}

JNIEXPORT jobject JNICALL Java_it_brinotor_track_TrackPoint_getDateTime(JNIEnv *env, jobject self)
{
	return new_cal(env, ((tpt *)(intptr_t)get_peer(env, self))->t);
}

static void seg_add(seg *s, const tpt *p)
{
	if (s->n == s->cap) s->p = realloc(s->p, (s->cap = s->cap ? s->cap * 2 : 64) * sizeof(tpt));
	s->p[s->n++] = *p;
}

static seg *track_newseg(track *t)
{
	t->s = realloc(t->s, (t->ns + 1) * sizeof(seg));
	memset(&t->s[t->ns], 0, sizeof(seg));
	return &t->s[t->ns++];
}

static int track_write(track *t, const char *file)
{
	FILE *f = fopen(file, "w");
	if (!f) return 0;
	fputs("# track: S = new segment, P x y z epoch-ms\n", f);
	for (int i = 0; i < t->ns; i++) {
		fputs("S\n", f);
		for (int j = 0; j < t->s[i].n; j++) {
			tpt *p = &t->s[i].p[j];
			fprintf(f, "P %d %d %d %lld\n", p->x, p->y, p->z, p->t);
		}
	}
	return fclose(f) == 0;
}

#define TRACK(env, self) ((track *)(intptr_t)get_peer(env, self))

JNIEXPORT jboolean JNICALL Java_it_brinotor_track_Track_create(JNIEnv *env, jobject self, jstring filename, jint flag)
{
	if (!filename) return JNI_FALSE;
	track *t = calloc(1, sizeof *t);
	const char *fn = (*env)->GetStringUTFChars(env, filename, NULL);
	t->file = strdup(fn);
	(*env)->ReleaseStringUTFChars(env, filename, fn);
	FILE *f = flag == 30 ? NULL : fopen(t->file, "r");
	if (f) {
		char line[256];
		while (fgets(line, sizeof line, f)) {
			tpt p;
			if (line[0] == 'S') track_newseg(t);
			else if (sscanf(line, "P %d %d %d %lld", &p.x, &p.y, &p.z, &p.t) == 4)
				seg_add(t->ns ? &t->s[t->ns - 1] : track_newseg(t), &p);
		}
		fclose(f);
	}
	set_peer(env, self, t);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_it_brinotor_track_Track_free(JNIEnv *env, jobject self)
{
	track *t = TRACK(env, self);
	if (!t) return;
	for (int i = 0; i < t->ns; i++) free(t->s[i].p);
	free(t->s);
	free(t->file);
	free(t);
	set_peer(env, self, NULL);
}

JNIEXPORT jstring JNICALL Java_it_brinotor_track_Track_getFilename(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, TRACK(env, self)->file);
}

JNIEXPORT void JNICALL Java_it_brinotor_track_Track_insertPoint(JNIEnv *env, jobject self, jobject point, jboolean newSegment)
{
	track *t = TRACK(env, self);
	seg *s = t->ns && !(newSegment && t->s[t->ns - 1].n) ? &t->s[t->ns - 1] : track_newseg(t);
	seg_add(s, (tpt *)(intptr_t)get_peer(env, point));
}

JNIEXPORT jint JNICALL Java_it_brinotor_track_Track_getPointCount(JNIEnv *env, jobject self)
{
	track *t = TRACK(env, self);
	int n = 0;
	for (int i = 0; i < t->ns; i++) n += t->s[i].n;
	return n;
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_track_Track_getFirstAndLast(JNIEnv *env, jobject self)
{
	track *t = TRACK(env, self);
	tpt *first = NULL, *last = NULL;
	for (int i = 0; i < t->ns; i++)
		if (t->s[i].n) { if (!first) first = &t->s[i].p[0]; last = &t->s[i].p[t->s[i].n - 1]; }
	jobjectArray r = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "it/brinotor/track/TrackPoint"), NULL);
	if (!first) return r;
	jobject f = TRACKPOINT(env, first);
	(*env)->SetObjectArrayElement(env, r, 0, f);
	(*env)->SetObjectArrayElement(env, r, 1, first == last ? f : TRACKPOINT(env, last));
	return r;
}

JNIEXPORT void JNICALL Java_it_brinotor_track_Track_refreshData(JNIEnv *env, jobject self)
{
	/* Points are stored as they arrive: nothing to recompute. */
}

JNIEXPORT jboolean JNICALL Java_it_brinotor_track_Track_saveTrack(JNIEnv *env, jobject self)
{
	track *t = TRACK(env, self);
	return track_write(t, t->file) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_it_brinotor_track_Track_saveTrackAs(JNIEnv *env, jobject self, jstring filename)
{
	track *t = TRACK(env, self);
	const char *fn = (*env)->GetStringUTFChars(env, filename, NULL);
	int ok = track_write(t, fn);
	if (ok) { free(t->file); t->file = strdup(fn); }
	(*env)->ReleaseStringUTFChars(env, filename, fn);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_track_Track_retrieveTrack(JNIEnv *env, jobject self)
{
	track *t = TRACK(env, self);
	jclass c = (*env)->FindClass(env, "it/brinotor/track/TrackSegment");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "createFromNativeObject", "(JZ)Lit/brinotor/track/TrackSegment;");
	jobjectArray r = (*env)->NewObjectArray(env, t->ns, c, NULL);
	for (int i = 0; i < t->ns; i++) {
		seg *s = malloc(sizeof *s);
		s->n = s->cap = t->s[i].n;
		s->p = malloc((s->n ? s->n : 1) * sizeof(tpt));
		memcpy(s->p, t->s[i].p, s->n * sizeof(tpt));
		jobject o = (*env)->CallStaticObjectMethod(env, c, m, (jlong)(intptr_t)s, JNI_TRUE);
		(*env)->SetObjectArrayElement(env, r, i, o);
		(*env)->DeleteLocalRef(env, o);
	}
	return r;
}

JNIEXPORT void JNICALL Java_it_brinotor_track_TrackSegment_free(JNIEnv *env, jobject self)
{
	seg *s = (seg *)(intptr_t)get_peer(env, self);
	if (s) { free(s->p); free(s); }
	set_peer(env, self, NULL);
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_track_TrackSegment_getPointsInsideSegment(JNIEnv *env, jobject self)
{
	seg *s = (seg *)(intptr_t)get_peer(env, self);
	jobjectArray r = (*env)->NewObjectArray(env, s->n, (*env)->FindClass(env, "it/brinotor/track/TrackPoint"), NULL);
	for (int i = 0; i < s->n; i++) {
		jobject o = TRACKPOINT(env, &s->p[i]);
		(*env)->SetObjectArrayElement(env, r, i, o);
		(*env)->DeleteLocalRef(env, o);
	}
	return r;
}

static double dist2(const tpt *p, const tpt *q)
{
	double dx = p->x - q->x, dy = p->y - q->y;
	return dx * dx + dy * dy;
}

/* [segment][run][point]: a run is a stretch of consecutive edges whose bounding boxes meet the
 * rectangle (so lines reach its edges), its points thinned to at least minDist apart (ends kept). */
JNIEXPORT jobjectArray JNICALL Java_it_brinotor_track_Track_getPointsInsideRect(JNIEnv *env, jobject self, jobject sw, jobject ne, jlong minDist)
{
	track *t = TRACK(env, self);
	tpt *a = (tpt *)(intptr_t)get_peer(env, sw), *b = (tpt *)(intptr_t)get_peer(env, ne);
	int x0 = a->x < b->x ? a->x : b->x, x1 = a->x < b->x ? b->x : a->x;
	int y0 = a->y < b->y ? a->y : b->y, y1 = a->y < b->y ? b->y : a->y;
	jclass pc = (*env)->FindClass(env, "it/brinotor/track/Point3D"), p1 = (*env)->FindClass(env, "[Lit/brinotor/track/Point3D;");
	jobjectArray r = (*env)->NewObjectArray(env, t->ns, (*env)->FindClass(env, "[[Lit/brinotor/track/Point3D;"), NULL);
	int *idx = NULL, cap = 0;
	for (int i = 0; i < t->ns; i++) {
		seg *s = &t->s[i];
		int nruns = 0, *rs = malloc((s->n + 1) * sizeof(int)), *re = malloc((s->n + 1) * sizeof(int));
		if (s->n == 1 && s->p[0].x >= x0 && s->p[0].x <= x1 && s->p[0].y >= y0 && s->p[0].y <= y1) { rs[0] = re[0] = 0; nruns = 1; }
		for (int j = 1; j < s->n; j++) {
			tpt *p = &s->p[j - 1], *q = &s->p[j];
			int in = (p->x < q->x ? q->x : p->x) >= x0 && (p->x < q->x ? p->x : q->x) <= x1
				&& (p->y < q->y ? q->y : p->y) >= y0 && (p->y < q->y ? p->y : q->y) <= y1;
			if (!in) continue;
			if (nruns && re[nruns - 1] == j - 1) re[nruns - 1] = j;
			else { rs[nruns] = j - 1; re[nruns++] = j; }
		}
		jobjectArray runs = (*env)->NewObjectArray(env, nruns, p1, NULL);
		for (int k = 0; k < nruns; k++) {
			int n = 0;
			if (cap < s->n) idx = realloc(idx, (cap = s->n) * sizeof(int));
			for (int j = rs[k]; j <= re[k]; j++) {
				int far = !n || dist2(&s->p[j], &s->p[idx[n - 1]]) >= (double)minDist * minDist;
				if (j == re[k] && !far && n > 1) idx[n - 1] = j; /* the end replaces a kept point too close to it */
				else if (far || j == re[k]) idx[n++] = j;
			}
			jobjectArray line = (*env)->NewObjectArray(env, n, pc, NULL);
			for (int j = 0; j < n; j++) {
				jobject o = POINT3D(env, &s->p[idx[j]]);
				(*env)->SetObjectArrayElement(env, line, j, o);
				(*env)->DeleteLocalRef(env, o);
			}
			(*env)->SetObjectArrayElement(env, runs, k, line);
			(*env)->DeleteLocalRef(env, line);
		}
		(*env)->SetObjectArrayElement(env, r, i, runs);
		(*env)->DeleteLocalRef(env, runs);
		free(rs);
		free(re);
	}
	free(idx);
	return r;
}

/* ---------------------------------------------------------------- GRIB2 wind */

static unsigned long long be(const unsigned char *p, int n)
{
	unsigned long long v = 0;
	while (n--) v = v << 8 | *p++;
	return v;
}

static long long sm(const unsigned char *p, int n) /* GRIB2 sign-and-magnitude integer */
{
	unsigned long long v = be(p, n), s = 1ULL << (8 * n - 1);
	return v & s ? -(long long)(v & ~s) : (long long)v;
}

typedef struct { int ni, nj, scan; double la1, lo1, la2, lo2, di, dj; } grid;

JNIEXPORT jobject JNICALL Java_it_brinotor_weather_GribData_loadFromFile(JNIEnv *env, jclass cls, jstring path)
{
	if (!path) return NULL;
	const char *fn = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(fn, "rb");
	(*env)->ReleaseStringUTFChars(env, path, fn);
	if (!f) return NULL;
	fseek(f, 0, SEEK_END);
	long len = ftell(f);
	fseek(f, 0, SEEK_SET);
	unsigned char *buf = malloc(len > 0 ? len : 1);
	len = fread(buf, 1, len, f);
	fclose(f);

	grid g = {0}, gu = {0};
	float *uv[2] = {NULL, NULL};
	const unsigned char *s3 = NULL, *s4 = NULL, *s5 = NULL, *s6 = NULL;
	for (long pos = 0; pos + 16 <= len && !(uv[0] && uv[1]);) {
		if (memcmp(buf + pos, "GRIB", 4) || buf[pos + 7] != 2) { pos++; continue; }
		long end = pos + (long)be(buf + pos + 8, 8), q = pos + 16;
		int discipline = buf[pos + 6];
		if (end > len) break;
		while (q + 5 <= end && memcmp(buf + q, "7777", 4)) {
			const unsigned char *s = buf + q;
			long sl = (long)be(s, 4);
			if (sl < 5 || q + sl > end) break;
			switch (s[4]) {
			case 3: s3 = s; break;
			case 4: s4 = s; break;
			case 5: s5 = s; break;
			case 6: s6 = s; break;
			case 7:
				if (!s3 || !s4 || !s5 || !s6 || be(s3 + 12, 2) != 0 || be(s4 + 7, 2) != 0 || be(s5 + 9, 2) != 0 || s6[5] != 255)
					break;
				int which = s4[10] == 2 ? 0 : s4[10] == 3 ? 1 : -1;
				if (discipline != 0 || s4[9] != 2 || which < 0 || uv[which] || s4[22] != 103
					|| sm(s4 + 24, 4) * pow(10, -(signed char)s4[23]) != 10) break;
				g.ni = (int)be(s3 + 30, 4); g.nj = (int)be(s3 + 34, 4);
				g.la1 = sm(s3 + 46, 4) * 1e-6; g.lo1 = sm(s3 + 50, 4) * 1e-6;
				g.la2 = sm(s3 + 55, 4) * 1e-6; g.lo2 = sm(s3 + 59, 4) * 1e-6;
				g.di = be(s3 + 63, 4) * 1e-6; g.dj = be(s3 + 67, 4) * 1e-6; g.scan = s3[71];
				long npts = (long)g.ni * g.nj;
				if (npts <= 0 || npts != (long)be(s5 + 5, 4) || (uv[1 - which] && (g.ni != gu.ni || g.nj != gu.nj))) break;
				union { uint32_t i; float f; } ref = {(uint32_t)be(s5 + 11, 4)};
				double E = pow(2, sm(s5 + 15, 2)), D = pow(10, -sm(s5 + 17, 2));
				int nb = s5[19];
				const unsigned char *d = s + 5;
				if (((npts * nb + 7) / 8) > sl - 5) break;
				float *v = malloc(npts * sizeof(float));
				for (long k = 0; k < npts; k++) {
					unsigned long long x = 0;
					for (int b = 0; b < nb; b++) {
						long bit = k * nb + b;
						x = x << 1 | ((d[bit >> 3] >> (7 - (bit & 7))) & 1);
					}
					long i = g.scan & 0x20 ? k / g.nj : k % g.ni, j = g.scan & 0x20 ? k % g.nj : k / g.ni;
					if ((g.scan & 0x10) && (j & 1) && !(g.scan & 0x20)) i = g.ni - 1 - i;
					v[j * g.ni + i] = (float)((ref.f + x * E) * D);
				}
				uv[which] = v;
				gu = g;
				break;
			}
			q += sl;
		}
		pos = end > pos ? end : pos + 1;
	}
	free(buf);
	jobject r = NULL;
	g = gu;
	if (uv[0] && uv[1]) {
		r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
		jclass fa = (*env)->FindClass(env, "[F");
		const char *names[2] = {"udata", "vdata"};
		for (int w = 0; w < 2; w++) {
			jobjectArray rows = (*env)->NewObjectArray(env, g.nj, fa, NULL);
			for (int j = 0; j < g.nj; j++) {
				jfloatArray row = (*env)->NewFloatArray(env, g.ni);
				(*env)->SetFloatArrayRegion(env, row, 0, g.ni, uv[w] + (long)j * g.ni);
				(*env)->SetObjectArrayElement(env, rows, j, row);
				(*env)->DeleteLocalRef(env, row);
			}
			(*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, names[w], "[[F"), rows);
		}
		float vals[6] = {(float)(g.scan & 0x80 ? -g.di : g.di), (float)(g.scan & 0x40 ? g.dj : -g.dj),
			(float)g.la1, (float)g.lo1, (float)g.la2, (float)g.lo2};
		const char *fields[6] = {"sample_step_x", "sample_step_y", "latitude_start", "longitude_start", "latitude_end", "longitude_end"};
		for (int k = 0; k < 6; k++) (*env)->SetFloatField(env, r, (*env)->GetFieldID(env, cls, fields[k], "F"), vals[k]);
	}
	free(uv[0]);
	free(uv[1]);
	return r;
}
