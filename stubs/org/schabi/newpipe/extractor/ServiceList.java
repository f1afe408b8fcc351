// Stand-in for NewPipe Extractor's service list: YouTube only. Its address is the system property
// newpipe.youtube.url (default https://www.youtube.com), so a run can point it at this machine.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.stream.StreamExtractor;

public final class ServiceList {
    public static final YoutubeService YouTube = new YoutubeService();

    private ServiceList() {}

    public static final class YoutubeService {
        private YoutubeService() {}

        public String baseUrl() { return System.getProperty("newpipe.youtube.url", "https://www.youtube.com"); }

        public StreamExtractor getStreamExtractor(String url) {
            return new StreamExtractor(baseUrl() + url.replaceFirst("^https?://[^/]+", ""));
        }
    }
}
