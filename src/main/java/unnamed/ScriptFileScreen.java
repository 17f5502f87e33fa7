/*
 * Shows a form for a file URL and either saves an effect script to that file or loads one and
 * applies it to the editor image. showSaveForm keeps the script text and showLoadForm keeps the
 * fit size; commandAction then calls saveScript or loadScript with the entered path. Loading
 * decodes the bytes with readScript, splits the text between the braces into tokens with
 * parseEffects, and replaces ImageEditorCanvas.currentImage with the result of applyEffects.
 */
package unnamed;

import Main.EMMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

public final class ScriptFileScreen implements CommandListener
{
  /**
   * Holds the effect tokens of the last parsed script, each starting with '&'; parseEffects clears
   * the list before filling it.
   */
  public static Vector tokens = new Vector();
  
  public int fitWidth;
  public int fitHeight;
  

  public static Image previewImage;
  
  private Form form;
  /**
   * The rotation steps of the script being applied; each load starts again from 0.
   */
  private static int rotationOffset = 0;
  public Displayable returnScreen;
  private TextField pathField;
  public String content;
  /**
   * Prefills both forms and is taken from the text field on every save or load, so the form offers
   * the last used path next time.
   */
  public String filePath = "file:///c:/other/EM_Script.ems";
  
  public Command backCommand = new Command("Назад", Command.BACK, 1);
  public Command saveCommand = new Command("Сохранить", Command.OK, 2);
  public Command loadCommand = new Command("Загрузить", Command.OK, 2);
  
  public ScriptFileScreen(Displayable prevDisplayable) {
    returnScreen = prevDisplayable;
  }
  
  public final void showSaveForm(String script)
  {
    content = script;
    
    form = new Form("Сохранить");
    
    pathField = new TextField(
      "Сохранить как", filePath, 250, 0);
    
    form.addCommand(backCommand);
    form.addCommand(saveCommand);
    form.append(pathField);
    form.setCommandListener(this);
    
    EMMidlet.midlet.dsp.setCurrent(form);
  }
  
  public final void showLoadForm(int previewWidth, int previewHeight)
  {
    fitWidth = previewWidth;
    fitHeight = previewHeight;
    
    form = new Form("Загрузить");
    
    pathField = new TextField(
      "Открыть", filePath, 250, 0);
    
    form.addCommand(backCommand);
    form.addCommand(loadCommand);
    form.append(pathField);
    form.setCommandListener(this);
    
    EMMidlet.midlet.dsp.setCurrent(form);
  }
  

  private static Image applyEffects(Image image, String script, int width, int height)
  {
    int begin = 0;
    int end = 0;
    
    // A script without the EMS prefix leaves the image, tokens and rotationOffset untouched.
    if (!script.startsWith("EMS")) {
      return image;
    }
    // begin lands two characters past the last '{' and end one character before the last '}', so
    // one character is dropped on each side. In "EMS{ &lr0&ud0 }", begin is 5, end is 13 and the
    // effects text is "&lr0&ud0". With no braces, both stay 0 and no token is parsed.
    for (int i = 0; i < script.length(); i++) {
      if (script.charAt(i) == '{') begin = i + 2;
      if (script.charAt(i) == '}') end = i - 1;
    }
    parseEffects(script.substring(begin, end));
    rotationOffset = 0;
    // Tokens apply in script order, each to the previous result; rotation steps are only summed
    // here and applied once at the end. Unknown tokens are ignored.
    for (int ex = 0; ex < tokens.size(); ex++) {
      if (tokens.elementAt(ex).equals("&r2+")) rotationOffset += 2;
      if (tokens.elementAt(ex).equals("&r2-")) rotationOffset -= 2;
      // A portrait image gets 10 more pixels of height; otherwise the height is scaled by (width +
      // 10) / width, so a 200 by 100 image gives 100 * 210 / 200 = 105.
      if (tokens.elementAt(ex).equals("&sc+")) {
        if (image.getHeight() > image.getWidth()) {
          image = ImageEffects.resizeImage(image, 0, image.getHeight() + 10);
        }
        else
          image = ImageEffects.resizeImage(image, 0, image.getHeight() * (image.getWidth() + 10) / image.getWidth());
      }
      if (tokens.elementAt(ex).equals("&sc-")) {
        if (image.getHeight() > image.getWidth()) {
          image = ImageEffects.resizeImage(image, 0, image.getHeight() - 10);
        } else {
          image = ImageEffects.resizeImage(image, 0, image.getHeight() * (image.getWidth() - 10) / image.getWidth());
        }
      }
      if (tokens.elementAt(ex).equals("&vp0"))
      {

        // A portrait image takes the full fit height; other images take the height that matches
        // the fit width at the same ratio, so 400 by 200 fitted to width 240 gives 200 * 240 / 400
        // = 120. Square images use the second branch.
        if (image.getHeight() > image.getWidth())
        {

          image = ImageEffects.resizeImage(image, 0, height);

        }
        else
        {

          image = ImageEffects.resizeImage(image, 0, image.getHeight() * width / image.getWidth());
        }
      }
      if (tokens.elementAt(ex).equals("&lr0"))
      {
        // TRANS_MIRROR_ROT180 below is a mirror plus a 180° rotation,
        // which flips top to bottom.
        image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
      }
      if (tokens.elementAt(ex).equals("&ud0"))
      {
        image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR_ROT180);
      }
      if (tokens.elementAt(ex).equals("&eo1")) image = ImageEffects.applyPixelEffect(image, 0);
      if (tokens.elementAt(ex).equals("&ez3")) image = ImageEffects.applyPixelEffect(image, 2);
      if (tokens.elementAt(ex).equals("&el4")) image = ImageEffects.applyPixelEffect(image, 3);
      if (tokens.elementAt(ex).equals("&es5")) image = ImageEffects.applyPixelEffect(image, 4);
      if (tokens.elementAt(ex).equals("&er6")) image = ImageEffects.applyPixelEffect(image, 5);
      if (tokens.elementAt(ex).equals("&ei7")) image = ImageEffects.applyPixelEffect(image, 6);
      if (tokens.elementAt(ex).equals("&ec8")) image = ImageEffects.applyPixelEffect(image, 7);
      if (tokens.elementAt(ex).equals("&ep9")) image = ImageEffects.applyPixelEffect(image, 8);
      if (tokens.elementAt(ex).equals("&na1")) image = ImageEffects.applyPixelEffect(image, 1);
      if (tokens.elementAt(ex).equals("&nr2")) image = ImageEffects.invertChannels(image, false, true, false, false);
      if (tokens.elementAt(ex).equals("&ng3")) image = ImageEffects.invertChannels(image, false, false, true, false);
      if (tokens.elementAt(ex).equals("&nb4")) image = ImageEffects.invertChannels(image, false, false, false, true);
      if (tokens.elementAt(ex).equals("&e10")) { image = ImageEffects.applyPixelEffect(image, 9);
      }
    }
    // Steps that cancel, such as &r2+ followed by &r2-, skip rotateImage altogether.
    if (rotationOffset == 0) {
      return image;
    }
    return ImageEffects.rotateImage(image, rotationOffset);
  }
  
  private static void parseEffects(String effects) {
    // Splits on '&': each non-empty run between separators becomes a token with '&' put back in
    // front, so "&lr0&&ud0" yields "&lr0" and "&ud0". Spaces are kept, so "&lr0 " matches no
    // effect.
    tokens.removeAllElements();
    int length = effects.length();
    String buffer = "";
    for (int i = 0; i < length; i++) {
      char ch;
      if ((ch = effects.charAt(i)) == '&') {
        if (buffer.length() > 0) {
          tokens.addElement(new StringBuffer().append("&").append(buffer).toString());
          buffer = "";
        }
      } else {
        buffer = new StringBuffer().append(buffer).append(String.valueOf(ch)).toString();
      }
    }
    if (buffer.length() > 0) {
      tokens.addElement(new StringBuffer().append("&").append(buffer).toString());
    }
  }
  
  private static void writeScript(String script, DataOutputStream stream)
  {
    try
    {
      // The array has one spare element that stays 0, so every saved file ends with a zero byte.
      byte[] data = new byte[script.length() + 1];
      
      // Cyrillic characters are stored as single Windows-1251 bytes
      for (int i = 0; i < data.length - 1; i++) {
        char ch;
        // Characters above U+00FF are shifted down by 848, so 'А' (1040) becomes 192 and 'я'
        // (1103) becomes 255. Lower characters keep their code as a byte.
        if ((ch = script.charAt(i)) > 'ÿ') {
          data[i] = ((byte)(ch - 848));
        } else {
          data[i] = ((byte)ch);
        }
      }
      stream.write(data, 0, data.length);

    }
    catch (IOException ex)
    {

      ex.printStackTrace();
    }
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    // The screen returns to returnScreen only when saving or loading succeeds; after an I/O error
    // the form stays up.
    if (command == loadCommand) {
      filePath = pathField.getString();
      loadScript(filePath);
    }
    
    if (command == saveCommand) {
      filePath = pathField.getString();
      saveScript(filePath, content);
    }
    if (command == backCommand) {
      EMMidlet.midlet.dsp.setCurrent(returnScreen);
    }
  }
  
  private void loadScript(String path) {
    FileConnection fc = null;
    try {
      DataInputStream dis;
      dis = (fc = (FileConnection)Connector.open(path)).openDataInputStream();
      
      ImageEditorCanvas.currentImage = applyEffects(ImageEditorCanvas.currentImage, 
        readScript(dis), 
        fitWidth, 
        fitHeight);
      
      dis.close();
      fc.close();
      

      EMMidlet.midlet.dsp.setCurrent(returnScreen);
    } catch (IOException ex) {
      ex.printStackTrace();
      try { if (fc != null) fc.close(); } catch (IOException exc) {}
    }
  }
  
  private void saveScript(String path, String script) {
    FileConnection fc = null;
    try {
      // An existing file is deleted so that create can succeed. An existing directory is left in
      // place, and create then fails into the catch block.
      if (((fc = (FileConnection)Connector.open(path)).exists()) && !(fc.isDirectory())) {
        fc.delete();
      }
      fc.create();
      DataOutputStream dos = fc.openDataOutputStream();
      writeScript(script, dos);
      dos.close();
      fc.close();
      

      EMMidlet.midlet.dsp.setCurrent(returnScreen);
    } catch (IOException ex) {
      ex.printStackTrace();
      try { if (fc != null) fc.close(); } catch (IOException exc) {}
    }
  }
  
  private static String readScript(DataInputStream stream) {
    StringBuffer buffer = new StringBuffer();
    int i = 0;
    try {
      // Windows-1251 Cyrillic bytes are mapped back to Unicode
      while ((i = stream.read()) != -1) {
        // Bytes 192 to 255 become U+0410 to U+044F, which reverses writeScript; any other byte,
        // including 128 to 191, becomes the character with the same code. A read error returns the
        // text read so far.
        buffer.append((char)(i >= 192 && i <= 255 ? i + 848 : i));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return buffer.toString();
  }
}
