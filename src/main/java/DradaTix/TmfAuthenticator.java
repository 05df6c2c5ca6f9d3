package DradaTix;

import java.net.URI;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Okta's native sign-in: the user and password at the IdP's authn API give a one-time session token,
 * with which the SSO URL answers the SAML postback page, whose SAML response is the login's.
 */
public class TmfAuthenticator {
    private static final Pattern SAML_RESPONSE = Pattern.compile("name=\"SAMLResponse\"[^>]*value=\"([^\"]*)\"");
    private final String ssoUrl;
    private final RequestConfig props;

    public TmfAuthenticator(String ssoUrl, RequestConfig props) {
        this.ssoUrl = ssoUrl;
        this.props = props;
    }

    /** Returns the SAML response (base64) of the IdP's postback page. No second factor is supported, so factor is null. */
    public String authenticate(Object factor) throws Exception {
        URI sso = URI.create(ssoUrl);
        ArrayList body = new ArrayList();
        body.add("username");
        body.add(StringUtils.escapeJson(props.getProperty("user"), false));
        body.add("password");
        body.add(StringUtils.escapeJson(props.getProperty("password"), false));
        JsonPathReader reader = new JsonPathReader();
        reader.setInput(AuthFlow.send(props, sso.getScheme() + "://" + sso.getRawAuthority() + "/api/v1/authn", "application/json", QueryExecutor.toJson(body)));
        reader.parse();
        reader.select("$.sessionToken");
        String token = reader.getValue();
        if (StringUtils.isNullOrEmpty(token)) {
            reader.select("$.status");
            throw ErrorFactory.create(new MessageBuilder("Okta did not sign the user in: " + reader.getValue()));
        }
        String page = AuthFlow.send(props, ssoUrl + (ssoUrl.contains("?") ? "&" : "?") + "onetimetoken=" + StringUtils.urlEncode(token), null, null);
        Matcher saml = SAML_RESPONSE.matcher(page);
        if (!saml.find())
            throw ErrorFactory.create(new MessageBuilder("The SSO page holds no SAML response."));
        return saml.group(1);
    }
}
