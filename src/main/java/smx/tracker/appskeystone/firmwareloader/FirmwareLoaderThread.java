/*
 * Runs firmware upload steps on a background daemon thread, driven by numbered commands that
 * callers pass through sendCommand and answer with receiveResponse. Each command comes back as a
 * two-slot array, with any exception in slot 0 and any data in slot 1. A typical sequence is 1 to
 * connect over FTP, 2 to stream the image, 3 to finish the remote write, and 18 to release the
 * tracker and disconnect. Commands 2 and 3 need the FTP client that only a successful command 1
 * creates. The shutdown method can be called from another thread to abort the current step, and it
 * coordinates with command 18 through ftpAbortLock.
 */
package smx.tracker.appskeystone.firmwareloader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.tracker.DataTag;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.InterfaceBusyException;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;
import smx.tracker.appskeystone.utility.SafeResourceBundle;
import smx.utility.ThreadComm;

/**
 * This thread is responsible for performing the FW upload work, so that
 * the file transfer and flash operations run apart from the caller.
 */
public class FirmwareLoaderThread implements Runnable {

  SafeResourceBundle res = SafeResourceBundle.getBundle("smx.tracker.appskeystone.firmwareloader.FirmwareLoaderRes", Locale.getDefault());

  // ==========================================
  // Constants
  // ==========================================
  
  private static final int FILE_XFER_BUFFER_SIZE = 1024;

  // ==========================================
  // Instance Fields
  // ==========================================

  private ThreadComm command = new ThreadComm();
  private ThreadComm response = new ThreadComm();
  private Ftp ftpClient = null;
  private Tracker trk = null;
  private boolean oldBlocking = false;
  private boolean shutdownThread = false;
  /**
   * Holds 1 when no abort is running and 0 while shutdown is aborting, so command 18 knows whether
   * it must wait before disconnecting.
   */
  private int [] ftpAbortLock = new int[1];
  /**
   * Read by shutdown from the caller's thread to choose between aborting a tracker read and
   * aborting the FTP transfer.
   */
  private int currentCmd;
  
  /*
   * Sum of all bytes of the transferred fw image.
   */
  private int transferredChecksum = 0;
  
  // ==========================================
  // Constructor(s)
  // ==========================================

  public FirmwareLoaderThread(Tracker trk) {
    Thread thread = new Thread(this, "Firmware Loader Thread");
    // Daemon, so a thread blocked waiting for its next command does not keep the JVM alive.
    thread.setDaemon(true);
    this.trk = trk;
    ftpAbortLock[0] = 1;
    this.transferredChecksum = 0;
    thread.start();
  }

  /**
   * Synchronized so that commands from several callers are handed to the channel one at a time.
   */
  public synchronized void sendCommand(Object [] data) {
    try {
      command.send(data);
    } catch(IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null if the channel fails, so callers must handle a null response as well as an
   * exception in slot 0.
   */
  public Object[] receiveResponse() {
    try {
      return response.receive();
    } catch(IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  public void run() {
    Object [] received = null;
    Object [] result = null;
    int command = 0;

    while(shutdownThread == false) {
      try {
        received = this.command.receive();

        command = ((Integer)received[0]).intValue();
        // Slot 0 carries a failure and slot 1 carries data; both start null, so a successful
        // command with no data sends back two nulls.
        result = new Object[2];
        result[0] = null;
        result[1] = null;

        currentCmd = command;
        switch(command) {
          
          case 1: {

            // An exception will be thrown if the ftp connection
            // cannot be reached for any reason.
            DataTag [] dt = new DataTag[1];
            Object [] retval = null;

            // Turn off tracker result timeouts
            oldBlocking = trk.getBlocking();
            // The previous blocking mode is saved so that command 18 can restore it after the
            // upload.
            if ( oldBlocking == false ) {
              trk.setBlocking( true );
            }

            setExclusiveAccess();
            
            ftpClient = new Ftp();

            dt[0] = new DataTagUnsigned32("system.communications.ip_address.value");
            retval = trk.readOneTimeData( dt );
            // The tracker reports its address as one unsigned 32-bit value, which is turned into
            // dotted text here.
            String ipAddress = getIpAddress( retval );
            
            try {
              ftpClient.connect(ipAddress, "factory", "<FTP_PASSWORD>");
            }
            catch ( FtpException fe ) {
               ftpClient = null;
               fe.printStackTrace();
               // Rethrown so the outer handler puts it into slot 0, leaving ftpClient null so that
               // later transfer commands cannot use a half-open connection.
               throw fe;
            }
            break;
          }
          case 2: {
            transferFile(received[1].toString());
            break;
          }
          case 3: {
            writeFile();
            break;
          }
          case 4: {
            // Reads tracker data; a failed read is returned as the
            // exception in the response.
            DataTag [] dt = (DataTag [])received[1];
            try {
              result[1] = trk.readOneTimeData( dt );
            }
            catch ( TrackerException te ) {
              result[0] = te;
              te.printStackTrace();
            }
            break;
          }
          case 7: {
            /* The verify firmware command makes the tracker
             * calculate the checksum of the image at the given location.
             */
            int flashLocation = ((Integer)received[1]).intValue();
            try {
              // Allows up to 180000 ms, which is three minutes, for the tracker to finish.
              trk.command("verify_firmware " + flashLocation, 180000);
            }
            catch ( TrackerException te ) {
              result[0] = te;
            }
            break;
          }
          case 8: {
            /* Clears the firmware storage on the tracker.
             */
            try {
              trk.command("clear_firmware storage", 180000);
            }
            catch ( TrackerException te ) {
              result[0] = te;
            }
            break;
          }
          case 18: {
            shutdownThread = true;
            try {
            /* Turn back on any tracker result timeout */
              clearExclusiveAccess();
              // Restoring is done first and disconnecting is done in finally, so the FTP link is
              // closed even when releasing access or resetting blocking fails.
              trk.setBlocking( oldBlocking );
            }
            finally {
              if ( null != ftpClient ) {
                synchronized (ftpAbortLock) {

                  /* We need to wait until a ftp transaction in progress
                   * has either finished or been aborted before we can
                   * disconnect.
                   */
                  if ( ftpAbortLock[0] == 0 ) {
                    /* shutdown() notifies this thread after the
                     * abort sequence has been completed.
                     */
                    ftpAbortLock.wait();
                  }
                }
                ftpClient.disconnect();
                ftpClient = null;
              }
            }
            break;
          }
        } // End of switch statement

      } 
      catch (Exception e) {
          System.out.println("Exception thrown in firmware loader thread");
        e.printStackTrace();
        // Any failure in a command, including a bad cast of the command's arguments, is returned
        // to the caller rather than ending the loop.
        result[0] = e;
      }

      try {
        response.send(result);
      } 
      catch(IOException e) {
        e.printStackTrace();
      }
    }
  }

  private String getIpAddress( Object [] dtValues ) {
    // Worked example: 0xC0A80001 fills bytes from the end as 0x01, 0x00, 0xA8, 0xC0, so the most
    // significant octet comes first.
    long value = ((Long) dtValues[0]).longValue();
    byte [] bytes = new byte [4];

    for ( int i = 0; i < bytes.length ; i++ ) {
        bytes[3 - i] = ((byte)(value & 0xff));
        value >>= 8;
    }

    int [] uBytes = new int[4];
    String [] ipByte = new String[4];
    String ipAddress = null;

    for ( int i = 0; i < 4 ; i++ ) {
        uBytes[i] = bytes[i];
        if (uBytes[i] < 0) {
          uBytes[i] += 256;
        }
        ipByte[i] = Integer.toString( uBytes[i]);
    }

    ipAddress = ipByte[0] + "." + ipByte[1] + "." + ipByte[2] + "." + ipByte[3];

    return ipAddress;
  }

  private void transferFile(String fullpath) throws Exception {
    FileInputStream fileIn = null;
    
    // We'll write all contents of the file to the socket.
    try {
      fileIn = new FileInputStream(fullpath);

      ftpClient.sendStart( "\\admin\\image.bin" );

      // The size reported by available() decides the chunking; for 2500 bytes that gives two full
      // 1024-byte sends and one 452-byte remainder.
      int remainingDataLength = fileIn.available();
      int nFullBuffers = remainingDataLength / FILE_XFER_BUFFER_SIZE;

      if ( nFullBuffers > 0 ) {
        byte [] xferBuffer = new byte[FILE_XFER_BUFFER_SIZE];
        for ( int i = 0; i < nFullBuffers ; i++ ) {
          int nRead = fileIn.read(xferBuffer);
          if ( nRead > 0 ) {
            for ( int nIndex = 0; nIndex < nRead; nIndex++ ) {
              // Adds each byte as an unsigned value from 0 to 255; the total is only reset in the
              // constructor, so it keeps growing over repeated transfers and wraps around in int
              // arithmetic.
              this.transferredChecksum += (xferBuffer[nIndex] & 0xff);
            }
          }
          ftpClient.sendBuffer(xferBuffer);
        }
      }
      int remainder = remainingDataLength % FILE_XFER_BUFFER_SIZE;
      if ( remainder > 0 ) {
        byte [] remainderBuffer = new byte[remainder];
        int nRead = fileIn.read(remainderBuffer);
        if ( nRead > 0 ) {
          for ( int nIndex = 0; nIndex < nRead; nIndex++ ) {
            this.transferredChecksum += (remainderBuffer[nIndex] & 0xff);
          }
        }
        ftpClient.sendBuffer(remainderBuffer);
      }
    }
    catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
    finally {
      // The input stream is closed whether or not the transfer fails, and a failure to close is
      // printed rather than hiding the transfer's own exception.
      try {
        if ( fileIn != null ) {
          fileIn.close();
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void writeFile() throws Exception {
    try {
      try {
        // This operation may take some time depending on conditions of
        // receiving and writing and closing of file on the remote machine.
        ftpClient.sendEnd(1800000);  // wait 30 minutes
      } catch(NoSuchMethodError nsme) {
    	System.err.println( "FrmwrLoaderThread caught the method error : " + nsme.toString() );
      	// Used when the Ftp class in use has no sendEnd overload that takes a timeout, so there is
      	// no time limit on this path.
      	ftpClient.sendEnd(); // fallback for back compatibility.
      }
    }
    catch ( FtpException fe ) {
      fe.printStackTrace();
      throw fe;
    }
  }

  public void shutdown() {

    synchronized (ftpAbortLock) {
      // Marks an abort as in progress before anything is sent, so a concurrent command 18 waits
      // instead of disconnecting.
      ftpAbortLock[0] = 0;
    }

    try {
      // Command 4 is a tracker read with no FTP traffic, so the tracker itself is aborted instead.
      if ( currentCmd == 4 ) {
        trk.abort();
      }
      else {
        if ( null != ftpClient ) {
          ftpClient.sendAbort();
        }
      }
    }
    catch (FtpException e) {
        e.printStackTrace();
    }
    finally {
      synchronized (ftpAbortLock) {
        ftpAbortLock[0] = 1;
        // Always resets to 1 and wakes a command 18 that is waiting, even when the abort failed.
        ftpAbortLock.notifyAll();
      }
    }
  }
  
  private void setExclusiveAccess() throws TrackerException {
    int nAttempt = 0;
    
    // Tries up to 10 times while the interface is busy, sleeping 100 ms between tries, which is
    // about one second in all.
    while ( nAttempt < 10 ) {
      try {
        trk.setExclusiveAccess();
        break;
      } 
      catch ( InterfaceBusyException ibe ) {
        try {
          Thread.sleep( 100 );
        }
        catch (InterruptedException ie) {
          // do nothing
        }
        nAttempt++;
        continue;
      }
    }
    if ( 10 == nAttempt ) {
      // One last try after the retries run out, and this time a busy interface or any other
      // failure is passed on to the caller.
      trk.setExclusiveAccess();
    }
  }
  
  private void clearExclusiveAccess() throws TrackerException {
    trk.clearExclusiveAccess();
  }
  
  /**
   * Sum of all bytes read for uploads since construction, for comparison with the tracker's own
   * verify result.
   */
  public int getTransferredChecksum() {
    return this.transferredChecksum;
  }
}
