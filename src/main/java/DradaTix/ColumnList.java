package DradaTix;

import java.util.ArrayList;

/** The columns of a table. */
public class ColumnList extends ArrayList<ColumnMetadata> {
    public int getColumnCount() { return size(); }

    public int getColumnType(int index) { return get(index).getType(); }

    public ColumnMetadata getColumn(String name) {
        for (ColumnMetadata c : this)
            if (StringUtils.equalsIgnoreCase(c.getName(), name))
                return c;
        return null;
    }

    public String getName(int index) { return get(index).getName(); }

    public int getCount() { return size(); }
}
