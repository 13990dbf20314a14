package com.cynorix.iptvsmarterstvbox.model.entity;

/** An episode of a series. Its code is its stream id as text; the stream is <code>.<extension>. */
public class Episode {
    private final String episodeCode;
    private final String title;
    private final String extension;

    public Episode(String episodeCode, String title, String extension) {
        this.episodeCode = episodeCode;
        this.title = title;
        this.extension = extension;
    }

    public String getEpisodeCode() {
        return episodeCode;
    }

    public String getTitle() {
        return title;
    }

    public String getExtension() {
        return extension;
    }
}
