package unnamed;

import Main.EMMidlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

// ═══════════════════════════════════════════════════════════════════════════════
//  JpegEncoder  –  baseline JFIF writer (YCbCr 4:4:4, standard tables)
// ═══════════════════════════════════════════════════════════════════════════════

public final class JpegEncoder
{
    /** ZIGZAG[k] is the row-major index of the k-th coefficient in zigzag order. */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};

    // Quantisation tables of the JPEG standard (Annex K.1, K.2), row-major, for quality 50.
    private static final int[] LUMINANCE_QUANT = {
        16, 11, 10, 16, 24, 40, 51, 61,
        12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56,
        14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77,
        24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101,
        72, 92, 95, 98, 112, 100, 103, 99};
    private static final int[] CHROMINANCE_QUANT = {
        17, 18, 24, 47, 99, 99, 99, 99,
        18, 21, 26, 66, 99, 99, 99, 99,
        24, 26, 56, 99, 99, 99, 99, 99,
        47, 66, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99};

    // Huffman tables of the JPEG standard (Annex K.3 to K.6), in DHT form: the count of codes of
    // each length 1 to 16, then the symbols in code order. Index 0 DC luminance, 1 AC luminance,
    // 2 DC chrominance, 3 AC chrominance, which is also the order of the DHT segment.
    private static final int[][] HUFFMAN_BITS = {
        {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0},
        {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7D},
        {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0},
        {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77}};
    private static final int[][] HUFFMAN_VALUES = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
        {0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
         0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xA1, 0x08, 0x23, 0x42, 0xB1, 0xC1, 0x15, 0x52, 0xD1, 0xF0,
         0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0A, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x25, 0x26, 0x27, 0x28,
         0x29, 0x2A, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
         0x4A, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5A, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
         0x6A, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7A, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
         0x8A, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9A, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xA7,
         0xA8, 0xA9, 0xAA, 0xB2, 0xB3, 0xB4, 0xB5, 0xB6, 0xB7, 0xB8, 0xB9, 0xBA, 0xC2, 0xC3, 0xC4, 0xC5,
         0xC6, 0xC7, 0xC8, 0xC9, 0xCA, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0xDA, 0xE1, 0xE2,
         0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0xEA, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8,
         0xF9, 0xFA},
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
        {0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
         0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xA1, 0xB1, 0xC1, 0x09, 0x23, 0x33, 0x52, 0xF0,
         0x15, 0x62, 0x72, 0xD1, 0x0A, 0x16, 0x24, 0x34, 0xE1, 0x25, 0xF1, 0x17, 0x18, 0x19, 0x1A, 0x26,
         0x27, 0x28, 0x29, 0x2A, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
         0x49, 0x4A, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5A, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
         0x69, 0x6A, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7A, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
         0x88, 0x89, 0x8A, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9A, 0xA2, 0xA3, 0xA4, 0xA5,
         0xA6, 0xA7, 0xA8, 0xA9, 0xAA, 0xB2, 0xB3, 0xB4, 0xB5, 0xB6, 0xB7, 0xB8, 0xB9, 0xBA, 0xC2, 0xC3,
         0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0xCA, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0xDA,
         0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0xEA, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8,
         0xF9, 0xFA}};

    private OutputStream out;
    private byte[] buffer = new byte[512];
    private int bufferCount;
    private int bitBuffer;
    private int bitCount;
    /** quant[0] luminance, quant[1] chrominance, row-major, already scaled by the quality. */
    private int[][] quant = new int[2][64];
    /** codes[t][symbol] and sizes[t][symbol] are the Huffman code of a symbol in table t. */
    private int[][] codes = new int[4][256];
    private int[][] sizes = new int[4][256];
    /** cosines[u * 8 + x] is C(u)/2 * cos((2x + 1)uπ/16), one row of the 8-point DCT. */
    private double[] cosines = new double[64];
    private double[] rowPass = new double[64];
    private int[] zigzag = new int[64];

    /** Writes the whole JPEG file of image to out; quality 0 to 99 as typed in the form. */
    public JpegEncoder(Image image, int quality, OutputStream out) throws IOException
    {
        this.out = out;
        int width = image.getWidth();
        int height = image.getHeight();
        ProgressCanvas progress = new ProgressCanvas();
        // The label is set before the canvas is shown, because its first paint draws it.
        progress.setProgress(0, 100, "Сохранение");
        EMMidlet.midlet.dsp.setCurrent(progress);
        // The IJG rule: quality 50 keeps the standard tables, lower qualities scale them up and
        // higher ones down. The form allows 0, which is taken as 1.
        if (quality < 1)
        {
            quality = 1;
        }
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
        for (int i = 0; i < 64; i++)
        {
            this.quant[0][i] = scaleQuant(LUMINANCE_QUANT[i], scale);
            this.quant[1][i] = scaleQuant(CHROMINANCE_QUANT[i], scale);
        }
        for (int t = 0; t < 4; t++)
        {
            // Codes of each length are consecutive numbers; moving to the next length doubles the
            // code (JPEG Annex C).
            int code = 0;
            int k = 0;
            for (int length = 1; length <= 16; length++)
            {
                for (int n = 0; n < HUFFMAN_BITS[t][length - 1]; n++)
                {
                    int symbol = HUFFMAN_VALUES[t][k++];
                    this.codes[t][symbol] = code++;
                    this.sizes[t][symbol] = length;
                }
                code <<= 1;
            }
        }
        for (int u = 0; u < 8; u++)
        {
            for (int x = 0; x < 8; x++)
            {
                this.cosines[u * 8 + x] = (u == 0 ? Math.sqrt(0.5) : 1.0) * Math.cos((2 * x + 1) * u * Math.PI / 16) / 2;
            }
        }
        this.writeHeaders(width, height);
        int[] strip = new int[width * 8];
        double[][] blocks = new double[3][64];
        int[] previousDc = new int[3];
        for (int top = 0; top < height; top += 8)
        {
            int rows = Math.min(8, height - top);
            image.getRGB(strip, 0, width, 0, top, width, rows);
            for (int left = 0; left < width; left += 8)
            {
                for (int i = 0; i < 64; i++)
                {
                    // A partial block at the right or bottom edge repeats the last column or row,
                    // which keeps the padding from bleeding a colour into the visible pixels.
                    int pixel = strip[Math.min(i >> 3, rows - 1) * width + Math.min(left + (i & 7), width - 1)];
                    int r = (pixel >> 16) & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = pixel & 0xFF;
                    // JFIF YCbCr, shifted down by 128 to centre the samples on zero for the DCT; the
                    // shift cancels the +128 of Cb and Cr.
                    blocks[0][i] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
                    blocks[1][i] = -0.168736 * r - 0.331264 * g + 0.5 * b;
                    blocks[2][i] = 0.5 * r - 0.418688 * g - 0.081312 * b;
                }
                // One MCU is a Y, a Cb and a Cr block, as the SOS segment lists them.
                for (int c = 0; c < 3; c++)
                {
                    int table = c == 0 ? 0 : 1;
                    previousDc[c] = this.encodeBlock(blocks[c], this.quant[table], table * 2, previousDc[c]);
                }
            }
            progress.setProgress((top + rows) * 100 / height, 100, "Сохранение");
        }
        // The last byte is padded with 1 bits, as the standard asks.
        if (this.bitCount > 0)
        {
            this.writeBits(0x7F, 8 - this.bitCount);
        }
        this.writeWord(0xFFD9);
        this.out.write(this.buffer, 0, this.bufferCount);
    }

    private static int scaleQuant(int base, int scale)
    {
        // Baseline tables hold 8-bit values, and a zero divisor is not allowed.
        int value = (base * scale + 50) / 100;
        return value < 1 ? 1 : (value > 255 ? 255 : value);
    }

    private void writeHeaders(int width, int height) throws IOException
    {
        // SOI, then the APP0 JFIF segment: version 1.1, no density unit, aspect 1:1, no thumbnail.
        this.writeWord(0xFFD8);
        this.writeWord(0xFFE0);
        this.writeWord(16);
        this.writeByte('J');
        this.writeByte('F');
        this.writeByte('I');
        this.writeByte('F');
        this.writeByte(0);
        this.writeWord(0x0101);
        this.writeByte(0);
        this.writeWord(1);
        this.writeWord(1);
        this.writeWord(0);
        // DQT: two 8-bit tables, 0 and 1, each stored in zigzag order.
        this.writeWord(0xFFDB);
        this.writeWord(2 + 2 * 65);
        for (int t = 0; t < 2; t++)
        {
            this.writeByte(t);
            for (int k = 0; k < 64; k++)
            {
                this.writeByte(this.quant[t][ZIGZAG[k]]);
            }
        }
        // SOF0: 8-bit samples, three components, none subsampled; Y uses table 0, Cb and Cr 1.
        this.writeWord(0xFFC0);
        this.writeWord(17);
        this.writeByte(8);
        this.writeWord(height);
        this.writeWord(width);
        this.writeByte(3);
        for (int c = 1; c <= 3; c++)
        {
            this.writeByte(c);
            this.writeByte(0x11);
            this.writeByte(c == 1 ? 0 : 1);
        }
        // DHT: the class (0 DC, 1 AC) goes in the high nibble and the table id in the low one.
        int length = 2;
        for (int t = 0; t < 4; t++)
        {
            length += 17 + HUFFMAN_VALUES[t].length;
        }
        this.writeWord(0xFFC4);
        this.writeWord(length);
        for (int t = 0; t < 4; t++)
        {
            this.writeByte(((t & 1) << 4) | (t >> 1));
            for (int i = 0; i < 16; i++)
            {
                this.writeByte(HUFFMAN_BITS[t][i]);
            }
            for (int i = 0; i < HUFFMAN_VALUES[t].length; i++)
            {
                this.writeByte(HUFFMAN_VALUES[t][i]);
            }
        }
        // SOS: Y takes DC/AC tables 0/0, Cb and Cr 1/1; the full spectrum 0 to 63 in one scan.
        this.writeWord(0xFFDA);
        this.writeWord(12);
        this.writeByte(3);
        for (int c = 1; c <= 3; c++)
        {
            this.writeByte(c);
            this.writeByte(c == 1 ? 0x00 : 0x11);
        }
        this.writeByte(0);
        this.writeByte(63);
        this.writeByte(0);
    }

    /**
     * Transforms, quantises and writes one block with DC table dcTable and AC table dcTable + 1.
     * Returns the block's DC value, from which the next block of the component codes its DC.
     */
    private int encodeBlock(double[] samples, int[] divisors, int dcTable, int previousDc) throws IOException
    {
        // The 2-D DCT is done as 1-D passes: rowPass[y * 8 + u] over each row, then over columns.
        for (int y = 0; y < 8; y++)
        {
            for (int u = 0; u < 8; u++)
            {
                double sum = 0;
                for (int x = 0; x < 8; x++)
                {
                    sum += this.cosines[u * 8 + x] * samples[y * 8 + x];
                }
                this.rowPass[y * 8 + u] = sum;
            }
        }
        int[] zigzag = this.zigzag;
        for (int k = 0; k < 64; k++)
        {
            int v = ZIGZAG[k] >> 3;
            int u = ZIGZAG[k] & 7;
            double sum = 0;
            for (int y = 0; y < 8; y++)
            {
                sum += this.cosines[v * 8 + y] * this.rowPass[y * 8 + u];
            }
            zigzag[k] = (int) Math.floor(sum / divisors[ZIGZAG[k]] + 0.5);
        }
        this.writeValue(zigzag[0] - previousDc, 0, dcTable);
        int run = 0;
        for (int k = 1; k < 64; k++)
        {
            if (zigzag[k] == 0)
            {
                run++;
                continue;
            }
            // A run longer than 15 zeros is sent as ZRL symbols (0xF0) of 16 zeros each.
            while (run > 15)
            {
                this.writeBits(this.codes[dcTable + 1][0xF0], this.sizes[dcTable + 1][0xF0]);
                run -= 16;
            }
            this.writeValue(zigzag[k], run, dcTable + 1);
            run = 0;
        }
        // Trailing zeros end with EOB (symbol 0).
        if (run > 0)
        {
            this.writeBits(this.codes[dcTable + 1][0], this.sizes[dcTable + 1][0]);
        }
        return zigzag[0];
    }

    /**
     * Writes the symbol (run << 4 | size) and then size extra bits of value; a negative value
     * is sent as value - 1 in those bits, so its leading bit is 0.
     */
    private void writeValue(int value, int run, int table) throws IOException
    {
        int magnitude = value < 0 ? -value : value;
        int size = 0;
        while (magnitude > 0)
        {
            size++;
            magnitude >>= 1;
        }
        int symbol = (run << 4) | size;
        this.writeBits(this.codes[table][symbol], this.sizes[table][symbol]);
        this.writeBits(value < 0 ? value - 1 : value, size);
    }

    private void writeBits(int value, int count) throws IOException
    {
        this.bitBuffer = (this.bitBuffer << count) | (value & ((1 << count) - 1));
        this.bitCount += count;
        while (this.bitCount >= 8)
        {
            int b = (this.bitBuffer >> (this.bitCount - 8)) & 0xFF;
            this.writeByte(b);
            // A 0xFF in the entropy data would read as a marker, so a 0x00 follows it.
            if (b == 0xFF)
            {
                this.writeByte(0);
            }
            this.bitCount -= 8;
        }
    }

    private void writeWord(int value) throws IOException
    {
        this.writeByte(value >> 8);
        this.writeByte(value);
    }

    private void writeByte(int value) throws IOException
    {
        // Bytes are gathered in a buffer, because one write per byte is slow on a file stream.
        this.buffer[this.bufferCount++] = (byte) value;
        if (this.bufferCount == this.buffer.length)
        {
            this.out.write(this.buffer, 0, this.bufferCount);
            this.bufferCount = 0;
        }
    }
}
