package DradaTix;

/** An output column of a table function: name type(length). */
public class ColumnDef {
    public String name;
    public String dataType;
    public String length;
}
