// Stand-in for NewPipe Extractor's video stream (video+audio, or video only).
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;

public final class VideoStream extends Stream {
    private final String resolution;
    private final boolean videoOnly;
    private final int fps;

    VideoStream(JSONObject f, boolean videoOnly) {
        super(f);
        this.videoOnly = videoOnly;
        resolution = f.optString("qualityLabel", f.optInt("height") > 0 ? f.optInt("height") + "p" : "");
        fps = f.optInt("fps", 0);
    }

    public String getResolution() { return resolution; }

    public boolean isVideoOnly() { return videoOnly; }

    public int getFps() { return fps; }
}
