package DradaTix;

import java.util.HashMap;

/** The segment definitions known while a document is parsed, by segment id. */
public class ParseContext extends HashMap<String, SegmentDefinition> implements DefinitionLoader {
  @Override
  public SegmentDefinition load(String id) { return get(id); }
}
