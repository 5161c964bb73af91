package smx.tracker;

/**
 * Stand-in for the tracker library's TrackerException: a tracker command failed.
 */
public class TrackerException extends Exception {

  public TrackerException(String message) {
    super(message);
  }
}
