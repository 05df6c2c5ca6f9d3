/*
 * Base for stream transforms whose hooks all do nothing here; run chains two passes, with collect
 * writing into an in-memory buffer and emit reading that buffer back and writing to the real
 * output.
 */
package DradaTix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class StreamTransform {

    private StreamOwner owner = null;

    public StreamTransform(StreamOwner so) {
        owner = so;
    }

    protected void start() {
    }

    protected void finish() throws DriverException {
    }

    public void onFirst(InputStream in, OutputStream out, Vector options, Vector others) throws DriverException {
    }

    public void onSecond(InputStream in, OutputStream out, Vector options, Vector others) throws DriverException {
    }

    public void onThird(InputStream in, OutputStream out, Vector options, Vector others) throws DriverException {
    }

    public void collect(InputStream in, OutputStream out, Vector options, Vector others) {
    }

    public void emit(InputStream in, OutputStream out, Vector options, Vector others) {
    }

    public void run(InputStream in, OutputStream out, Vector options, Vector others) {
        ByteArrayOutputStream helper = new ByteArrayOutputStream();
        // others1 receives whatever collect adds and is passed to emit as its options, while the
        // caller's others go to emit unchanged.
        Vector others1 = new Vector();
        collect(in, helper, options, others1);
        emit(new ByteArrayInputStream(helper.toByteArray()), out, others1, others);
    }
}
