package DradaTix;

/**
 * Library-wide constants.
 */
public final class Constants {

    public static final byte[] EMPTY_BYTES = new byte[0];

    private Constants() {
    }

    /** The system property DradaTix.skipJavaVersionCheck turns the Java version check off. */
    public static boolean skipJavaVersionCheck() {
        return Boolean.getBoolean("DradaTix.skipJavaVersionCheck");
    }
}
