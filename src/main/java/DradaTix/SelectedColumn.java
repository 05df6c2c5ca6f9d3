package DradaTix;

/** A column a connection adds to a system table: its name and the property of each row's source object it shows. */
class SelectedColumn {
    final String name, property;

    SelectedColumn(String name, String property) {
        this.name = name;
        this.property = property;
    }

    Object valueOf(Object source) throws Exception {
        // The property must have a public getter: "Name" calls getName(); reflection errors reach
        // the caller.
        return source.getClass().getMethod("get" + property).invoke(source);
    }
}
