/*
 * Three formatting calls, each returning text: a whole item with prefix and type, a reference by
 * id, and plain text.
 */
package DradaTix;

/** One link of a ResultFormatter chain. */
public interface ItemFormatter {
  String formatItem(ReportServerBean rsb, XmlItem item, boolean inner, String prefix, int type) throws FunctionException;
  String formatReference(ReportServerBean rsb, String id, String prefix) throws FunctionException;
  String formatText(ReportServerBean rsb, String text) throws FunctionException;
}
