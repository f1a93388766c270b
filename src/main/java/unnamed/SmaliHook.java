package unnamed;

import java.io.File;

/**
 * The downloader reads file lengths through this hook.
 */
public class SmaliHook {

	public static long length(File f) {
		return f.length();
	}
}
