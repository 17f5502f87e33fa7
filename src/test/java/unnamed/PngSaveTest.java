package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PngSaveTest {
    @Test
    public void savedPngDecodesToSamePixels() throws Exception {
        File c = Phone.newHome();
        int w = 300, h = 200;
        BufferedImage src = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                src.setRGB(x, y, (x * 7 + y) % 256 << 24 | x % 256 << 16 | y << 8 | (x ^ y) & 255);
        ImageIO.write(src, "png", new File(c, "pic.png"));
        Phone.start();
        Phone.keys(-5, -2, -5);
        Phone.key(-6);
        for (int i = 0; i < 6; i++) Phone.key(-2);
        Phone.key(-5);
        SaveImageForm form = (SaveImageForm) Phone.current();
        ChoiceGroup choice = form.formatChoice;
        choice.setSelectedIndex(2, true);
        form.itemStateChanged(choice);
        assertTrue(form.fileNameField.getString().endsWith("pic.png"));
        form.fileNameField.setString(form.fileNameField.getString().replace("pic.png", "out.png"));
        Phone.command("Ok");

        Image saved = Image.createImage(new FileInputStream(new File(c, "out.png")));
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
