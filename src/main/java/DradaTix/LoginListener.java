package DradaTix;

/** Told of failed logins. */
interface LoginListener {
    void onLoginFailed(String protocol, String user);
}
