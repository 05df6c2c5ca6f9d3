package DradaTix;

/** A catalog (database) of the data source. */
public class Catalog {
    final String name, remarks;

    public Catalog(String name, String remarks) {
        this.name = name;
        this.remarks = remarks;
    }
}
