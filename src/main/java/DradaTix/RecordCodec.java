package DradaTix;

class RecordCodec extends Asn1Element {

    HeaderField headerField = new HeaderField();
    StringField stringField = new StringField();
    ListField listField = new ListField();
    MapField mapField = new MapField();
    TailField tailField = new TailField();

    public RecordCodec() {
        // 48 is the ASN.1 SEQUENCE tag (0x30).
        tag = 48;
    }

    @Override
    public void encode(DerWriter buffer) throws DriverException {
        DerWriter inner = new DerWriter();

        headerField.encode(inner);
        // Only kinds 0 and 2 carry a body field. readFrom must follow the same field order.
        if (headerField.kind == 0) {
            stringField.encode(inner);
        } else if (headerField.kind == 2) {
            listField.encode(inner);
        }

        mapField.encode(inner);
        tailField.encode(inner);

        // Fields are encoded into a separate writer first so wrap can prefix the tag and total
        // length.
        inner.wrap(tag);
        buffer.write(inner.toByteArray());
    }

    @Override
    protected int readFrom(byte[] source, int startIndex) {
        int current = startIndex;

        current = headerField.parse(source, current);
        // On an incomplete field, this returns the position reached. finishRead runs only after
        // every field is complete.
        if (!headerField.complete) {
            return current;
        }

        if (headerField.kind == 0) {
            current = stringField.parse(source, current);
            if (!stringField.complete) {
                return current;
            }
        } else if (headerField.kind == 2) {
            current = listField.parse(source, current);
            if (!listField.complete) {
                return current;
            }
        }

        current = mapField.parse(source, current);
        if (!mapField.complete)
            return current;
        current = tailField.parse(source, current);
        if (!tailField.complete)
            return current;

        return finishRead(source, current);
    }
}
