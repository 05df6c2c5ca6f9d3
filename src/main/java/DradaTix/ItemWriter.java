/*
 * Accepts items one at a time through write, with a separate finish call.
 */
package DradaTix;

public interface ItemWriter {
  void write(ReportServerBean rsb, XmlItem item) throws FunctionException;
  void finish(ReportServerBean rsb) throws FunctionException;
}
