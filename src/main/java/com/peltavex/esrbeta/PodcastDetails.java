/*
 * Holds one podcast episode's display data as strings; Podcast_Adapter reads it to fill a list
 * row, appending banner to its banner base URL.
 */
package com.peltavex.esrbeta;

public class PodcastDetails {

    private String showtitle, broadcast_day, start_time, description,production_id,episode_id,banner,type,school_name,school_str_txt;

    /**
     * Parameter order differs from field order: title, description, episode id, production id,
     * day, start time, banner, type, school name, school label. Callers must pass values in this
     * order.
     */
    public PodcastDetails(String showtitle, String description, String episode_id, String production_id, String broadcast_day, String start_time,String banner,String type,String school_name,String school_str_txt) {

        this.showtitle = showtitle;
        this.description = description;
        this .episode_id = episode_id;
        this .production_id = production_id;
        this.broadcast_day = broadcast_day;
        this.start_time = start_time;
        this.banner = banner;
        this.type = type;
        this.school_name = school_name;
        this.school_str_txt = school_str_txt;

    }

    /**
     * banner, type and the two school values have no setters, so they keep the values given to the
     * constructor.
     */
    public String getBanner() {
        return banner;
    }

    public String getShowtitle() {
        return showtitle;
    }

    public void setShowtitle(String showtitle) {
        this.showtitle = showtitle;
    }


    public String getBroadcast_day() {
        return broadcast_day;
    }

    public void setBroadcast_day(String broadcast_day) {
        this.broadcast_day = broadcast_day;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getDescription() {
        return description;
    }

    public String getProduction_id() {
        return production_id;
    }

    public void setProduction_id(String production_id) {
        this.production_id = production_id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEpisode_id() {
        return episode_id;
    }

    public void setEpisode_id(String episode_id) {
        this.episode_id = episode_id;
    }

    /**
     * Returns the value passed as type; Podcast_Adapter shows it as the episode type.
     */
    public String getProdType() {
        return type;
    }
    public String getSchoolName() {
        return school_name;
    }
    public String getSchoolStrTxt() {
        return school_str_txt;
    }
}
