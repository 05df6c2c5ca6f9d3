/*
 * Abstract operation that applies a filter, options, conformance and column names.
 */
package DradaTix;

abstract class TextOperation extends OperationBase {
    public TextOperation(Object name) {
        super(name);
    }

    public abstract void apply(String filter, String options, String conformance, String[] columnNames);
}
