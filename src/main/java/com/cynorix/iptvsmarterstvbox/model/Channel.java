package com.cynorix.iptvsmarterstvbox.model;

/** A live channel or a VOD stream of the panel, as ChannelDatabase stores it. */
public class Channel {
    private final int streamId;
    private final String name;

    public Channel(int streamId, String name) {
        this.streamId = streamId;
        this.name = name;
    }

    public int getStreamId() {
        return streamId;
    }

    public String getName() {
        return name;
    }
}
