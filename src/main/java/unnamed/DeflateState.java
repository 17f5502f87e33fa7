package unnamed;

// ═══════════════════════════════════════════════════════════════════════════════
//  DeflateState  –  zlib stream writer with stored deflate blocks
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * The state of one DeflaterStream run: it wraps the stream's input in stored
 * (uncompressed) deflate blocks, with the zlib header before them and the Adler-32 sum after
 * them unless noWrap is set. Return and flush codes are zlib's.
 */
public final class DeflateState
{
    private static final int Z_OK = 0;
    private static final int Z_STREAM_END = 1;
    private static final int Z_BUF_ERROR = -5;
    private static final int Z_FINISH = 4;

    // Room in pending before a block's data: 2 bytes zlib header, then 5 bytes block header.
    private static final int DATA_START = 7;

    public byte[] pending;
    public int pendingIndex;
    public int pendingLength;
    public int noWrap;
    private int windowBits;
    private int blockSize;
    private int blockLength;
    private boolean headerWritten;
    private boolean finished;

    /**
     * The level does not change the output, every block is stored. A negative bits count means a
     * raw deflate stream without header and trailer.
     */
    public int init(DeflaterStream stream, int level, int bits)
    {
        this.noWrap = bits < 0 ? 1 : 0;
        this.windowBits = bits < 0 ? -bits : bits;
        // A stored block holds at most 65535 bytes; one window's worth stays below that.
        this.blockSize = 1 << this.windowBits;
        // The block data is read straight into pending behind the headers, and the trailer
        // follows it.
        this.pending = new byte[DATA_START + this.blockSize + 4];
        stream.adler = 1;
        return Z_OK;
    }

    /**
     * Without Z_FINISH a block is written only once it is full. With Z_FINISH the rest of the
     * input becomes the last block; Z_STREAM_END comes back once the trailer is in the output.
     */
    public int deflate(DeflaterStream stream, int flush)
    {
        if (stream.availOut == 0)
        {
            return Z_BUF_ERROR;
        }
        while (true)
        {
            if (this.pendingLength > 0)
            {
                stream.flushOutput();
                // The output is full; the rest goes out on the next call.
                if (this.pendingLength > 0)
                {
                    return Z_OK;
                }
            }
            if (this.finished)
            {
                return Z_STREAM_END;
            }
            // pending is empty here, so input may fill the data part of the block.
            this.blockLength += stream.readInput(this.pending, DATA_START + this.blockLength, this.blockSize - this.blockLength);
            if (stream.availIn == 0 && flush == Z_FINISH)
            {
                this.writeBlock(stream, true);
                this.finished = true;
            }
            else if (this.blockLength == this.blockSize)
            {
                this.writeBlock(stream, false);
            }
            else
            {
                return Z_OK;
            }
        }
    }

    public int end()
    {
        this.pending = null;
        return Z_OK;
    }

    /**
     * Puts the headers in front of the block data and the trailer after the last block, and
     * marks it all pending.
     */
    private void writeBlock(DeflaterStream stream, boolean last)
    {
        int start = 2;
        if (!this.headerWritten)
        {
            if (this.noWrap == 0)
            {
                // CMF: method 8 (deflate) and the window size; FLG: level bits 0 and a check
                // value that makes CMF * 256 + FLG a multiple of 31.
                int cmf = ((this.windowBits - 8) << 4) | 8;
                this.pending[0] = (byte) cmf;
                this.pending[1] = (byte) ((31 - (cmf << 8) % 31) % 31);
                start = 0;
            }
            this.headerWritten = true;
        }
        // Each stored block ends on a byte boundary, so its 3 header bits (BFINAL, BTYPE 00)
        // take a whole byte, followed by LEN and its complement NLEN, low byte first.
        this.pending[2] = (byte) (last ? 1 : 0);
        this.pending[3] = (byte) this.blockLength;
        this.pending[4] = (byte) (this.blockLength >> 8);
        this.pending[5] = (byte) ~this.blockLength;
        this.pending[6] = (byte) (~this.blockLength >> 8);
        int end = DATA_START + this.blockLength;
        if (last && this.noWrap == 0)
        {
            // The Adler-32 of all input, high byte first.
            this.pending[end++] = (byte) (stream.adler >> 24);
            this.pending[end++] = (byte) (stream.adler >> 16);
            this.pending[end++] = (byte) (stream.adler >> 8);
            this.pending[end++] = (byte) stream.adler;
        }
        this.pendingIndex = start;
        this.pendingLength = end - start;
        this.blockLength = 0;
    }
}
