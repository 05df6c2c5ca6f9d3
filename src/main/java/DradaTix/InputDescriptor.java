package DradaTix;

import java.io.InputStream;

/** A task's input: the stream and the position where the data starts. */
class InputDescriptor {
  private final InputStream stream;
  private final long offset;

  InputDescriptor(InputStream stream, long offset) {
    this.stream = stream;
    this.offset = offset;
  }

  InputStream getStream() {
    return stream;
  }

  long getOffset() {
    return offset;
  }
}
