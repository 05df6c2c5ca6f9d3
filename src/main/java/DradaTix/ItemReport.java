package DradaTix;

/** An item handed to a ResponseHandler, and whether it is the last one. */
public class ItemReport {
  final XmlItem item;
  boolean isFinal;

  public ItemReport(XmlItem item) { this.item = item; }
  public void setFinal(boolean value) { isFinal = value; }
}
