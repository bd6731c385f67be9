/**
 * Holds bytes in an array, read from position up to limit.
 */
public class Buffer {
	
	byte[] buffer;
	
	int position, limit;

	/**
	 * Does nothing here, so all bytes must already be in the array.
	 */
	void ensure(int len) {}

	Buffer finish() {
		return this;
	}
}
