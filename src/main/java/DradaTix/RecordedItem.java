package DradaTix;

/** An item given to a recorder: a text, or a record of a column, property and value. */
public class RecordedItem {
  final int column;
  final String property;
  final String value;

  public RecordedItem(String text) {
    this(-1, null, text, null);
  }

  public RecordedItem(int column, String property, String value, String type) {
    this.column = column;
    this.property = property;
    this.value = value;
  }
}
