/*
 * Holds an error's code, message, SqlState category and extra string properties. The constructors
 * set code and message directly, with code 0 unless given. The nested SqlErrorInfoBuilder fills
 * the same fields through chained setters that return the same instance, and its build methods
 * return that instance itself rather than a copy.
 */
package DradaTix;

import java.util.HashMap;
import java.util.Map;

/** An error description: code, message, kind and named properties (exception.code, exception.sqlstate). */
public class MessageBuilder {
    int code;
    String message;
    SqlState category;
    /**
     * Keys are property names; putting the same name twice keeps the last value.
     */
    final Map<String, String> properties = new HashMap<>();

    public MessageBuilder(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public MessageBuilder(String message) {
        this(0, message);
    }

    public MessageBuilder(SqlState category, String message) {
        this(0, message);
        this.category = category;
    }

    /** Builds an error description step by step. */
    public static class SqlErrorInfoBuilder extends MessageBuilder {
        public SqlErrorInfoBuilder() {
            super(0, null);
        }

        /** The message: the pattern with each {n} replaced by the n-th argument. */
        public SqlErrorInfoBuilder message(String pattern, Object... args) {
            // format and message both go through MessageFormatter, while text stores its argument
            // unchanged.
            message = MessageFormatter.format(pattern, args);
            return this;
        }

        public SqlErrorInfoBuilder format(String pattern, Object... args) {
            return message(pattern, args);
        }

        public SqlErrorInfoBuilder text(String text) {
            message = text;
            return this;
        }

        public SqlErrorInfoBuilder property(String name, String value) {
            properties.put(name, value);
            return this;
        }

        public SqlErrorInfoBuilder category(SqlState category) {
            this.category = category;
            return this;
        }

        public SqlErrorInfoBuilder code(int code) {
            this.code = code;
            return this;
        }

        public MessageBuilder build() {
            return this;
        }

        public MessageBuilder buildSqlError() {
            return this;
        }
    }
}
