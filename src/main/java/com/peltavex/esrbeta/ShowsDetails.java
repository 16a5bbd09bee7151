/*
 * Immutable holder for one show's title, start and end times, production type, icon URL and school
 * name, all strings set in the constructor and exposed through getters.
 */
package com.peltavex.esrbeta;

public class ShowsDetails {

    private String showtitle;
    private String starttime;
    private String endtime;
    private String production_type;
    private String icon_url;
    private String school_name;

    /**
     * Arguments are stored as given, in declaration order; no value is checked or converted.
     */
    public ShowsDetails(String showtitle, String starttime, String endtime, String production_type, String icon_url,String school_name) {


        this.showtitle = showtitle;
        this.starttime = starttime;
        this.endtime = endtime;
        this.production_type = production_type;
        this.icon_url = icon_url;
        this.school_name = school_name;

    }


    public String getShowtitle() {
        return showtitle;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public String getProduction_type() {
        return production_type;
    }

    public String getIconURL() {
        return icon_url;
    }

    public String getSchoolName() {
        return school_name;
    }
}
