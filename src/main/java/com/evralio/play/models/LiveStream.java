/*
 * Copies one element of the panel's get_live_streams array into fixed fields.
 */
package com.evralio.play.models;

import org.json.JSONObject;

/** A live channel as the panel's get_live_streams lists it. */
public class LiveStream {
    private final int streamId;
    private final int num;
    private final String name;
    private final String streamIcon;
    private final String epgChannelId;

    public LiveStream(JSONObject o) {
        // The opt getters never throw: a missing number becomes 0 and a missing text becomes "".
        // Later code can therefore call getName().toLowerCase without a null check.
        streamId = o.optInt("stream_id");
        num = o.optInt("num");
        name = o.optString("name");
        streamIcon = o.optString("stream_icon");
        epgChannelId = o.optString("epg_channel_id");
    }

    public int getStreamId() { return streamId; }
    public int getNum() { return num; }
    public String getName() { return name; }
    public String getStreamIcon() { return streamIcon; }
    public String getEpgChannelId() { return epgChannelId; }
}
