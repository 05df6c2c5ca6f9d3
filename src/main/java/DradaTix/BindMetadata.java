package DradaTix;

/** A statement parameter as the service describes it: name and JDBC type. */
public class BindMetadata {
    final String name;
    final int type;

    public BindMetadata(String name, int type) {
        this.name = name;
        this.type = type;
    }
}
