/*
 * Pairs a column's name, type code and size, as the data source reports them, with a
 * ColumnProperty carrying extra data.
 */
package DradaTix;

/** A column as a data source describes it. */
public class ColumnObject {
    final String name;
    final int type, size;
    private final ColumnProperty property;

    public ColumnObject(String name, int type, int size, ColumnProperty property) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.property = property;
    }

    public ColumnProperty getProperty() { return property; }
}
