package DradaTix;

import java.util.HashMap;
import java.util.Map;

/** A coder run over numbered input and output streams; the id names its method (as 7-Zip's, 0x030101 for LZMA). */
abstract class StreamTask implements Runnable {
  protected final long methodId;
  private final Map<Integer, InputDescriptor> inputs = new HashMap<>();
  private final Map<Integer, OutputDescriptor> outputs = new HashMap<>();

  protected StreamTask(long methodId) {
    this.methodId = methodId;
  }

  public void setInput(int index, InputDescriptor descriptor) {
    inputs.put(index, descriptor);
  }

  public void setOutput(int index, OutputDescriptor descriptor) {
    outputs.put(index, descriptor);
  }

  public InputDescriptor getInput(int index) {
    return inputs.get(index);
  }

  public OutputDescriptor getOutput(int index) {
    return outputs.get(index);
  }
}
