/*
 * Scans an input stream for byte tokens through a fixed-size sliding buffer and writes every byte
 * it reads, in order, to a new temporary file, so a token's position in the stream is also its
 * offset in that file. Each searchToken call returns the next token's offset and leaves the buffer
 * just past that token. getByIdx reads spans back from the file, and finalize closes and deletes
 * it.
 */
package com.oblelix.framework.datacontext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;

/**
 * 獲取RequestData,将返回数据放置在该文件类中.<br>
 * 然后同样提供各种方法处理结果
 * 
 */
class BufferRequestData {
	// 原始的请求数据流
	private BufferedInputStream in = null;

	// 缓存大小
	private int bufSize;

	// 客户端传入的数据总长度
	private int inputLength;

	// 读入到内存
	private byte[] buffer = null;

	// 临时文件对象,用来缓存客户端的写入数据
	private File fi = null;

	// 临时文件指针
	private RandomAccessFile tmpFile = null;

	// 已经:读取数据的绝对位置
	private int absIdx = 0;
	// 已读取到缓存的长度
	private int bufLen = 0;

	/***************************************************************************
	 * 构造函数初始化数据,并创建临时文件
	 * 
	 * @param bufSize
	 *            读出的buffer大小
	 * @param inputLength
	 *            客户端传入的数据大小
	 * @param in
	 *            输入流
	 */
	public BufferRequestData(int bufSize, int inputLength, BufferedInputStream in)
			throws Exception {
		this.in = in;
		this.bufSize = bufSize;
		this.inputLength = inputLength;
		fi = File.createTempFile("INFOFRAME2_UPLOAD_", ".dat");
		// Mode "rws" writes content and metadata synchronously; setLength(0) makes the file start
		// empty, so file offsets match the count kept in absIdx.
		tmpFile = new RandomAccessFile(fi, "rws");
		tmpFile.setLength(0);
		UnlimitedUpload.log.debug("UnlimitedUpload : Create temporary file " + fi.getAbsolutePath());
	}

	/***************************************************************************
	 * 获取临时文件指针
	 * 
	 * @return 返回临时文件指针
	 */
	public RandomAccessFile getRAF() {
		return tmpFile;
	}

	/***************************************************************************
	 * 析构该对象函数 如果临时文件没有没删除,则删除临时文件
	 */
	public void finalize() throws Exception {
		// Nulling both fields at the end makes a second call, explicit or from the garbage
		// collector, do nothing.
		if (tmpFile != null) {
			tmpFile.close();
			if (fi.delete()) {
				UnlimitedUpload.log.debug("delete temporary file success " + fi.getAbsolutePath());
			} else {
				UnlimitedUpload.log.debug("delete temporary file failed " + fi.getAbsolutePath());
			}
		}
		fi = null;
		tmpFile = null;
	}

	/***************************************************************************
	 * 根据token在字节中的位置,同时返回绝对位置
	 * 
	 * @return int 当前token所在的位置
	 */
	public int searchToken(byte[] token) throws Exception {
		// Only the first call allocates and fills the buffer; a stream that is already exhausted
		// leaves bufLen at 0, and the search returns -1.
		if (buffer == null) {
			buffer = new byte[bufSize];
			bufLen = readStream(buffer, bufLen, 0);
		}

		if (bufLen <= 0) {
			return -1;
		}

		int idx = -1;

		while (true) {
			idx = findTokenIdx(buffer, token);
			if (idx < 0) {
				int read = absIdx;
				// Keeping the last token.length bytes lets a token that is split across two reads
				// be found after the refill.
				bufLen = readStream(buffer, bufLen, token.length);
				// Nothing more came from the stream, so the token is not in the rest of it.
				if (absIdx == read) {
					break;
				}
			} else {
				break;
			}
		}

		if (idx < 0) {
			return idx;
		}

		// buffer[0] lies at absolute offset absIdx - bufLen, so the token starts at absIdx -
		// bufLen + idx; e.g. absIdx 20, bufLen 8, idx 3 gives 15. The refill below keeps only the
		// bytes after the token, so the next search starts just past it.
		int tmp = absIdx - (bufLen - idx);

		// 转变缓冲区的数据
		bufLen = readStream(buffer, bufLen, bufLen - idx - token.length);

		// 返回位置
		return tmp;

	}

	/***************************************************************************
	 * 从临时文件中根据某个位置和长读获取字节数据
	 * 
	 * @param st
	 *            开始位置
	 * @param len
	 *            数据长度
	 * @return byte[] 返回的字节数组
	 */
	public byte[] getByIdx(int st, int len) throws Exception {
		// Saving and restoring the pointer lets readStream keep appending at the end of the file.
		long point = tmpFile.getFilePointer();
		byte[] ret = new byte[len];
		tmpFile.seek(st);
		tmpFile.read(ret, 0, len);
		tmpFile.seek(point);
		return ret;
	}

	/***************************************************************************
	 * 在buffer中从头查找token<br>
	 * 返回token第一次出现的位置
	 * 
	 * @return int token的位置,未找到返回-1
	 */
	private int findTokenIdx(byte[] buffer, byte[] token) {
		// An empty token never sets idx, so it is never found.
		int idx = -1;
		// Only the bufLen bytes read so far are valid; the rest of the buffer holds stale data.
		for (int i = 0; i <= bufLen - token.length; i++) {
			for (int j = 0; j < token.length; j++) {
				if (buffer[i + j] != token[j]) {
					break;
				}
				if (j == token.length - 1) {
					idx = i;
				}
			}
			if (idx != -1) {
				break;
			}
		}
		return idx;
	}

	/***************************************************************************
	 * 保留缓存末尾leaveLen个字节并移到buffer[0]开始处,
	 * 然后再从流中读取数据填充缓存,读入的数据同时写入临时文件
	 * 
	 */
	private int readStream(byte[] buffer, int bufLen, int leaveLen) throws Exception {
		int len = 0;
		// When fewer than leaveLen bytes are valid, new data is appended after them instead of
		// moving a tail. At end of stream read gives -1, and nothing is added, written or counted.
		if (bufLen >= leaveLen) {
			System.arraycopy(buffer, bufLen - leaveLen, buffer, 0, leaveLen);
			len = in.read(buffer, leaveLen, buffer.length - leaveLen);
			if (len >= 0) {
				tmpFile.write(buffer, leaveLen, len);
				absIdx += len;
				return leaveLen + len;
			} else {
				return leaveLen;
			}
		} else {
			len = in.read(buffer, bufLen, buffer.length - bufLen);
			if (len >= 0) {
				tmpFile.write(buffer, bufLen, len);
				absIdx += len;
				return bufLen + len;
			} else {
				return bufLen;
			}
		}

	}

}
