package smx.tracker;

/**
 * Stand-in for the tracker library's DataTagUnsigned32: a tag whose value
 * comes back as a Long.
 */
public class DataTagUnsigned32 extends DataTag {

  public DataTagUnsigned32(String name) {
    super(name);
  }
}
