package DradaTix;

/** Makes the option bags HTTP requests are configured from. */
final class HttpClientFactory {
    private HttpClientFactory() {
    }

    static HttpClient2 create() {
        return new HttpClient2();
    }
}
