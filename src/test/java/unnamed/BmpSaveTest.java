/*
 * Builds a 5x3 RGB gradient, opens it in the Phone harness as p.png, saves it through the save
 * form with format choice 1 and Ok, then reads p.bmp back little-endian. The checks cover the file
 * header and the 40-byte info header, and then every pixel against the source image.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;


import org.junit.Test;

public class BmpSaveTest {
    @Test
    public void savedBmpHasHeaderAndBottomUpPaddedRows() throws Exception {
        BufferedImage img = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 5; x++) img.setRGB(x, y, x * 50 << 16 | y * 100 << 8 | 200 - x * 40);
        Phone.open(img, "p.png");
        Phone.saveForm(1);
        Phone.command("Ok");
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(Phone.root(), "p.bmp").toPath()))
            .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals('B', b.get(0));
        assertEquals('M', b.get(1));
        // Each row holds 5 pixels of 3 bytes, which is 15 bytes padded to 16, a multiple of 4.
        // Three rows make 48 bytes, and with the 54-byte headers the file is 102 bytes.
        assertEquals(54 + 16 * 3, b.getInt(2));
        assertEquals(b.capacity(), b.getInt(2));
        assertEquals(54, b.getInt(10));
        assertEquals(40, b.getInt(14));
        assertEquals(5, b.getInt(18));
        assertEquals(3, b.getInt(22));
        assertEquals(1, b.getShort(26));
        assertEquals(24, b.getShort(28));
        assertEquals(0, b.getInt(30));
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 5; x++) {
                // A positive height means rows are stored bottom-up, so y = 0 sits in the last
                // stored row at 54 + 32. Each pixel is stored as blue, green, red, so p + 2 holds
                // red.
                int p = 54 + (2 - y) * 16 + x * 3;
                int rgb = (b.get(p + 2) & 255) << 16 | (b.get(p + 1) & 255) << 8 | b.get(p) & 255;
                assertEquals(img.getRGB(x, y) & 0xFFFFFF, rgb);
            }
    }
}
