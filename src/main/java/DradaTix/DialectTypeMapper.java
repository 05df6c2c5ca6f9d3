package DradaTix;

/** Maps values to the SQL type names of a dialect. */
public class DialectTypeMapper {
    private final TypeMapperSource source;
    private int mode;

    public DialectTypeMapper(TypeMapperSource source) { this.source = source; }

    public void setMode(int mode) { this.mode = mode; }

    /** The type a literal is declared with. */
    public String map(ValueNode literal) {
        return source.dialect.typeName(literal.getDataType());
    }
}
