package DradaTix;

import java.util.Vector;

/**
 * A session run for a listener: its state, its buffers, the sign-in properties it
 * resolves, and the row status and progress events it forwards.
 */
abstract class SessionBase<S, O, T> {
    protected boolean notifyListener;
    private String googleProjectId = "";
    private String oauthAuthorization = "";

    protected SessionBase(Object listener, Object runner, int kind) {
    }

    protected abstract T createState();

    protected abstract Vector getActiveBuffers();

    protected abstract Vector getIdleBuffers();

    protected abstract Vector getPendingBuffers();

    // Gets or sets a property this session knows; others are an error.
    protected String resolveAuth(PropertyRequest settings) throws DriverException {
        throw new DriverException(-1, "Unknown property: " + settings.getName());
    }

    public String getGoogleProjectId() {
        return googleProjectId;
    }

    public void setGoogleProjectId(String value) {
        googleProjectId = value;
    }

    public String getOAuthAuthorization() {
        return oauthAuthorization;
    }

    public void setOAuthAuthorization(String value) {
        oauthAuthorization = value;
    }

    public abstract void onRowStatus(int pos, int amount, boolean[] result);

    public abstract void onProgress(int nameCode, String describeCode, String text, long seconds, String actionCode, String dbname, String queryID);
}
