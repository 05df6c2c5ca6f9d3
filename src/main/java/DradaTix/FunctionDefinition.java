/*
 * Extends FunctionElement with a signature, argument-count bounds and an array of FunctionElement
 * nodes.
 */
package DradaTix;

/** What a function accepts. */
public interface FunctionDefinition extends FunctionElement {
    String getSignature();

    int getMinArgs();

    int getMaxArgs();

    FunctionElement[] getSelfNodes();
}
