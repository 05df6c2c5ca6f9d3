/*
 * Lets a time caster serve as a TypeConverter: the default convert passes every value, whatever
 * its type, straight to castTime.
 */
package DradaTix;

/** A converter of time values. */
interface ValueCaster extends TypeConverter {
    Object castTime(Object time, Options options) throws Exception;

    @Override
    default Object convert(Object value, Options options) throws Exception {
        return castTime(value, options);
    }
}
