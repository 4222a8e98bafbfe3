/*
 * Inflates one overlay view per instance and shows or hides it by attaching it to, or detaching it
 * from, the activity's content frame. Subclasses change the text, reveal the input field or hide
 * Cancel, and override onOk. The base onOk simply closes the overlay.
 */
package com.evralio.play.modal;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evralio.play.R;

/** A full-screen overlay inside the activity with a text and OK/Cancelar, shared by the modals. */
public class ModalOverlay {

    protected final Activity activity;
    protected final EditText input;
    private final ViewGroup root;
    private final View view;

    public ModalOverlay(Activity activity, int text, int okLabel) {
        this.activity = activity;
        root = activity.findViewById(android.R.id.content);
        // Inflated against root only for its layout parameters; it stays detached until show.
        view = LayoutInflater.from(activity).inflate(R.layout.modal_overlay, root, false);
        ((TextView) view.findViewById(R.id.modal_text)).setText(text);
        ((TextView) view.findViewById(R.id.modal_ok)).setText(okLabel);
        // Available to subclasses that need typed input. ModalPinReset is the one that makes it
        // visible.
        input = view.findViewById(R.id.modal_input);
        view.findViewById(R.id.modal_ok).setOnClickListener(v -> onOk());
        view.findViewById(R.id.modal_cancel).setOnClickListener(v -> hide());
    }

    protected void onOk() { hide(); }

    protected void hideCancel() { view.findViewById(R.id.modal_cancel).setVisibility(View.GONE); }

    public void show() {
        // Guards against adding the same view twice, which ViewGroup rejects.
        if (isShowing()) return;
        root.addView(view);
        // Focus goes to OK so a remote's select key acts on it right away.
        view.findViewById(R.id.modal_ok).requestFocus();
    }

    public void hide() { root.removeView(view); }

    /**
     * Being attached to any parent is what counts as showing.
     */
    public boolean isShowing() { return view.getParent() != null; }
}
