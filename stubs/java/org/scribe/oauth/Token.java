package org.scribe.oauth;

/**
 * Stand-in for the old Scribe OAuth library's token (the served Scribe has no such class): an
 * access token and its secret.
 */
public class Token {
	private final String token, secret;

	public Token(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}
}
