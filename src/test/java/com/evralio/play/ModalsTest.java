/*
 * Robolectric tests of the modal that MainActivity shows for the exit, logout, parental PIN and
 * VIP actions, reached through modal_text, modal_input and modal_ok. back() sends a full key
 * press, and the tests use it to walk a chain: the first back opens the menu, the second opens the
 * exit question, and the third closes it again. The logout and PIN tests also check side effects
 * beyond the UI, namely values in SharedPreferences, the toast shown and the next started
 * activity.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evralio.play.auth.LoginActivity;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.menu.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ModalsTest {

    /**
     * Sends both the down and the up event, as one real press would, so the activity sees a
     * complete press whichever of the two events it acts on.
     */
    private static void back(MainActivity tv) {
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Returns null when modal_text is absent from the view tree, which the tests read as no modal
     * being open. Because findViewById still finds hidden views, closing a modal must remove its
     * views, not just hide them.
     */
    private static String modalText(MainActivity tv) {
        TextView text = tv.findViewById(R.id.modal_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void backOpensTheMenuThenTheExitModalWhoseSairFinishes() throws Exception {
        MainActivity tv = TestPanel.mainActivity();
        back(tv);
        assertEquals(View.VISIBLE, tv.findViewById(R.id.include_menu).getVisibility());
        assertNull(modalText(tv));
        back(tv);
        assertEquals(tv.getString(R.string.exit_question), modalText(tv));
        // modal_ok must hold focus as soon as the exit modal opens.
        assertTrue(tv.findViewById(R.id.modal_ok).hasFocus());
        back(tv);
        // Back closes the exit modal without finishing the activity. The next back must reopen the
        // modal, because modal_ok is clicked right after it, and only that click finishes.
        assertNull(modalText(tv));
        assertFalse(tv.isFinishing());
        back(tv);
        tv.findViewById(R.id.modal_ok).performClick();
        assertTrue(tv.isFinishing());
    }

    @Test
    public void logoutClearsCredentialsAndFavouritesAndOpensLogin() throws Exception {
        MainActivity tv = TestPanel.mainActivity();
        // A favourite is stored first so that the test can show logout clears favourites as well
        // as the credentials TestPanel saved.
        new PreferenceHelper(tv).addFavoriteLive(101);
        tv.findViewById(R.id.btn_sair).performClick();
        assertEquals(tv.getString(R.string.logout_question), modalText(tv));
        tv.findViewById(R.id.modal_ok).performClick();
        PreferenceHelper prefs = new PreferenceHelper(tv);
        // After logout the username reads back as an empty string, not null.
        assertEquals("", prefs.getUsername());
        assertFalse(prefs.isFavoriteLive(101));
        // getNextStartedActivity returns the intent that the activity passed to startActivity, so
        // logout must start LoginActivity and also finish itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tv.isFinishing());
    }

    @Test
    public void pinResetSavesFourDigitsAndRefusesOthers() throws Exception {
        MainActivity tv = TestPanel.mainActivity();
        tv.findViewById(R.id.btn_adult_menu).performClick();
        EditText pin = tv.findViewById(R.id.modal_input);
        // Two digits must be refused with the pin_invalid toast, and nothing may be written under
        // parental_pin in ltv_prefs. The modal must also stay open, since the same input and
        // modal_ok are used again below.
        pin.setText("12");
        tv.findViewById(R.id.modal_ok).performClick();
        assertEquals(tv.getString(R.string.pin_invalid), ShadowToast.getTextOfLatestToast());
        String saved = tv.getSharedPreferences("ltv_prefs", Context.MODE_PRIVATE).getString("parental_pin", null);
        assertNull(saved);
        pin.setText("4321");
        tv.findViewById(R.id.modal_ok).performClick();
        // Four digits are stored as the string 4321, and the modal must close on success.
        assertEquals("4321", tv.getSharedPreferences("ltv_prefs", Context.MODE_PRIVATE).getString("parental_pin", null));
        assertNull(modalText(tv));
    }

    @Test
    public void vipOpensAndClosesByButtonAndByBack() throws Exception {
        MainActivity tv = TestPanel.mainActivity();
        tv.findViewById(R.id.btn_vip).performClick();
        assertEquals(tv.getString(R.string.vip_text), modalText(tv));
        tv.findViewById(R.id.modal_ok).performClick();
        assertNull(modalText(tv));

        tv.findViewById(R.id.btn_vip).performClick();
        // Back while the VIP modal is open closes only the modal, so include_menu stays gone; back
        // with no modal open would show the menu instead.
        back(tv);
        assertNull(modalText(tv));
        assertEquals(View.GONE, tv.findViewById(R.id.include_menu).getVisibility());
    }
}
