package DradaTix;

import java.io.OutputStream;

/** A task's output: the stream and the input position to stop at (0: the end of the input). */
class OutputDescriptor {
  private final OutputStream stream;
  private final long limit;

  OutputDescriptor(OutputStream stream, long limit) {
    this.stream = stream;
    this.limit = limit;
  }

  OutputStream getStream() {
    return stream;
  }

  long getLimit() {
    return limit;
  }
}
