/*
 * Describes and processes a fixed-width layout made of IXS, TXS, TXE and IXE segments, one
 * SegmentDefinition per kind. The constructor names the kinds and registers their definitions;
 * readHeader, writeElement, writeRecord and assignStore then attach these definitions to segments,
 * and getSegmentStore looks them up by ID. processSegment tracks a note string across TXS and TXE
 * segments and slices the single text of other level-1 segments into fixed-width fields. All
 * delimiters are set to '\0' and all six boolean capability methods return false.
 */
package DradaTix;

/**
 * Segment handler for documents built from the IXS, TXS, TXE and IXE segments.
 */
class X12SegmentHandler extends AbstractSegmentHandler {

    /**
     * Create handler
     */
    public X12SegmentHandler() {
        // initFormats runs first, then initSegments clears and fills the four definitions, which
        // the field initializers have already created by the time this body runs.
        super();
        initFormats();
        initSegments();
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public int getFieldCount() {
        return 4;
    }

    @Override
    public void resetState(EdifactDelimiters delimiters) {
        // Every delimiter, including the release character, is set to '\0' on the passed
        // delimiters object.
        delimiters.setFieldSeparator('\0');
        delimiters.setSegmentTerminator('\0');
        delimiters.setComponentSeparator('\0');
        delimiters.setRepetitionSeparator('\0');
        delimiters.setReleaseCharacter('\0');
    }

    @Override
    public String getSegmentPrefix(Segment segment) {
        return "";
    }

    @Override
    public String getSegmentSuffix(Segment segment) {
        return "";
    }

    @Override
    public String getElementValue(Segment segment) {
        return segment.getValue(2);
    }

    @Override
    public String getSegmentNote(Segment segment) {
        return "";
    }

    @Override
    public String getSegmentName(Segment segment) {
        return segment.getElement(0).getValue();
    }

    /**
     * TXS stores its item 1 as the current note, TXE sets the note back to empty, and IXS and IXE
     * change nothing.
     */
    @Override
    public void processSegment(Segment segment) {

        // Name of segment
        if ("TXS".equals(segment.getName())) {
            // Save top note
            setSegmentNote(segment.getElement(1).getValue());
        } else if (StringUtils.isEqual(segment.getName(), "TXE")) {
            // Clear note
            setSegmentNote("");
        } else if ("IXS".equals(segment.getName()) || "IXE".equals(segment.getName())) {
            // Do nothing
        } else {
            // Break down segment
            SegmentDefinition fields = segment.getDefinition();

            // Only level-1 segments whose definition has at least two fields are split; anything
            // else is left as read.
            if (fields != null && segment.getLevel() == 1 && fields.size() > 1) {
                // The whole text is taken from item 0 before the loop, since column 0 overwrites
                // that item with its first slice.
                String values = segment.getElement(0).getValue();

                for (int column = 0; column < fields.size(); column++) {
                    ValueFilter fld = fields.get(column);

                    // Items are added one at a time as the column reaches the item count, so the
                    // segment ends with at least one item per field.
                    if (segment.getItemCount() == column) {
                        // Need to create another element
                        SegmentItem updatedElement = new SegmentItem();
                        updatedElement.setSpec(fld);
                        segment.addElement(updatedElement);
                    }

                    SegmentItem element = segment.getElement(column);
                    String text = values;

                    // If not all text extracted
                    if (text.length() > fld.getMaxLength()) {
                        // Extract text within field and save
                        element.setValue(text.substring(0, fld.getMaxLength()));
                        // Longer text is cut at the field's max length and the rest carries to the
                        // next field; with widths 3 and 5, ABCDE gives ABC here and DE to the next
                        // column.
                        values = values.substring(fld.getMaxLength());
                    } else {
                        // Pad the last field
                        StringBuilder s = new StringBuilder(text);
                        // Short text is padded with spaces by the shortfall (DE in a width-5 field
                        // gets 3) and values becomes empty, so every later field gets only
                        // padding; text still left after the last field is dropped.
                        appendPadding(fld.getMaxLength() - text.length(), ' ', s);

                        // Set last of the value
                        element.setValue(s.toString());
                        values = "";
                    }
                }
            }
        }
    }

    @Override
    public boolean allowsEmptySegment() {
        return false;
    }

    @Override
    public boolean allowsNesting() {
        return false;
    }

    @Override
    public boolean allowsRepetition() {
        return false;
    }

    @Override
    public boolean requiresHeader() {
        return false;
    }

    @Override
    public boolean requiresTrailer() {
        return false;
    }

    @Override
    public boolean isSingleLine() {
        return false;
    }

    @Override
    public int getMaxLevel() {
        return 3;
    }

    @Override
    public Segment createSegment(SegmentSource source, String name) throws DriverException {
        // Returns null for any name.
        return null;
    }

    @Override
    public SegmentDefinition getSegmentStore(String segmentId) {
        // Any ID other than the four names, including null, yields null.
        SegmentDefinition definition = null;

        if ("IXS".equals(segmentId)) {
            definition = ixsSegmentFields;
        } else if ("TXS".equals(segmentId)) {
            definition = txsSegmentFields;
        } else if ("TXE".equals(segmentId)) {
            definition = txeSegmentFields;
        } else if ("IXE".equals(segmentId)) {
            definition = ixeSegmentFields;
        }

        return definition;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void assignStore(Segment segment) {
        // Every segment gets the IXS definition here, whatever its name.
        segment.setDefinition(ixsSegmentFields);
    }

    @Override
    public void finishSegment(Segment segment) {
        // Do nothing
    }

    /**
     * Level-1 segments are reparsed from the raw text in item 0; other levels only get the TXS
     * definition, and both paths then call read on the TXS definition.
     */
    @Override
    public void readHeader(ParseContext context, String fileName, Segment segment) {
        if (segment.getLevel() == 1) {
            SegmentItem element = segment.getElement(0);
            String line = element.getValue();
            String type = "";
            int pos = 0;

            // Skip cr/lf
            while (pos < line.length() && (line.charAt(pos) == '\r' || line.charAt(pos) == '\n')) {
                // Skip ahead
                pos++;
            }

            // After leading CR and LF are skipped, at least five characters give a two-character
            // note from offsets 3 and 4; 33 or more also give a five-character type from offsets
            // 28 to 32, else the type stays empty.
            if (pos >= 0 && line.length() >= pos + 3 + 2) {
                // Save the two characters after the segment ID as note
                setSegmentNote(line.substring(pos + 3, pos + 3 + 2));

                // If sufficient length ...
                if (line.length() >= pos + 33) {
                    type = line.substring(pos + 28, pos + 28 + 5);
                } else {
                    // Clear the type
                    type = "";
                }
            }

            // Set file name
            segment.setElementValue(0, fileName);

            // Item 1 receives getDefaultNote(), not the substring just passed to setSegmentNote.
            segment.setElementValue(1, getDefaultNote());

            segment.setElementValue(2, type);
        } else {
            // Assign header
            segment.setDefinition(txsSegmentFields);
        }

        txsSegmentFields.read(context);
    }

    @Override
    public void writeElement(ParseContext context, Segment parent, Segment element, int elementIndex) {
        // Only the TXE definition is assigned to the element.
        element.setDefinition(txeSegmentFields);
    }

    /**
     * Only the IXE definition is assigned to the segment.
     */
    @Override
    public void writeRecord(Segment parent, Segment segment, int level) {
        // Assign header
        segment.setDefinition(ixeSegmentFields);
    }

    @Override
    public void endSegment(Segment segment) {
        // Do nothing
    }

    /**
     * Initialize segment names
     */
    private void initFormats() {
        segmentNames = new String[]{"IXS", "", "TXS", "TXE", "", "IXE"};
    }

    /**
     * Initialize segment definitions
     */
    private void initSegments() {
        // Clear store
        ixsSegmentFields.clear();
        // Like the IXS clear above, this empties the definition so registerSegment adds its fields
        // to an empty one.
        txsSegmentFields.clear();
        txeSegmentFields.clear();
        ixeSegmentFields.clear();

        // Register segments
        registerSegment("IXS", ixsSegmentFields);
        registerSegment("TXS", txsSegmentFields);
        registerSegment("TXE", txeSegmentFields);
        registerSegment("IXE", ixeSegmentFields);
    }

    /**
     * Name specified segment definition and add its fields
     *
     * @param name Name of segment
     * @param definition Segment fields definition
     */
    private void registerSegment(String name, SegmentDefinition definition) {
        // Set segment name
        definition.setName(name);
        definition.setId(name);

        if ("TXS".equals(name)) {
            // TXS gets three named fields, TXE two unnamed ones, and IXS and IXE are named but get
            // no fields.
            definition.addField("Type", 4, 3, 3, true, "Message Type");
            definition.addField("Version", 4, 2, 2, true, "Version Number");
            definition.addField("CtrlNum", 4, 5, 5, true, "Control Number");
        } else if ("TXE".equals(name)) {
            definition.addField("", 4, 1, 10, false, "Number of Included Segments");
            definition.addField("", 4, 1, 5, false, "Number of Included Functional Groups");
        }
    }

    // Segments:

    /** SegmentDefinition: IXS segment */
    private SegmentDefinition ixsSegmentFields = new SegmentDefinition();

    /** SegmentDefinition: TXS segment */
    private SegmentDefinition txsSegmentFields = new SegmentDefinition();

    /** SegmentDefinition: TXE segment */
    private SegmentDefinition txeSegmentFields = new SegmentDefinition();

    /** SegmentDefinition: IXE segment */
    private SegmentDefinition ixeSegmentFields = new SegmentDefinition();
}
