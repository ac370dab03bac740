/*
 * The stand-in servers' RSA key: the private half of Utility.SERVER_PUBLIC_KEY (a test key made
 * for the stand-ins), PKCS#8 DER in Base64.
 */
package com.midario.stubs;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Decrypts with the private half of the RSA pair; the key is parsed again from PRIVATE on every
 * call, and data it cannot decrypt throws GeneralSecurityException.
 */
public class ServerKey {
	public static final String PRIVATE = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgFUXdKXPZ8trZEzBNTtfuCifVDt3SkLe3hjRGxGUoisJowIq5ziw46D+b4zZWpo2vzLEIkoY7J0hhlpK3RnvANO31Q5t5L6P7vvvJ+ReDq++obNktk/Z+sAdGgU3hALFSbEVlnM+Frh6LO3HCcu3qG73+sW++ADEm/CDGhEQmQqeVPRjarxPsYBPCNIgDAPlq03IrOLfkgpUW5dthVa3WilGuKDjHue8t4UA964Y55YM9x90wuuitavQodwhw1dM8iJX8e27U3NOW+Xvn8q263RL+nGyaT22TsndVKO9vCDCg2Ds2AfDhUgGn9YvTo4ZYhWZHVxs7q1bn1QSHb0UGjDr5nK+aNbqOLnT/nEafDVMIG7Sxn5FBViG1Ud/m4Uee/40+hGqiHubgYn9tGGcEk8hWJfVrIW50orWNANbU+Esx9srIezh0d2l+hFuoZGcp9iReFA45Io7ZiwIxcbspSRvKZbMgAbQwOeNdMsbV9AbfsgZc3xD7/W88Ha81Oh212avgVrh75yFiOITq0kz8CpMe8endPGA7Z4VFH1Jxu1v3RpBjOp3d/OZaBLGptulguk2fEecppO7AZPOabLILmWMWk26a1OCTf3eY92pdCdCPLYIAiVkKOOV7jSbUTStnzFgDDq2Sm28k7u1cYPIho1V3/pJwee+8M1L4L+Wxvu3jb1HJiVWtmS//B0YV/uXhOGMyfq/Awm8EHMO7jI1mZwqG//Aeb2hMkHf0AUXQQsMUwCoz3Dsj66HgSwrDNmIbFWNu12vAOB0kXSy/rsbLvw9TpQZNKkl7nM+H==";

	/** Decrypts what Utility.rsaEnCrypt encrypted (RSA, PKCS#1 v1.5). */
	public static byte[] decrypt(byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE))));
		return cipher.doFinal(data);
	}
}
