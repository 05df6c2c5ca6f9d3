package DradaTix;

/** Maps the type code of a result field to the driver's, and makes the reader of its values. */
public abstract class TypeMapper {
    protected final FieldMetadata metadata;

    public TypeMapper(FieldMetadata metadata) throws Exception {
        this.metadata = metadata;
    }

    public abstract RowReader createRowReader() throws Exception;

    protected abstract int mapTypeCode(int typeCode) throws Exception;

    protected DriverException unsupportedType(int typeCode) {
        return new DriverException("Unsupported type code " + typeCode + ".");
    }
}
