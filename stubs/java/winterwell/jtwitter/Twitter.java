package winterwell.jtwitter;

/**
 * Stand-in for JTwitter's Twitter client (no registry serves it). It reaches no Twitter service:
 * every status update fails.
 */
public class Twitter {

	public Twitter(String name, OAuthScribeClient client) {
	}

	public void updateStatus(String statusText) {
		throw new RuntimeException("stand-in: no Twitter service to post to");
	}
}
