package com.peltavex.esrbeta;

public class Schedule_Show_Details {

    private String showtitle1, description1,url_episode,episode_id;

    public Schedule_Show_Details(String showtitle, String url_episode, String description, String episode_id) {

        this.showtitle1 = showtitle;
        this.url_episode = url_episode;
        this .description1 = description;
        this .episode_id = episode_id;

    }

    public String getShowtitle1() {
        return showtitle1;
    }
    public String getDescription1() {
        return description1;
    }

    public String getURL() {
        return url_episode;
    }

    public String getEpisode_id() {
        return episode_id;
    }
}
