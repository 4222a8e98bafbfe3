/*
 * Loads the live channels in the background and shows them in a five-column grid. Once the list
 * has arrived, it starts a second background job that downloads the XMLTV guide and saves it to
 * Realm. Opening a channel reads that saved guide for the current and next programme, hands
 * everything to the hosting ChannelHost, and then asks it to play the stream. The activity must
 * implement ChannelHost. streams and the adapter's selected position together drive zapping and
 * focus.
 */
package com.evralio.play.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.helper.PanelApi;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.helper.XmltvEpgParser;
import com.evralio.play.models.EpgProgramRealm;
import com.evralio.play.models.LiveStream;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/** The channel grid: the panel's live channels, with now/next from the saved guide. */
public class ChannelsFragment extends Fragment {

    public interface ChannelHost {
        void onChannelInfo(String channelName, String channelNumber, String channelExtra, String logoUrl,
                           String nowTitle, String nowStartStr, String nowEndStr, String nextTitle,
                           long nowStartEpoch, long nowEndEpoch);

        void playLiveUrl(String url);
    }

    /**
     * Kept in the same order as the adapter's list, so a grid position also indexes this list.
     */
    private final List<LiveStream> streams = new ArrayList<>();
    private RecyclerView grid;
    private ChannelAdapter adapter;
    private PreferenceHelper prefs;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channels, container, false);
        prefs = new PreferenceHelper(requireContext());
        adapter = new ChannelAdapter(this::openChannel);
        grid = v.findViewById(R.id.channel_grid);
        grid.setLayoutManager(new GridLayoutManager(requireContext(), 5));
        grid.setAdapter(adapter);

        // Captured now so the callbacks do not call requireActivity, which throws if the fragment
        // has been detached by the time a load finishes.
        Activity activity = requireActivity();
        PanelApi.load(activity, () -> PanelApi.liveStreams(prefs), list -> {
            streams.clear();
            streams.addAll(list);
            adapter.submit(list);
            requestFocusOnLastSelection();
            // Starts only after the channels have arrived. Until it finishes, openChannel finds no
            // programme rows and sends empty guide data. Its result is ignored, and a failure only
            // shows a message.
            PanelApi.load(activity, () -> {
                XmltvEpgParser.parseAndSaveToRealm(PanelApi.get(PanelApi.xmltvUrl(prefs)));
                return true;
            }, saved -> {});
        });
        return v;
    }

    private void openChannel(LiveStream s) {
        ChannelHost host = (ChannelHost) requireActivity();
        long t = System.currentTimeMillis();
        EpgProgramRealm none = new EpgProgramRealm();
        EpgProgramRealm now = none, next = none;
        Realm realm = Realm.getDefaultInstance();
        try {
            List<EpgProgramRealm> rows = realm.where(EpgProgramRealm.class)
                    .equalTo("channelId", s.getEpgChannelId()).findAll();
            for (EpgProgramRealm p : rows) {
                // The current programme is a row with start ≤ now < end. If rows overlap, the last
                // one in the result wins.
                if (p.getStartEpoch() <= t && t < p.getEndEpoch()) now = p;
            }
            // Next is the earliest-starting row that starts at or after the current programme
            // ends, and it is looked for only when a current one exists. For example, with a
            // current programme from 10:00 to 11:00 and rows starting at 11:00 and 12:00, the
            // 11:00 row is picked.
            for (EpgProgramRealm p : rows) {
                if (now != none && p.getStartEpoch() >= now.getEndEpoch()
                        && (next == none || p.getStartEpoch() < next.getStartEpoch())) next = p;
            }
            // With no programme now, the empty row gives null texts and 0 times.
            host.onChannelInfo(s.getName(), String.valueOf(s.getNum()), now.getDesc(), s.getStreamIcon(),
                    now.getTitle(), now.getStartStr(), now.getEndStr(), next.getTitle(),
                    now.getStartEpoch(), now.getEndEpoch());
        } finally {
            // Everything the host needs is read inside the try, because managed Realm objects can
            // no longer be read once the instance is closed.
            realm.close();
        }
        host.playLiveUrl(PanelApi.streamUrl(prefs, s.getStreamId()));
    }

    /** Selects and plays the neighbouring channel, wrapping at the ends. */
    public void zapInCurrentGrid(boolean next) {
        int n = streams.size();
        if (n == 0) return;
        // Adding n keeps the sum from going negative, so stepping back from position 0 gives n -
        // 1. With n = 4, moving forward from position 3 gives (3 + 1 + 4) % 4 = 0.
        int p = (adapter.getSelectedPosition() + (next ? 1 : -1) + n) % n;
        adapter.setSelectedPosition(p);
        grid.scrollToPosition(p);
        openChannel(streams.get(p));
    }

    public void requestFocusOnLastSelection() {
        // Called again once the list arrives, because before that there is nothing to focus.
        if (grid == null || streams.isEmpty()) return;
        // Falls back to the first cell when the selected position is below 0.
        int p = Math.max(adapter.getSelectedPosition(), 0);
        grid.scrollToPosition(p);
        // Posted because the view holder for p exists only after the scroll has been laid out. If
        // that cell is still not bound, focus is left as it is.
        grid.post(() -> {
            RecyclerView.ViewHolder h = grid.findViewHolderForAdapterPosition(p);
            if (h != null) h.itemView.requestFocus();
        });
    }
}
