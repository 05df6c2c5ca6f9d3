package DradaTix;

/** A Snowflake date-format element and the Java (and .NET) pattern for it. */
class FormatMapping {
    final String pattern;
    private final String javaPattern;

    FormatMapping(String pattern, String javaPattern, String netPattern) {
        this.pattern = pattern;
        this.javaPattern = javaPattern;
    }

    String getJavaPattern() {
        return javaPattern;
    }
}
