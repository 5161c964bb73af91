/*
 * Runs a fixed sequence of numbered commands through a FirmwareLoaderThread bound to a Tracker
 * that keeps files under the second argument's folder. It prints each reply's exception slot and
 * data slot, then the transferred checksum. Each command's reply is awaited before the next is
 * sent, so replies pair with commands one to one.
 */
package smx.tracker.appskeystone.firmwareloader;

import java.io.File;
import java.util.Arrays;

import smx.tracker.DataTag;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.Tracker;

/**
 * Loads IMAGE into the stand-in tracker, which keeps it under STORAGE.
 * Usage: FirmwareLoaderExample IMAGE STORAGE
 */
public class FirmwareLoaderExample {

  public static void main(String [] args) throws Exception {
    Tracker trk = new Tracker(new File(args[1]));
    FirmwareLoaderThread loader = new FirmwareLoaderThread(trk);
    DataTag [] ipTag = { new DataTagUnsigned32("system.communications.ip_address.value") };
    // Each row is a command number and its argument: the image path goes with 2, a tag array with
    // 4 and the integer 1 with 7.
    Object [][] commands = {
      { Integer.valueOf(1), null },
      { Integer.valueOf(8), null },
      { Integer.valueOf(2), args[0] },
      { Integer.valueOf(3), null },
      { Integer.valueOf(7), Integer.valueOf(1) },
      { Integer.valueOf(4), ipTag },
      { Integer.valueOf(18), null } };

    for ( int i = 0; i < commands.length; i++ ) {
      loader.sendCommand(commands[i]);
      Object [] result = loader.receiveResponse();
      // Command 4 answers with an array, one value per tag.
      Object data = result[1] instanceof Object[] ? Arrays.asList((Object [])result[1]) : result[1];
      System.out.println("command " + commands[i][0] + ": exception " +
          (result[0] == null ? "none" : result[0]) + ", data " + data);
    }
    System.out.println("transferred checksum: " + loader.getTransferredChecksum());
    trk.close();
  }
}
