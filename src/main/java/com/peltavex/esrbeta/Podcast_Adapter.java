/*
 * Binds a list of PodcastDetails to rows of activity_podcast__adapter. Each row shows the title,
 * day and time, type, school text and description, plus a banner image that Picasso fetches from a
 * fixed base URL followed by the item's banner value.
 */
package com.peltavex.esrbeta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class Podcast_Adapter extends ArrayAdapter<PodcastDetails> {

    public Podcast_Adapter(Context context, ArrayList<PodcastDetails> podcastDetails) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default view.
        super(context, 0, podcastDetails);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Recycled rows are reused; every field is set again below, so values from a previous item
        // are overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_podcast__adapter, parent, false);
        }

        PodcastDetails podcastDetails = getItem(position);

        TextView title_of_show_mp3 = convertView.findViewById(R.id.title_of_show_mp3);
        title_of_show_mp3.setText(podcastDetails.getShowtitle());

        TextView datetime = convertView.findViewById(R.id.datetime);
        // Day and start time are joined by one space, so day "Monday" and time "10:00" show
        // "Monday 10:00".
        datetime.setText(podcastDetails.getBroadcast_day() +" "+ podcastDetails.getStart_time());

        TextView episode_type = convertView.findViewById(R.id.episode_type);
        episode_type.setText(podcastDetails.getProdType());

        String episode_id = podcastDetails.getEpisode_id();

        String url_api_episode ="http://station.example/app/archives/get-banner/";

        // banner is appended as-is, so it must already be a usable path segment.
        String icon_uri = url_api_episode+podcastDetails.getBanner();

        //podcast_school_name
        TextView podcast_school_name = convertView.findViewById(R.id.podcast_school_name);
        // The school label goes on the first line and the school name on the second.
        podcast_school_name.setText(podcastDetails.getSchoolStrTxt()+"\n"+podcastDetails.getSchoolName());

        ImageView icon = convertView.findViewById(R.id.imageView_podcast);
        Picasso.get().load(icon_uri).into(icon);

        TextView desc_episode = convertView.findViewById(R.id.desc_episode);
        desc_episode.setText(podcastDetails.getDescription());

        return convertView;
    }
}
