/*
 * Reads values from the inherited vector as int or long according to a unit code fixed at
 * construction: unit 0 means int storage, unit 1 long storage, and any other unit makes every
 * accessor throw.
 */
package DradaTix;

class DateUnitConverter extends RowReader {
   private short unit;

   public DateUnitConverter(FieldMetadata metadata, short unit) {
      super(metadata);
      this.unit = unit;
   }

   /**
    * The result is a boxed Integer for unit 0 and a boxed Long for unit 1, so callers must handle
    * both.
    */
   @Override
   public Object getDateValue(int index) throws Exception {
      if (this.unit == 0) {
         return this.vector.getInt(index);
      } else if (this.unit == 1) {
         return this.vector.getLong(index);
      } else {
         throw ErrorFactory.create(new MessageBuilder("Unsupported DATE unit: " + this.unit));
      }
   }

   @Override
   public int getIntValue(int index) throws Exception {
      if (this.unit == 0) {
         return this.vector.getInt(index);
      } else {
         throw ErrorFactory.create(new MessageBuilder("Unsupported Integer value with unit: " + this.unit));
      }
   }

   @Override
   public long getLongValue(int index) throws Exception {
      if (this.unit == 1) {
         return this.vector.getLong(index);
      } else {
         throw ErrorFactory.create(new MessageBuilder("Unsupported Long value with unit: " + this.unit));
      }
   }
}
