/*
 * Persists the start flag, EMMidlet.path and the debug flag in a record store. loadSettings opens
 * the store and leaves it open; saveSettings writes the values and closes the store. Saving
 * therefore does nothing unless loadSettings ran after the last save.
 */
package unnamed;

import Main.EMMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record 1 of the "EffectsMaster" store holds firstStart, path (as UTF) and debugMode, read back
 * in that same order.
 */
public final class SettingsStore
{
  private static RecordStore store;
  public static boolean firstStart = true;
  public static boolean debugMode = false;
  
  public static void saveSettings() {
    if (store != null) {
      byte[] data = null;
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos;
        (dos = new DataOutputStream(baos)).writeBoolean(firstStart);
        dos.writeUTF(EMMidlet.path);
        dos.writeBoolean(debugMode);
        dos.flush();
        data = baos.toByteArray();
        dos.close();
        
        // On a fresh store, record 1 does not exist yet, so setRecord throws and addRecord creates
        // it as the first record, which gets ID 1.
        store.setRecord(1, data, 0, data.length);
      } catch (InvalidRecordIDException ina) {
        try {
          store.addRecord(data, 0, data.length);
        } catch (RecordStoreException rsex) {}
      } catch (Exception ex) {}
    }
    // This check is separate so that the store still closes when the write failed, for example
    // when a null path makes writeUTF throw.
    if (store != null) {
      try {
        store.closeRecordStore();
        store = null;
      } catch (RecordStoreException ex) {}
    }
  }
  
  public static void loadSettings() {
    try {
      store = RecordStore.openRecordStore("EffectsMaster", true);
    } catch (RecordStoreException ex) {
      store = null;
    }
    if (store != null) {
      try {
        DataInputStream dis;
        // If record 1 is missing or unreadable, the fields keep their current values, apart from
        // any values read before the failure.
        firstStart = (dis = new DataInputStream(new ByteArrayInputStream(
          store.getRecord(1)))).readBoolean();
        EMMidlet.path = dis.readUTF();
        debugMode = dis.readBoolean();
        dis.close();
      } catch (Exception ex) {}
    }
  }
}
