package DradaTix;

interface Resolvable {
  boolean isValid();
  Object getValue();
} // interface Resolvable
