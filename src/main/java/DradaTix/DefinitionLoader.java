package DradaTix;

/** Gives the definition of a segment id, or null. */
public interface DefinitionLoader {
  SegmentDefinition load(String id);
}
