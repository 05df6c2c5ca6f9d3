package DradaTix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/** Writes gzip data to an output, with a chosen deflate level and strategy. */
class GzipCompressor {
    private int level = Deflater.DEFAULT_COMPRESSION, strategy = Deflater.DEFAULT_STRATEGY;
    private GZIPOutputStream out;
    private InputStream input;

    void setLevel(int level) {
        this.level = level;
    }

    void setStrategy(int strategy) {
        this.strategy = strategy;
    }

    void setOutput(OutputStream output) throws FunctionException {
        try {
            // The initialiser runs after the GZIPOutputStream constructor has written the header,
            // and reads level and strategy now, so later setLevel or setStrategy calls do not take
            // effect.
            out = new GZIPOutputStream(output) {
                {
                    def.setLevel(level);
                    def.setStrategy(strategy);
                }
            };
        } catch (IOException e) {
            // The constructor writes the header to output, so creating the stream can already
            // fail.
            throw FunctionErrors.wrap(e);
        }
    }

    void write(byte[] data, int offset, int length) throws FunctionException {
        try {
            // setOutput must have been called first.
            out.write(data, offset, length);
        } catch (IOException e) {
            throw FunctionErrors.wrap(e);
        }
    }

    void finish() throws FunctionException {
        try {
            // Writes the trailer without closing the underlying output.
            out.finish();
        } catch (IOException e) {
            throw FunctionErrors.wrap(e);
        }
    }

    /** The gzip header flags: GZIPOutputStream writes none. */
    void setFlags(int flags) {
    }

    void setInput(InputStream input) {
        this.input = input;
    }

    /** The name a gzip header may carry: GZIPOutputStream writes none. */
    void setFileName(String name) {
    }

    /** Compresses the whole input into the output. */
    void compress() throws IOException {
        // Reads input to its end, then finishes, so compress runs once per output.
        input.transferTo(out);
        out.finish();
    }
}
