package DradaTix;

/**
 * A conversion from one type to another, keyed by the two type names.
 */
public class Conversion implements ConversionKey {
    private final String sourceType;
    private final String targetType;

    public Conversion(String sourceType, String targetType) {
        this.sourceType = sourceType;
        this.targetType = targetType;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getTargetType() {
        return targetType;
    }
}
