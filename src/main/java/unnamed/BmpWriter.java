package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

// ═══════════════════════════════════════════════════════════════════════════════
//  BmpWriter  –  24-bit uncompressed BMP writer
// ═══════════════════════════════════════════════════════════════════════════════

public final class BmpWriter
{
    /**
     * Writes the image to a file:// URL, replacing a file that is already there. The rows are
     * read and written one at a time, so only one row is held in memory.
     */
    public static void write(Image image, String url) throws IOException
    {
        int width = image.getWidth();
        int height = image.getHeight();
        // Each row is 3 bytes per pixel, padded up to a multiple of 4.
        int rowSize = (width * 3 + 3) & ~3;
        int dataSize = rowSize * height;
        byte[] header = new byte[54];
        // BITMAPFILEHEADER: "BM", file size, two reserved words, offset of the pixel data.
        header[0] = 'B';
        header[1] = 'M';
        putInt(header, 2, 54 + dataSize);
        putInt(header, 10, 54);
        // BITMAPINFOHEADER: a positive height means the rows are stored bottom-up.
        putInt(header, 14, 40);
        putInt(header, 18, width);
        putInt(header, 22, height);
        header[26] = 1;
        header[28] = 24;
        putInt(header, 34, dataSize);
        // 2835 pixels per metre is 72 dpi.
        putInt(header, 38, 2835);
        putInt(header, 42, 2835);
        FileConnection fileConnection = (FileConnection) Connector.open(url);
        // create() fails on a file that is already there, so it is deleted first.
        if (fileConnection.exists())
        {
            fileConnection.delete();
        }
        fileConnection.create();
        OutputStream output = fileConnection.openOutputStream();
        output.write(header);
        int[] argb = new int[width];
        byte[] row = new byte[rowSize];
        for (int y = height - 1; y >= 0; y--)
        {
            image.getRGB(argb, 0, width, 0, y, width, 1);
            int k = 0;
            for (int x = 0; x < width; x++)
            {
                int c = argb[x];
                row[k++] = (byte) c;
                row[k++] = (byte) (c >> 8);
                row[k++] = (byte) (c >> 16);
            }
            output.write(row);
        }
        output.close();
        fileConnection.close();
    }

    // BMP numbers are little-endian.
    private static void putInt(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }
}
