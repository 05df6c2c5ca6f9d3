package DradaTix;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/** Writes gzip data to an output, with a chosen deflate level and strategy. */
class GzipCompressor {
    private int level = Deflater.DEFAULT_COMPRESSION, strategy = Deflater.DEFAULT_STRATEGY;
    private GZIPOutputStream out;

    void setLevel(int level) {
        this.level = level;
    }

    void setStrategy(int strategy) {
        this.strategy = strategy;
    }

    void setOutput(OutputStream output) throws FunctionException {
        try {
            out = new GZIPOutputStream(output) {
                {
                    def.setLevel(level);
                    def.setStrategy(strategy);
                }
            };
        } catch (IOException e) {
            throw FunctionErrors.wrap(e);
        }
    }

    void write(byte[] data, int offset, int length) throws FunctionException {
        try {
            out.write(data, offset, length);
        } catch (IOException e) {
            throw FunctionErrors.wrap(e);
        }
    }

    void finish() throws FunctionException {
        try {
            out.finish();
        } catch (IOException e) {
            throw FunctionErrors.wrap(e);
        }
    }
}
