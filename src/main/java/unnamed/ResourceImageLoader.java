/*
 * Rebuilds images from scrambled bundled resources. The bytes are read from /res/<id>.dat, the
 * end-swap also used by FileImageLoader is undone, and four fixed bytes are added before the data
 * and four after it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceImageLoader
{
  public final Image loadImage(int resourceId, int size)
  {
    try
    {
      // size must be the exact stored length; a shorter resource makes readFully throw an
      // EOFException, and the method returns null.
      byte[] data = new byte[size];
      DataInputStream dis;
      (dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/res/").append(String.valueOf(resourceId)).append(".dat").toString()))).readFully(data, 0, size);
      dis.close();
      int crypt;
      
      if (size < 100) {
        crypt = 10 + size % 10;
      } else if (size < 200) {
        crypt = 50 + size % 20;
      } else if (size < 300) {
        crypt = 80 + size % 20;
      } else {
        crypt = 100 + size % 50;
      }
      // the stored data has its first bytes swapped with its last ones
      for (int i = 0; i < crypt; i++) {
        byte b = data[i];
        data[i] = data[size - i - 1];
        data[size - i - 1] = b;
      }
      // the stored data lacks the PNG signature start and the IEND checksum
      byte[] newData = writePngHeader(new byte[data.length + 8]);
      for (int i = 0; i < data.length; i++) {
        newData[i + 4] = data[i];
      }
      return finishImage(newData);
    } catch (IOException ex) {
    }
    return null;
  }
  
  private static byte[] writePngHeader(byte[] buff) {
    buff[0] = -119;
    buff[1] = 80;
    buff[2] = 78;
    buff[3] = 71;
    
    return buff;
  }
  
  private static Image finishImage(byte[] buff) {
    buff[(buff.length - 4)] = -82;
    buff[(buff.length - 3)] = 66;
    
    buff[(buff.length - 2)] = 96;
    buff[(buff.length - 1)] = -126;
    
    return Image.createImage(buff, 0, buff.length);
  }
}
