package unnamed;

import Main.EMMidlet;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the MIDlet in-process in MicroEmulator and sends it a user's keys and commands. */
public final class Phone {
    public static File home;

    /** A new phone: user.home at a new temporary folder whose c/ root holds the test's pictures, the MIDlet's statics as a new VM has them. */
    public static File newHome() throws IOException {
        SettingsStore.firstStart = true;
        SettingsStore.debugMode = false;
        EMMidlet.path = null;
        home = File.createTempFile("phone", "");
        home.delete();
        new File(home, ".microemulator/filesystem/c").mkdirs();
        System.setProperty("user.home", home.getPath());
        return root();
    }

    public static File root() {
        return new File(home, ".microemulator/filesystem/c");
    }

    public static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** A new phone whose c/ holds only this picture as a PNG; the browser opens it in the editor. */
    public static void open(BufferedImage picture, String name) throws Exception {
        ImageIO.write(picture, "png", new File(newHome(), name));
        start();
        keys(-5, -5);
    }

    /** The editor's "Сохранить все", with the format (0 jpg, 1 bmp, 2 png, 3 gif) chosen as a user's change of "Тип" does. */
    public static SaveImageForm saveForm(int format) throws Exception {
        keys(-6, -2, -2, -2, -2, -2, -2, -5);
        SaveImageForm form = (SaveImageForm) current();
        if (format != 0) {
            form.formatChoice.setSelectedIndex(format, true);
            form.itemStateChanged(form.formatChoice);
        }
        return form;
    }

    public static void start() throws Exception {
        EMMidlet old = EMMidlet.midlet;
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
            "--appclassloader", "system", "Main.EMMidlet"});
        for (int i = 0; i < 100 && (EMMidlet.browser == null || EMMidlet.browser.midlet == old); i++) Thread.sleep(50);
        settle();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return EMMidlet.midlet.dsp.getCurrent();
    }

    public static void settle() throws InterruptedException {
        Thread.sleep(300);
    }

    public static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    public static void keys(int... codes) throws InterruptedException {
        for (int code : codes) key(code);
    }

    /** Fires the current screen's command with this label, as its soft key does. */
    public static void command(String label) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, screen);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }
}
