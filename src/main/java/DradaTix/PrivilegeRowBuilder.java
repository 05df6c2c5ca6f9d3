package DradaTix;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a row of the MySQL user privilege table from the values set. */
class PrivilegeRowBuilder {
    private final Map<String, String> values = new LinkedHashMap<>();

    protected void setValue(String column, String value) {
        values.put(column, value);
    }

    public HttpClient2 buildRow() throws Exception {
        HttpClient2 row = new HttpClient2();
        values.forEach(row::set);
        return row;
    }
}
