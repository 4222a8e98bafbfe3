/*
 * Holds references to the views of the player's info panel and fills them through three bind
 * methods, which the player calls as channel, guide and resolution data arrive. Every bind method
 * needs onCreateView to have run first, because the view fields are null until then.
 */
package com.evralio.play.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evralio.play.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The player's info overlay: channel, guide now/next with its progress, and resolution. */
public class OnlyTvChannelInfoFragment extends Fragment {

    private TextView name, number, extra, nowTitle, nowTimes, nextTitle, resolution;
    private ImageView logo;
    private ProgressBar progress;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channel_info, container, false);
        name = v.findViewById(R.id.info_name);
        number = v.findViewById(R.id.info_number);
        extra = v.findViewById(R.id.info_extra);
        logo = v.findViewById(R.id.info_logo);
        nowTitle = v.findViewById(R.id.info_now_title);
        nowTimes = v.findViewById(R.id.info_now_times);
        nextTitle = v.findViewById(R.id.info_next_title);
        resolution = v.findViewById(R.id.info_resolution);
        progress = v.findViewById(R.id.info_progress);
        return v;
    }

    public void bindChannel(String channelName, String channelNumber, String channelExtra, String logoUrl) {
        name.setText(channelName);
        number.setText(channelNumber);
        extra.setText(channelExtra);
        // Covers both a null and an empty logo URL. A URL that fails to load also falls back to
        // the default image through error.
        if (TextUtils.isEmpty(logoUrl)) {
            logo.setImageResource(R.drawable.default_channel_svg);
        } else {
            Picasso.get().load(logoUrl).placeholder(R.drawable.default_channel_svg)
                    .error(R.drawable.default_channel_svg).into(logo);
        }
    }

    public void bindEpg(String title, long startEpoch, long endEpoch, String next) {
        nowTitle.setText(title);
        nextTitle.setText(next);
        // A channel with no current programme arrives with both times at 0. This branch clears the
        // times and the bar, and it also avoids dividing by zero.
        if (endEpoch <= startEpoch) {
            nowTimes.setText("");
            progress.setProgress(0);
            return;
        }
        // Times are shown in the device's time zone. A Long passed to format is read as epoch
        // milliseconds.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
        nowTimes.setText(hhmm.format(startEpoch) + " - " + hhmm.format(endEpoch));
        // This is the percentage of the programme already elapsed. For a programme from 10:00 to
        // 11:00 viewed at 10:15, the result is 15 × 100 / 60 = 25. Doing the sum in long keeps the
        // multiplication from overflowing. Values outside the programme come out below 0 or above
        // 100, and ProgressBar clamps them to its range.
        progress.setProgress((int) ((System.currentTimeMillis() - startEpoch) * 100 / (endEpoch - startEpoch)));
    }

    public void bindResolution(String text) { resolution.setText(text); }
}
