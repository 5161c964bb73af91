package smx.ftp;

/**
 * Stand-in for the tracker library's FtpException: an FTP operation failed.
 */
public class FtpException extends Exception {

  public FtpException(String message) {
    super(message);
  }
}
