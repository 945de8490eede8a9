/*
 * Round-trip check for the XOR streams. encrypt copies a file through XOROutputStream, and decrypt
 * copies it back through XORInputStream with the same seed. XOR with the same key byte at the same
 * position undoes itself, so the decrypted file matches the source.
 */
package com.oblelix.framework.security.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TestXOR {
	
	
	public void encrypt(byte[] seed, File src, File dest)  throws Exception {
		
		FileInputStream fis = new FileInputStream(src);
		OutputStream os = new XOROutputStream(new FileOutputStream(dest), seed);
		byte[] tmp = new byte[4096];
		int len = 0;
		// read returns -1 only at end of file, and each chunk of up to 4096 bytes is written with
		// the length actually read.
		while((len = fis.read(tmp)) >= 0) {
			os.write(tmp, 0, len);
		}
		fis.close();
		os.close();
	}
	
	
	public void decrypt(byte[] seed, File src, File dest) throws Exception {
		
		InputStream is = new XORInputStream(new FileInputStream(src), seed);
		OutputStream os = new FileOutputStream(dest);
		byte[] tmp = new byte[4096];
		int len = 0;
		while((len = is.read(tmp)) >= 0) {
			os.write(tmp, 0, len);
		}
		is.close();
		os.close();

	}
	
	
	public static void main(String[] args) throws Exception {
		String src = "e:/shanghai_map.jpg";
		String encrypt = "e:/encrypt.jpg";
		String decrypt = "e:/decrypt.jpg";
		byte[] seed = "hello".getBytes("UTF-8");
		TestXOR test = new TestXOR();
		test.encrypt(seed, new File(src), new File(encrypt));
		test.decrypt(seed, new File(encrypt), new File(decrypt));
	}

}
