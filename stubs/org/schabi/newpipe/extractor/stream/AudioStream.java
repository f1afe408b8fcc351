// Stand-in for NewPipe Extractor's audio-only stream.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;

public final class AudioStream extends Stream {
    private final int bitrate, averageBitrate;

    AudioStream(JSONObject f) {
        super(f);
        bitrate = f.optInt("bitrate", 0);
        averageBitrate = f.optInt("averageBitrate", 0);
    }

    public int getBitrate() { return bitrate; }

    public int getAverageBitrate() { return averageBitrate; }
}
