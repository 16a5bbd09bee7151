/*
 * Read-only holder for one scheduled show's title, episode URL, description and icon URL, set only
 * through the constructor.
 */
package com.peltavex.esrbeta;

public class Schedule_Show_Details {

    private String showtitle, description,url_episode,icon_url;

    /**
     * Note the order: title, episode URL, description, icon URL.
     */
    public Schedule_Show_Details(String showtitle, String url_episode, String description, String icon_url) {

        this.showtitle = showtitle;
        this.url_episode = url_episode;
        this .description = description;
        this .icon_url = icon_url;

    }

    public String getShowtitle() {
        return showtitle;
    }
    public String getDescription() {
        return description;
    }

    public String getURL() {
        return url_episode;
    }

    public String getIconURL() {
        return icon_url;
    }
}
