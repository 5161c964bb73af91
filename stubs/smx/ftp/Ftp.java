package smx.ftp;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Stand-in for the tracker library's FTP client. It hands the work on to
 * Commons Net's FTPClient; every IOException becomes an FtpException.
 */
public class Ftp {

  // ==========================================
  // Instance Fields
  // ==========================================

  private FTPClient client = new FTPClient();
  // Volatile, since sendAbort() runs on another thread than the transfer.
  private volatile OutputStream out = null;

  public void connect(String host, String user, String password) throws FtpException {
    try {
      client.connect(host, FTP.DEFAULT_PORT);
      if ( !client.login(user, password) ) {
        throw new FtpException(client.getReplyString());
      }
      client.setFileType(FTP.BINARY_FILE_TYPE);
      client.enterLocalPassiveMode();
    }
    catch ( IOException e ) {
      throw new FtpException(e.toString());
    }
  }

  public void sendStart(String path) throws FtpException {
    try {
      out = client.storeFileStream(path);
    }
    catch ( IOException e ) {
      throw new FtpException(e.toString());
    }
    if ( out == null ) {
      throw new FtpException(client.getReplyString());
    }
  }

  public void sendBuffer(byte [] buffer) throws FtpException {
    try {
      out.write(buffer);
    }
    catch ( IOException e ) {
      throw new FtpException(e.toString());
    }
  }

  /**
   * Ends the transfer and waits at most timeout ms (0: no limit) for the
   * server's reply.
   */
  public void sendEnd(int timeout) throws FtpException {
    if ( timeout < 0 || out == null ) {
      throw new FtpException("no transfer to end, or a negative timeout");
    }
    try {
      out.close();
      out = null;
      client.setSoTimeout(timeout);
      if ( !client.completePendingCommand() ) {
        throw new FtpException(client.getReplyString());
      }
    }
    catch ( IOException e ) {
      throw new FtpException(e.toString());
    }
  }

  public void sendEnd() throws FtpException {
    sendEnd(0);
  }

  /**
   * Closing the data stream first fails a transfer in progress; the server
   * answers ABOR only after that stream ends.
   */
  public void sendAbort() throws FtpException {
    try {
      if ( out != null ) {
        out.close();
      }
      client.abort();
    }
    catch ( IOException e ) {
      throw new FtpException(e.toString());
    }
  }

  public void disconnect() throws FtpException {
    try {
      client.logout();
      client.disconnect();
    }
    catch ( IOException e ) {
      throw new FtpException(e.toString());
    }
  }
}
