/*
 * Checks how StreamBuffer.ensure refills its buffer from a stream and how a plain Buffer over a
 * fixed array leaves its bytes alone. Each test stream holds bytes equal to their index, so a
 * buffered byte's value gives its stream offset. The over helper gives a StreamBuffer a 16-byte
 * buffer and a stream that sets closed[0] when closed, so the test can check what finish does.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.Test;

/** The reading rule every data file rests on: Buffer over bytes, StreamBuffer over a stream. */
public class StreamBufferTest {

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) i;
        return b;
    }

    private static StreamBuffer over(byte[] data, boolean[] closed) {
        StreamBuffer s = new StreamBuffer();
        s.buffer = new byte[16];
        s.input = new ByteArrayInputStream(data) {
            public void close() throws IOException {
                closed[0] = true;
            }
        };
        return s;
    }

    @Test
    public void positionPastLimitSkipsThatManyBytesOfTheStream() {
        StreamBuffer s = over(bytes(40), new boolean[1]);
        s.position = 10;
        s.limit = 4;
        // Position 10 against limit 4 is 6 bytes past the buffered data, so stream offsets 0 to 5
        // are skipped and byte 6 lands at index 0.
        s.ensure(2);
        assertEquals(0, s.position);
        assertEquals(6, s.buffer[0]);
        assertEquals(7, s.buffer[1]);
    }

    @Test
    public void unreadBytesMoveToTheFrontAndMoreAreRead() {
        StreamBuffer s = over(bytes(40), new boolean[1]);
        s.ensure(8);
        assertTrue(s.limit >= 8);
        s.position = 5;
        // The bytes from offset 5 on move to index 0 and reading continues after them, so index 13
        // holds stream byte 5 + 13 = 18.
        s.ensure(14);
        assertEquals(0, s.position);
        assertEquals(5, s.buffer[0]);
        assertTrue(s.limit >= 14);
        assertEquals(18, s.buffer[13]);
    }

    @Test
    public void stopsShortAtTheEndOfTheStreamWithoutThrowing() {
        StreamBuffer s = over(bytes(5), new boolean[1]);
        s.position = 2;
        s.limit = 0;
        // Skipping 2 of the 5 bytes leaves only 3 of the 10 asked for; ensure keeps those 3 and
        // returns.
        s.ensure(10);
        assertEquals(0, s.position);
        assertEquals(3, s.limit);
        assertEquals(2, s.buffer[0]);
    }

    @Test
    public void finishClosesTheStream() {
        boolean[] closed = new boolean[1];
        StreamBuffer s = over(bytes(5), closed);
        assertSame(s, s.finish());
        assertTrue(closed[0]);
        assertNull(s.input);
    }

    @Test
    public void plainBufferKeepsItsBytes() {
        Buffer b = new Buffer();
        b.buffer = bytes(6);
        b.limit = 6;
        b.position = 4;
        // With no stream behind it, ensure past the limit leaves position, limit and bytes as they
        // were.
        b.ensure(10);
        assertSame(b, b.finish());
        assertEquals(4, b.position);
        assertEquals(6, b.limit);
        assertEquals(5, b.buffer[5]);
    }
}
