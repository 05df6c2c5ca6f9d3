/*
 * Adds nothing to StringPair; it only gives that pair its own type.
 */
package DradaTix;

public class ExtensionHolder extends StringPair {
}
