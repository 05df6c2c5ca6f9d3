package DradaTix;

class TypeConverterFactory2 {
   public static TypeConverter createConverter(ColumnMetadata source, ColumnMetadata target, Options options, BindFormatter formatter) throws Exception {
      int sourceType = source.getType();
      int targetType = target.getType();
      switch(sourceType) {
      case -6:
      case -5:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
      case 16:
         if (targetType == 12 || targetType == 1) {
            return new NumberToStringConverter(formatter);
         }

         if (sourceType == targetType) {
            return null;
         } else {
            return targetType != 4 && targetType != -5 && targetType != -6 && targetType != 5 && targetType != 6 && targetType != 8 && targetType != 3 && targetType != 2 ? null : new NumericConverter(targetType);
         }
      case 91:
         if (targetType == 12 || targetType == 1) {
            return new DateToStringConverter();
         }

         return null;
      case 92:
         if (targetType == 12 || targetType == 1) {
            return new TimeValueCaster();
         }

         return null;
      case 93:
         if (options.debug) {
            boolean sourceIsLocal = StringUtils.toBoolean(source.getProperty("IsLocalDateTime"), false);
            boolean targetIsLocal = StringUtils.toBoolean(target.getProperty("IsLocalDateTime"), false);
            if (sourceIsLocal) {
               return new LocalDateTimeConverter(targetIsLocal, target.getType());
            }
         }

         if (targetType == 12 || targetType == 1) {
            return new TimestampToStringConverter();
         }

         return null;
      case 2004:
         if (targetType == -2 || targetType == -3 || targetType == -4 || targetType == 2004) {
            return new BinaryConverter();
         }

         return null;
      case 66647:
         if (targetType == 12 || targetType == 1) {
            return new ObjectToStringConverter(formatter);
         }

         return null;
      default:
         return null;
      }
   }
}
