/*
 * Checks that the editor's GIF save writes files that AnimatedImage reads back. The first test
 * opens a 40x30 picture of four vertical colour bands, saves it as one frame and checks every
 * channel of every pixel within 24 of the source. The second test records two frames, applying an
 * effect between them, and expects the first still red and the second grey-like. openPicture, read
 * and frame share the 40x30 size and the COLORS layout, so the expected colour of any pixel
 * follows from its column.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GifSaveTest {
    /**
     * One colour per 10-column band: x / 10 maps columns 0..39 to indexes 0..3.
     */
    static final int[] COLORS = {0xE01010, 0x10C020, 0x2030F0, 0xF0F0F0};

    // 40x30, four colour bands: too many pixels for the quantizer to sample every one.
    static void openPicture() throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++) img.setRGB(x, y, COLORS[x / 10]);
        Phone.open(img, "p.png");
    }

    static int[] frame(AnimatedImage gif, int i) {
        Image f = gif.getFrame(i);
        assertEquals(40, f.getWidth());
        assertEquals(30, f.getHeight());
        // 1200 is 40 * 30. A scan length of 40 makes the array row-major.
        int[] px = new int[1200];
        f.getRGB(px, 0, 40, 0, 0, 40, 30);
        return px;
    }

    static AnimatedImage read() throws Exception {
        AnimatedImage gif = new AnimatedImage();
        gif.load(new FileInputStream(new File(Phone.root(), "p.gif")));
        return gif;
    }

    @Test
    public void savedGifReadsBackNearOriginal() throws Exception {
        openPicture();
        Phone.saveForm(3);
        Phone.command("Ok");
        AnimatedImage gif = read();
        assertEquals(1, gif.frameCount);
        int[] px = frame(gif, 0);
        for (int i = 0; i < px.length; i++) {
            // i % 40 is the column and / 10 the band. For example, i = 75 is column 35, band 3, so
            // the expected colour is 0xF0F0F0.
            int want = COLORS[i % 40 / 10];
            // s takes the values 0, 8 and 16, for blue, green and red. The tolerance of 24 allows
            // for palette rounding.
            for (int s = 0; s < 24; s += 8)
                assertEquals("pixel " + i, want >> s & 255, px[i] >> s & 255, 24);
        }
    }

    @Test
    public void threeFramePressesWithEffectSaveTwoFrames() throws Exception {
        openPicture();
        Phone.key(-6);
        Phone.keys(-2, -2, -2, -5, -5);          // "Кадр" twice: start, first frame
        Phone.keys(-1, -1, -5, -2, -5, -3);      // "Эффекты" > "Обесцветить", back
        Phone.keys(-2, -2, -2, -5);              // "Кадр": second frame
        Phone.keys(-2, -2, -2, -5);              // "Сохранить все"
        Phone.command("Ok");
        AnimatedImage gif = read();
        assertEquals(2, gif.frameCount);
        // Pixel 0 lies in band 0, colour 0xE01010, which has red 224 and blue 16.
        int c = frame(gif, 0)[0], g = frame(gif, 1)[0];
        assertTrue((c >> 16 & 255) > 150 && (c & 255) < 100);
        // A grey pixel has equal red and blue, so frame 1 must match within 8.
        assertEquals(g >> 16 & 255, g & 255, 8);
    }
}
