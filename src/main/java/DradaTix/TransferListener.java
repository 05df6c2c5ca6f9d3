/*
 * Declares the callbacks a transfer listener receives: status and host status, warnings, errors,
 * properties, flags, request and message details, signatures, completion, and data blocks marked
 * as first or last.
 */
package DradaTix;

public interface TransferListener extends ListenerBase
{
	public void onStatusCode(int group, String text);
	public void onHostStatus(String host, int port, String text);
    public void onDataBlock(int blockType, byte[] block, boolean firstBlock, boolean lastBlock);
	public void onSignature(byte[] signature, boolean dataSigned);
	public void onWarning(int code, String text);
	public void onError(int code, String text);
	public void onProperty(String name, String value);
	public void onComplete();
	public void onFlags(String flags, boolean[] set);
    public void onRequest(String method, String url, String version,
                          String protocol, String hosts, boolean ssl);
    public void onMessageDetail(int detail, String value, String text);
}
