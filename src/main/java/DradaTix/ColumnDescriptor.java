package DradaTix;

/** A column to declare in DDL. */
public class ColumnDescriptor {
    public String name;
    public boolean nullable;
    public String precision;
    public String scale;
    public String internalType;
    public String type;
    public String autoIncrement;
}
