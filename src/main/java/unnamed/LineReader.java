/*
 * Keeps a whole text resource in one fixed 240000-byte buffer and returns it line by line as
 * decoded strings. load must run first: it resets readPos and dataEnd and fills the buffer, then
 * readLine moves readPos through the data and decodes each line with decodeUtf8.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class LineReader {

	/**
	 * 把檔案內容。都讀入記憶體中
	 */
	public void load(InputStream in) throws IOException {
		dataEnd = 0;
		readPos = 0;

		int numRead;
		// Stops at end of stream or once the buffer is full, so any input beyond 240000 bytes is
		// left unread.
		while (dataEnd < buffer.length && (numRead = in.read(buffer, dataEnd, buffer.length - dataEnd)) >= 0) {
			if (numRead > 0) {
				dataEnd += numRead;
			}
		}

		System.gc();
	}

	/**
	 * Decode UTF-8
	 */
	public static String decodeUtf8 (byte[] data, int offset, int length) {
		char[] unicode = new char[length * 2];
		int dst = 0;
		int src = 0;
		while (src < length) {
			try {

				// Lead bit 0x80 clear means one byte, bit 0x20 set means three bytes, otherwise
				// two; for example, 0xC3 0xA9 gives (0x03<<6)+0x29 = 0xE9.
				if ((data[src + offset] & 0x80) != 0) {
					if ((data[src + offset] & 0x20) != 0) {
						unicode[dst] = (char)(((data[src + offset] & 0x0F) << 12)
										  + ((data[src + 1 + offset] & 0x3F) << 6)
										  + (data[src + 2 + offset] & 0x3F));
						src += 3;
					} else {
						unicode[dst] = (char)(((data[src + offset] & 0x1F) << 6)
										  + (data[src + 1 + offset] & 0x3F));
						src += 2;
					}
				} else {
					unicode[dst] = (char)data[src + offset];
					src += 1;
				}

				dst += 1;
			} catch (Exception ignore) {
				break;
			}
		}

		return new String(unicode, 0, dst);
	}

	public String readLine() {
		int pos = readPos;

		if (readPos >= dataEnd) {
			return null;
		}

		try {
			while (buffer[pos] != '\r' && buffer[pos] != '\n') {
				pos++;

				if (pos == dataEnd) {
					break;
				}
			}

			String line;
			if (pos == readPos) {
				line = "";
			} else {
				line = decodeUtf8(buffer, readPos, pos - readPos);
			}
			// Treats CR LF or LF CR as one terminator; for "ab\r\ncd" the first call returns "ab"
			// and moves readPos to 4.
			if (pos + 1 < dataEnd) {
				if (buffer[pos] == '\r' && buffer[pos + 1] == '\n') {
					pos++;
				} else if (buffer[pos] == '\n' && buffer[pos + 1] == '\r') {
					pos++;
				}
			}

			readPos = pos + 1;

			return line;
		} catch (RuntimeException ignore) {}

		return null;
	}

	public byte[] buffer = new byte[240000];
	public int readPos;
	public int dataEnd;
}
