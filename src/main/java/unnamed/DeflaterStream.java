/*
 * Holds the caller's input and output buffers with their positions, remaining counts and running
 * totals for one deflate run, and hands the encoding itself to a DeflateState made by initDeflate.
 * Callers init first, then call deflate, then end; before init or after end, deflate and end
 * return -2 instead of touching a null state. flushOutput moves bytes from the state's pending
 * buffer into output, and readInput copies input into a given buffer, each advancing the matching
 * index, remaining count and total.
 */
package unnamed;

/**
 * Keeps the input and output buffers, their positions and counters for one deflate run. The
 * encoding state lives in deflateState.
 */
public final class DeflaterStream {
    public byte[] input;
    public int nextInIndex;
    public int availIn;
    public long totalIn;
    public byte[] output;
    public int nextOutIndex;
    public int availOut;
    public long totalOut;
    public DeflateState deflateState;
    public long adler;
    public Adler32 checksum = new Adler32();

	/**
	 * Uses 15 window bits. The level is passed on unchanged.
	 */
	public final int initDeflate(int level) {
		return initWithBits(level, 15);
	}

	private int initWithBits(int level, int bits) {
    	return initDeflater(level, bits, false);
    }

	/**
	 * A true nowrap would hand init a negated bit count, such as -15. The only caller passes
	 * false, so init always gets the positive count.
	 */
	private int initDeflater(int level, int bits, boolean nowrap) {
		deflateState = new DeflateState();
		return deflateState.init(this, level, nowrap ? -bits : bits);
    }

	public final int deflate(int flush) {
        if (deflateState == null) {
            return -2;
        }
        return deflateState.deflate(this, flush);
    }
    
	public final int end() {
        if (deflateState == null) {
            return -2;
        }
        int ret = deflateState.end();
        // Dropping the state makes later deflate or end calls return -2.
        deflateState = null;
        return ret;
    }

	/**
	 * Copies at most availOut bytes. For example, with 100 bytes pending and availOut 40, it
	 * copies 40 and leaves 60 pending, starting at pendingIndex plus 40 for the next call.
	 */
	public final void flushOutput() {
        int len = deflateState.pendingLength;

        if (len > availOut) {
            len = availOut;
        }
        if (len == 0) {
            return;
        }
        if (deflateState.pending.length <= deflateState.pendingIndex || output.length <= nextOutIndex
     			|| deflateState.pending.length < (deflateState.pendingIndex) + len
				|| output.length < (nextOutIndex) + len) {
			System.out.println(deflateState.pending.length + ", " +  deflateState.pendingIndex +
				", " + output.length + ", " + nextOutIndex + ", " + len);
			System.out.println("avail_out="+availOut);
        }
        System.arraycopy(deflateState.pending, deflateState.pendingIndex, output, nextOutIndex, len);
        nextOutIndex += len;
        deflateState.pendingIndex += len;
        totalOut += len;
        availOut -= len;
		deflateState.pendingLength -= len;
        // Once pending is drained, the index goes back to 0 so the next pending bytes are written
        // from the buffer's start.
        if (deflateState.pendingLength == 0) {
            deflateState.pendingIndex = 0;
        }
    }

	/**
	 * Takes at most size bytes from input, and returns 0 without touching anything when nothing is
	 * available or size is 0.
	 */
	public final int readInput(byte[] buf, int index, int size) {
        int len = availIn;

        if (len > size) {
            len = size;
        }
        if (len == 0) {
            return 0;
        }
        availIn -= len;
        // The running Adler value only covers input read while noWrap is 0.
        if (deflateState.noWrap == 0) {
            adler = Adler32.update(adler, input, nextInIndex, len);
        }
        System.arraycopy(input, nextInIndex, buf, index, len);
        nextInIndex += len;
        totalIn += len;
        return len;
    }
}
