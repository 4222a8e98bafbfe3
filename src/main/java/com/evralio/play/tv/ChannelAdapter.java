/*
 * Backs a D-pad-driven channel list in a RecyclerView, binding each LiveStream to a row with its
 * name, logo, a playing-channel highlight and a favourite toggle. The highlight is driven by
 * playingId, the stream id kept as a string; selectedPos is recomputed from it whenever the list
 * is replaced and is updated alongside it on selection. Clicks, touch long presses and centre-key
 * presses all go through the same selection path or favourite toggle. Each row's ViewHolder owns a
 * main-thread Handler that times D-pad long presses and briefly re-enables clicking, and recycling
 * cancels any pending timer.
 */
package com.evralio.play.tv;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.LiveStream;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VH> {

    public interface OnChannelClick { void onClick(LiveStream stream); }
    public interface OnChannelFocus { void onFocus(LiveStream stream); }

    /**
     * Owned copy of the last submitted list, so later changes to the caller's list do not reach
     * the adapter.
     */
    private final List<LiveStream> items = new ArrayList<>();
    private final OnChannelClick cb;
    private OnChannelFocus focusCb;

    /**
     * Row position of the highlighted channel, or NO_POSITION; rows compare against playingId
     * instead when drawing their state.
     */
    private int selectedPos = RecyclerView.NO_POSITION;
    private String playingId = null;

    /**
     * Stable ids let RecyclerView keep focus and views on the same channel across rebinds; if
     * reading the numeric id throws, the row falls back to a 64-bit hash of its trimmed name.
     */
    @Override public long getItemId(int position) {
        if (position < 0 || position >= items.size()) return RecyclerView.NO_ID;
        LiveStream s = items.get(position);
        if (s == null) return RecyclerView.NO_ID;
        try { return s.getStreamId(); } // prefer numeric id if available
        catch (Throwable ignore) { return stableHash64(safe(s.getName())); }
    }

    public ChannelAdapter(OnChannelClick cb) {
        this.cb = cb;
        setHasStableIds(true);
    }

    public void setOnChannelFocusListener(OnChannelFocus cb) { this.focusCb = cb; }

    /**
     * Replaces the whole list and then re-finds the row whose stream id, as a string, equals
     * playingId, so the highlight follows the playing channel to its new position.
     */
    public void submit(List<LiveStream> data) {
        items.clear();
        if (data != null) items.addAll(data);
        notifyDataSetChanged();

        // recompute selection after submit (no playingId reset)
        selectedPos = RecyclerView.NO_POSITION;
        // playingId is kept as it was, so a channel that is missing from the new list leaves
        // selectedPos at NO_POSITION while still being highlighted again once it reappears.
        if (playingId != null) {
            for (int i = 0; i < items.size(); i++) {
                LiveStream s = items.get(i);
                if (s != null && playingId.equals(String.valueOf(s.getStreamId()))) {
                    selectedPos = i;
                    break;
                }
            }
        }
        if (selectedPos != RecyclerView.NO_POSITION && selectedPos >= items.size()) {
            selectedPos = RecyclerView.NO_POSITION;
        }
    }

    /**
     * Null is turned into an empty string so equals() cannot throw, and it becomes the new
     * playingId even when no row matches.
     */
    public void setSelectedByStreamId(String streamId) {
        if (streamId == null) streamId = "";
        playingId = streamId;
        int found = RecyclerView.NO_POSITION;
        for (int i = 0; i < items.size(); i++) {
            LiveStream s = items.get(i);
            if (s != null && streamId.equals(String.valueOf(s.getStreamId()))) {
                found = i;
                break;
            }
        }
        setSelectedPosition(found);
    }

    /**
     * Both the old and the new rows are notified so that each one rebinds and redraws its
     * highlight; a position outside the list is still stored, but it leaves playingId unchanged.
     */
    public void setSelectedPosition(int pos) {
        int old = selectedPos;
        selectedPos = pos;
        if (pos >= 0 && pos < items.size()) {
            LiveStream s = items.get(pos);
            if (s != null) playingId = String.valueOf(s.getStreamId());
        }
        if (old != RecyclerView.NO_POSITION) notifyItemChanged(old);
        if (selectedPos != RecyclerView.NO_POSITION) notifyItemChanged(selectedPos);
    }

    public int getSelectedPosition() { return selectedPos; }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel_tv, parent, false);
        // Rows must be focusable, otherwise D-pad navigation, the focus callback and the key
        // handler would never reach them.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        // The stream is captured here and used later by the click, long-press and focus handlers,
        // so those handlers act on the item that was bound to the row.
        LiveStream m = items.get(pos);

        h.title.setText(m != null ? safe(m.getName()) : "");

        // The highlight is matched by id instead of by position, which keeps it correct after the
        // list has been reordered.
        boolean selected = (m != null && playingId != null
                && playingId.equals(String.valueOf(m.getStreamId())));
        h.itemView.setSelected(selected);
        h.itemView.setActivated(selected);
        View dot = h.itemView.findViewById(R.id.imageView33);
        if (dot != null) dot.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

        String icon = (m != null) ? safe(m.getStreamIcon()) : "";
        if (!TextUtils.isEmpty(icon)) {
            try {
                Picasso.get().load(icon)
                        .placeholder(R.drawable.default_channel_svg)
                        .error(R.drawable.default_channel_svg)
                        .into(h.logo);
            } catch (Throwable t) {
                h.logo.setImageResource(R.drawable.default_channel_svg);
            }
        } else {
            h.logo.setImageResource(R.drawable.default_channel_svg);
        }

        final int streamId = (m != null) ? m.getStreamId() : 0;
        final PreferenceHelper prefs = h.prefs;
        // A stream id of zero or less, or a missing PreferenceHelper, is treated as "cannot be a
        // favourite", and the same guard disables toggling below.
        final boolean isFav = (prefs != null && streamId > 0 && prefs.isFavoriteLive(streamId));

        if (h.fav != null) {
            h.fav.setAlpha(isFav ? 1f : 0.35f);
            // Tinting is cleared so the on and off drawables show their own colours; the dimmed
            // alpha alone marks a channel that is not a favourite.
            h.fav.setImageTintList(null);
            h.fav.setImageResource(isFav ? R.drawable.icon_favorite_on
                    : R.drawable.icon_favorite);

            h.fav.setOnClickListener(v -> {
                if (prefs == null || streamId <= 0) return;
                if (prefs.isFavoriteLive(streamId)) prefs.removeFavoriteLive(streamId);
                else prefs.addFavoriteLive(streamId);
                // The current adapter position is read instead of the bound one, because the row
                // may have moved since it was bound.
                int p = h.getAdapterPosition();
                if (p != RecyclerView.NO_POSITION) notifyItemChanged(p);
            });
        }

        h.itemView.setOnClickListener(v -> {
            // A D-pad long press sets this flag so the click that follows it is swallowed once
            // instead of also opening the channel.
            if (h.blockNextClick) {
                h.blockNextClick = false;
                return;
            }

            // Selecting first updates playingId and the highlight before the callback receives the
            // stream.
            int p = h.getAdapterPosition();
            if (p != RecyclerView.NO_POSITION) setSelectedPosition(p);
            if (cb != null) cb.onClick(m);
        });

        h.itemView.setLongClickable(true);
        h.itemView.setOnLongClickListener(v -> {
            // Returning false leaves the long press unhandled, so a row without a valid id gets no
            // toggle and no click suppression.
            if (prefs == null || streamId <= 0) return false;

            h.blockNextClick = false; // a consumed touch long-press is followed by no click
            // Makes the row unclickable for 250 ms so that the release of the same gesture cannot
            // also open the channel.
            h.temporarilyDisableClick();

            if (prefs.isFavoriteLive(streamId)) {
                prefs.removeFavoriteLive(streamId);
            } else {
                prefs.addFavoriteLive(streamId);
            }

            // update UI immediately
            int p = h.getAdapterPosition();
            if (p != RecyclerView.NO_POSITION) notifyItemChanged(p);
            return true;
        });

        // D-pad long-press support (center key)
        h.bindKeyHandler(m);

        h.itemView.setOnFocusChangeListener((vv, hasFocus) -> {
            // Only gaining focus is reported; losing focus triggers nothing.
            if (hasFocus && focusCb != null) focusCb.onFocus(m);
        });
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        // Cancels a pending D-pad long press so that it cannot toggle the favourite of whatever
        // channel this holder is rebound to.
        try { holder.clearLongPress(); } catch (Throwable ignored) {}
    }

    @Override public int getItemCount() { return items.size(); }

    // --- ViewHolder ---
    class VH extends RecyclerView.ViewHolder {

        ImageView logo, fav;
        TextView title;
        PreferenceHelper prefs;
        /**
         * Posts to the main thread, so the timers and UI changes in this holder run on the thread
         * that also delivers its key events.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Runnable longPressRunnable;
        /**
         * Set only when a D-pad long press fires; the next DOWN, an item click or recycling clears
         * it.
         */
        boolean blockNextClick = false;

        VH(@NonNull View itemView) {
            super(itemView);
            logo  = itemView.findViewById(R.id.img_channel_logo);
            title = itemView.findViewById(R.id.txt_channel);
            fav   = itemView.findViewById(R.id.imageView30);
            prefs = new PreferenceHelper(itemView.getContext());
        }

        void temporarilyDisableClick() {
            try {
                // Clears the pressed state as well, so the row does not stay drawn as pressed
                // while it is disabled.
                itemView.setPressed(false);
                itemView.setClickable(false);
                handler.postDelayed(() -> {
                    try { itemView.setClickable(true); } catch (Throwable ignored) {}
                }, 250);
            } catch (Throwable ignored) {}
        }

        void clearLongPress() {
            try { if (longPressRunnable != null) handler.removeCallbacks(longPressRunnable); } catch (Throwable ignored) {}
            longPressRunnable = null;
            blockNextClick = false;
        }

        void bindKeyHandler(LiveStream m) {
            // Consuming centre-key events here replaces the view's default click-on-centre
            // behaviour with this timed press logic.
            itemView.setOnKeyListener((v, keyCode, event) -> {
                boolean isCenter = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
                if (!isCenter) return false;

                int streamId = (m != null) ? m.getStreamId() : 0;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // A held key sends repeated DOWN events; they are consumed so that they
                    // neither reschedule the timer nor reach the default handling.
                    if (event.getRepeatCount() > 0) return true; // consume repeats

                    // reset any previous click-block
                    blockNextClick = false;

                    // schedule long-press action
                    if (longPressRunnable != null) handler.removeCallbacks(longPressRunnable);
                    // For example, if the key is released before getLongPressTimeout() has
                    // elapsed, UP removes this runnable and a normal click follows; if it is held
                    // longer, the runnable toggles the favourite and sets blockNextClick, so the
                    // release is swallowed.
                    longPressRunnable = () -> {
                        // Unlike the touch path, a row without a valid id still consumes the DOWN,
                        // so its release falls through to a normal click.
                        if (prefs == null || streamId <= 0) return;

                        blockNextClick = true;          // block following simple click
                        temporarilyDisableClick();      // briefly disable clicks

                        if (prefs.isFavoriteLive(streamId)) { prefs.removeFavoriteLive(streamId); }
                        else { prefs.addFavoriteLive(streamId); }

                        int p = getAdapterPosition();
                        if (p != RecyclerView.NO_POSITION) notifyItemChanged(p);
                    };

                    // default Android long-press timeout (ms)
                    int timeout = ViewConfiguration.getLongPressTimeout();
                    handler.postDelayed(longPressRunnable, timeout);
                    return true; // consume DOWN

                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    // if long-press wasn't fired yet, cancel it
                    if (longPressRunnable != null) handler.removeCallbacks(longPressRunnable);

                    // if long-press already handled (blockNextClick == true), swallow this key up
                    if (blockNextClick) {
                        longPressRunnable = null;
                        return true;
                    }

                    // short press -> normal click
                    int p = getAdapterPosition();
                    // This is the same selection and callback path as a touch click, because the
                    // consumed key never produces a view click.
                    if (p != RecyclerView.NO_POSITION) setSelectedPosition(p);
                    if (cb != null) cb.onClick(m);

                    longPressRunnable = null;
                    return true; // consume up
                }
                return false;
            });
        }
    }

    /**
     * Trims as well as replacing null, so a name or icon URL made only of spaces counts as empty.
     */
    private String safe(String s) { return s == null ? "" : s.trim(); }

    /**
     * Multiplies by 31 and adds each character, letting the long overflow and wrap; for "A" the
     * result is 1125899906842597 * 31 + 65 = 34902897112120572.
     */
    private long stableHash64(String s) {
        long h = 1125899906842597L; // seed
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + s.charAt(i);
        }
        return h;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        // disable change animations on rebinds
        RecyclerView.ItemAnimator ia = rv.getItemAnimator();
        // Without change animations, the frequent notifyItemChanged rebinds caused by highlight
        // and favourite updates redraw the row in place instead of cross-fading it.
        if (ia instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) ia).setSupportsChangeAnimations(false);
        }
    }

    /** Select a channel WITHOUT changing the playback target (playingId). */
    public void setSelectionOnly(String streamId) {
        // Only selectedPos and the notified rows change; playingId, which decides the highlight
        // when a row is bound, is put back.
        String keepPlaying = playingId;           // preserve played channel
        setSelectedByStreamId(streamId);          // sets selection highlight
        playingId = keepPlaying;                  // restore playing channel
    }

}
