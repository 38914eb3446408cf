package cz.briretia.simple.localsync;

import cz.briretia.simple.util.LocalStorage;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Strings on a stream as frames: a 3-byte little-endian length, then the UTF-8 bytes (the layout of
 * LocalStorage.encodePrefixedString).
 */
public final class FrameIo {
	public static void writeString(OutputStream out, String s) throws IOException {
		// one write per frame, so a frame is not split into small packets
		out.write(LocalStorage.encodePrefixedString(s));
	}

	public static String readString(InputStream in) throws IOException {
		byte[] len = readFully(in, 3);
		int n = (len[0] & 0xFF) | ((len[1] & 0xFF) << 8) | ((len[2] & 0xFF) << 16);
		return new String(readFully(in, n), "UTF-8");
	}

	static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] buf = new byte[n];
		int off = 0;
		while (off < n) {
			int rb = in.read(buf, off, n - off);
			if (rb < 0)
				throw new EOFException("stream closed");
			off += rb;
		}
		return buf;
	}
}
