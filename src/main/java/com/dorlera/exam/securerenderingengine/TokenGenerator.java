package com.dorlera.exam.securerenderingengine;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a driver's challenge with AES-GCM under that driver's key; the token is the Base64 of
 * the 12-byte IV followed by the cipher text and its tag.
 */
public class TokenGenerator {

	/**
	 * 12 bytes is the usual GCM nonce size. A new random IV per token matters because reusing one
	 * under the same key breaks GCM.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKeySpec key;

	public TokenGenerator(byte[] key) {
		this.key = new SecretKeySpec(key, "AES");
	}

	public String encrypt(final String challenge) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
		byte[] cipherText = cipher.doFinal(challenge.getBytes(StandardCharsets.UTF_8));
		// Layout is IV (12) + cipher text + tag (16). A 5-byte challenge gives 33 bytes, which is
		// 44 Base64 characters.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
	}
}
