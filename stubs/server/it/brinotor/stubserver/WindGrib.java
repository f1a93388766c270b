/*
 * Part of the stand-in servers (StubServer): the wind forecast NOAA's GRIB filter would serve, computed for the
 * requested box and forecast hour, in this GRIB2 form (big-endian; "signed" = sign bit then magnitude, as GRIB2 has):
 *
 * One message per field, UGRD then VGRD (either alone when only one is asked for), each:
 *  0 indicator  16 bytes: "GRIB", 0, 0, discipline 0, edition 2, total message length (8 bytes)
 *  1 identity   21 bytes: length, 1, centre 7, subcentre 0, master tables 2, local tables 1, significance 1 (start
 *               of forecast), reference time year (2) month day hour minute second, status 0, type 1 (forecast)
 *  3 grid       72 bytes: length, 3, source 0, number of points Ni*Nj (4), 0, 0, template 0 (2); template 3.0:
 *               shape of earth 6, 0, 0 (4), 0, 0 (4), 0, 0 (4), Ni (4), Nj (4), basic angle 0 (4), subdivisions 0
 *               (4), La1 (signed 4, 1e-6 degrees), Lo1 (4, 1e-6 degrees, 0..360), resolution flags 0x30, La2 (signed
 *               4), Lo2 (4, 0..360: the east edge taken modulo 360), Di (4), Dj (4), scanning mode 0
 *               (points west to east along a row, rows north to south: La1 = north edge, Lo1 = west edge)
 *  4 product    34 bytes: length, 4, 0 (2), template 0 (2); template 4.0: category 2, number 2 (UGRD) or 3
 *               (VGRD), process 2, 0, 96, cutoff 0 (2), 0, time unit 1 (hour), forecast time = the hour (4),
 *               first surface 103, scale 0, value 10 (4), second surface 255, 0, 0 (4)
 *  5 packing    21 bytes: length, 5, number of points (4), template 0 (2); template 5.0: reference value R (IEEE
 *               float), binary scale E (signed 2), decimal scale D (signed 2), 16 bits per value, 0 (floating point)
 *  6 bitmap      6 bytes: length, 6, 255 (none)
 *  7 data       length, 7, Ni*Nj values of 16 bits; value = (R + X * 2^E) / 10^D in m/s
 *  8 end        "7777"
 * The grid steps 0.5 degree from (toplat, leftlon) to (bottomlat, rightlon) of the request.
 */
package it.brinotor.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.ZonedDateTime;

final class WindGrib {

	static final double STEP = 0.5;

	private WindGrib() {
	}

	/** Wind at 10 m in m/s, towards the east (u) or the north, at lat, lon for the forecast hour: a rotating field. */
	static double wind(boolean u, double lat, double lon, int hour) {
		double a = Math.toRadians(2 * lon + 3 * lat + 15 * hour);
		double speed = 7 + 5 * Math.sin(Math.toRadians(6 * lat + 7.5 * hour));
		return u ? speed * Math.cos(a) : speed * Math.sin(a);
	}

	static byte[] grib(double left, double right, double top, double bottom, ZonedDateTime ref, int hour, boolean u, boolean v)
			throws IOException {
		double north = Math.min(90, Math.max(top, bottom)), south = Math.max(-90, Math.min(top, bottom));
		int ni = Math.max(1, (int) Math.floor((right - left) / STEP + 1e-9) + 1);
		int nj = Math.max(1, (int) Math.floor((north - south) / STEP + 1e-9) + 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (u) {
			out.write(message(true, left, north, ni, nj, ref, hour));
		}
		if (v) {
			out.write(message(false, left, north, ni, nj, ref, hour));
		}
		return out.toByteArray();
	}

	private static byte[] message(boolean u, double west, double north, int ni, int nj, ZonedDateTime ref, int hour) throws IOException {
		int n = ni * nj;
		double[] scaled = new double[n];
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int j = 0; j < nj; j++) {
			for (int i = 0; i < ni; i++) {
				double s = 100 * wind(u, north - j * STEP, west + i * STEP, hour);
				scaled[j * ni + i] = s;
				min = Math.min(min, s);
				max = Math.max(max, s);
			}
		}
		float r = (float) min;
		int e = 0;
		while ((max - r) / Math.pow(2, e) > 65535) {
			e++;
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(buf);
		// 1 identity
		d.writeInt(21); d.writeByte(1); d.writeShort(7); d.writeShort(0); d.writeByte(2); d.writeByte(1); d.writeByte(1);
		d.writeShort(ref.getYear()); d.writeByte(ref.getMonthValue()); d.writeByte(ref.getDayOfMonth());
		d.writeByte(ref.getHour()); d.writeByte(ref.getMinute()); d.writeByte(ref.getSecond()); d.writeByte(0); d.writeByte(1);
		// 3 grid, template 3.0
		d.writeInt(72); d.writeByte(3); d.writeByte(0); d.writeInt(n); d.writeByte(0); d.writeByte(0); d.writeShort(0);
		d.writeByte(6);
		for (int k = 0; k < 3; k++) {
			d.writeByte(0); d.writeInt(0);
		}
		d.writeInt(ni); d.writeInt(nj); d.writeInt(0); d.writeInt(0);
		d.writeInt(signed(micro(north))); d.writeInt(micro(lon360(west))); d.writeByte(0x30);
		d.writeInt(signed(micro(north - (nj - 1) * STEP))); d.writeInt(micro(lon360(west + (ni - 1) * STEP)));
		d.writeInt(micro(STEP)); d.writeInt(micro(STEP)); d.writeByte(0);
		// 4 product, template 4.0
		d.writeInt(34); d.writeByte(4); d.writeShort(0); d.writeShort(0);
		d.writeByte(2); d.writeByte(u ? 2 : 3); d.writeByte(2); d.writeByte(0); d.writeByte(96); d.writeShort(0); d.writeByte(0);
		d.writeByte(1); d.writeInt(hour); d.writeByte(103); d.writeByte(0); d.writeInt(10); d.writeByte(255); d.writeByte(0); d.writeInt(0);
		// 5 packing, template 5.0
		d.writeInt(21); d.writeByte(5); d.writeInt(n); d.writeShort(0);
		d.writeFloat(r); d.writeShort(e); d.writeShort(2); d.writeByte(16); d.writeByte(0);
		// 6 bitmap
		d.writeInt(6); d.writeByte(6); d.writeByte(255);
		// 7 data
		d.writeInt(5 + 2 * n); d.writeByte(7);
		for (double s : scaled) {
			d.writeShort((int) Math.max(0, Math.min(65535, Math.round((s - r) / Math.pow(2, e)))));
		}
		d.writeBytes("7777");
		d.flush();
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(msg);
		h.writeBytes("GRIB"); h.writeShort(0); h.writeByte(0); h.writeByte(2); h.writeLong(16 + buf.size());
		buf.writeTo(msg);
		return msg.toByteArray();
	}

	private static int micro(double degrees) {
		return (int) Math.round(degrees * 1e6);
	}

	private static double lon360(double lon) {
		return ((lon % 360) + 360) % 360;
	}

	private static int signed(int v) {
		return v < 0 ? (-v) | 0x80000000 : v;
	}
}
