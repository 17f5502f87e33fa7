/*
 * Opens a 37x21 gradient picture and puts a 5x5 JPEG at pic.jpg first. It then saves in format 0
 * and checks that the editor screen comes back. The decoded file must have the source's size, with
 * each channel within 40 of the source.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class JpegSaveTest {
    @Test
    public void savedJpgReplacesExistingFileAndDecodesWithSameSizeAndNearColours() throws Exception {
        // Odd size, so the right and bottom blocks are partial.
        int w = 37, h = 21;
        BufferedImage png = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                png.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | (x < w / 2 ? 40 : 200));
        Phone.open(png, "pic.png");
        // A file of the offered name is already there; saving replaces it.
        ImageIO.write(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB), "jpg", new File(Phone.root(), "pic.jpg"));
        Phone.saveForm(0);
        Phone.command("Ok");
        assertTrue(Phone.current() instanceof ImageEditorCanvas);
        Image img = Image.createImage(new FileInputStream(new File(Phone.root(), "pic.jpg")));
        // A width of 37 rather than 5 shows the planted file was overwritten.
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < w * h; i++)
            for (int s = 0; s < 24; s += 8) {
                int want = png.getRGB(i % w, i / w) >> s & 255, got = px[i] >> s & 255;
                // JPEG is lossy, so the test allows a tolerance instead of exact equality.
                assertTrue(i + ": " + want + " vs " + got, Math.abs(want - got) < 40);
            }
    }
}
