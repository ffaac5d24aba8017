/*
 * Encrypts and decrypts with AES in CBC mode using PKCS5 padding. The byte-array methods take a
 * key and an IV directly. The string methods derive 16 bytes from a password, pass them as both
 * key and IV, and carry the ciphertext as Base64 text, so decryption must use the same password.
 */
package amo.utils;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class flipperCrypto {
	/**
	 * keyvalue must be 16, 24 or 32 bytes and ivvalue 16 bytes. A wrong key usually surfaces as
	 * BadPaddingException.
	 */
	public static byte[] decrypt(byte[] encrypted, byte[] keyvalue, byte[] ivvalue)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		Key key = new SecretKeySpec(keyvalue, "AES");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivvalue));
		return cipher.doFinal(encrypted);
	}

	public static byte[] encrypt(byte[] raw, byte[] keyvalue, byte[] ivvalue)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		Key key = new SecretKeySpec(keyvalue, "AES");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivvalue));
		return cipher.doFinal(raw);
	}

	private static byte[] toKeyBytes(String password)
			throws UnsupportedEncodingException {
		// The result is always 16 bytes, giving AES-128. Longer passwords are cut to their first
		// 16 UTF-8 bytes, and shorter ones are zero-filled, so "secret" becomes 6 bytes plus 10
		// zeros.
		byte[] keykey0 = new byte[16];
		byte[] pwbytes = password.getBytes("UTF-8");
		System.arraycopy(pwbytes, 0, keykey0, 0,
				Math.min(pwbytes.length, keykey0.length));
		return keykey0;
	}

	public static String encrypt(String aStringToEncrypt, String password)
			throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		byte[] stringBytes = aStringToEncrypt.getBytes("UTF-8");
		byte[] keykey = toKeyBytes(password);
		// The 16 derived bytes also meet CBC's 16-byte IV length. Equal text and password
		// therefore always produce equal Base64 output.
		byte[] raw = encrypt(stringBytes, keykey, keykey);
		// Base64.DEFAULT inserts line breaks, and decode with DEFAULT accepts them.
		String s = new String(Base64.encodeToString(raw, Base64.DEFAULT));
		return s;
	}

	public static String decrypt(String anEncryptedString, String password)
			throws KeyException, GeneralSecurityException,
			GeneralSecurityException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException, IOException {
		byte[] raw = null;
		
		raw = Base64.decode(anEncryptedString, Base64.DEFAULT);
		
		byte[] keykey = toKeyBytes(password);
		byte[] stringBytes = decrypt(raw, keykey, keykey);
		// Decoding uses UTF-8 to match the encoding applied in encrypt.
		return new String(stringBytes, "UTF-8");
	}
}
