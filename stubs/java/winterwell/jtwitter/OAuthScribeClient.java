package winterwell.jtwitter;

import org.scribe.oauth.Token;

import java.net.URI;

/**
 * Stand-in for JTwitter's OAuth client (no registry serves it). There is no sign-in service
 * behind it: the authorize page is a placeholder on the brinotor.server host (the Twitter API host
 * without it), and the access token is a local one made from the verifier the callback carried.
 */
public class OAuthScribeClient {
	private String verifier;
	private Token accessToken;

	public OAuthScribeClient(String consumerKey, String consumerSecret, String callbackUrl) {
	}

	public OAuthScribeClient(String consumerKey, String consumerSecret, Token accessToken) {
		this.accessToken = accessToken;
	}

	public URI authorizeUrl() {
		return URI.create(System.getProperty("brinotor.server", "https://api.twitter.com")
				+ "/oauth/authorize?oauth_token=local-request");
	}

	public void setAuthorizationCode(String verifier) {
		this.verifier = verifier;
	}

	public Token getAccessToken() {
		if (accessToken == null && verifier != null)
			accessToken = new Token("local-token-" + verifier, "local-secret");
		return accessToken;
	}
}
