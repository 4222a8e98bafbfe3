/*
 * Shows the panel's games as a plain list built in code. Two lists are filled side by side from
 * the get_games response: titles for display and links for playback. Choosing a row plays its link
 * through the hosting activity.
 */
package com.evralio.play.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evralio.play.helper.PanelApi;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.tv.ChannelsFragment;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** The games tab: the panel's get_games list; choosing one plays its link. */
public class GameLinkFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        // Indexed in step with titles, so a list position picks its matching link. The two must
        // always be added to together.
        List<String> links = new ArrayList<>();
        ArrayAdapter<String> titles = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(titles);
        // The activity must implement ChannelsFragment.ChannelHost, or this cast fails on the
        // first click.
        list.setOnItemClickListener((parent, view, position, id) ->
                ((ChannelsFragment.ChannelHost) requireActivity()).playLiveUrl(links.get(position)));

        PreferenceHelper prefs = new PreferenceHelper(requireContext());
        PanelApi.load(requireActivity(), () -> new JSONArray(PanelApi.get(PanelApi.apiUrl(prefs, "get_games"))), games -> {
            for (int i = 0; i < games.length(); i++) {
                // optString gives "" when a field is missing, so a game with no link still gets a
                // row and would play an empty URL.
                links.add(games.optJSONObject(i).optString("link"));
                titles.add(games.optJSONObject(i).optString("title"));
            }
        });
        return list;
    }
}
