package kr.co.syviro.mobi.sospecial.util.http;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

import android.util.Base64;

/**
 * Encrypts and decrypts strings with one fixed key. Text and key bytes come from getBytes() and
 * new String() in the platform default charset, so both ends must share that charset.
 */
public class TripleDES {
	// 24 characters: selects the DESede key path in getKey
	private static final String SHARED_KEY = "SHARED_KEY_PLACEHOLDER__";

	/*
    0   1   2   3   4   5   6   7   8   9
    48  49  50  51  52  53  54  55  56  57
    A   B   C   D   E   F   G   H   I   J
    65  66  67  68  69  70  71  72  73  74
    K   L   M   N   O   P   Q   R   S   T
    75  76  77  78  79  80  81  82  83  84
    U   V   W   X   Y   Z   a   b   c   d
    85  86  87  88  89  90  97  98  99  100


    e f g h i j k l m n o p q r s t u v w x y z
    101 102 103 104 105 106 107 108 109 110 111 112 113 114 115 116 117 118 119 120 121 122


    ! @ # $ % ^ & * ? + - _ ( ) { } [ ] < > |
    33 64 35 36 37 94 38 42 63 43 45 95 40 41 123 125 91 93 60 62 124
    */
	
	public String encrypt(String value) {
	    String cipherString = value;

	    try {
	        Cipher cipher = Cipher.getInstance("DESede");
	        cipher.init(Cipher.ENCRYPT_MODE, getKey(SHARED_KEY));
	        byte[] cipherText = cipher.doFinal(value.getBytes());
	        // Base64.DEFAULT wraps lines and ends with a newline. decrypt decodes with the same
	        // flag, so it accepts that output.
	        cipherString = Base64.encodeToString(cipherText, Base64.DEFAULT);
	    } catch (Exception e) {
	        e.printStackTrace();
	        // nothing encrypted: no text to pass on as if it were
	        cipherString = null;
	    }
	    return cipherString;
	}
	
	
	public String decrypt(String encrypted) {
	    String value = encrypted;
	    
	
	    try {
	        Cipher cipher = Cipher.getInstance("DESede");
	        cipher.init(Cipher.DECRYPT_MODE, getKey(SHARED_KEY));
	        byte[] enc = Base64.decode(encrypted, Base64.DEFAULT);
	        byte[] utf8 = cipher.doFinal(enc);
	        value = new String(utf8);
	    } catch (Exception e) {
	        // On any failure the input comes back unchanged, so a caller cannot tell an
	        // undecryptable string from a decrypted one. encrypt returns null instead.
	        value = encrypted;
	    } 
	    return value;
	
	}
	
	public Key getKey(String keyStr) throws Exception {
	    // Length is counted in chars, not bytes. Exactly 24 selects DESede, which needs at least
	    // 24 key bytes. Any other length falls to DES, which needs at least 8 and uses only the
	    // first 8.
	    if (keyStr.length() == 24) {
	        return getDesedeKey(keyStr);
	    } else {
	        return getDesKey(keyStr);
	    }
	}
	
	public Key getDesKey(String keyStr) throws Exception {
	    DESKeySpec keySpec = new DESKeySpec(keyStr.getBytes()); 
	    SecretKeyFactory keyFactory = 
	    SecretKeyFactory.getInstance("DES");
	    Key key = keyFactory.generateSecret(keySpec);
	    return key;
	}
	
	public Key getDesedeKey(String keyStr) throws Exception {
	    DESedeKeySpec keySpec = new DESedeKeySpec(keyStr.getBytes()); 
	    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
	    Key key = keyFactory.generateSecret(keySpec);
	    return key;
	}
}
