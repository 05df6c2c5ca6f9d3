/*
 * Caches conversions in a Hashtable keyed by the lowercase text "source->target". Lookups
 * therefore match type names regardless of case, and null arguments are ignored.
 */
package DradaTix;

import java.util.Hashtable;

public class ConversionMap extends Hashtable<String, Conversion> {

    private static String toKey(ConversionKey pair) {
        return (pair.getSourceType() + "->" + pair.getTargetType()).toLowerCase();
    }

    public Conversion lookup(ConversionKey pair) {
        if (pair == null) {
            return null;
        }

        return get(toKey(pair));
    }

    public void store(Conversion conversion) {
        if (conversion == null) {
            return;
        }

        put(toKey(conversion), conversion);
    }
}
