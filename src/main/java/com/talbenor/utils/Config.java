package com.talbenor.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The download config read by DownloaderXmlHandler: the config version and the files to fetch,
 * each made of parts. The file version, dest and md5 are static: the last file element read sets
 * them for every Config.
 */
class Config {

	String version;
	static String fileVersion;
	List<File> file = new ArrayList<File>();

	/** Bytes of all the files. */
	long getSize() {
		long size = 0;
		for (File f : file)
			size += f.getSize();
		return size;
	}

	static class File {
		String src;
		/** Name of the zip in the data dir. */
		static String dest;
		/** Lowercase hex md5 of the whole zip. */
		static String md5;
		long size;
		List<Part> part = new ArrayList<Part>();

		File(String src, String dest, String md5, long size) {
			this.src = src;
			File.dest = dest;
			File.md5 = md5;
			this.size = size;
		}

		/** The size attribute, or the sum of the part sizes when it is absent (-1). */
		long getSize() {
			if (size >= 0)
				return size;
			long sum = 0;
			for (Part p : part)
				sum += p.size;
			return sum;
		}

		static class Part {
			String src;
			String md5;
			long size;

			Part(String src, String md5, long size) {
				this.src = src;
				this.md5 = md5;
				this.size = size;
			}
		}
	}
}
