/*
 * Reads images and directory listings from the device file system. loadImage first decodes the
 * file as it is. If that fails, loadReversedImage reads the whole file, swaps its leading and
 * trailing bytes back and decodes the result. loadStatus records which route was taken. scaleImage
 * resizes an image by nearest-neighbour sampling of its ARGB pixels through scalePixels.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public final class FileImageLoader
{
  /**
   * Holds the whole file as restored by the last fallback load, and it stays filled after that
   * load returns.
   */
  public static byte[] fileBytes;
  private static Enumeration fileEnumerator;
  private static FileConnection currentFile;
  /**
   * Set to '0' after a direct decode and to '*' once the fallback was tried, whether or not the
   * fallback produced an image.
   */
  public static char loadStatus = '0';
  
  public static Vector listDirectory(String path) {
    Vector files = new Vector();
    try {
      if ("/".equals(path)) {
        fileEnumerator = FileSystemRegistry.listRoots();
      } else {
        currentFile = (FileConnection)Connector.open(
          new StringBuffer().append("file://").append(path).toString(), Connector.READ);
        fileEnumerator = currentFile.list();
      }
      while (fileEnumerator.hasMoreElements()) {
        files.addElement(fileEnumerator.nextElement());
      }
      if (currentFile != null) { currentFile.close();
      }
    } catch (IOException ex) {
      try { if (currentFile != null) currentFile.close(); } catch (IOException exc) {}
    }
    return files;
  }
  
  public static Image loadImage(String dir, String file) {
    Image result = null;
    FileConnection fc = null;
    InputStream in = null;
    try {
      loadStatus = '0';
      result = Image.createImage(
        in = (fc = (FileConnection)Connector.open(
        new StringBuffer().append("file://").append(dir).append(file).toString(), Connector.READ)).openInputStream());
      

      in.close();
      fc.close();
    } catch (Exception ex) {
      loadStatus = '*';
      // The file is closed before the fallback opens it again.
      try { if (in != null) in.close(); if (fc != null) fc.close(); } catch (IOException exc) {}
      result = loadReversedImage(dir, file);
    }
    return result;
  }
  
  private static Image loadReversedImage(String directory, String fileName) {
    Image result = null;
    try
    {
      currentFile = (FileConnection)Connector.open(
        new StringBuffer().append("file://").append(directory).append(fileName).toString(), Connector.READ);
      
      int size = (int)currentFile.fileSize();
      fileBytes = new byte[size];
      DataInputStream dis;
      (dis = currentFile.openDataInputStream()).readFully(fileBytes, 0, size);
      
      dis.close();
      currentFile.close();
      int crypt;
      // The swap count grows with the file size: 150 bytes give 50 + 150 % 20 = 60, and 1000 bytes
      // give 100 + 1000 % 50 = 100. ResourceImageLoader uses the same table.
      if (size < 100) {
        crypt = 10 + size % 10;
      } else if (size < 200) {
        crypt = 50 + size % 20;
      } else if (size < 300) {
        crypt = 80 + size % 20;
      } else {
        crypt = 100 + size % 50;
      }
      // swap the first bytes back with the last ones
      for (int i = 0; i < crypt; i++) {
        byte b = fileBytes[i];
        fileBytes[i] = fileBytes[(size - i - 1)];
        fileBytes[(size - i - 1)] = b;
      }
      
      result = Image.createImage(fileBytes, 0, size);
    }
    catch (Exception ex) {}
    // Any failure, including a file shorter than the swap count, returns null.
    return result;
  }
  
  private static int[] scalePixels(int[] rgbData, int width, int height, int newWidth, int newHeight)
  {
    int[] result = new int[newWidth * newHeight];
    
    for (int y = 0; y < newHeight; y++) {
      // Uses nearest-neighbour sampling; for example, shrinking width 100 to 50 maps x = 10 to
      // source column 10 * 100 / 50 = 20.
      int row = y * height / newHeight;
      
      for (int x = 0; x < newWidth; x++) {
        int col = x * width / newWidth;
        result[(newWidth * y + x)] = rgbData[(width * row + col)];
      }
    }
    return result;
  }
  
  public static Image scaleImage(Image sourceImage, int newWidth, int newHeight) {
    int[] pixels = new int[sourceImage.getWidth() * sourceImage.getHeight()];
    sourceImage.getRGB(pixels, 0, sourceImage.getWidth(), 0, 0, sourceImage
      .getWidth(), sourceImage.getHeight());
    
    // processAlpha true keeps the transparency that getRGB read.
    return 
      Image.createRGBImage(scalePixels(pixels, sourceImage
      .getWidth(), sourceImage.getHeight(), newWidth, newHeight), 
      newWidth, newHeight, true);
  }
}
