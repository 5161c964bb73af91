package smx.tracker;

/**
 * Stand-in for the tracker library's DataTag: names one value to read.
 */
public class DataTag {

  String name;

  public DataTag(String name) {
    this.name = name;
  }
}
