/*
 * Encodes a series of images with GifEncoder into an in-memory byte buffer and then writes that
 * buffer out as one file. start creates the buffer and the encoder, each setDelay and writeImage
 * call feeds the encoder one frame, and save finishes the stream and copies the bytes to the file.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Holds one export session in static fields, so start must come before setDelay, writeImage and
 * save.
 */
public final class FileExporter
{
  private static ByteArrayOutputStream buffer = null;
  private static GifEncoder writer = null;
  
  public static void start(int quality, int loopCount) {
	buffer = new ByteArrayOutputStream();
	writer = new GifEncoder();
    writer.begin(buffer);
    writer.setSampleFactor(quality);
    writer.loopCount = loopCount;
  }
  
  public static void setDelay(int delay) {
    writer.setDelay(delay);
  }
  
  public static int writeImage(Image image) {
    // Returns 1 or -1, the same status codes that save returns.
    return writer.writeImage(image) ? 1 : -1;
  }
  
  public static int save(String imgFile) {
    writer.finish();
    // After this point, setDelay and writeImage throw a NullPointerException until start runs
    // again.
    writer = null;
    int status;
    FileConnection fc = null;
    OutputStream out = null;
    try {
      // An existing file is deleted first because create fails on a file that already exists.
      if ((fc = (FileConnection)Connector.open(imgFile)).exists()) {
        fc.delete();
      }
      fc.create();
      (out = fc.openOutputStream()).write(buffer.toByteArray());
      out.flush();
      out.close();
      fc.close();
      status = 1;
    } catch (Exception ex) {
      status = -1;
      try { if (out != null) out.close(); } catch (Exception exc) {}
      try { if (fc != null) fc.close(); } catch (Exception exc) {}
    }
    try { buffer.close(); } catch (Exception exc) {}

    buffer = null;
    System.gc();
    return status;
  }
}
