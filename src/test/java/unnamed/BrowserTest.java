package unnamed;

import static org.junit.Assert.*;

import Main.EMMidlet;

import java.io.File;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class BrowserTest {
    @Test
    public void startListsRootsThenBrowsesFoldersFirstWithWrapAround() throws Exception {
        File c = Phone.newHome();
        Phone.write(new File(c, "a.txt"), new byte[] {1});
        Phone.write(new File(c, "b.txt"), new byte[] {1});
        new File(c, "x").mkdirs();
        Phone.start();
        FileBrowser browser = EMMidlet.cpu1;
        assertSame(browser, Phone.current());
        assertEquals("/", browser.currentPath);
        Phone.key(-5);
        assertEquals("/c/", browser.currentPath);
        Phone.key(-5);
        assertEquals("folders come first", "/c/x/", browser.currentPath);
        Phone.key(-7);
        Phone.keys(-2, 56, -2, '5');
        assertEquals("down wraps to the top", "/c/x/", browser.currentPath);
        Phone.key(-7);
        Phone.keys(-1, -5);
        assertEquals("up wraps to a file, which does not open", "/c/", browser.currentPath);
        Phone.keys(50, -1, -5);
        assertEquals("/c/x/", browser.currentPath);
        Phone.keys(-7, -7);
        assertEquals("/", browser.currentPath);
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
        Phone.keys(-5, -6, -2, -5);
        assertTrue(Phone.current() instanceof Form);
        Phone.command("Назад");
        assertSame(EMMidlet.cpu1, Phone.current());
        Phone.keys(-6, -2, -2, -2, -5);
        Phone.start();
        assertEquals("/c/", EMMidlet.cpu1.currentPath);
    }
}
