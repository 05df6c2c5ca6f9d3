package DradaTix;

/** A function failed at a node of a script. */
public class ScriptNodeException extends FunctionException {
  public ScriptNodeException(String source, String message, ScriptNode node) {
    super(source, message);
  }
}
