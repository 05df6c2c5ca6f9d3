/*
 * Collects name=value options, then sends one GET through a new client on each call and discards
 * the response body. It throws RequestException on a transport failure, an interrupt, or a status
 * of 400 or more.
 */
package DradaTix;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;
import java.util.concurrent.CompletionException;

/**
 * Sends one GET request. Option DetectThreadInterrupt=true lets an interrupt of the
 * calling thread abort the request; otherwise the request runs to its end.
 */
class HttpRequester {
    private final Properties options = new Properties();

    public void addOption(String option) {
        // Name and value are split at the first '=' and both trimmed, e.g. " a = b=c " stores a as
        // "b=c". An option without '=' gives -1, and the substring call then throws.
        int eq = option.indexOf('=');
        options.setProperty(option.substring(0, eq).trim(), option.substring(eq + 1).trim());
    }

    public void send(String url) throws RequestException {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
        HttpResponse<Void> response;
        try {
            // A missing or non-"true" option parses as false, so the async path is the default.
            // Its join waits through interrupts and wraps failures in CompletionException.
            response = Boolean.parseBoolean(options.getProperty("DetectThreadInterrupt"))
                    ? client.send(request, HttpResponse.BodyHandlers.discarding())
                    : client.sendAsync(request, HttpResponse.BodyHandlers.discarding()).join();
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since the caught exception cleared it, so callers can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new RequestException("Request to " + url + " interrupted", e);
        } catch (IOException | CompletionException e) {
            throw new RequestException("Request to " + url + " failed: " + e.getMessage(), e);
        }
        // E.g. 404 and 500 throw, while 2xx and 3xx return normally, because the default client
        // does not follow redirects.
        if (response.statusCode() >= 400)
            throw new RequestException("Request to " + url + " failed: HTTP " + response.statusCode(), null);
    }
}
