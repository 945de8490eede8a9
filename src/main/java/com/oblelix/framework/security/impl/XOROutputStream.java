/*
 * Output counterpart of XORInputStream: each written byte is XORed with the next seed byte,
 * cycling through the seed, and passed to the wrapped stream. Only write(int) is overridden, so
 * OutputStream's array writes go through it one byte at a time.
 */
package com.oblelix.framework.security.impl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * XOR加密的输出流 为保证可靠性和安全性，要求输入的密钥必须为4-1024之间的byte数组
 * 
 */
public class XOROutputStream extends OutputStream {
    
    private byte[] seed;

    private OutputStream outStream;

    /**
     * Index of the seed byte for the next write. It starts at 0 and wraps after seed.length-1,
     * which lines up with XORInputStream's pre-incremented index that starts at -1.
     */
    private int seedIdx = 0;

    /**
     * 根据输出流和seed 构造XOROutputStream
     * 
     * @param outStream
     * @param seed
     * @throws IOException
     */
    public XOROutputStream(OutputStream outStream, byte[] seed) throws IOException {
        if (outStream == null)
            throw new IOException("Parameter OutputStream=null!");
        
        if (seed == null || seed.length < 4 || seed.length > 1024)
            throw new IOException("Parameter seed.length<4 or seed.length>1024 !");

        this.outStream = outStream;
        this.seed = seed;
    }
    
    /**
     * 获取使用的seed，为保持原有的安全性，最好的做法是在初始化前保存，初始化后不使用该方法
     * @return
     */
    public byte[] getSeed() {
        // Returns the field itself, so changes to the returned array alter the key used by later
        // writes.
        return seed;
    }
    
    /**
     * 写出的字节为seed数组值 和 输出字节 异或值
     * 
     * @param b
     * @throws IOException
     */
    public void write(int b) throws IOException {
        // With a 4-byte seed, bytes 0 to 3 use seed[0] to seed[3], and byte 4 uses seed[0] again.
        outStream.write((b ^ (((int) seed[seedIdx]) & 0X000000FF)));
        seedIdx++;
        seedIdx = seedIdx == seed.length ? 0 : seedIdx;
    }

    public void flush() throws IOException {     
        outStream.flush();
    }
    
    public void close() throws IOException {
        outStream.flush();
        outStream.close();
    }
}
