/*
 * Compresses one byte per pixel into GIF LZW image data. compress writes the minimum code size
 * byte. encode reads pixels through nextPixel and looks up each (prefix, pixel) pair in an
 * open-addressed hash table, and output packs the variable-width codes low bit first into bytes.
 * appendByte and flushBuffer group those bytes into length-prefixed sub-blocks, and compress ends
 * with a zero byte. The code width grows from initBits up to 12 bits, and the table is reset with
 * the clear code once 4096 codes are in use.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

// ═══════════════════════════════════════════════════════════════════════════════
//  LzwEncoder  –  GIF LZW compressor
// ═══════════════════════════════════════════════════════════════════════════════

public final class LzwEncoder
{
    /**
     * masks[n] = 2^n - 1, which keeps the n pending low bits of curAccum.
     */
    public int[] masks = {0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535};
    public int tableLimit;
    public int nextFreeCode;
    private int imageWidth;
    private int imageHeight;
    private byte[] pixels;
    private int initCodeSize;
    private int remaining;
    private int pixelPos;
    public int curAccum;
    public int curBits;
    public int nBits;
    public boolean clearPending;
    public int initBits;
    public int clearCode;
    public int endCode;
    /**
     * hashTable holds the fcode key in each slot, or -1 when the slot is empty. codeTable holds
     * the code assigned to that key at the same slot.
     */
    public int[] hashTable;
    public int maxBits;
    public int[] codeTable;
    public int maxCode;
    public int hashSize;
    public int bufferCount;
    public byte[] buffer;

    public LzwEncoder(int imageWidth, int imageHeight, byte[] pixels, int initCodeSize)
    {
        this.maxBits = 12;
        this.tableLimit = 4096;
        this.hashTable = new int[5003];
        this.codeTable = new int[5003];
        this.hashSize = 5003;
        this.nextFreeCode = 0;
        this.clearPending = false;
        this.curAccum = 0;
        this.curBits = 0;
        this.buffer = new byte[256];
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.pixels = pixels;
        // The minimum code size is at least 2, so the first code width is at least 3 bits.
        this.initCodeSize = Math.max(2, initCodeSize);
    }

    private void appendByte(byte value, OutputStream stream) throws IOException
    {
        this.buffer[this.bufferCount++] = value;
        // Flushes once 254 bytes are held, so each sub-block carries at most 254 data bytes after
        // its count byte.
        if (this.bufferCount >= 254)
        {
            this.flushBuffer(stream);
        }
    }

    /**
     * Writes the clear code at the current width. clearPending then makes output drop back to
     * initBits right after that code.
     */
    private void clearAndReset(OutputStream stream) throws IOException
    {
        this.clearHashTable(this.hashSize);
        this.nextFreeCode = this.clearCode + 2;
        this.clearPending = true;
        this.output(this.clearCode, stream);
    }

    private void clearHashTable(int size)
    {
        for (int idx = 0; idx < size; idx++)
        {
            this.hashTable[idx] = -1;
        }
    }

    private void encode(int initBits, OutputStream stream) throws IOException
    {
        this.initBits = initBits;
        this.clearPending = false;
        this.nBits = this.initBits;
        this.maxCode = maxCodeForBits(this.nBits);
        // With initCodeSize 8, initBits is 9, giving clear code 256, end code 257, first free code
        // 258 and max code 511.
        this.clearCode = 1 << (initBits - 1);
        this.endCode = this.clearCode + 1;
        this.nextFreeCode = this.clearCode + 2;
        this.bufferCount = 0;
        int prefix = this.nextPixel();
        int shift = 0;
        // 5003 doubles four times to pass 65536, so hashShift is 4. pixel << 4 is at most 4080 and
        // prefix is below 4096, so their XOR is below 4096 and falls inside the 5003-entry table.
        for (int size = this.hashSize; size < 65536; size *= 2)
        {
            shift++;
        }
        int hashShift = 8 - shift;
        int size = this.hashSize;
        this.clearHashTable(size);
        this.output(this.clearCode, stream);
        int pixel;
        l1:
        while ((pixel = this.nextPixel()) != -1)
        {
            // Packs pixel above the 12 bits of prefix, giving a unique non-negative key for each
            // pair.
            int fcode = (pixel << this.maxBits) + prefix;
            int hashIndex = (pixel << hashShift) ^ prefix;
            if (this.hashTable[hashIndex] == fcode)
            {
                prefix = this.codeTable[hashIndex];
                continue;
            }
            if (this.hashTable[hashIndex] >= 0)
            {
                // The secondary probe steps backwards by size - hashIndex, wrapping around, until
                // it finds the key or an empty slot. A slot at 0 steps by 1.
                int disp = size - hashIndex;
                if (hashIndex == 0)
                {
                    disp = 1;
                }
                do
                {
                    if ((hashIndex -= disp) < 0)
                    {
                        hashIndex += size;
                    }
                    if (this.hashTable[hashIndex] == fcode)
                    {
                        prefix = this.codeTable[hashIndex];
                        continue l1;
                    }
                }
                while (this.hashTable[hashIndex] >= 0);
            }
            // When there is no entry for prefix plus pixel, the prefix code is written and a new
            // string starts at the pixel. The pair is added as a new code while fewer than 4096
            // exist; otherwise the table is reset.
            this.output(prefix, stream);
            prefix = pixel;
            if (this.nextFreeCode < this.tableLimit)
            {
                this.codeTable[hashIndex] = this.nextFreeCode++;
                this.hashTable[hashIndex] = fcode;
                continue;
            }
            this.clearAndReset(stream);
        }
        // The final string is written, followed by the end code, which makes output flush
        // everything pending.
        this.output(prefix, stream);
        this.output(this.endCode, stream);
    }

    public final void compress(OutputStream stream) throws IOException
    {
        stream.write(this.initCodeSize);
        this.remaining = this.imageWidth * this.imageHeight;
        this.pixelPos = 0;
        this.encode(this.initCodeSize + 1, stream);
        stream.write(0);
    }

    private void flushBuffer(OutputStream stream) throws IOException
    {
        if (this.bufferCount > 0)
        {
            stream.write(this.bufferCount);
            stream.write(this.buffer, 0, this.bufferCount);
            this.bufferCount = 0;
        }
    }

    private static int maxCodeForBits(int bits)
    {
        return (1 << bits) - 1;
    }

    private int nextPixel()
    {
        if (this.remaining == 0)
        {
            return -1;
        }
        this.remaining--;
        return this.pixels[this.pixelPos++] & 255;
    }

    private void output(int code, OutputStream stream) throws IOException
    {
        // curBits is below 8 here, so the mask keeps only bits not yet written. Example: width 9,
        // code 256 and nothing pending give accum 256 and curBits 9; a 0 byte goes out and 1 bit
        // stays.
        this.curAccum &= this.masks[this.curBits];
        if (this.curBits > 0)
        {
            this.curAccum |= code << this.curBits;
        }
        else
        {
            this.curAccum = code;
        }
        this.curBits += this.nBits;
        while (this.curBits >= 8)
        {
            this.appendByte((byte) (this.curAccum & 255), stream);
            this.curAccum >>= 8;
            this.curBits -= 8;
        }
        // The width changes after the code is written. A pending clear resets it to initBits;
        // otherwise, once nextFreeCode passes maxCode, it grows by one. At 12 bits maxCode becomes
        // 4096, which nextFreeCode never exceeds, so growth stops there.
        if (this.nextFreeCode > this.maxCode || this.clearPending)
        {
            if (this.clearPending)
            {
                this.maxCode = maxCodeForBits(this.nBits = this.initBits);
                this.clearPending = false;
            }
            else
            {
                this.nBits++;
                if (this.nBits == this.maxBits)
                {
                    this.maxCode = this.tableLimit;
                }
                else
                {
                    this.maxCode = maxCodeForBits(this.nBits);
                }
            }
        }
        if (code == this.endCode)
        {
            // Writes the last partial byte. curBits goes to zero or below, which ends the loop.
            while (this.curBits > 0)
            {
                this.appendByte((byte) (this.curAccum & 255), stream);
                this.curAccum >>= 8;
                this.curBits -= 8;
            }
            this.flushBuffer(stream);
        }
    }
}
