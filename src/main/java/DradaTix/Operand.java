package DradaTix;

/** A value that can be compared with another. */
public interface Operand {
    boolean isNull();

    int compare(Operand other, CompareContext context);

    int getDataType();

    boolean isConstant();
}
