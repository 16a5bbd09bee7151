/*
 * Fills schedule_details_item rows from Schedule_Show_Details items: title, description, and an
 * icon that Picasso loads from the item's icon URL.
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

public class Schedule_Show_Details_Adapter extends ArrayAdapter<Schedule_Show_Details> {

    private String image_url = "http://station.example/app/archives/get-banner/";

    public Schedule_Show_Details_Adapter(Context context, ArrayList<Schedule_Show_Details> showDetailsList) {
        // Layout resource 0 is passed because getView inflates schedule_details_item itself.
        super(context, 0, showDetailsList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses recycled rows; each bound field is set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.schedule_details_item, parent, false);
        }

        Schedule_Show_Details showDetails = getItem(position);

        TextView episode_title = convertView.findViewById(R.id.title_of_show_mp3);
        episode_title.setText(showDetails.getShowtitle());

        String episode_url = showDetails.getURL();
        String icon_url = showDetails.getIconURL();

        ImageView icon = convertView.findViewById(R.id.episode_icon);
        // The icon URL is used as given, with no base prefix, so items must carry full URLs.
        Picasso.get().load(icon_url).into(icon);

        TextView desc_episode = convertView.findViewById(R.id.desc_episode);
        desc_episode.setText(showDetails.getDescription());

        return convertView;
    }
}
