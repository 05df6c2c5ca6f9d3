/*
 * Maps source type codes 1 to 4 to fixed internal codes 18, 22, 23 and 25 and reads rows through
 * DefaultRowReader.
 */
package DradaTix;

public class TypeMapperImpl extends TypeMapper {
	   public TypeMapperImpl(FieldMetadata metaData) throws Exception {
	      super(metaData);
	   }

	   @Override
	   public RowReader createRowReader() throws Exception {
	      return new DefaultRowReader(this.metadata);
	   }

	   @Override
	   protected int mapTypeCode(int typeCode) throws Exception {
	      switch(typeCode) {
	      case 1:
	         return 18;
	      case 2:
	         return 22;
	      case 3:
	         return 23;
	      case 4:
	         return 25;
	      default:
	         // Any other code throws, so a new source type needs its own case.
	         throw this.unsupportedType(typeCode);
	      }
	   }
	}
