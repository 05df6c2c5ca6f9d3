/*
 * Writes EDI segments as a nested structured document through a StructuredWriter: meta objects,
 * then functional group and transaction set arrays, then segment lists. It also reads such
 * documents back by running an XmlParser whose callbacks move through a chain of ParseState
 * objects. Format-specific work such as formatting, charset, definitions and init hooks goes to an
 * optional delegate chosen by createDelegate. writeElement keeps its container flags from one call
 * to the next, so segments must arrive in document order, from interchange start to interchange
 * end.
 */
package DradaTix;

class EdiXmlWriter extends EdiFormat implements XmlParseHandler {
/**
 * These tag names are public and can be changed; setTagPrefix rewrites only the meta, type, desc,
 * value, name and delimiters tags and leaves the three list tags as they are.
 */
public String transactionSetsTag = "transactionsets";
  public String functionalGroupsTag = "functionalgroups";
  public String segmentsTag = "segments";
  public String metaTag = "meta";
  public String typeTag = "type";
  public String descTag = "desc";
  public String valueTag = "value";
  public String nameTag = "name";
  public String delimitersTag = "delimiters";

  /**
   * Null means no format is selected, and then the forwarding methods below return empty strings,
   * null or the inherited result.
   */
  private EdiFormat delegate;

  private boolean indented;

  private boolean emitHeader;

  private boolean closed;

  private boolean lenient;

  /**
   * A new parser is built by every reset, which the constructor triggers through initialize.
   */
  private XmlParser parser = null;
  /**
   * Holds the last message passed to error(); popResult sets it to null before each parse.
   */
  private String errorMessage = "";

  /**
   * These flags decide whether the functionalgroups and transactionsets arrays still need opening;
   * both go back to true when an interchange ends.
   */
  private boolean firstGroup = true;
  private boolean firstSet = true;

  /**
   * True while the next plain segment must open a segments array; it is set again at each
   * transaction set start and end and at each group and interchange end.
   */
  private boolean needsSegmentOpen = true;

  private boolean includeDescriptions = true;
  /**
   * Set when a special segment has already closed the segments array, so later end markers skip
   * their own endArray.
   */
  private boolean inDescription = false;

  /**
   * currentState starts at the root and moves down through enter and back up through leave;
   * popResult takes the parsed result from it.
   */
  private ParseState rootState = null;
  private ParseState currentState = null;

  /**
   * Only the first character is used, so "xyz" gives xmeta, xtype and so on, and an empty prefix
   * gives the plain names.
   */
  public void setTagPrefix(String tagPrefix) {
    if (tagPrefix.length() > 1)
      tagPrefix = tagPrefix.substring(0,1);

    metaTag = tagPrefix + "meta";
    typeTag = tagPrefix + "type";
    descTag = tagPrefix + "desc";
    valueTag = tagPrefix + "value";
    nameTag = tagPrefix + "name";
    delimitersTag = tagPrefix + "delimiters";
  }

  /**
   * Afterwards no delegate is set, indented is true (the constructor overrides initialize(false)),
   * emitHeader is true, lenient is false and a fresh parser exists.
   */
  public EdiXmlWriter() {

    initKeywords();

    // Initialize
    initialize(false);

    // Reset the closed flag
    this.closed = false;

    // Set default value for indented
    this.indented = true;

    // Default for lenient
    this.lenient = false;

    // Configure the parser
    rootState = new ParseState();
    rootState.init(rootState, this);
    currentState = rootState;

  }

  /**
   * reset runs first and restores every flag default, including indented=true; the argument is
   * applied afterwards, so it takes effect. Any delegate is dropped.
   */
  public void initialize(boolean indented) {
    super.clear();
    this.reset();

    this.delegate = null;
    this.indented = indented;
    this.emitHeader = true;
    this.lenient = false;
  }

  public void setIndented(boolean indented) {
    this.indented = indented;
  }

  public void setEmitHeader(boolean emitHeader) {
    this.emitHeader = emitHeader;
  }

  /**
   * Acts only when the value actually changes, and forwards it so that any existing delegate stays
   * in step; createDelegate copies isStrict() only for codes 0 and 1.
   */
  @Override
  public void setStrict(boolean value) {
    if (value != this.isStrict()) {
      super.setStrict(value);
      if (delegate != null)
        delegate.setStrict(value);
    }
  }

  public void setLenient(boolean lenient) {
    this.lenient = lenient;
  }

  public void setIncludeDescriptions(boolean value) {
    this.includeDescriptions = value;
  }

  /**
   * Returns the closed flag.
   *
   * @return True if the document has been closed, false otherwise.
   */
  public boolean isClosed() {
    return closed;
  }

  /**
   * Applies only when the delegate reports format type 1, the EdifactFormat built by
   * createDelegate(1); otherwise the call is ignored, and getVersion returns "1".
   */
  public void setVersion(String version) {
    if (delegate != null && delegate.getFormatType() == 1)
      ((EdifactFormat)delegate).setVersion(version);
  }

  public String getVersion() {
    if (delegate != null && delegate.getFormatType() == 1)
      return ((EdifactFormat)delegate).getVersion();

   return "1";
  }

  @Override
  public int getFormatType() {
    return 6;
  }

  /**
   * All five separators become the zero character; the decimal mark is left as it was.
   */
  @Override
  public void configureDelimiters(EdifactDelimiters delims) {

    delims.setFieldSeparator((char) 0);
    delims.setComponentSeparator((char) 0);
    delims.setSegmentTerminator((char) 0);
    delims.setRepetitionSeparator((char) 0);
    delims.setSubComponentSeparator((char) 0);
  }

  /**
   * This method and the format methods after it return an empty string when there is no delegate.
   */
  @Override
  public String formatSegment(Segment el) {
    if (delegate != null)
      return delegate.formatSegment(el);
    else
      return "";
  }

  @Override
  public String formatElements(Segment el) {
    if (delegate != null)
      return delegate.formatElements(el);
    else
      return "";
  }

  @Override
  public String formatHeader(Segment el) {
    if (delegate != null)
      return delegate.formatHeader(el);
    else
      return "";
  }

  @Override
  public String formatTrailer(Segment el) {
    if (delegate != null)
      return delegate.formatTrailer(el);
    else
      return "";
  }

  @Override
  public String getCharset() {
    if (delegate != null)
      return delegate.getCharset();
    else
      return super.getCharset();
  }

  /**
   * The charset is stored here as well, so this object keeps the value if the delegate is later
   * replaced or dropped.
   */
  @Override
  protected void setCharset(String charsetName) {
    if (delegate != null)
      delegate.setCharset(charsetName);

    super.setCharset(charsetName);
  }

  @Override
  public SegmentDefinition getSegmentDefinition(String ignoredStandard) {
    if (delegate != null)
      return delegate.getSegmentDefinition(ignoredStandard);
    else
      return null;
  }

  @Override
  public String formatRaw(Segment el) {
    if (delegate != null)
      return delegate.formatRaw(el);
    else
      return super.formatRaw(el);
  }

  @Override
  public boolean isStructured() {
    return delegate != null ? delegate.isStructured() : super.isStructured();
  }

  @Override
  public EdiFormat getDelegate() {
    return delegate;
  }

  @Override
  public void completeSegment(Segment v) {
    if (delegate != null)
      delegate.completeSegment(v);
  }

  /**
   * The loader is ignored; the text is parsed as a structured document, and the result is the
   * parsed segment or null.
   */
  @Override
  public Segment readSegment(DefinitionLoader loader, String text) throws DriverException {
    return popResult(text, null);
  }

  @Override
  public String getNamespace() {
    return "";
  }

  /**
   * Each init hook lets the delegate initialise the item first and then sets the context chosen
   * here, so this format's context is the one that remains.
   */
  @Override
  public void initSegment(Segment v) {
    if (delegate != null)
      delegate.initSegment(v);

    v.setContext(getSegmentContext());
  }

  @Override
  public void initStructure(Segment v) {
    if (delegate != null)
      delegate.initStructure(v);

    v.setContext(getStructureContext());
  }

  @Override
  public void initLoop(LoopDefinition v, String loopCode, Segment c) {
    if (delegate != null)
      delegate.initLoop(v, loopCode, c);

    c.setContext(getLoopContext());
  }

  /**
   * Composites are left untouched, and the delegate is not called.
   */
  @Override
  public void initComposite(Segment c) {
  }

  @Override
  public void initElement(Segment message, Segment v, int occurrence) {
    if (delegate != null)
      delegate.initElement(message, v, occurrence);

    v.setContext(getElementContext());
  }

  @Override
  public void initRepeatedElement(Segment message, Segment v, int occurrence) {
    if (delegate != null)
      delegate.initRepeatedElement(message, v, occurrence);

    v.setContext(getRepeatContext());
  }

  @Override
  public void initLoopSegment(LoopDefinition v, Segment c, Segment s, int occurrence) {
    if (delegate != null)
      delegate.initLoopSegment(v, c, s, occurrence);

    s.setContext(getLoopSegmentContext());
  }

  /**
   * Restores all writer flags and replaces the parser with one that skips the XML declaration and
   * ignores namespaces. The delegate and currentState are left as they are.
   */
  @Override
  public void reset() {
    super.reset();

    closed = false;
    indented = true;
    emitHeader = true;
    lenient = false;
    firstGroup = true;
    firstSet = true;
    needsSegmentOpen = true;
    includeDescriptions = true;

    // This writer is the parser's handler, so parse() drives startElement, characters, endElement
    // and error below.
    parser = new XmlParser(this,new Object());
    parser.setIgnoreDeclaration(true);
    parser.setNamespaceAware(false);

  }

  /**
   * Creates a specific delegate format for output.
   *
   * @param format One of the registered formats.
   */
  public void createDelegate(int format) {

    // Codes map as follows: 0 is X12Format (built with the current indented and emitHeader values
    // and auto-format off), 7 is XmlFormat, 1 is EdifactFormat, 3 is CsvFormat, 4 is
    // FixedColumnFormat and 5 is TradacomsFormat. Any other code, 2 and 6 included, clears the
    // delegate. Later setIndented or setEmitHeader calls do not reach a delegate that already
    // exists.
    if (format == 0) {
      this.delegate = new X12Format(this.indented);
      this.delegate.setStrict(this.isStrict());
      ((X12Format)this.delegate).setAutoFormat(false);
      ((X12Format)this.delegate).setEmitHeader(emitHeader);
    }
    else if (format == 7)
      this.delegate = new XmlFormat();
    else if (format == 1) {
      this.delegate = new EdifactFormat();
      this.delegate.setStrict(this.isStrict());
    }
    else if (format == 3)
      this.delegate = new CsvFormat();
    else if (format == 4)
      this.delegate = new FixedColumnFormat();
    else if (format == 5)
      this.delegate = new TradacomsFormat();
    else
      this.delegate = null;
  }

  /**
   * Parses the xml through the callbacks, then takes currentState.result and clears it so the same
   * segment is not returned twice. If errorResults has a slot, slot 0 gets the parser's error
   * message or null.
   */
  public Segment popResult(String xml, String[] errorResults) {

    Segment result = null;

    errorMessage = null;

    parser.parse(xml);

    if (errorResults != null && errorResults.length > 0)
      errorResults[0] = errorMessage;

    if (currentState.result != null) {
      result = currentState.result;
      currentState.result = null;
    }

    return result;
  }

  // Opens the segments list unless it is already open
  public void openSegments(StructuredWriter w) {
    if (needsSegmentOpen) {
      w.writeName(segmentsTag);
      w.startArray();
    }
    needsSegmentOpen = false;
  }

  /**
   * Writes one segment and appends the writer's pending output to out. Start markers open a
   * container object plus a meta object that holds the marker's elements. A transaction set end
   * closes its list and object and returns without writing any elements. Group and interchange
   * ends go to the else branch, which only closes containers.
   */
  public void writeElement(Segment el, boolean singleOccurrence, boolean ignoreDuplicates, StringBuilder out, StructuredWriter w) {

    String structId = el.getName();
    SegmentDefinition definition = el.getDefinition();

    if (! isInterchangeEnd(structId) && ! isGroupEnd(structId)) {
      if (isTransactionSetEnd(structId)) {
        // This segment needs the segments tag
        needsSegmentOpen = true;
        // And only require a segment list close if not inside a special segment
        if (!inDescription)
          w.endArray();

        // Close the segments
        w.endObject();
        // The early return means the elements of a transaction set end are never written.
        out.append(w.takeOutput(true));
        return;
      }
      else if (isInterchangeStart(structId)) {
        // INTERCHANGE
        inDescription = false;

        // The outer object opened next stays open until the interchange end; the meta object
        // inside it takes the header's elements and is closed by the endObject after the element
        // loop.
        w.startDocument();

        w.startObject();
        w.writeName(metaTag);
        w.startObject();
        w.writeProperty(typeTag, structId, 2);
        writeDelimiters(w);
      }
      else if (isGroupStart(structId)) {
        // Functional Group
        if (! needsSegmentOpen) {
          // Close the segments
          w.endArray();
        }
        // Each group starts its own transactionsets array.
        firstSet = true;

        if (firstGroup) {
          w.writeName(functionalGroupsTag);
          w.startArray(); // Open the functional groups list
        }
        firstGroup = false;

        // The group object stays open until the group end; only its meta object is closed after
        // the elements.
        w.startObject();
        w.writeName(metaTag);
        w.startObject();
        w.writeProperty(typeTag, structId, 2);
      }
      else if (isTransactionSetStart(structId)) {
        // Transaction Set
        needsSegmentOpen = true; // New transaction, so we will need to open the segments list

        if (firstSet) {
          // Start the list of transactions
          w.writeName(transactionSetsTag);
          w.startArray();
        }
        firstSet = false;

        w.startObject();
        w.writeName(metaTag);
        w.startObject();
        w.writeProperty(typeTag, structId, 2);
      }
      else {
        // Open a 'Segment', 'special segment'

        if (! isSpecialSegment(structId)) {
          // Open the segment list, if not already opened
          openSegments(w);

          w.startObject();

          // Write the segment name as an attribute
          w.writeProperty(typeTag, "Segment", 2);
          w.writeProperty(nameTag, structId, 2);
        }
        else {
          // Stays true until the next interchange start, so every later end marker in this
          // interchange skips its endArray.
          inDescription = true;

          // Write the complex element tag
          w.endArray();
          w.writeName(structId);
          w.startObject();
          w.writeProperty(typeTag, "Segment", 2);
        }
        // Write out any description
        if (definition != null && includeDescriptions)
          writeDescription(definition.getDescription(), out, w);
      }

      //
      // Now write out the elements/composites
      //

      String[] previousValue = new String[1];

      // With singleOccurrence only used items and occurrences are written. For example, 3
      // occurrences become a named array of three objects, while 1 or 0 occurrences give one named
      // object with index -1. previousValue carries the last item name across this loop.
      int numItems = singleOccurrence ? el.getUsedItemCount() : el.getItemCount();
      for (int j = 0; j < numItems; j++) {

        SegmentItem item = el.getElement(j);

        // If there are more than 1 occurrence of this element, create a list to hold it
        int numOccurrences = singleOccurrence ? item.getUsedOccurrenceCount() : item.getOccurrenceCount();

        if (item.isComposite()) {
          if (numOccurrences > 1) {
            // Composite item with multiple occurrences
            // Create a list
            item.setLenient(lenient);
            w.writeName(StringUtils.defaultIfEmpty(item.getName(), ""));
            w.startArray();

            for (int c = 0; c < numOccurrences; c++) {
              writeComposite(out, item, c, previousValue, singleOccurrence, ignoreDuplicates, true, w);
            }

            // Close the list create above
            w.endArray();
          }
          else {
            writeComposite(out, item, -1, previousValue, singleOccurrence, ignoreDuplicates, false, w);
          }
        }
        else {
          if (numOccurrences > 1) {
            // Simple element with multiple occurrences
            // Create a list
            item.setLenient(lenient);
            w.writeName(StringUtils.defaultIfEmpty(item.getName(), ""));
            w.startArray();

            for (int c = 0; c < numOccurrences; c++) {
              writeSimpleElement(out, item, c, previousValue, ignoreDuplicates, true, w);
            }

            // Close the list create above
            w.endArray();
          }
          else {
            writeSimpleElement(out, item, -1, previousValue, ignoreDuplicates, false, w);
          }
        }
      }

      // Closes the segment object, or for start markers the meta object, and then moves the
      // writer's text into out.
      w.endObject();
      out.append(w.takeOutput(true));
    }
    else {
      // Close any open segment list
      if (isGroupEnd(structId)) {
        // Closes the innermost open array, which after a transaction set end is the
        // transactionsets array, unless a special segment already closed an array.
        if (!inDescription)
          w.endArray();

        w.endObject();
        needsSegmentOpen = true;
      }
      // Close any open functional group / transaction set lists
      if (isInterchangeEnd(structId)) {
        // Closes the innermost open array, usually functionalgroups, and then the interchange
        // object; the flags are reset so that the next interchange reopens its arrays.
        if (!inDescription)
          w.endArray();

        w.endObject();
        firstGroup = true;
        firstSet = true;
        needsSegmentOpen = true;
      }

      out.append(w.takeOutput(true));
    }
  }

  /**
   * Start names paired with slash-prefixed end names, stored in the inherited keywords field.
   */
  private void initKeywords() {
    keywords = new String[]{
        "Interchange",
        "FunctionalGroup",
        "TransactionSet",
        "/TransactionSet",
        "/FunctionalGroup",
        "/Interchange"
    };
  }

  /**
   * True for names the delegate treats as interchange, group or transaction set ends; writeElement
   * asks only after its own marker checks fail. It is false when there is no delegate.
   */
  private boolean isSpecialSegment(String name) {
    if (delegate != null) {
      return (delegate.isInterchangeEnd(name) || delegate.isGroupEnd(name) || delegate.isTransactionSetEnd(name));
    }
    else
      return false;
  }

  /**
   * Null or empty text writes no desc property.
   */
  private void writeDescription(String descriptionValue, StringBuilder out, StructuredWriter w) {

    if (descriptionValue == null || descriptionValue.length() <= 0)
      return;

    w.writeProperty(descTag, descriptionValue, 2);
  }

  /**
   * Writes a composite as an object typed Composite with one named child per component, and one
   * more level for components that are themselves composite. Inside a list no name is written
   * because the array holds the item. An index of -1 means a single occurrence; otherwise the
   * occurrence is switched before the components are read.
   */
  private void writeComposite(StringBuilder out, SegmentItem item, int index, String[] previousValue, boolean singleOccurrence, boolean ignoreDuplicates, boolean inlist, StructuredWriter w) {

    ValueFilter el = item.getDefinition();
    StringBuilder singleValue = null;

    // Write the item name
    item.setLenient(lenient);
    String itemName = StringUtils.defaultIfEmpty(item.getName(), "");

    if (!inlist)
      w.writeName(itemName);
    w.startObject();

    // Element type
    w.writeProperty(typeTag, "Composite", 2);

    // A new name is recorded; the same name again on a first or only occurrence gets repeat=false.
    // For example, two single items both named "A" give the second item that property.
    if (! StringUtils.isEqual(previousValue[0], itemName))
      previousValue[0] = itemName;
    else if (index == -1 || index == 0)
      w.writeProperty("repeat", "false", 2);

    // Add any descriptions.
    if (el != null && includeDescriptions)
      writeDescription(el.getDescription(), out, w);

    // Set the current occurrence
    if (index != -1)
      item.setOccurrence(index);

    int numItems = singleOccurrence ? item.getUsedComponentCount() : item.getComponentCount();
    for (int j = 0; j < numItems; j++) {
      SegmentItem comp = item.getComponent(j);
      comp.setLenient(this.lenient);

      String compName = StringUtils.defaultIfEmpty(comp.getName(), "");
      // An unnamed component gets its parent's name and a 1-based position, so component 2 of "C1"
      // becomes "C1.2".
      if (compName.length() <= 0) {
        // This should rarely, if ever, happen
        compName = itemName + "." + (j + 1);
      }

      ValueFilter component = comp.getDefinition();
      boolean hasSubComponents = component != null && component.isComposite();

      w.writeName(compName);
      w.startObject();

      if (component != null && includeDescriptions)
        writeDescription(component.getDescription(), out, w);

      if (hasSubComponents) {
        w.writeProperty(typeTag, "Composite", 2);
      }

      // For a leaf with a code description, value and codedesc are written here and singleValue is
      // nulled so that the write below is skipped.
      if (! hasSubComponents) {
        singleValue = new StringBuilder();
        singleValue.append(comp.getValue());

        if (component != null && (includeDescriptions || ignoreDuplicates) && ! StringUtils.isNullOrEmpty(component.getCodeDescription(comp.getValue()))) {
          w.writeProperty(valueTag, singleValue.toString(), 2);
          w.writeProperty("codedesc", component.getCodeDescription(comp.getValue()), 2);
          singleValue = null;
        }
      }
      else {

        int subCompCount = singleOccurrence ? comp.getUsedComponentCount() : comp.getComponentCount();
        for (int k = 0; k < subCompCount; k++) {
          SegmentItem subComp = comp.getComponent(k);
          subComp.setLenient(this.lenient);
          String subCompName = StringUtils.defaultIfEmpty(subComp.getName(), "");
          if (subCompName.length() <= 0) {
            subCompName = compName + "." + (k + 1);
          }

          ValueFilter subComponent = subComp.getDefinition();
          w.writeName(subCompName);
          w.startObject();

          if (subComponent != null && includeDescriptions)
            writeDescription(subComponent.getDescription(), out, w);

          StringBuilder subValue = new StringBuilder();
          subValue.append(subComp.getValue());

          if (subComponent != null && (includeDescriptions || ignoreDuplicates) && ! StringUtils.isNullOrEmpty(subComponent.getCodeDescription(subComp.getValue()))) {
            w.writeProperty(valueTag, subValue.toString(), 2);
            w.writeProperty("codedesc", subComponent.getCodeDescription(subComp.getValue()), 2);
            subValue = null;
          }

          if (subValue != null)
            w.writeProperty(valueTag, subValue.toString(), 2);

          w.endObject();
        }
      }

      if (singleValue != null) {
        w.writeProperty(valueTag, singleValue.toString(), 2);
        singleValue = null;
      }

      w.endObject();
    }
    w.endObject();
  }

  /**
   * Unlike writeComposite, this selects the occurrence before anything is read, including the
   * definition.
   */
  private void writeSimpleElement(StringBuilder out, SegmentItem item, int index, String[] previousValue, boolean ignoreDuplicates, boolean inlist, StructuredWriter w) {

    if (index != -1)
      item.setOccurrence(index);

    ValueFilter el = item.getDefinition();
    item.setLenient(this.lenient);
    String itemName = StringUtils.defaultIfEmpty(item.getName(), "");

    if (!inlist)
      w.writeName(itemName);
    w.startObject();

    if (! itemName.equals(previousValue[0]))
      previousValue[0] = itemName;
    else if (index == -1 || index == 0)
      w.writeProperty("repeat", "false", 2);

    // Add any descriptions.
    if (el != null && includeDescriptions)
      writeDescription(el.getDescription(), out, w);

    StringBuilder value = new StringBuilder();
    value.append(item.getValue());
    // A nullable element with a positive minimum length is written as nil; any other empty value
    // is written as an empty string.
    if (value.length() <= 0) {
      if (el != null && el.isNullable() && el.getMinLength() > 0) {
        // Element is nil - just add the nil attribute
        w.writeProperty(valueTag, null, 5);
      }
      else {
        // Element has no value
        w.writeProperty(valueTag, "", 2);
      }
      w.endObject();
    }
    else {
      // Element has a value

      if (el != null && (includeDescriptions || ignoreDuplicates) && ! el.isComposite() && ! StringUtils.isNullOrEmpty(el.getCodeDescription(item.getValue()))) {
        w.writeProperty(valueTag, value.toString(), 2);
        w.writeProperty("codedesc", el.getCodeDescription(item.getValue()), 2);
        value = null;
      }

      if (value != null)
        w.writeProperty(valueTag, value.toString(), 2);

      w.endObject();
    }
  }

  /**
   * Builds field separator, component separator, decimal mark ('.' when unset), terminator slot
   * and repetition slot, then the sub-component separator if it differs from the field separator.
   * The terminator slot is a space for delegates of type 0 or 7. Example: '*', ':', no decimal
   * mark, '~', repetition 0 and '>' with a type-0 delegate give "*:.  >".
   */
  private void writeDelimiters(StructuredWriter w) {

    EdifactDelimiters delims = getDelimiters();
    // Nothing is written when no delimiters have been set.
    if (delims == null || delims.isUnset())
      return;

    char tagDelim = (delegate == null || delegate.getFormatType() != 0 && delegate.getFormatType() != 7) ? delims.getSegmentTerminator() : ' ';
    char altTagDelim = delims.getRepetitionSeparator();
    if (altTagDelim == 0)
      altTagDelim = ' ';

    String separators = "" + delims.getFieldSeparator() + delims.getComponentSeparator() + (delims.getDecimalMark() == 0 ? '.' : delims.getDecimalMark()) + tagDelim + altTagDelim;
    char submarkSeparatorChar = delims.getSubComponentSeparator();
    if (submarkSeparatorChar != delims.getFieldSeparator())
      separators += submarkSeparatorChar;

    w.writeProperty(delimitersTag, separators, 2);
  }

  @Override
  public void startElement(String id) {

    currentState = currentState.enter(id);

  }

  @Override
  public void characters(String value) {

    // The literal text null is stored as an empty value.
    if (value.equals("null"))
      currentState.value = "";
    else
      currentState.value = value;

  }

  @Override
  public void endElement(String id) {

    // A prefix left on the state reached by leaving becomes the tag prefix; it is then cleared so
    // it applies once, and closed is set.
    currentState = currentState.leave();

    if (currentState.prefix != null) {
      this.setTagPrefix(currentState.prefix);
      this.closed = true;
      currentState.prefix = null;
    }

  }

  @Override
  public void error(int eltId, String value) {
    // Only the most recent message is kept, and eltId is not used.
    errorMessage = value;
  }

  @Override
  public void processingInstruction(String path) {

  }

  @Override
  public void startDocument() {

  }

  @Override
  public void endDocument() {
  }
}
