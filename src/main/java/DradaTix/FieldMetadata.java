package DradaTix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/** An Arrow result column and the properties Snowflake puts on it (logicalType, scale, precision, ...). */
class FieldMetadata {
    private final Field field;
    private final List<NamedValue2> properties = new ArrayList<>();

    FieldMetadata(Field field) {
        this.field = field;
        if (field.getMetadata() != null)
            for (Map.Entry<String, String> e : field.getMetadata().entrySet())
                properties.add(new NamedValue2(e.getKey(), e.getValue()));
    }

    int getPropertyCount() {
        return properties.size();
    }

    NamedValue2 getProperty(int index) {
        return properties.get(index);
    }

    /** The Snowflake type (logicalType). */
    String getTypeName() {
        return field.getMetadata() == null ? null : field.getMetadata().get("logicalType");
    }

    /** How a timestamp is stored: 0 a scaled integer, 2 a struct of epoch seconds and fraction. */
    int getTimestampMode() {
        return field.getType() instanceof ArrowType.Struct ? 2 : 0;
    }
}
