package com.cynorix.iptvsmarterstvbox.model;

import com.cynorix.iptvsmarterstvbox.model.entity.Episode;

import java.util.ArrayList;
import java.util.List;

/** Holds the episodes that the series player steps through; the screen that opens it sets them. */
public class DataRepository {
    private static final DataRepository INSTANCE = new DataRepository();
    private List<Episode> episodes = new ArrayList<>();

    public static DataRepository getInstance() {
        return INSTANCE;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<Episode> episodes) {
        this.episodes = episodes;
    }
}
