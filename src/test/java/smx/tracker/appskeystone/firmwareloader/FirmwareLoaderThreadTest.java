/*
 * Each test starts a Tracker with an FTP server on a temporary storage folder and a
 * FirmwareLoaderThread on it. It then drives the loader through call(), which sends one
 * command-and-argument pair and blocks for the reply. Slot 0 of a reply holds the exception, or
 * null on success, and slot 1 holds the data.
 */
package smx.tracker.appskeystone.firmwareloader;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import smx.ftp.FtpException;
import smx.tracker.DataTag;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.InterfaceBusyException;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;

/**
 * Drives FirmwareLoaderThread through its commands on the stand-in tracker.
 */
public class FirmwareLoaderThreadTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  // receiveResponse() waits with no limit, so every test gets one.
  @Rule public Timeout timeout = Timeout.seconds(120);

  private Tracker trk;
  private FirmwareLoaderThread loader;
  private File image;

  @Before
  public void setUp() throws Exception {
    File storage = folder.newFolder("storage");
    trk = new Tracker(storage);
    loader = new FirmwareLoaderThread(trk);
    // The FTP server puts the uploaded image at this path; tests read it back or poll its length.
    image = new File(storage, "admin/image.bin");
  }

  @After
  public void tearDown() {
    trk.close();
  }

  private Object [] call(int cmd, Object arg) {
    loader.sendCommand(new Object [] { Integer.valueOf(cmd), arg });
    return loader.receiveResponse();
  }

  /**
   * Runs commands 1, 2 and 3 in order and asserts each succeeds; the bytes go through a file
   * because command 2 takes a path.
   */
  private void upload(byte [] bytes) throws Exception {
    File file = folder.newFile("fw.bin");
    Files.write(file.toPath(), bytes);
    assertNull(call(1, null)[0]);
    assertNull(call(2, file.getPath())[0]);
    assertNull(call(3, null)[0]);
  }

  @Test
  public void uploadStoresImageAndSumsItsBytes() throws Exception {
    // Two full 1024-byte buffers and a 452-byte remainder.
    byte [] bytes = new byte[2500];
    new Random(7).nextBytes(bytes);
    upload(bytes);
    assertArrayEquals(bytes, Files.readAllBytes(image.toPath()));
    int sum = 0;
    for ( int i = 0; i < bytes.length; i++ ) {
      // The checksum is an unsigned byte sum, hence the mask: a byte of -1 adds 255, not -1.
      sum += bytes[i] & 0xff;
    }
    assertEquals(sum, loader.getTransferredChecksum());
  }

  @Test
  public void closeRestoresBlockingAndReleasesAccess() throws Exception {
    assertNull(call(1, null)[0]);
    assertNull(call(18, null)[0]);
    assertFalse(trk.getBlocking());
    // This would throw InterfaceBusyException if exclusive access were still held, so reaching
    // here shows command 18 freed it.
    trk.setExclusiveAccess();
  }

  @Test
  public void readAnswersIpAddressAndFailsOnUnknownTag() {
    DataTag ip = new DataTagUnsigned32("system.communications.ip_address.value");
    // readOneTimeData throws on the unknown tag, so the whole read fails even though the first tag
    // is valid.
    assertTrue(call(4, new DataTag [] { ip, new DataTag("no.such.tag") })[0] instanceof TrackerException);
    Object [] result = call(4, new DataTag [] { ip });
    assertNull(result[0]);
    assertEquals(Long.valueOf(0x7f000001L), ((Object [])result[1])[0]);
  }

  @Test
  public void verifyFailsAfterClear() throws Exception {
    upload(new byte[100]);
    assertNull(call(7, Integer.valueOf(1))[0]);
    assertNull(call(8, null)[0]);
    // Command 8 deleted image.bin, so the Tracker's verify_firmware check now throws.
    assertTrue(call(7, Integer.valueOf(1))[0] instanceof TrackerException);
  }

  @Test
  public void shutdownAbortsTransferInProgress() throws Exception {
    // Sparse, so it costs no disk until the server writes what arrives.
    File big = folder.newFile("big.bin");
    RandomAccessFile raf = new RandomAccessFile(big, "rw");
    raf.setLength(1L << 30);
    raf.close();
    assertNull(call(1, null)[0]);
    loader.sendCommand(new Object [] { Integer.valueOf(2), big.getPath() });
    // Waits until bytes reach the server, so shutdown() lands in the middle of the transfer rather
    // than before it starts.
    while ( image.length() == 0 ) {
      Thread.sleep(10);
    }
    loader.shutdown();
    // The aborted transfer still gets a reply, carrying an exception; closing afterwards must
    // still succeed.
    assertNotNull(loader.receiveResponse()[0]);
    assertNull(call(18, null)[0]);
  }

  @Test
  public void connectFailsWhileBusyOrWithoutFtpServer() throws Exception {
    trk.setExclusiveAccess();
    assertTrue(call(1, null)[0] instanceof InterfaceBusyException);
    trk.clearExclusiveAccess();
    trk.close();
    // With the server stopped, connecting now fails at the FTP layer instead.
    assertTrue(call(1, null)[0] instanceof FtpException);
    assertNull(call(18, null)[0]);
  }

  @Test
  public void transferOfMissingFileFails() {
    assertNull(call(1, null)[0]);
    assertTrue(call(2, new File(folder.getRoot(), "missing.bin").getPath())[0] instanceof IOException);
  }
}
