package DradaTix;

/**
 * This class implements HTTP digest authentication, allowing HTTP clients to authenticate
 * themselves when connecting to the server.
 * <p>
 * Usage:
 * <code><pre>
 * authenticator = new DigestAuthenticator();
 * authenticator.setCredentials(username,password);
 * authenticator.parseChallenge(challenge);
 * authenticator.setRequest(verb(POST,GET,etc),requestUri,entityBytes);
 * authenticator.getAuthorizationHeader();
 * </pre></code>
 */
class DigestAuthenticator {
    /**
     * The following represent key parts of the authentication process.
     * <p/>
     * The realm identifies the resource requiring authentication. The qop
     * (Quality of Protection) determines what kind of operation will be
     * used for this request. Algorithm defaults to MD5.
     * <p/>
     * The nonce is supplied by the server and adds variance to the hash.
     * <p/>
     * The Opaque value is sent back from the authenticating server and is
     * returned to the server unchanged in the Authorization header field.
     * <p/>
     * Cnonce (Client Nonce) and Nonce Count add further variance to the
     * response hash.
     */
    private String realm = "";                // The realm within which authentication takes place
    private String qop = "";                  // The requested QOP
    private String nonce = "";                // The nonce supplied by the server
    private String opaque = "";               // The opaque string supplied by the server
    private String algorithm = "";            // The algorithm name
    private String cnonce = "";               // The client generated nonce
    private int nonceCount = 0;               // The nonce usage count
    private String username = "";             // The username
    private String password = "";             // The password
    private String uri = "";                  // The request URI
    private String method = "";               // The request method
    private byte[] entityBody = new byte[0];  // The entity body of the request

    /**
     * Resets the challenge state of the DigestAuthenticator
     */
    public void reset() {
        realm = "";
        qop = "";
        nonce = "";
        opaque = "";
        // Unlike the field initializer, a reset leaves MD5 as the default algorithm, so a fresh
        // instance starts with MD5.
        algorithm = "MD5";
        cnonce = "";
        nonceCount = 0;
    }

    /**
     * Resets the DigestAuthenticator to an unconfigured state, including credentials and request
     */
    public void resetAll() {
        this.reset();
        username = "";
        password = "";
        uri = "";
        method = "";
        entityBody = new byte[0];
    }

    /**
     * DigestAuthenticator default constructor
     */
    public DigestAuthenticator() {
        resetAll();
    }

    /**
     * Sets the auth credentials of the authenticator
     *
     * @param uname  the username
     * @param passwd the password
     */
    public void setCredentials(String uname, String passwd) {
        this.username = uname;
        this.password = passwd;
    }

    /**
     * Sets the request information of the authenticator
     *
     * @param reqMethod the request method
     * @param newUri new request uri
     * @param entity if not null, the entity is hashed with auth-int
     */
    public void setRequest(String reqMethod, String newUri, byte[] entity) {
        this.method = reqMethod;
        this.uri = newUri;
        // A null entity is stored as an empty array, so auth-int then hashes zero bytes.
        this.entityBody = (entity != null) ? entity : new byte[0]; // save the entity or an empty byte array if there isn't one
    }

    /**
     * Parses the authenticator challenge and updates the authenticator state
     *
     * @param challenge the HTTP auth challenge from the server
     */
    public void parseChallenge(String challenge) {
        // Clears all earlier challenge state, including the client nonce and the count, before the
        // new challenge is read.
        this.reset();

        //get the authParams
        qop = extractParam(challenge, "qop");
        algorithm = extractParam(challenge, "algorithm");
        if (algorithm.length() == 0) {
            algorithm = "MD5";
        }
        realm = extractParam(challenge, "realm");
        nonce = extractParam(challenge, "nonce");
        opaque = extractParam(challenge, "opaque");

        //Handle QOP, taking the first supported value.
        if (qop.length() > 0) {
            // Only "auth" and "auth-int" are accepted; if neither is listed, qop ends empty and
            // the header carries no qop, nc or cnonce.
            String[] qopvalues = StringUtils.split(qop, true, ",");
            qop = "";
            for (int qopi = 0; qopi < qopvalues.length; qopi++) {
                if (qopvalues[qopi].equals("auth") || qopvalues[qopi].equals("auth-int")) {
                    qop = qopvalues[qopi]; // QOP value
                    break;
                }
            }
        }

        //Construct the CNONCE string if a QOP is set and there isn't a preset one
        if (qop.length() > 0 && !cnonce.startsWith("*")) {
            // The client nonce is the hex digest of the challenge fields plus the current time, so
            // it differs per challenge; the count restarts at zero.
            cnonce = "" + qop + algorithm + realm + nonce + opaque + System.currentTimeMillis();
            cnonce = md5Hex(CodecUtil.MD5, cnonce);
            nonceCount = 0;
        }
    }

    /**
     * Calculates the response hash based on the set algorithm, qop and other
     * parameters.
     *
     * @return The computed HTTP response string
     */
    public String computeResponse() {
        int encmode = -1;
        String curCnonce = this.cnonce;
        // A leading "*" is dropped before the nonce goes into the hash.
        if (curCnonce.startsWith("*")) {
            curCnonce = curCnonce.substring(1);
        }
        String A1 = "";
        if (algorithm.startsWith("MD5")) {
            encmode = CodecUtil.MD5;
            A1 = username + ":" + realm + ":" + password;

            if (algorithm.equals("MD5-sess")) {
                // MD5-sess replaces A1 with HA1:nonce:cnonce, where HA1 is the digest of
                // user:realm:password.
                A1 = md5Hex(encmode, A1) + ":" + nonce + ":" + curCnonce;
            }
        }

        String A2 = method + ":" + uri;
        if (qop.equalsIgnoreCase("auth-int")) {
            // For auth-int, A2 becomes method:uri:digest(body).
            A2 += ":" + md5Hex(encmode, entityBody);
        }
        String secretReq = nonce + ":";

        if (qop.length() > 0) {
            // The count is written as four bytes in hex, so 1 becomes "00000001".
            String NC = StringUtils.fromBytes(CodecUtil.encode(CodecUtil.HEX, CodecUtil.intToBytes(nonceCount, 4)));
            secretReq += NC + ":" + curCnonce + ":" + qop + ":";
        }
        secretReq += md5Hex(encmode, A2);

        // The result is digest(HA1:nonce:nc:cnonce:qop:HA2), or digest(HA1:nonce:HA2) when there
        // is no qop.
        return hashJoined(encmode, md5Hex(encmode, A1), secretReq);
    }

    /**
     * Builds the Authorization header value for the current challenge.
     *
     * @return an HTTP auth response header
     */
    public String getAuthorizationHeader() {
        // Without a username or a parsed nonce there is nothing to answer, so an empty header is
        // returned.
        if (username.length() == 0 || nonce.length() == 0) {
            return "";
        }
        StringBuffer result = new StringBuffer("Digest username=\"" + username + "\"");

        result.append(", realm=\"" + realm + "\"");

        if (qop.length() > 0) {
            result.append(", qop=" + qop);
        }

        result.append(", algorithm=" + algorithm);
        result.append(", uri=\"" + uri + "\"");
        result.append(", nonce=\"" + nonce + "\"");
        if (qop.length() > 0) {
            // The count is raised before computeResponse runs, so the nc sent and the nc hashed
            // are the same; each call uses the next value.
            byte[] NC = CodecUtil.encode(CodecUtil.HEX, CodecUtil.intToBytes(++nonceCount, 4));
            result.append(", nc=" + StringUtils.fromBytes(NC));

            String curCnonce = this.cnonce;
            if (curCnonce.startsWith("*")) {
                curCnonce = curCnonce.substring(1);
            }

            result.append(", cnonce=\"" + curCnonce + "\"");
        }
        result.append(", response=\"" + computeResponse() + "\"");
        if (opaque.length() > 0) {
            result.append(", opaque=\"" + opaque + "\"");
        }

        return result.toString();
    }

    /**
     * Extracts a parameter from the provided header string.
     *
     * @param headerString the header to extract from
     * @param name         the parameter name
     * @return the parameter value if found or the empty string if not
     */
    private static String extractParam(String headerString, String name) {
        // Takes the first occurrence of the name followed by '='.
        int start = headerString.indexOf(name + "=");
        if (start == -1) {
            return "";
        }
        start += name.length() + 1;
        int end = -1;
        int endquote = 0;

        // Example: for realm="a,b", nonce="x" the comma inside the quotes is skipped, the closing
        // quote brings endquote to zero, the next comma ends the value and the quote before it is
        // dropped, giving a,b.
        if (headerString.charAt(start) == '\"') {
            start++;
            endquote++;
        }
        for (int i = start; end == -1 && i < headerString.length(); i++) {
            switch (headerString.charAt(i)) {
                case ',':
                    if (endquote == 0) {
                        // An unquoted value ends at the first comma.
                        end = i;
                    }
                    if (end > 0 && headerString.charAt(end - 1) == '\"') {
                        end--;
                    }
                    break;
                case '\"':
                    endquote--;
                    break;
            }
        }

        if (end == -1) {
            // The last parameter runs to the end of the header, minus a closing quote.
            end = headerString.length();
            if (end > start && headerString.charAt(end - 1) == '\"') {
                end--;
            }
        }
        return headerString.substring(start, end);
    }

    /**
     * Hashes the provided String using the given encmode.
     *
     * @param encmode the type of hash to compute
     * @param str     the string to hash
     * @return the hashed string
     */
    private static String md5Hex(int encmode, String str) {
        return md5Hex(encmode, StringUtils.toBytes(str));
    }

    /** The same, of raw bytes (an auth-int entity body). */
    private static String md5Hex(int encmode, byte[] data) {
        return StringUtils.fromBytes(CodecUtil.encode(CodecUtil.HEX, CodecUtil.encode(encmode, data)));
    }

    /**
     * Hashes the provided Strings joined by a colon using the given encmode.
     *
     * @param encmode the type of hash to compute
     * @param first   the first string to be hashed
     * @param second  the second string to be hashed
     * @return the hashed string
     */
    private static String hashJoined(int encmode, String first, String second) {
        return md5Hex(encmode, first + ":" + second);
    }

}
