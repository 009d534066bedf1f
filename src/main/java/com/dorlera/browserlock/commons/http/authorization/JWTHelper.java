/*
 * Builds short-lived signed JWTs, one per call. Each token carries a url claim, a random UUID id,
 * the issue time and the application name as issuer. It expires 300 seconds after creation and is
 * signed with an HS256 key made from the secret string.
 */
package com.dorlera.browserlock.commons.http.authorization;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

public class JWTHelper {

	private static final String SIGNATURE_HS256 = SignatureAlgorithm.HS256.getJcaName();
	private final String application;
	private final String secretKey;

	public JWTHelper(final String application, final String secretKey) {
		this.application = application;
		this.secretKey = secretKey;
	}

	public String createJwtToken(final String url) {
		final String jti = UUID.randomUUID().toString();
		// The secret's bytes come from the platform default charset, and a new key and token id
		// are made on every call.
		final Key key = new SecretKeySpec(secretKey.getBytes(), SIGNATURE_HS256);
		JwtBuilder jwtBuilder = Jwts.builder().claim("url", url).id(jti).issuedAt(Date.from(Instant.now()))
				.issuer(application).expiration(Date.from(Instant.now().plusSeconds(300))).signWith(key);
		return jwtBuilder.compact();
	}
}
