package DradaTix;

/** A name and its value. */
class KeyValuePair {
    final String key, value;

    KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
