/* Stand-in for the missing native chart engine (libnavnative): what navmanager.c shares with the
 * NativeObject natives (station_track.c). See navmanager.c for the chart package format. */
#ifndef NAV_H
#define NAV_H

/* Full path of the chart package folder set by initNav (<external>/Brinotor/charts/<c_dir>), NULL before. */
const char *nav_chart_dir(void);
/* Cache dir given to initNav, NULL before. */
const char *nav_cache_dir(void);

#endif
