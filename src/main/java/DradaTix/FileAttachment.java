package DradaTix;

import java.io.File;

/**
 * An attachment backed by a file, which is moved into the target directory the first time getPath
 * is called.
 */
public class FileAttachment extends BaseAttachment {
	private String mimeType = "";
	private String encoding = "";
	private String targetDirectory = "";

	//
	// Constructor
	//
	// @param writable passed to the base class
	// @param src source describing data source for attachment
	//
	public FileAttachment(
			boolean writable,
			AttachmentSource src) {
		super(writable, src);
	}

	//
	// Constructor
	//
	public FileAttachment() {
		// Defaults are DEFAULT_BYTES and empty strings for the name, encoding, MIME type and
		// title.
		this(DEFAULT_BYTES, "", "", "", "");
	}

	//
    // Constructor
	//
    // @param bytes raw data
	// @param fileName file to which data is eventually written
	// @param encoding MIME - encoding type
	// @param mimeType MIME type
	// @param title content title
    //
    public FileAttachment(
    		byte[] bytes,
    		String fileName,
    		String encoding,
    		String mimeType,
    		String title) {
		setBytes(bytes);
		setFileName(fileName);
		setTitle(title);
		setMimeType(mimeType);
		setEncoding(encoding);
		setMode(2);
		setDisposition("attachment");
		setFileName(fileName);
    }

    //
	// Sets raw binary data that is eventually copied to file.
	//
	// @param bytes the raw binary data
	//
	public void setBytes(byte[] bytes) {
		setData(bytes);
	}

	//
	// Sets the MIME type to associate with this attached content.
	//
	// @param mimeType the MIME type to associate with this attached content
	//
    public void setMimeType(String mimeType) {
    	this.mimeType = mimeType;
    }

	//
	// Sets the name of a file.
	//
	// @param  fileName the path name for file to which data is eventually
	// 	written
	//
	@Override
	public void setFileName(String fileName) {
		// setPath keeps the base path equal to the file name until getPath moves the file.
		super.setFileName(fileName);

		// Use the file name as the path as well
		setPath(fileName);
	}

	//
	// Returns the file name held by the base class.
	//
	// @return the name of the file to which this object is associated
	//
	public String getFileName() {
		// Reads the base path directly, so unlike getPath it never triggers resolution or a move.
		return(super.getPath());
	}

	//
	// Returns the name of a file that exists on the local machine that can
	// be read, moving it to the target directory if one is set.
	//
	// @return the name of a file from which attachment data can be read
	//
	@Override
	public String getPath() {
		// resolved makes the move happen at most once. If the move throws, resolved stays false
		// and the next call tries again.
		if (!resolved) {
			// Use base helper to get path
			String path = resolvePath();

			// Use it as the file path if none is set
			if (filePath.length() == 0)
				filePath = path;

			// Move location if needed
			if (targetDirectory.length() > 0) {
				// Compute new path
				File src = new File(path);
				// The destination keeps filePath's file name, not the resolved path's. Example:
				// name a.txt with target directory d gives d joined with a.txt.
				File dst = new File(StringUtils.combinePath(
						targetDirectory,
						new File(filePath).getName()));
				FileUtils.move(src, dst);
				filePath = dst.getAbsolutePath();
			}
			resolved = true;
		}

		return(super.getPath());
	}

	//
	// Sets the encoding
	//
	// @param encoding the encoding
	//
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	//
    // Sets the title for this object.
	//
    // @param title the title for this object
    //
    public void setTitle(String title) {
    	setLabel(title);
    }

	//
    // Sets the directory to put the file.  If set, this causes the attachment
    // to be moved to the new location when first accessed.
    //
	// @param directory the target directory
    //
    public void setTargetDirectory(String directory) {
    	// Takes effect only if set before the first getPath call. An empty string means no move.
    	targetDirectory = directory;
    }
}
