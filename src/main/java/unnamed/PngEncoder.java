package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

// ═══════════════════════════════════════════════════════════════════════════════
//  PngEncoder  –  PNG writer, 8-bit RGBA
// ═══════════════════════════════════════════════════════════════════════════════

public final class PngEncoder
{
    private static int[] crcTable;

    /**
     * Returns the image as a PNG file: 8-bit RGBA (colour type 6) so the alpha is kept, filter
     * type 0 on every row, the rows zlib-wrapped by DeflaterStream into a single IDAT.
     */
    public static byte[] encode(Image image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        png.write(signature, 0, 8);

        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;
        header[9] = 6;
        // Bytes 10 to 12 stay 0: deflate, adaptive filtering, no interlace.
        writeChunk(png, "IHDR", header, header.length);

        // Rows are fed one at a time so only one row of pixels is held besides the output.
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterStream stream = new DeflaterStream();
        // Level 0: no compression, the stream is made of stored blocks.
        stream.initDeflate(0);
        int[] argb = new int[width];
        byte[] row = new byte[1 + 4 * width];
        byte[] buf = new byte[4096];
        for (int y = 0; y < height; y++)
        {
            image.getRGB(argb, 0, width, 0, y, width, 1);
            // row[0] is the filter type, always 0 (none).
            for (int x = 0, i = 1; x < width; x++)
            {
                int pixel = argb[x];
                row[i++] = (byte) (pixel >> 16);
                row[i++] = (byte) (pixel >> 8);
                row[i++] = (byte) pixel;
                row[i++] = (byte) (pixel >>> 24);
            }
            stream.input = row;
            stream.nextInIndex = 0;
            stream.availIn = row.length;
            compress(stream, buf, idat, 0);
        }
        compress(stream, buf, idat, 4);
        stream.end();
        byte[] data = idat.toByteArray();
        // Lets the collector take the buffer's copy while png grows by the same size.
        idat = null;
        writeChunk(png, "IDAT", data, data.length);
        writeChunk(png, "IEND", new byte[0], 0);
        return png.toByteArray();
    }

    /**
     * With flush 0 runs until the input is taken, with flush 4 (Z_FINISH) until the stream end
     * (return 1).
     */
    private static void compress(DeflaterStream stream, byte[] buf, ByteArrayOutputStream out, int flush)
    {
        int result;
        do
        {
            stream.output = buf;
            stream.nextOutIndex = 0;
            stream.availOut = buf.length;
            result = stream.deflate(flush);
            out.write(buf, 0, buf.length - stream.availOut);
        }
        while (flush == 4 ? result == 0 : stream.availIn > 0);
    }

    /**
     * Length, type, data and the CRC-32 of type and data, numbers high byte first.
     */
    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data, int length)
    {
        byte[] typeBytes = type.getBytes();
        byte[] number = new byte[4];
        putInt(number, 0, length);
        out.write(number, 0, 4);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, length);
        int crc = crc32(crc32(0xffffffff, typeBytes, 4), data, length);
        putInt(number, 0, ~crc);
        out.write(number, 0, 4);
    }

    private static void putInt(byte[] buf, int index, int value)
    {
        buf[index] = (byte) (value >>> 24);
        buf[index + 1] = (byte) (value >>> 16);
        buf[index + 2] = (byte) (value >>> 8);
        buf[index + 3] = (byte) value;
    }

    /**
     * Runs the register crc over length bytes, the bits taken low first with the reflected
     * polynomial 0xEDB88320. The caller starts from all ones and inverts the result.
     */
    private static int crc32(int crc, byte[] buf, int length)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 0; k < 8; k++)
                {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        for (int i = 0; i < length; i++)
        {
            crc = crcTable[(crc ^ buf[i]) & 0xff] ^ (crc >>> 8);
        }
        return crc;
    }
}
