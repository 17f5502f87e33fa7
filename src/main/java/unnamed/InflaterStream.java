package unnamed;

/**
 * Keeps the input and output buffers, their positions and counters for one inflate run. The
 * decoding state lives in inflateState.
 */
public final class InflaterStream {
    public byte[] input;
    public int nextInIndex;
    public int availIn;
    public long totalIn;
    public byte[] output;
    public int nextOutIndex;
    public int availOut;
    public long totalOut;
    public InflateState inflateState;
    public long adler;
    public Adler32 checksum = new Adler32();

	/**
	 * Uses 15 window bits. The argument is passed on unchanged as w.
	 */
	public final int initInflate(int dummy) {
		return initWithBits(dummy, 15);
	}

	private int initWithBits(int w, int bits) {
    	return initInflater(w, bits, false);
    }

	/**
	 * A negative bit count tells the state that this is a nowrap stream.
	 */
	private int initInflater(int w, int bits, boolean nowrap) {
		inflateState = new InflateState();
		return inflateState.init(this, w, nowrap ? -bits : bits);
    }

	/**
	 * Returns -2 before init and after end.
	 */
	public final int inflate(int flush) {
        if (inflateState == null) {
            return -2;
        }
        return inflateState.inflate(this, flush);
    }
    
	public final int end() {
        if (inflateState == null) {
            return -2;
        }
        int ret = inflateState.end();
        // Dropping the state makes later inflate or end calls return -2.
        inflateState = null;
        return ret;
    }

	/**
	 * Moves at most availOut pending bytes into output. Any rest stays pending for the next call.
	 */
	public final void flushOutput() {
        int len = inflateState.pendingLength;

        if (len > availOut) {
            len = availOut;
        }
        if (len == 0) {
            return;
        }
        if (inflateState.pending.length <= inflateState.pendingIndex || output.length <= nextOutIndex
     			|| inflateState.pending.length < (inflateState.pendingIndex) + len
				|| output.length < (nextOutIndex) + len) {
			System.out.println(inflateState.pending.length + ", " +  inflateState.pendingIndex +
				", " + output.length + ", " + nextOutIndex + ", " + len);
			System.out.println("avail_out="+availOut);
        }
        System.arraycopy(inflateState.pending, inflateState.pendingIndex, output, nextOutIndex, len);
        nextOutIndex += len;
        inflateState.pendingIndex += len;
        totalOut += len;
        availOut -= len;
		inflateState.pendingLength -= len;
        // Once pending is empty, the next bytes start again at the buffer head.
        if (inflateState.pendingLength == 0) {
            inflateState.pendingIndex = 0;
        }
    }

	/**
	 * Copies up to size input bytes into buf and advances the input counters. Returns 0 when no
	 * input is left.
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
        // The Adler-32 sum is only updated when noWrap is 0.
        if (inflateState.noWrap == 0) {
            adler = Adler32.update(adler, input, nextInIndex, len);
        }
        System.arraycopy(input, nextInIndex, buf, index, len);
        nextInIndex += len;
        totalIn += len;
        return len;
    }
}
