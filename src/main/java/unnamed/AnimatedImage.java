package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// ═══════════════════════════════════════════════════════════════════════════════
//  AnimatedImage  –  GIF decoder (GIF87a / GIF89a)
// ═══════════════════════════════════════════════════════════════════════════════

public final class AnimatedImage
{
    public int frameCount;
    /**
     * One Image per frame, each the whole logical screen as it looks once that frame is drawn
     * over what the earlier frames left.
     */
    private Vector frames = new Vector();
    private byte[] data;
    private int pos;

    public void load(InputStream in) throws IOException
    {
        // The whole file is read first, since the stream may be unbuffered.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
        {
            bytes.write(buf, 0, n);
        }
        this.data = bytes.toByteArray();
        // The 6-byte signature "GIF87a" or "GIF89a" is skipped; both read the same way.
        this.pos = 6;
        int width = this.readShort();
        int height = this.readShort();
        int flags = this.readByte();
        // Background colour index and pixel aspect ratio are not used.
        this.pos += 2;
        int[] globalColors = null;
        if ((flags & 0x80) != 0)
        {
            globalColors = this.readColors(flags);
        }
        // Pixels no frame has drawn yet stay fully transparent.
        int[] screen = new int[width * height];
        int transparent = -1;
        int disposal = 0;
        while (this.pos < this.data.length)
        {
            int block = this.readByte();
            if (block == 0x21)
            {
                int label = this.readByte();
                if (label == 0xF9)
                {
                    // Graphic control extension: size 4, packed fields, 2-byte delay, transparent
                    // index. It applies to the next image only.
                    this.pos++;
                    int packed = this.readByte();
                    this.pos += 2;
                    int index = this.readByte();
                    disposal = (packed >> 2) & 7;
                    transparent = (packed & 1) != 0 ? index : -1;
                }
                this.skipBlocks();
            }
            else if (block == 0x2C)
            {
                int left = this.readShort();
                int top = this.readShort();
                int w = this.readShort();
                int h = this.readShort();
                int packed = this.readByte();
                int[] colors = (packed & 0x80) != 0 ? this.readColors(packed) : globalColors;
                int minCodeSize = this.readByte();
                ByteArrayOutputStream lzw = new ByteArrayOutputStream();
                int len;
                while ((len = this.readByte()) > 0)
                {
                    lzw.write(this.data, this.pos, len);
                    this.pos += len;
                }
                byte[] indices = decode(lzw.toByteArray(), minCodeSize, w * h);
                int[] rows = rowOrder(h, (packed & 0x40) != 0);
                // Disposal 3 puts back the screen as it was before this frame.
                int[] saved = disposal == 3 ? copy(screen) : null;
                for (int r = 0; r < h; r++)
                {
                    int y = top + rows[r];
                    if (y >= height)
                    {
                        continue;
                    }
                    for (int x = 0; x < w && left + x < width; x++)
                    {
                        int index = indices[r * w + x] & 255;
                        if (index != transparent)
                        {
                            screen[y * width + left + x] = 0xFF000000 | colors[index];
                        }
                    }
                }
                this.frames.addElement(Image.createRGBImage(screen, width, height, true));
                if (disposal == 2)
                {
                    // The frame's area is cleared to transparent rather than the background
                    // colour, as viewers do.
                    for (int y = top; y < top + h && y < height; y++)
                    {
                        for (int x = left; x < left + w && x < width; x++)
                        {
                            screen[y * width + x] = 0;
                        }
                    }
                }
                else if (saved != null)
                {
                    screen = saved;
                }
                transparent = -1;
                disposal = 0;
            }
            else
            {
                // 0x3B is the trailer.
                break;
            }
        }
        this.frameCount = this.frames.size();
        this.data = null;
    }

    public Image getFrame(int index)
    {
        return (Image) this.frames.elementAt(index);
    }

    private int readByte()
    {
        return this.data[this.pos++] & 255;
    }

    private int readShort()
    {
        // GIF numbers are little-endian.
        return this.readByte() | (this.readByte() << 8);
    }

    /** The low 3 bits of the packed field give the table size as 2^(bits+1) entries. */
    private int[] readColors(int packed)
    {
        int[] colors = new int[2 << (packed & 7)];
        for (int i = 0; i < colors.length; i++)
        {
            colors[i] = (this.readByte() << 16) | (this.readByte() << 8) | this.readByte();
        }
        return colors;
    }

    private void skipBlocks()
    {
        int len;
        while ((len = this.readByte()) > 0)
        {
            this.pos += len;
        }
    }

    private static int[] copy(int[] source)
    {
        int[] result = new int[source.length];
        System.arraycopy(source, 0, result, 0, source.length);
        return result;
    }

    /**
     * rows[r] is the image row that the r-th stored row fills. Interlaced images store every 8th
     * row from 0, every 8th from 4, every 4th from 2, then every 2nd from 1.
     */
    private static int[] rowOrder(int h, boolean interlaced)
    {
        int[] rows = new int[h];
        int[] start = interlaced ? new int[] {0, 4, 2, 1} : new int[] {0};
        int[] step = interlaced ? new int[] {8, 8, 4, 2} : new int[] {1};
        int n = 0;
        for (int p = 0; p < start.length; p++)
        {
            for (int r = start[p]; r < h; r += step[p])
            {
                rows[n++] = r;
            }
        }
        return rows;
    }

    /** Decodes the LZW data into count colour indices; a short stream leaves the rest at 0. */
    private static byte[] decode(byte[] in, int minCodeSize, int count)
    {
        byte[] out = new byte[count];
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int clear = 1 << minCodeSize;
        for (int i = 0; i < clear; i++)
        {
            suffix[i] = (byte) i;
        }
        int size = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;
        int accum = 0;
        int bits = 0;
        int inPos = 0;
        int outPos = 0;
        while (outPos < count)
        {
            // Codes are packed least-significant bit first.
            while (bits < size)
            {
                if (inPos >= in.length)
                {
                    return out;
                }
                accum |= (in[inPos++] & 255) << bits;
                bits += 8;
            }
            int code = accum & ((1 << size) - 1);
            accum >>>= size;
            bits -= size;
            if (code == clear)
            {
                size = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1)
            {
                break;
            }
            if (old == -1)
            {
                out[outPos++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int sp = 0;
            int c = code;
            // A code not yet in the table is the previous string plus its own first index.
            if (code >= next)
            {
                stack[sp++] = (byte) first;
                c = old;
            }
            while (c >= clear)
            {
                stack[sp++] = suffix[c];
                c = prefix[c];
            }
            first = c;
            stack[sp++] = (byte) c;
            // The table stops at 4096 codes; the encoder then sends a clear code.
            if (next < 4096)
            {
                prefix[next] = old;
                suffix[next] = (byte) first;
                next++;
                if (next == (1 << size) && size < 12)
                {
                    size++;
                }
            }
            old = code;
            while (sp > 0 && outPos < count)
            {
                out[outPos++] = stack[--sp];
            }
        }
        return out;
    }
}
