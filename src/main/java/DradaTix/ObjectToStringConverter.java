package DradaTix;

/** A structured value (VARIANT, OBJECT, ARRAY) as the formatter writes it. */
class ObjectToStringConverter extends NumberToStringConverter {
    ObjectToStringConverter(BindFormatter formatter) {
        super(formatter);
    }
}
