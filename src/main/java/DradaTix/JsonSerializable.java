package DradaTix;

/** JSON text put as it is into a name/value list written by QueryExecutor.toJson. */
public class JsonSerializable {
    private final String json;

    public JsonSerializable(String json) {
        this.json = json;
    }

    public String toJson() {
        return json;
    }
}
