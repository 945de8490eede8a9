/*
 * Input stream that XORs each byte read with the seed bytes in turn, cycling back to the first
 * seed byte after the last. Only read() is overridden, so InputStream's array reads go through it
 * one byte at a time.
 */
package com.oblelix.framework.security.impl;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * XOR加密的输入流 为保证可靠性和安全性，要求输入的密钥必须为4-1024之间的byte数组
 * 
 */
public class XORInputStream extends InputStream {

	private InputStream input;

	private byte[] seed;

	/**
	 * Starts at -1 because the index is advanced before use, so the first byte read uses seed[0];
	 * at end of stream the index does not move.
	 */
	private int seedIdx = -1;
	
	private int tmp = 0;

	/**
	 * 根据输入流和seed 构造XORInputStream
	 * 
	 * @param input
	 * @param seed
	 * @throws IOException
	 */
	public XORInputStream(InputStream input, byte[] seed) throws IOException {
		if (input == null)
			throw new IOException("Parameter InputStream=null!");

		if (seed == null || seed.length < 4 || seed.length > 1024)
			throw new IOException("Parameter seed.length<4 or seed.length>1024 !");

		this.input = input;
		this.seed = seed;
	}

	/**
	 * 返回值为seed数组值 和 输入字节 异或值
	 * 
	 * @throws IOException
	 */
	public int read() throws IOException {
		tmp = input.read();
		if (tmp < 0) {
			return -1;
		}
		seedIdx++;
		seedIdx = seedIdx == seed.length ? 0 : seedIdx;
		// Masking with 0xFF keeps a negative seed byte from giving a negative result, so returned
		// values stay within 0..255.
		return (tmp ^ (((int) seed[seedIdx]) & 0X000000FF));
	}
	
	public void close() throws IOException {
		input.close();
	}
}
