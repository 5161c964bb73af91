package smx.tracker;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the laser tracker device. Its FTP server (Apache FtpServer)
 * listens on the loopback address and stores the firmware image under the
 * given storage folder; its commands only check and clear that image.
 */
public class Tracker {

  // ==========================================
  // Constants
  // ==========================================

  private static final String IP_ADDRESS_TAG = "system.communications.ip_address.value";

  // ==========================================
  // Instance Fields
  // ==========================================

  private FtpServer server = null;
  private File image = null;
  private boolean blocking = false;
  private boolean exclusive = false;

  public Tracker(File storage) throws Exception {
    // The loader writes \admin\image.bin, which the server maps to storage/admin/image.bin.
    new File(storage, "admin").mkdirs();
    image = new File(storage, "admin/image.bin");

    FtpServerFactory serverFactory = new FtpServerFactory();
    ListenerFactory listenerFactory = new ListenerFactory();
    listenerFactory.setServerAddress(InetAddress.getLoopbackAddress().getHostAddress());
    listenerFactory.setPort(21);
    serverFactory.addListener("default", listenerFactory.createListener());

    BaseUser user = new BaseUser();
    user.setName("factory");
    user.setPassword("<FTP_PASSWORD>");
    user.setHomeDirectory(storage.getAbsolutePath());
    List authorities = new ArrayList();
    authorities.add(new WritePermission());
    user.setAuthorities(authorities);
    serverFactory.getUserManager().save(user);

    server = serverFactory.createServer();
    server.start();
  }

  public void close() {
    server.stop();
  }

  public boolean getBlocking() {
    return blocking;
  }

  public void setBlocking(boolean blocking) {
    this.blocking = blocking;
  }

  public synchronized void setExclusiveAccess() throws TrackerException {
    if ( exclusive ) {
      throw new InterfaceBusyException("exclusive access is already held");
    }
    exclusive = true;
  }

  public synchronized void clearExclusiveAccess() throws TrackerException {
    exclusive = false;
  }

  /**
   * Returns one value per tag. The IP address comes packed into a Long,
   * most significant byte first.
   */
  public Object [] readOneTimeData(DataTag [] tags) throws TrackerException {
    long packed = 0;
    byte [] address = InetAddress.getLoopbackAddress().getAddress();
    for ( int b = 0; b < address.length; b++ ) {
      packed = (packed << 8) | (address[b] & 0xff);
    }
    Object [] values = new Object[tags.length];
    for ( int i = 0; i < tags.length; i++ ) {
      if ( !IP_ADDRESS_TAG.equals(tags[i].name) ) {
        throw new TrackerException("unknown data tag: " + tags[i].name);
      }
      values[i] = Long.valueOf(packed);
    }
    return values;
  }

  public void command(String cmd, int timeout) throws TrackerException {
    if ( cmd.startsWith("verify_firmware ") ) {
      if ( !image.isFile() ) {
        throw new TrackerException("no firmware image to verify");
      }
    }
    else if ( cmd.equals("clear_firmware storage") ) {
      image.delete();
    }
    else {
      throw new TrackerException("unknown command: " + cmd);
    }
  }

  /**
   * Nothing on the stand-in runs long enough to abort.
   */
  public void abort() {
  }
}
