package DradaTix;

import java.sql.Types;

/**
 * The utility class providing static methods to help create type converters.
 */
class TypeConverterFactory {

    // Default type converter.
    public static TypeConverter defaultConverter = new DefaultTypeConverter();

    /**
     *  Get suitable converter.
     */
    public static TypeConverter getConverter(int sourceType, int typeToSet, BindFormatter writer) throws Exception {
        // Only binary sources bound as VARCHAR get their own converter; every other pair shares
        // the one static default instance.
        switch (sourceType) {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                if (typeToSet == Types.VARCHAR) {
                    // binary source bound as a string
                    return new BinaryStringConverter(writer);
                }
                break;
        }

        return defaultConverter;
    }
}
