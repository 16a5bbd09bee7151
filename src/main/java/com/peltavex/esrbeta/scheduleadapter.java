/*
 * Builds one schedule row per ShowsDetails item, reusing recycled row views. getView picks a
 * background by production type, loads the icon with Picasso, falling back to a placeholder on
 * error, and fills in the title, school and "start - end" time.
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

//we need to extend the ArrayAdapter class as we are building an adapter
public class scheduleadapter extends ArrayAdapter<ShowsDetails> {



    public scheduleadapter(Context context, ArrayList<ShowsDetails> showsDetails) {
        // Passing 0 as the layout resource works because getView inflates its own layout and never
        // uses ArrayAdapter's default view.
        super(context, 0, showsDetails);


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Check if the existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.schedule_show_item, parent, false);
        }

        // Get the {@link ShowsDetails} object located at this position in the list
        ShowsDetails currentShow = getItem(position);

        String prod_type = currentShow.getProduction_type();
        // Types other than live, uploaded and not_uploaded leave the background untouched, so a
        // recycled view keeps the background of the row it last showed.
        if (prod_type.equals("live")){
            convertView.setBackgroundResource(R.drawable.live_schedule_item);

        } else if (prod_type.equals("uploaded")){
            convertView.setBackgroundResource(R.drawable.uploaded_schedule_item);

        }
        else if (prod_type.equals("not_uploaded")){
            convertView.setBackgroundResource(R.drawable.not_uploaded__schedule_item);

        }


        String imgUrl = currentShow.getIconURL();
        ImageView imageView = convertView.findViewById(R.id.image_icon);
        // Picasso cancels any earlier request into a reused ImageView, so a recycled row does not
        // later receive the previous item's image.
        Picasso.get()
                .load(imgUrl)
                .error(R.drawable.no_production_image)
                .into(imageView);


        TextView titleTextView = convertView.findViewById(R.id.title_of_show);
        titleTextView.setText(currentShow.getShowtitle());

        TextView schoolTextView = convertView.findViewById(R.id.school_name);
        schoolTextView.setText(currentShow.getSchoolName());

        TextView starttimeTextview = convertView.findViewById(R.id.starttime);
        starttimeTextview.setText(currentShow.getStarttime()+" - "+currentShow.getEndtime());




        return convertView;
    }
}
