/*
 * Callbacks for the events of one HTTP exchange: status lines, host status, warnings, errors,
 * properties, flags, the request in parsed and raw form, and body blocks. The data of a block
 * arrives through onDataBlock and is tagged with its block type.
 */
package DradaTix;

/** Hears what an HTTP exchange does; block type 1 is the answer's body. */
interface DownloadListener {
    void onStatusCode(int statusCode, String statusText);

    void onHostStatus(String host, int port, String message);

    void onWarning(int code, String message);

    void onError(int code, String message);

    void onProperty(String name, String message);

    void onFlags(String flags, boolean[] set);

    void onRequest(String method, String url, String referrer, String agent, String host, boolean handshaked);

    void onRawRequest(byte[] rawRequest, String method, String path, String query, boolean[] flags);

    void onMessage(String reason);

    void onBlockStart(int blockType);

    void onBlockEnd(int blockType);

    void onResponseStatus(String name, int status, String message);

    /**
     * The block's bytes are the length bytes of data starting at offset, not the whole array.
     */
    void onDataBlock(int blockType, byte[] data, int offset, int length);
}
