package DradaTix;

/** Which AuthScheme values name which kind of sign-in. */
final class AuthSchemeChecks {
    private AuthSchemeChecks() {
    }

    /** Schemes that sign in with an OAuth access token an identity provider issued. */
    static boolean isFederated(String scheme) {
        // AzureAD and any scheme beginning with OAuth count as federated.
        return StringUtils.startsWith(scheme, "OAuth", true) || StringUtils.equalsIgnoreCase(scheme, "AzureAD");
    }
}
