package DradaTix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for transferring data to and from stages.
 */
public interface StageFileTransfer {
	
    /**
     * Open an input stream for a given file.
     * 
     * @param stageUrl
     *        The stage url.
     * @param fileName
     *        Name of the file to retrieve from the stage. 
     * @param compressed
     *        Identifies data as compressed.
     * @return 
     *        The input stream.
     */
    public InputStream openInputStream(String stageUrl, String fileName, boolean compressed) throws IOException, FunctionException;

    /**
     * Open an output stream for a given file.
     * 
     * @param stageUrl
     *        The stage url.
     * @param fileName
     *        Name of the file to write to the stage. 
     * @param compressed
     *        Identifies the output as compressed.
     * @return 
     *        The output stream.
     */
    public OutputStream openOutputStream(String stageUrl, String fileName, boolean compressed) throws IOException, FunctionException;

    /**
     * Retrieves the stage url for the given stage path.
     * 
     * @param stagePath
     *        The stage path.
     * @return 
     *        Returns the url of the stage location.
     */
    public String getStageUrl(String stagePath) throws IOException, FunctionException;
    
    /**
     * Returns the size of the given stage file.
     * 
     * @param stageFile
     *        The stage path of the given file.
     * @return 
     *        Returns the size of the stage file.
     */
    public long getFileSize(String stageFile) throws IOException, FunctionException;
}
