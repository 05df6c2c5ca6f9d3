package DradaTix;

/** Character set names of the MySQL server. */
final class CharsetConstants {
    public static final String DEFAULT_CHARSET = MySqlCharset.DEFAULT.getName();

    private CharsetConstants() {
    }
}
