/*
 * Picks a converter for moving a value from the source column's JDBC type to the target's,
 * returning null when no conversion is required or supported. Numeric and boolean sources convert
 * to strings or to other numeric types, date, time and timestamp sources only to strings, and BLOB
 * only to binary targets.
 */
package DradaTix;

import java.sql.Types;

class TypeConverterFactory2 {
   public static TypeConverter createConverter(ColumnMetadata source, ColumnMetadata target, Options options, BindFormatter formatter) throws Exception {
      int sourceType = source.getType();
      int targetType = target.getType();
      switch(sourceType) {
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.FLOAT:
      case Types.DOUBLE:
      case Types.BOOLEAN:
         if (targetType == Types.VARCHAR || targetType == Types.CHAR) {
            return new NumberToStringConverter(formatter);
         }

         // The same type means no converter; a different target gets a NumericConverter only if it
         // is one of the eight numeric types listed, so INTEGER to BOOLEAN yields null, while
         // BOOLEAN to INTEGER yields a NumericConverter.
         if (sourceType == targetType) {
            return null;
         } else {
            return targetType != Types.INTEGER && targetType != Types.BIGINT && targetType != Types.TINYINT && targetType != Types.SMALLINT && targetType != Types.FLOAT && targetType != Types.DOUBLE && targetType != Types.DECIMAL && targetType != Types.NUMERIC ? null : new NumericConverter(targetType);
         }
      case Types.DATE:
         if (targetType == Types.VARCHAR || targetType == Types.CHAR) {
            return new DateToStringConverter();
         }

         return null;
      case Types.TIME:
         if (targetType == Types.VARCHAR || targetType == Types.CHAR) {
            return new TimeValueCaster();
         }

         return null;
      case Types.TIMESTAMP:
         // With options.debug on, a timestamp flagged IsLocalDateTime gets a
         // LocalDateTimeConverter for any target, ahead of the string check.
         if (options.debug) {
            boolean sourceIsLocal = StringUtils.toBoolean(source.getProperty("IsLocalDateTime"), false);
            boolean targetIsLocal = StringUtils.toBoolean(target.getProperty("IsLocalDateTime"), false);
            if (sourceIsLocal) {
               return new LocalDateTimeConverter(targetIsLocal, target.getType());
            }
         }

         if (targetType == Types.VARCHAR || targetType == Types.CHAR) {
            return new TimestampToStringConverter();
         }

         return null;
      case Types.BLOB:
         if (targetType == Types.BINARY || targetType == Types.VARBINARY || targetType == Types.LONGVARBINARY || targetType == Types.BLOB) {
            return new BinaryConverter();
         }

         return null;
      // For the type code 66647, only character targets get a converter.
      case 66647:
         if (targetType == Types.VARCHAR || targetType == Types.CHAR) {
            return new ObjectToStringConverter(formatter);
         }

         return null;
      default:
         return null;
      }
   }
}
