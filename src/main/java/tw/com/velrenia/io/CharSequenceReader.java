/*
 * Exposes a CharSequence as a Reader, handing out its chars in order from the index kept in pos;
 * the bulk read is built on the single-char read.
 */
package tw.com.velrenia.io;

import java.io.IOException;
import java.io.Reader;

public class CharSequenceReader extends Reader {

	private final CharSequence charSequence;
	/**
	 * Starts at 0 and advances by one for each char returned; reading ends once it reaches the
	 * sequence length.
	 */
	private int pos;
	
	public CharSequenceReader(CharSequence charSequence) {
		assert charSequence != null;
		this.charSequence = charSequence;
	}
	
	@Override
	public void close() throws IOException {
		pos = -1;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() throws IOException {
		if (pos < charSequence.length()) {
			return charSequence.charAt(pos++);
		}
		return -1;
	}
	
	@Override
	public int read(char[] buf, int offset, int count) throws IOException {
		// With nothing left this returns -1 before any argument checks; otherwise it copies up to
		// count chars and returns how many, e.g. 3 chars left and count 5 returns 3.
		if (pos < charSequence.length()) {
			if (buf == null) {
				throw new NullPointerException();
			}
			if (count < 0 || offset + count > buf.length) {
				throw new IndexOutOfBoundsException("buf size = " + buf.length + ", offset = " + offset + ", count = " + count);
			}
			int read = 0;
			for (int i = 0; i < count; i++) {
				int c = read();
				if (c == -1) {
					break;
				}
				buf[offset + i] = (char)c;
				read++;
			}
			return read;
		}
		return -1;
	}
}
