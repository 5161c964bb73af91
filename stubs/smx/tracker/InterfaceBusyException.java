package smx.tracker;

/**
 * Stand-in for the tracker library's InterfaceBusyException: another client
 * holds exclusive access to the tracker.
 */
public class InterfaceBusyException extends TrackerException {

  public InterfaceBusyException(String message) {
    super(message);
  }
}
