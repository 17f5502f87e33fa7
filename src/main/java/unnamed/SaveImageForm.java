package unnamed;

import Main.EMMidlet;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

// ═══════════════════════════════════════════════════════════════════════════════
//  SaveImageForm
// ═══════════════════════════════════════════════════════════════════════════════

public final class SaveImageForm extends Form implements CommandListener, ItemStateListener
{
    public Displayable returnScreen;
    public String baseDir;
    /**
     * Parsed only for jpg and gif. Other formats leave the last parsed value in place, initially
     * 0.
     */
    public int quality;
    public TextField fileNameField;
    public TextField qualityField;
    public TextField animFileField;
    public ChoiceGroup formatChoice;
    public Image image;
    public FileExporter animation;
    public String targetUrl;
    
    

    public SaveImageForm(Displayable returnScreen, Image image)
    {
        super("Сохранить изображение как:");
        this.returnScreen = returnScreen;
        this.image = image;
        this.baseDir = EMMidlet.browser.currentPath;
        this.deleteAll();
        this.append(this.image);
        // The default name is the current directory plus the editor file name, with the text after
        // its last dot replaced by jpg. The file name must contain a dot, or substring throws.
        this.fileNameField = new TextField("Сохранить", this.baseDir + ImageEditorCanvas.fileName.substring(0, ImageEditorCanvas.fileName.lastIndexOf('.')) + ".jpg", 512, 0);
        // The limit is two characters, so the quality entered is 0 to 99.
        this.qualityField = new TextField("Качество:", "80", 2, TextField.NUMERIC);
        // The order of the appends fixes indices 0 to 3, which
        // commandAction and itemStateChanged switch on.
        this.formatChoice = new ChoiceGroup("Тип", Choice.EXCLUSIVE);
        this.formatChoice.append("*.jpg", null);
        this.formatChoice.append("*.bmp", null);
        this.formatChoice.append("*.png", null);
        this.formatChoice.append("*.gif", null);
        this.append(this.fileNameField);
        this.append(this.formatChoice);
        this.append(this.qualityField);
        this.setCommandListener(this);
        this.setItemStateListener(this);
        this.addCommand(new Command("Отмена", Command.BACK, 2));
        this.addCommand(new Command("Ok", Command.OK, 1));
    }

    public SaveImageForm(Displayable returnScreen, FileExporter animation)
    {
        super("Сохранить анимацию как:");
        this.returnScreen = returnScreen;
        this.animation = animation;
        this.baseDir = EMMidlet.browser.currentPath;
        this.deleteAll();
        // Same default-name rule as the image form, with the gif extension.
        this.animFileField = new TextField("Сохранить", this.baseDir + ImageEditorCanvas.fileName.substring(0, ImageEditorCanvas.fileName.lastIndexOf('.')) + ".gif", 512, 0);
        this.append(this.animFileField);
        this.setCommandListener(this);
        this.addCommand(new Command("Отмена", Command.BACK, 2));
        this.addCommand(new Command("Ok", Command.OK, 1));
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Animation mode is recognised by animFileField, which the image constructor leaves null.
        // OK in that mode saves through FileExporter and returns to returnScreen without checking
        // the outcome.
        if ((command.getCommandType() == Command.OK) && (this.animFileField != null))
        {
            FileExporter.save("file://" + this.animFileField.getString());
            EMMidlet.midlet.dsp.setCurrent(this.returnScreen);
            return;
        }
        // Cancel returns to returnScreen in either mode.
        if (command.getCommandType() == Command.BACK)
        {
            EMMidlet.midlet.dsp.setCurrent(this.returnScreen);
            return;
        }
        if ((command.getCommandType() == Command.OK) && (this.fileNameField != null))
        {
            this.targetUrl = this.fileNameField.getString();
            // Only jpg and gif show the quality field. There an empty field throws
            // NumberFormatException out of this handler, and the form stays shown.
            if (this.formatChoice.getSelectedIndex() == 0 || this.formatChoice.getSelectedIndex() == 3)
            {
                this.quality = Integer.parseInt(this.qualityField.getString());
            }
            // The field holds a plain path, so the file URL scheme is added before any save method
            // opens it.
            this.targetUrl = "file://" + this.targetUrl;
            switch (this.formatChoice.getSelectedIndex())
            {
                // Each branch returns to returnScreen after its save call. The save methods report
                // errors only by printing them or not at all, so the screen changes either way.
                case 0:
                    SaveImageForm.saveJpeg(this.image, this.quality, this.targetUrl);
                    EMMidlet.midlet.dsp.setCurrent(this.returnScreen);
                    return;
                case 1:
                    SaveImageForm.saveBmp(this.image, this.targetUrl);
                    EMMidlet.midlet.dsp.setCurrent(this.returnScreen);
                    return;
                case 2:
                    SaveImageForm.savePng(this.image, this.targetUrl);
                    EMMidlet.midlet.dsp.setCurrent(this.returnScreen);
                    return;
                case 3:
                    this.saveGif(this.image, this.quality, this.targetUrl);
                    EMMidlet.midlet.dsp.setCurrent(this.returnScreen);
                    return;
                default:
                    return;
            }
        }
    }

    private static void saveJpeg(Image image, int quality, String targetUrl)
    {
        FileConnection fileConnection = null;
        try
        {
            fileConnection = (FileConnection) Connector.open(targetUrl);
            // An existing file is deleted and recreated, so no old bytes remain past the new end.
            if (fileConnection.exists())
            {
                fileConnection.delete();
            }
            fileConnection.create();
            OutputStream output = fileConnection.openDataOutputStream();
            // Only the constructor call is made, and the stream is flushed and closed as soon as
            // it returns.
            new JpegEncoder(image, quality, output);
            output.flush();
            output.close();
            fileConnection.close();
            System.gc();
        }
        catch (Exception error)
        {
            error.printStackTrace();
            // On failure the connection is closed, and any error from close is ignored.
            try { if (fileConnection != null) fileConnection.close(); } catch (Exception e) {}
        }
    }

    private static void saveBmp(Image image, String targetUrl)
    {
        try
        {
            // BmpWriter takes the URL directly, and any exception is only printed.
            BmpWriter.write(image, targetUrl);
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
    }

    private static void savePng(Image image, String targetUrl)
    {
        FileConnection fileConnection = null;
        byte[] pngData = null;
        try
        {
            // Encoding runs before the file is opened. An exception here is ignored and leaves
            // pngData null.
            pngData = PngEncoder.encode(image);
        }
        catch (Exception e)
        {
        }
        // Any failure while opening or writing the file ends the method without a message.
        try
        {
            fileConnection = (FileConnection) Connector.open(targetUrl);
            if (fileConnection.exists())
            {
                fileConnection.delete();
            }
            fileConnection.create();
            OutputStream output = fileConnection.openOutputStream();
            output.write(pngData);
            if (output != null)
            {
                output.close();
            }
            if (fileConnection != null)
            {
                fileConnection.close();
            }
        }
        catch (Exception error)
        {
            return;
        }
    }

    private void saveGif(Image image, int quality, String url)
    {
        // Replaces the animation field with a new FileExporter, although the calls that follow are
        // static. start receives quality and -1, one writeImage call adds a single frame, and save
        // writes it to url.
        this.animation = new FileExporter();
        FileExporter.start(quality, -1);
        FileExporter.writeImage(image);
        FileExporter.save(url);
    }

    // ── ItemStateListener ─────────────────────────────────────────────────────

    public final void itemStateChanged(Item item)
    {
        // Any format change rebuilds the items with a new name field carrying the matching
        // extension, so a name the user typed is replaced. The path is read again from the browser
        // rather than from baseDir. Only jpg and gif get the quality field back, and since it is
        // the same object, its text is kept.
        if (item == this.formatChoice)
        {
            switch (this.formatChoice.getSelectedIndex())
            {
                case 0:
                    this.deleteAll();
                    this.append(this.image);
                    this.fileNameField = new TextField("Сохранить", EMMidlet.browser.currentPath + ImageEditorCanvas.fileName.substring(0, ImageEditorCanvas.fileName.lastIndexOf('.')) + ".jpg", 512, 0);
                    this.append(this.fileNameField);
                    this.append(this.formatChoice);
                    this.append(this.qualityField);
                    return;
                case 1:
                    this.deleteAll();
                    this.append(this.image);
                    this.fileNameField = new TextField("Сохранить", EMMidlet.browser.currentPath + ImageEditorCanvas.fileName.substring(0, ImageEditorCanvas.fileName.lastIndexOf('.')) + ".bmp", 512, 0);
                    this.append(this.fileNameField);
                    this.append(this.formatChoice);
                    return;
                case 2:
                    this.deleteAll();
                    this.append(this.image);
                    this.fileNameField = new TextField("Сохранить", EMMidlet.browser.currentPath + ImageEditorCanvas.fileName.substring(0, ImageEditorCanvas.fileName.lastIndexOf('.')) + ".png", 512, 0);
                    this.append(this.fileNameField);
                    this.append(this.formatChoice);
                    return;
                case 3:
                    this.deleteAll();
                    this.append(this.image);
                    this.fileNameField = new TextField("Сохранить", EMMidlet.browser.currentPath + ImageEditorCanvas.fileName.substring(0, ImageEditorCanvas.fileName.lastIndexOf('.')) + ".gif", 512, 0);
                    this.append(this.fileNameField);
                    this.append(this.formatChoice);
                    this.append(this.qualityField);
                    return;
                default:
                    return;
            }
        }
    }
}
