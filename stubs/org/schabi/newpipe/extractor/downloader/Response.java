// Stand-in for NewPipe Extractor's HTTP response.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/**
 * This stub has no getHeader lookup, unlike NewPipe Extractor's Response.
 */
public final class Response {
    private final int responseCode;
    private final String responseMessage, responseBody, latestUrl;
    private final Map<String, List<String>> responseHeaders;

    public Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders, String responseBody, String latestUrl) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
        this.latestUrl = latestUrl;
    }

    public int responseCode() { return responseCode; }

    public String responseMessage() { return responseMessage; }

    public Map<String, List<String>> responseHeaders() { return responseHeaders; }

    public String responseBody() { return responseBody; }

    public String latestUrl() { return latestUrl; }
}
