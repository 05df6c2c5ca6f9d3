/*
 * Plain BaseConverter subtype whose constructor only hands the context to BaseConverter.
 */
package DradaTix;

public class DefaultConverter extends BaseConverter {
    public DefaultConverter(ConverterContext context) {
        super(context);
    }
}
