/*
 * Downloads every live channel once, then on each keystroke shows only those whose name contains
 * the typed text, using the same five-column grid layout as the channel tab. Choosing a result
 * asks the hosting SearchHost to play that channel's stream URL.
 */
package com.evralio.play.player;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.helper.PanelApi;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.LiveStream;
import com.evralio.play.tv.ChannelAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Search: the panel's live channels filtered by name as the user types. */
public class OnlyTvSearchFragment extends Fragment {

    public interface SearchHost { void playLiveUrl(String url); }

    private final List<LiveStream> all = new ArrayList<>();
    private ChannelAdapter adapter;
    private EditText input;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channels, container, false);
        PreferenceHelper prefs = new PreferenceHelper(requireContext());
        // The activity must implement SearchHost, or this cast fails on the first pick.
        adapter = new ChannelAdapter(s -> ((SearchHost) requireActivity())
                .playLiveUrl(PanelApi.streamUrl(prefs, s.getStreamId())));
        RecyclerView results = v.findViewById(R.id.channel_grid);
        results.setLayoutManager(new GridLayoutManager(requireContext(), 5));
        results.setAdapter(adapter);

        input = v.findViewById(R.id.search_input);
        input.setVisibility(View.VISIBLE);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Refilters after each change, including deletions. An empty box shows every channel.
            @Override public void afterTextChanged(Editable s) { filter(); }
        });

        PanelApi.load(requireActivity(), () -> PanelApi.liveStreams(prefs), list -> {
            all.addAll(list);
            // Applies any text typed while the list was still loading. Until then, filter ran on
            // an empty list and showed nothing.
            filter();
        });
        return v;
    }

    private void filter() {
        // Both sides are lower-cased with Locale.ROOT, so matching ignores case and does not
        // depend on the device language. For example, "noti" finds "Canal Notícias".
        String q = input.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<LiveStream> found = new ArrayList<>();
        for (LiveStream s : all) {
            if (s.getName().toLowerCase(Locale.ROOT).contains(q)) found.add(s);
        }
        adapter.submit(found);
    }
}
