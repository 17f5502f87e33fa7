/*
 * Saves a 300x200 ARGB picture as PNG under a new name. Decoding that file must give exactly the
 * pixels of the editor's current image, alpha included.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PngSaveTest {
    @Test
    public void savedPngDecodesToSamePixels() throws Exception {
        int w = 300, h = 200;
        BufferedImage src = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                src.setRGB(x, y, (x * 7 + y) % 256 << 24 | x % 256 << 16 | y << 8 | (x ^ y) & 255);
        Phone.open(src, "pic.png");
        SaveImageForm form = Phone.saveForm(2);
        assertTrue(form.fileNameField.getString().endsWith("pic.png"));
        // Renaming writes a separate out.png, leaving the opened pic.png as it was.
        form.fileNameField.setString(form.fileNameField.getString().replace("pic.png", "out.png"));
        Phone.command("Ok");

        Image saved = Image.createImage(new FileInputStream(new File(Phone.root(), "out.png")));
        // The reference is the editor's in-memory image, not src.
        Image current = ImageEditorCanvas.currentImage;
        assertEquals(current.getWidth(), saved.getWidth());
        assertEquals(current.getHeight(), saved.getHeight());
        int n = w * h;
        int[] a = new int[n], b = new int[n];
        current.getRGB(a, 0, w, 0, 0, w, h);
        saved.getRGB(b, 0, w, 0, 0, w, h);
        assertArrayEquals(a, b);
    }
}
