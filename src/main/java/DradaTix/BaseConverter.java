/*
 * Base of converters that keeps the ConverterContext given at construction.
 */
package DradaTix;

public abstract class BaseConverter {
    protected final ConverterContext context;

    protected BaseConverter(ConverterContext context) {
        this.context = context;
    }
}
