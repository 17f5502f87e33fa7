/*
 * Drives the file browser with key codes on a fresh home folder and follows currentPath. In these
 * tests -5 opens the selected entry, -7 goes up a level, -1 and -2 move the selection, -6 opens
 * the menu and '#' toggles full screen. Other checks cover wrap-around at both ends of a list, the
 * about form, and the folder being resumed after exit. An empty folder or an unreadable picture
 * must leave the browser showing.
 */
package unnamed;

import static org.junit.Assert.*;

import Main.EMMidlet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class BrowserTest {
    @Test
    public void startListsRootsThenBrowsesFoldersFirstWithWrapAround() throws Exception {
        // After this, c/ lists the folder x first, then a.txt and b.txt.
        File c = Phone.newHome();
        Phone.write(new File(c, "a.txt"), new byte[] {1});
        Phone.write(new File(c, "b.txt"), new byte[] {1});
        new File(c, "x").mkdirs();
        Phone.start();
        FileBrowser browser = EMMidlet.browser;
        assertSame(browser, Phone.current());
        assertEquals("/", browser.currentPath);
        Phone.key(-5);
        assertEquals("/c/", browser.currentPath);
        Phone.key(-5);
        assertEquals("folders come first", "/c/x/", browser.currentPath);
        Phone.key(-7);
        // Starting on x, three moves down pass a.txt and b.txt and wrap back to x. Here '8' (56)
        // acts as a second down key and '5' opens the entry.
        Phone.keys(-2, 56, -2, '5');
        assertEquals("down wraps to the top", "/c/x/", browser.currentPath);
        Phone.key(-7);
        Phone.keys(-1, -5);
        assertEquals("up wraps to a file, which does not open", "/c/", browser.currentPath);
        // '2' (50) acts as up: from b.txt, '2' and then -1 reach x, which -5 opens.
        Phone.keys(50, -1, -5);
        assertEquals("/c/x/", browser.currentPath);
        Phone.keys(-7, -7);
        assertEquals("/", browser.currentPath);
        // The browser starts in full screen, so the first '#' turns it off.
        Phone.key('#');
        assertFalse(browser.fullScreen);
        Phone.key('#');
        assertTrue(browser.fullScreen);
    }

    @Test
    public void menuShowsAboutAndExitKeepsTheFolderForTheNextStart() throws Exception {
        File c = Phone.newHome();
        new File(c, "x").mkdirs();
        Phone.start();
        // Opens /c/, then the menu, and picks its second item, the about form.
        Phone.keys(-5, -6, -2, -5);
        assertTrue(Phone.current() instanceof Form);
        Phone.command("Назад");
        assertSame(EMMidlet.browser, Phone.current());
        // The fourth menu item exits; the following start must find /c/ again.
        Phone.keys(-6, -2, -2, -2, -5);
        Phone.start();
        assertEquals("/c/", EMMidlet.browser.currentPath);
    }

    @Test
    public void selectInAnEmptyFolderOrOnAnUnreadablePictureKeepsTheBrowserGoing() throws Exception {
        File c = Phone.newHome();
        new File(c, "a").mkdirs();
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", gif);
        // The GIF is cut to 30 bytes, and the .png file holds plain text, so neither decodes.
        Phone.write(new File(c, "cut.gif"), Arrays.copyOf(gif.toByteArray(), 30));
        Phone.write(new File(c, "text.png"), "not a picture".getBytes());
        Phone.start();
        FileBrowser browser = EMMidlet.browser;
        // a is the only folder, so the second -5 enters it.
        Phone.keys(-5, -5);
        assertEquals("/c/a/", browser.currentPath);
        Phone.keys(-5, '5', -6, -5);                          // select, 5 and Открыть in the empty folder
        Phone.key(-7);
        assertEquals("/c/", browser.currentPath);
        Phone.keys(-2, -5, -2, -5);                           // both files fail to load
        assertSame(browser, Phone.current());
        Phone.key(-7);
        assertEquals("/", browser.currentPath);
    }
}
