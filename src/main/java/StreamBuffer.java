import java.io.InputStream;

public final class StreamBuffer extends Buffer {

	InputStream input;

	// compacts the buffer and reads until at least len bytes are available past position
	final void ensure(int len) {
		try {
			int count;
			// Position past limit marks unbuffered bytes to drop: position 10, limit 4 skips 6
			// from the stream.
			while (position > limit && (count = (int) input.skip(position - limit)) > 0)
				position -= count;
			System.arraycopy(buffer, position, buffer, 0, limit - position);
			limit -= position;
			position = 0;
			// May stop short at end of stream.
			while (position + len > limit && (count = input.read(buffer, limit, buffer.length - limit)) > 0)
				limit += count;
		} catch (Exception x) {}
	}

	final Buffer finish() {
		try {
			input.close();
		} catch (Exception x) {}
		input = null;
		return this;
	}
}
