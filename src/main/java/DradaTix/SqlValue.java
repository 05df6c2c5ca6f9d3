package DradaTix;

/** A value with its SQL type. */
public interface SqlValue {
    boolean isNull();

    int getTypeId();

    Object getValue();
}
