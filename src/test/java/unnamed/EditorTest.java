/*
 * Tests the image editor through the running MIDlet. Each test puts one picture in c/ and opens it
 * from the browser, drives the canvas menus with keys and commands, and then checks
 * ImageEditorCanvas.currentImage, the save form and the canvas scriptText. Test pictures are
 * written with ImageIO, and a file is reached by its position in c.list(). Pixels are read with
 * getRGB and masked to RGB. Expected colours are traced from the flat BASE colour, so each effect
 * test checks one pixel far from the grey SPOT.
 */
package unnamed;

import static org.junit.Assert.*;

import Main.EMMidlet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The editor's jobs, driven by keys and commands on the running MIDlet (176x220 screen). */
public class EditorTest {
    /**
     * BASE is (200,100,30) and SPOT is grey 128.
     */
    static final int BASE = 0xC8641E, SPOT = 0x808080;
    /**
     * Home folder c/, created by open unless the test made it first.
     */
    File c;
    /**
     * Canvas shown once the picture is open.
     */
    ImageEditorCanvas cv;

    /** A w x h PNG: a red/green gradient, or BASE with one grey SPOT pixel at (3,3). */
    static BufferedImage picture(int w, int h, boolean gradient) {
        // In the gradient, red equals x and green equals y, so a pixel value tells its own
        // position.
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) b.setRGB(x, y, gradient ? x << 16 | y << 8 : x == 3 && y == 3 ? SPOT : BASE);
        return b;
    }

    static byte[] png(BufferedImage b) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(b, "png", o);
        return o.toByteArray();
    }

    /**
     * open presses down this many times, relying on the browser listing c/ in the same order.
     */
    int index(String name) {
        return Arrays.asList(c.list()).indexOf(name);
    }

    /** Starts the phone with the picture in c/ and opens it from the browser. */
    void open(String name, byte[] data) throws Exception {
        // Keeps a folder the test filled beforehand, as the fallback test does with its GIF.
        if (c == null) c = Phone.newHome();
        Phone.write(new File(c, name), data);
        Phone.start();
        Phone.key(-5);
        for (int i = 0; i < index(name); i++) Phone.key(-2);
        Phone.key(-5);
        cv = (ImageEditorCanvas) Phone.current();
    }

    static Image cur() {
        return ImageEditorCanvas.currentImage;
    }

    static int px(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    static int[] rgb(Image img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] p = new int[w * h];
        img.getRGB(p, 0, w, 0, 0, w, h);
        return p;
    }

    static void at(int x, int y, int expected) {
        assertEquals(Integer.toHexString(expected), Integer.toHexString(px(cur(), x, y)));
    }

    /** Main menu "Сохранить текущ": returns the top-left pixel of the saved view and cancels. */
    int view() throws Exception {
        // Picks the eighth main-menu item. The saved image has the canvas width, so its top-left
        // pixel shows where the view starts.
        Phone.keys(-6, -2, -2, -2, -2, -2, -2, -2, -5);
        SaveImageForm f = (SaveImageForm) Phone.current();
        assertEquals(cv.getWidth(), f.image.getWidth());
        Phone.command("Отмена");
        assertSame(cv, Phone.current());
        return px(f.image, 0, 0);
    }

    @Test
    public void viewerPansThroughFallbackAndSavesTheView() throws Exception {
        byte[] d = png(picture(240, 255, true));
        // The count k of bytes swapped between both ends depends on the length. For n = 250, k =
        // 80 + 250 % 20 = 90. The swap breaks the PNG signature and trailing chunks, and the
        // loader then reports '*'.
        int n = d.length, k = n < 100 ? 10 + n % 10 : n < 200 ? 50 + n % 20 : n < 300 ? 80 + n % 20 : 100 + n % 50;
        for (int i = 0; i < k; i++) { byte t = d[i]; d[i] = d[n - 1 - i]; d[n - 1 - i] = t; }
        c = Phone.newHome();
        ImageIO.write(picture(8, 8, false), "gif", new File(c, "t.gif"));
        open("s.png", d);
        assertEquals('*', FileImageLoader.loadStatus);
        Phone.keys('9', '7');                                 // frame keys do nothing on a still picture
        Phone.key('#');                                       // info bar on: "*  s.png"
        assertTrue(SettingsStore.debugMode);
        Phone.keys('6', '8');
        // Through the gradient, 42 << 16 | 27 << 8 means the view's top-left is pixel (42,27).
        assertEquals(42 << 16 | 27 << 8, view());
        Phone.keys('5', '4', '2');
        // After '5', '4', '2' the view's top-left is pixel (22,7).
        assertEquals(22 << 16 | 7 << 8, view());
        Phone.key('#');
        assertFalse(SettingsStore.debugMode);
        Phone.key(-7);
        assertSame(EMMidlet.browser, Phone.current());
        // a GIF goes to the animation editor, which must not keep the last file's '*'
        Phone.keys(index("t.gif") > index("s.png") ? -2 : -1, -5);
        assertEquals('0', FileImageLoader.loadStatus);
    }

    @Test
    public void renderMenu() throws Exception {
        open("r.png", png(picture(40, 20, true)));
        Phone.keys(-6, -5, -2, -5, -2, -5, -2, -5);          // Рендер: rotate >, rotate <, enlarge
        // Enlarging scales by 1.25, so 40x20 becomes 50x25, and shrinking takes it back to 40x20.
        assertEquals(50, cur().getWidth());
        assertEquals(25, cur().getHeight());
        Phone.keys(-2, -5);                                   // shrink
        assertEquals(40, cur().getWidth());
        assertEquals(20, cur().getHeight());
        int[] a = rgb(cur());
        Phone.keys(-2, -2, -5);                               // flip horizontal
        // a[39] is the last pixel of the top row; a horizontal flip moves it to (0,0).
        assertEquals(a[39] & 0xFFFFFF, px(cur(), 0, 0));
        int[] b = rgb(cur());
        Phone.keys(-2, -5);                                   // flip vertical
        // b[19 * 40] starts the bottom row of the 40-wide image; a vertical flip moves it to
        // (0,0).
        assertEquals(b[19 * 40] & 0xFFFFFF, px(cur(), 0, 0));
        Phone.keys(-1, -1, -5);                               // fit to screen closes the menu
        // Fitting 40x20 to the 176 width keeps the 2:1 ratio, giving a height of 88.
        assertEquals(176, cur().getWidth());
        assertEquals(88, cur().getHeight());
        // The script holds one code per step in order: &r2+ and &r2- for the rotations, &sc+ and
        // &sc- for enlarge and shrink, &lr0 and &ud0 for the flips, and &vp0 for the fit.
        assertTrue(cv.scriptText.endsWith("{\n&r2+&r2-&sc+&sc-&lr0&ud0&vp0"));
        Phone.keys(-6, '4', -2, -2, -5);                      // undo the fit
        assertEquals(40, cur().getWidth());
        Phone.keys(-1, -1, -5, -2, -2, -2, -5);               // enlarge from the restored size
        // Getting 50 here shows the undo restored the 40 width that enlarging scales from.
        assertEquals(50, cur().getWidth());
        int[] enlarged = rgb(cur());
        Phone.keys(-2, -2, -2, -5, -1, -1, -1, -1, -1, -5);   // flip horizontal, rotate >
        Phone.keys('4', -2, -2, -5);                          // undo turns the rotation back
        // Undoing the rotation drops its code, leaving the flip last.
        assertTrue(cv.scriptText.endsWith("&sc+&lr0"));
        Phone.keys(-2, -2, -2, -2, -5);                       // Сохранить все: nothing rotated
        // The net rotation is zero, so the saved image equals the current one.
        assertArrayEquals(rgb(cur()), rgb(((SaveImageForm) Phone.current()).image));
        Phone.command("Отмена");
        Phone.keys(-6, -2, -2, -5);                           // undo the flip
        assertArrayEquals(enlarged, rgb(cur()));
        Phone.key(-5);                                        // undo the enlarge
        assertEquals(40, cur().getWidth());
    }

    @Test
    public void effectsMenuAndUndoOfTheLastThree() throws Exception {
        open("e.png", png(picture(8, 8, false)));
        Phone.keys(-6, -2, -5, -2, -5);                       // Эффекты > grey
        // Grey is the plain mean: (200 + 100 + 30) / 3 = 110, or 0x6E. Darken then gives 90 and
        // lighten 110 again.
        at(6, 6, 0x6E6E6E);
        Phone.keys(-2, -2, -5);
        at(6, 6, 0x5A5A5A);                                   // darken
        Phone.keys(-2, -5);
        at(6, 6, 0x6E6E6E);                                   // lighten
        Phone.keys(-2, -5);
        // From grey 110, sepia gives (190,150,110).
        at(6, 6, 0xBE966E);                                   // sepia
        int spot = px(cur(), 3, 3);
        Phone.keys(-2, -5);                                   // smoothing blurs the spot only
        at(6, 6, 0xBE966E);
        assertNotEquals(spot, px(cur(), 3, 3));
        Phone.keys(-2, -5);
        at(6, 6, 0xBE966E);                                   // distortion
        Phone.keys(-2, -5);
        at(6, 6, 0xFFFFFF);                                   // black and white
        Phone.keys(-2, -5);
        at(6, 6, 0xE0E0E0);                                   // posterize
        Phone.keys(-2, -5);
        at(6, 6, 0x5E5E5E);                                   // solarize
        Phone.keys(-1, -1, -1, -1, -1, -1, -1, -1, -5, -2, -5);
        // Negative of solarized 94 is 255 - 94 = 161, or 0xA1. The next three items each flip only
        // one channel back to 94.
        at(6, 6, 0xA1A1A1);                                   // Негатив > negative
        Phone.keys(-2, -5);
        at(6, 6, 0x5EA1A1);                                   // invert R
        Phone.keys(-2, -5);
        at(6, 6, 0x5E5EA1);                                   // invert G
        Phone.keys(-2, -5);
        at(6, 6, 0x5E5E5E);                                   // invert B
        // Each effect adds its own code; these are the twelve applied so far.
        assertTrue(cv.scriptText.endsWith("{\n&eo1&ez3&el4&es5&er6&ei7&ec8&ep9&e10&na1&nr2&ng3&nb4"));
        Phone.keys('4', -2, -2, -5);                          // undo: before invert B
        at(6, 6, 0x5E5EA1);
        Phone.key(-5);
        at(6, 6, 0x5EA1A1);
        Phone.key(-5);
        at(6, 6, 0xA1A1A1);
        // Only three steps are kept, so a fourth undo leaves the negative in place.
        Phone.key(-5);                                        // only three are kept
        at(6, 6, 0xA1A1A1);
        // Each of the three undos removed the code of its step.
        assertTrue(cv.scriptText.endsWith("&e10&na1"));      // one command off for each image
    }

    /** Effects > Еще > item: returns its form (the canvas menu rests on "Еще"). */
    Form more(int item) throws Exception {
        // Selecting "Еще" opens a List. The item is picked and Ok shows that item's form.
        Phone.key(-5);
        List list = (List) Phone.current();
        list.setSelectedIndex(item, true);
        Phone.command("Ok");
        return (Form) Phone.current();
    }

    void previewAndOk(Form f, int x, int y, int expected) throws Exception {
        Phone.command("Просмотреть");
        // The form's first item shows the preview image.
        assertEquals(Integer.toHexString(expected), Integer.toHexString(px(((ImageItem) f.get(0)).getImage(), x, y)));
        Phone.command("Ok");
        assertSame(cv, Phone.current());
        at(x, y, expected);
    }

    @Test
    public void moreEffectsPreviewOkAndBack() throws Exception {
        open("m.png", png(picture(8, 8, false)));
        // Opens the effects list and moves down to "Еще".
        Phone.keys(-6, -2, -5, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2);
        Form f = more(2);                                     // hue +120: (200,100,30) -> (30,200,100)
        ((Gauge) f.get(1)).setValue(24);
        Phone.command("Просмотреть");
        // Going back after a preview must leave the canvas image unchanged.
        Phone.command("Назад");
        assertTrue(Phone.current() instanceof List);
        at(6, 6, BASE);
        Phone.command("Ok");
        previewAndOk(f, 6, 6, 0x1DC864);
        // Grey has no hue, so the spot stays 128.
        at(3, 3, SPOT);                                       // grey keeps its colour
        f = more(0);                                          // replace the grey spot by red
        ((TextField) f.get(1)).setString("808080");
        ((TextField) f.get(2)).setString("FFFF0000");
        // The replacement colour is given as ARGB, so the spot becomes opaque red.
        previewAndOk(f, 3, 3, 0xFF0000);
        f = more(1);                                          // saturation 0: grey
        ((Gauge) f.get(1)).setValue(0);
        // Red (255,0,0) loses its saturation to 255 / 3 = 85.
        previewAndOk(f, 3, 3, 0x555555);
        // Text fields 1 to 9 are the 3x3 cells, so fields 2 and 5 are the cell above and the
        // centre.
        f = more(3);                                          // matrix: mean of a pixel and the one above
        ((TextField) f.get(2)).setString("1");
        ((TextField) f.get(5)).setString("1");
        // After the hue step BASE was (29,200,100), and saturation 0 turned it into mean 109. At
        // (3,4) the result is (109 + 85) / 2 = 97, or 0x61. At (4,3) both pixels are 109.
        previewAndOk(f, 3, 4, 0x616161);
        at(4, 3, 0x6D6D6D);
        Phone.key(-5);
        // -5 reopens the list and Назад leaves it for the canvas.
        Phone.command("Назад");
        assertSame(cv, Phone.current());
    }

    @Test
    public void moreEffectsKeepTheFormOnBadInputAndClampTheMatrix() throws Exception {
        open("k.png", png(picture(8, 8, false)));
        Phone.keys(-6, -2, -5, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2);
        Form f = more(0);
        ((TextField) f.get(1)).setString("80");               // too few digits
        Phone.command("Просмотреть");
        // A malformed colour keeps the form showing instead of applying it.
        Phone.command("Ok");
        assertSame(f, Phone.current());
        Phone.command("Назад");
        // The first Назад returns to the list, the second to the canvas.
        Phone.command("Назад");
        f = more(3);
        ((TextField) f.get(5)).setString("");                 // an empty cell
        Phone.command("Просмотреть");
        Phone.command("Ok");
        assertSame(f, Phone.current());
        String[] sharpen = {"0", "-1", "0", "-1", "5", "-1", "0", "-1", "0"};
        for (int i = 0; i < 9; i++) ((TextField) f.get(i + 1)).setString(sharpen[i]);
        // At the spot 5 * 128 minus four BASE neighbours gives red 640 - 800 = -160, which is
        // clamped to 0. Green is 640 - 400 = 240, and blue 640 - 120 = 520, clamped to 255. The
        // result is 0x00F0FF.
        previewAndOk(f, 3, 3, 0x00F0FF);                      // grey 128 among BASE: each channel kept in 0..255
    }

    /**
     * Types the script path into the form's first field, presses the command and expects the
     * canvas back.
     */
    void script(String command) throws Exception {
        ((TextField) ((Form) Phone.current()).get(0)).setString("file:///c/s.ems");
        Phone.command(command);
        assertSame(cv, Phone.current());
    }

    @Test
    public void scriptSavedTwiceLoadsOntoTheOriginal() throws Exception {
        open("p.png", png(picture(8, 8, false)));
        // Applies grey, then goes to the script-saving item.
        Phone.keys(-6, -2, -5, -2, -5, '4', -2, -2, -2, -2, -5);     // grey, Сохранить скрипт
        script("Сохранить");
        Phone.keys(-1, -1, -1, -5, -2, -2, -2, -5, '4', -2, -2, -2, -2, -5); // darken, save over it
        script("Сохранить");
        String text = new String(Files.readAllBytes(new File(c, "s.ems").toPath()), "ISO-8859-1");
        // The second save replaced the file; it holds grey and darken as &eo1&ez3 between the
        // header and EOS, ending in a NUL. ISO-8859-1 maps each byte to one char.
        assertEquals("EMS\n//EffectMasterScript v1\n{\n&eo1&ez3\n}\nEOS\0", text);
        int[] done = rgb(cur());
        // Two undos return to the picture as opened.
        Phone.keys(-1, -1, -5, -5);                           // undo twice: the original
        at(6, 6, BASE);
        Phone.keys(-2, -2, -2, -5);                           // Открыть скрипт
        script("Загрузить");
        // Loading replays both commands onto the current image, giving the same pixels as before.
        assertArrayEquals(done, rgb(cur()));
        // The load counts as one undo step.
        Phone.keys(-1, -1, -1, -5);                           // the load is undone too
        at(6, 6, BASE);
        String turn = "EMS\n{\n";
        // Forty-five &r2+ commands make the 90 degree turn, so one &r2+ is 2 degrees.
        for (int i = 0; i < 45; i++) turn += "&r2+";
        Phone.write(new File(c, "s.ems"), (turn + "\n}\nEOS").getBytes());
        Image before = cur();
        Phone.keys(-2, -2, -2, -5);                           // a script of a 90 degree turn, loaded twice
        script("Загрузить");
        Phone.key(-5);
        script("Загрузить");
        // Two loads turn the picture twice, matching two 90 degree rotations of the start image.
        assertArrayEquals(rgb(ImageEffects.rotateImage(ImageEffects.rotateImage(before, 90), 90)), rgb(cur()));
    }

    @Test
    public void saveFormShowsTheRotatedImageAndFollowsTheFormat() throws Exception {
        open("a.png", png(picture(16, 16, true)));
        Phone.keys(-6, -5, -2, -5, '4', -2, -2, -2, -2, -2, -2, -5); // rotate >, Сохранить все
        SaveImageForm f = (SaveImageForm) Phone.current();
        // Rotate > leaves currentImage as it is; the save form shows it turned by 2.
        assertArrayEquals(rgb(ImageEffects.rotateImage(cur(), 2)), rgb(f.image));
        // The default name swaps the .png ending for .jpg, and the form has four items.
        assertEquals("/c/a.jpg", f.fileNameField.getString());
        assertEquals(4, f.size());
        f.formatChoice.setSelectedIndex(2, true);
        // MIDP does not notify the listener of changes made from code, so the test calls it
        // directly.
        f.itemStateChanged(f.formatChoice);
        assertEquals("/c/a.png", f.fileNameField.getString());
        // Choosing png renames the file and drops the quality item.
        assertEquals(3, f.size());                            // no quality for png
        Phone.command("Отмена");
        assertSame(cv, Phone.current());
    }
}
