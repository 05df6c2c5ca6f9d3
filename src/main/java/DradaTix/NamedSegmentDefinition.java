package DradaTix;

public interface NamedSegmentDefinition {
  void setName(String name);
}
