/*
 * Declares one void method that takes a socket host, port, command and SSL flag.
 */
package DradaTix;

interface UrlBuilder {
    void buildUrl(String socketHostname, int socketPort, String command, boolean ssl);
}
