package DradaTix;

/** Options of a stage file format: the text written for NULL. */
public class FileFormatOptions {
    public String nullValue;
}
