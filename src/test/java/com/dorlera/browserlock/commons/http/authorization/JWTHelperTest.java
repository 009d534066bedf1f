package com.dorlera.browserlock.commons.http.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorlera.browserlock.commons.util.PropertyReader;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.SignatureException;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class JWTHelperTest {

    @Test
    void tokenIsSignedWithTheSecretAndCarriesUrlIssuerIdAndFiveMinutes() {
        String secret = PropertyReader.getSecretKey();
        // The UTF-8 bytes of the secret as an HmacSHA256 key, so the helper must sign with the
        // same bytes.
        SecretKeySpec key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        String url = "https://securedelivery-hs-dev-1.delivery.example/SecureDeliveryService";
        JWTHelper helper = new JWTHelper("BROWSERLOCKWIN", secret);
        String token = helper.createJwtToken(url);

        JwtParser parser = Jwts.parser().verifyWith(key).build();
        Claims claims = parser.parseSignedClaims(token).getPayload();
        assertEquals("HS256", parser.parseSignedClaims(token).getHeader().getAlgorithm());
        assertEquals(url, claims.get("url"));
        assertEquals("BROWSERLOCKWIN", claims.getIssuer());
        // Expiry minus issue time is 300 s, with 1 s tolerance for rounding.
        assertEquals(300, (claims.getExpiration().getTime() - claims.getIssuedAt().getTime()) / 1000.0, 1);
        // Each token gets a new id, so two tokens for one URL differ.
        assertNotEquals(claims.getId(), parser.parseSignedClaims(helper.createJwtToken(url)).getPayload().getId());

        // A clock 6 minutes ahead is past the 5-minute expiry.
        JwtParser sixMinutesLater = Jwts.parser().verifyWith(key)
                .clock(() -> new Date(System.currentTimeMillis() + 360_000)).build();
        assertThrows(ExpiredJwtException.class, () -> sixMinutesLater.parseSignedClaims(token));
        // A token signed with another 40-character secret fails verification. 40 bytes is above
        // the 32-byte minimum HS256 needs.
        assertThrows(SignatureException.class,
                () -> parser.parseSignedClaims(new JWTHelper("BROWSERLOCKWIN", "x".repeat(40)).createJwtToken(url)));
    }
}
