package it.brinotor;

/**
 * The one server setting: the Java system property brinotor.server (scheme, host and port, e.g.
 * "http://127.0.0.1:8123") replaces scheme and host of an outside URL, keeping its path and query.
 * Without it the URL stays as given.
 */
public class ServerSetting {

	public static String url(String url) {
		String server = System.getProperty("brinotor.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}
}
