package DradaTix;

/** Renders the response text for an item, and the closing text for the root item. */
public interface ResponseHandler {
  String render(ItemReport report) throws FunctionException;
  String renderEnd(ItemReport report, String trailer) throws FunctionException;
}
