package com.renmetor.jhash.algorithms;

/**
 * Hashing algorithms on offer; the three PBKDF2 entries differ only in HMAC digest.
 */
public enum Type {
	PBKDF2_SHA1, PBKDF2_SHA256, PBKDF2_SHA512, BCRYPT, SCRYPT;
}
