package DradaTix;

class RecordCodec extends EncodedField {

    HeaderField headerField = new HeaderField();
    StringField stringField = new StringField();
    ListField listField = new ListField();
    MapField mapField = new MapField();
    TailField tailField = new TailField();

    public RecordCodec() {
        typeCode = 48;
    }

    @Override
    public void encode(ByteWriter buffer) throws DriverException {
        ByteWriter inner = new ByteWriter();

        headerField.encode(inner);
        if (headerField.kind == 0) {
            stringField.encode(inner);
        } else if (headerField.kind == 2) {
            listField.encode(inner);
        }

        mapField.encode(inner);
        tailField.encode(inner);

        inner.finish(typeCode);
        buffer.write(inner.toByteArray());
    }

    @Override
    protected int decode(byte[] source, int startIndex) {
        int current = startIndex;

        current = headerField.read(source, current);
        if (!headerField.complete) {
            return current;
        }

        if (headerField.kind == 0) {
            current = stringField.read(source, current);
            if (!stringField.complete) {
                return current;
            }
        } else if (headerField.kind == 2) {
            current = listField.read(source, current);
            if (!listField.complete) {
                return current;
            }
        }

        current = mapField.read(source, current);
        if (!mapField.complete)
            return current;
        current = tailField.read(source, current);
        if (!tailField.complete)
            return current;

        current = decodeExtensions(source, current);
        return current;
    }
}
