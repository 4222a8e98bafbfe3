/*
 * Runs a live TV screen: a full-screen player sits under an overlay that holds a side menu, a top
 * bar and a fragment slot for channels, search or games. Fragments push work in through
 * `playLiveUrl` and `onChannelInfo`. `TvPlayerController` reports back through `onIsBuffering`,
 * `onIsReady` and `onError`, and those calls drive the loading view and the network-speed box
 * through `syncSpeedWithState`. The overlay's visibility is the main mode flag: GONE means the
 * player is showing, so `dispatchKeyEvent` turns the D-pad into channel zapping and info toggling.
 * The activity is also its own `Runnable`: posted on `menuHandler`, it polls focus and idle time
 * to auto-close the side menu.
 */
package com.evralio.play.menu;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import com.evralio.play.R;
import com.evralio.play.auth.LoginActivity;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.modal.ExitModalController;
import com.evralio.play.modal.ModalClean;
import com.evralio.play.modal.ModalVip;
import com.evralio.play.parental.ModalPinReset;
import com.evralio.play.player.OnlyTvChannelInfoFragment;
import com.evralio.play.player.OnlyTvSearchFragment;
import com.evralio.play.player.TvPlayerController;
import com.evralio.play.tv.ChannelsFragment;

import java.util.Locale;

/**
 * Implements `Runnable` so the activity itself is the menu watch task;
 * `menuHandler.removeCallbacks(this)` and `post(this)` cancel and reschedule that one task.
 */
public class MainActivity extends FragmentActivity
        implements ChannelsFragment.ChannelHost,
        TvPlayerController.Callback,
        OnlyTvSearchFragment.SearchHost,
        Runnable {

    // =========================
    // PLAYER / OVERLAY
    // =========================
    private TvPlayerController playerController;
    /**
     * Gets BACK only after every modal, the info panel, the player and the closed-menu cases have
     * declined it.
     */
    private ExitModalController exitModal;
    /**
     * URL last handed to the player; `playLiveUrl` compares against it to resume instead of
     * reloading, and `onError` clears it so the same URL is loaded in full on the next try.
     */
    private String currentPlayUrl;

    /**
     * Its visibility is the screen mode read by `isInPlayer`: GONE means full-screen player,
     * VISIBLE means the menu and fragment area are shown.
     */
    private View onlyTvOverlay;
    private View includeMenu;
    private View menuLogo;
    private View topBar;
    private View mainActiveFragment;

    private View btnHome, btnTv, btnMovies, btnSair;
    /**
     * Set to true by `openMenuFixLayout` even when `includeMenu` is null, so the flag can say open
     * with no menu view present.
     */
    private boolean isMenuOpen = false;
    private ModalClean modalClean;
    private PreferenceHelper prefs;
    private ModalPinReset modalPinReset;
    private ModalVip modalVip;
    // =========================
    // PLAYER INFO OVERLAY (AutoHide)
    // =========================
    private View playerInfoContainer;
    /**
     * Created lazily on the first info show and reused by every later `replace` into
     * `player_info_container`.
     */
    private OnlyTvChannelInfoFragment infoFrag;
    private final Handler infoHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 6000 ms after each `showPlayerInfo`; `hidePlayerInfo` removes it so a manual hide
     * leaves no pending timer.
     */
    private final Runnable autoHideInfo = this::hidePlayerInfo;
    // =========================
    // APP OVERLAYS (loading/speed)
    // =========================
    private View loadingView;
    private View speedBox;
    private ImageView speedIcon;
    private TextView speedText;

    // loading animations
    private ImageView loadingIcon;
    private View bounceBlue, bounceOrange;
    private ObjectAnimator loadingRotateAnim;
    private ObjectAnimator bounceBlueAnim;
    private ObjectAnimator bounceOrangeAnim;

    // net speed
    private ObjectAnimator speedRotateAnim;
    private final Handler speedHandler = new Handler(Looper.getMainLooper());
    /**
     * Baseline byte count and wall-clock time for the speed readout; each tick measures against
     * them and then overwrites them.
     */
    private long lastRxBytes = 0;
    private long lastRxTime = 0;
    /**
     * Last buffering state reported by the player; `showOnlyTvOverlay` resets it to false, and
     * `syncSpeedWithState` reads it.
     */
    private boolean lastBuffering = false;
    /**
     * Self-rescheduling tick: each run reposts itself 1000 ms later, so the chain lasts until
     * `stopSpeedMonitor` removes it.
     */
    private final Runnable speedTick = new Runnable() {
        @Override
        public void run() {
            updateNetSpeed();
            speedHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Snapshot of the latest channel and programme data, kept so an info panel opened later can be
     * filled at once; strings are never null here.
     */
    private String lastChannelName = "";
    private String lastChannelNumber = "";
    private String lastChannelExtra = "";
    private String lastLogoUrl = "";
    private String lastNowTitle = "";
    private String lastNextTitle = "";
    private long lastNowStartEpoch = 0;
    private long lastNowEndEpoch = 0;

    /**
     * `restoreFocusToChannels` clears every pending message on this handler, so only the most
     * recent focus request runs.
     */
    private final Handler focusHandler = new Handler(Looper.getMainLooper());

    /**
     * Uptime in ms of the last key press or menu opening; `run` closes the menu once 5000 ms pass
     * without an update.
     */
    private long menuLastActive = 0L;
    /**
     * True once focus has been seen on the menu or logo since opening; only then does focus
     * returning to the overlay close the menu.
     */
    private boolean menuEntered = false;
    private final Handler menuHandler = new Handler(Looper.getMainLooper());

    // =========================
    // Controle de tecla inicial (ENTER iniciado fora do player)
    // =========================
    private boolean enterStartedOutsidePlayer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every `findViewById` below resolves against this layout; views not found stay null, and
        // each later use is guarded for that.
        setContentView(R.layout.activity_only_tv);

        prefs = new PreferenceHelper(this);

        // The callback is set before anything plays, so no buffering or ready report is lost.
        playerController = new TvPlayerController(this, findViewById(R.id.player_view));
        playerController.setCallback(this);

        onlyTvOverlay = findViewById(R.id.only_tv_overlay);
        includeMenu = findViewById(R.id.include_menu);
        menuLogo = findViewById(R.id.imageView32);
        topBar = findViewById(R.id.constraintLayout11);
        mainActiveFragment = findViewById(R.id.main_active_fragment);

        btnHome = findViewById(R.id.btn_home_menu);
        btnTv = findViewById(R.id.btn_tv_menu);
        btnMovies = findViewById(R.id.btn_movies_menu);
        btnSair = findViewById(R.id.btn_sair);

        playerInfoContainer = findViewById(R.id.player_info_container);

        // =========================
        // Overlays do app
        // =========================
        loadingView = findViewById(R.id.loading);
        // Loading stays hidden until the first buffering report or `playLiveUrl` shows it.
        if (loadingView != null) loadingView.setVisibility(View.GONE);

        speedBox = findViewById(R.id.constraintLayout3);   // box do snail
        speedIcon = findViewById(R.id.speed);             // imagem
        speedText = findViewById(R.id.textView40);                 // textView dentro do box

        // The speed box starts hidden with empty text; `syncSpeedWithState` is the only place that
        // decides when it appears.
        if (speedBox != null) speedBox.setVisibility(View.GONE);
        if (speedText != null) speedText.setText("");

        if (speedIcon != null) {
            speedIcon.setVisibility(View.VISIBLE);
            speedIcon.setImageResource(R.drawable.net_speed_icon); // snail
        }

        // liga os views do loading (e prepara animações)
        bindLoadingViews();

        // Runs after the button fields are bound, since a null field just skips its listener.
        setupMenuClicks();
        setupMenuToggle();

        exitModal = new ExitModalController(this);

        modalPinReset = new ModalPinReset(this);
        View btnAdult = findViewById(R.id.btn_adult_menu);
        if (btnAdult != null) {
            btnAdult.setOnClickListener(v -> {
                closeMenu();
                if (modalPinReset != null) modalPinReset.show();
            });
        }

        modalVip = new ModalVip(this);
        View btnVip = findViewById(R.id.btn_vip);
        if (btnVip != null) {
            btnVip.setOnClickListener(v -> {
                closeMenu();
                if (modalVip != null) modalVip.show();
            });
        }

        // `doLogout` is passed as the confirm action of the logout modal opened from the exit
        // button.
        modalClean = new ModalClean(this, this::doLogout);

        // First match wins and returns: the clean, PIN and VIP modals, then the info panel, then
        // player back to overlay, then opening the menu, and finally the exit modal.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // Se modal estiver aberto, BACK só fecha ele
                if (modalClean != null && modalClean.isShowing()) {
                    // Hiding the modal consumes BACK, so nothing underneath reacts to the same
                    // press.
                    modalClean.hide();
                    return;
                }
                // Se modal estiver aberto, BACK só fecha ele
                if (modalPinReset != null && modalPinReset.isShowing()) {
                    modalPinReset.hide();
                    return;
                }

                // Se modal VIP estiver aberto, BACK só fecha ele
if (modalVip != null && modalVip.isShowing()) {
    // Checked after the clean and PIN modals, so if more than one is showing, only the first open
    // one in that order closes.
    modalVip.hide();
    return;
}

                // Se info do player estiver aberto, BACK só fecha ela
                if (playerInfoContainer != null && playerInfoContainer.getVisibility() == View.VISIBLE) {
                    // Closing the info panel keeps the player full screen; a second BACK then
                    // returns to the overlay.
                    hidePlayerInfo();
                    return;
                }

                // 2) Se está na tela do player (overlay escondido) -> volta para o menu
                if (onlyTvOverlay != null && onlyTvOverlay.getVisibility() == View.GONE) {
                    // Brings the grid back over the still-running player instead of leaving the
                    // screen.
                    showOnlyTvOverlay(); // restaura o overlay do only_tv
                    return;
                }

                // 3) Se está no menu (overlay visível) e o menu lateral está fechado -> abre o menu lateral
                if (onlyTvOverlay != null
                        && onlyTvOverlay.getVisibility() == View.VISIBLE
                        && !isMenuOpen) {
                    // With the overlay up and the menu closed, BACK reveals the menu before it
                    // would reach the exit modal.
                    openMenuFixLayout();
                    return;
                }

                // 4) fallback
                if (exitModal != null) {
                    // Gives the exit controller the press; `finish` runs directly only when that
                    // controller is absent.
                    exitModal.onBackPressed();
                } else {
                    finish();
                }
            }
        });

        // `isMenuOpen` is false on creation, so this takes the `closeMenu` branch: it hides the
        // menu and clears any watch.
        if (isMenuOpen) openMenuFixLayout();
        else closeMenu();

        // Loads channels only on a fresh start; after recreation the fragment manager restores
        // whatever fragment was in the slot.
        if (savedInstanceState == null) {
            openChannels();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Se estiver no menu, garante que o foco volte para a grade do TV
        if (onlyTvOverlay != null && onlyTvOverlay.getVisibility() == View.VISIBLE) {
            // Only when the overlay is showing; in player mode there is no grid focus to restore.
            restoreFocusToChannels();
        }
    }

    // =========================
    // Helpers de estado
    // =========================
    private boolean isInPlayer() {
        // Null overlay counts as not in player, so every player-only key branch is skipped.
        return onlyTvOverlay != null && onlyTvOverlay.getVisibility() == View.GONE;
    }

    private boolean isInfoVisible() {
        return playerInfoContainer != null && playerInfoContainer.getVisibility() == View.VISIBLE;

    }

    /**
     * Shows the speed box only in player mode while buffering or while the info panel is open.
     * Example: in player, not buffering, info hidden gives show=false, so the box hides and the
     * text clears.
     */
    private void syncSpeedWithState() {
        boolean show = isInPlayer() && (lastBuffering || isInfoVisible());
        showSpeedOverlay(show);
        if (show) {
            startSpeedRotate();
        } else {
            stopSpeedRotate();
            if (speedText != null) speedText.setText("");
        }
    }

    /**
     * Zapping works only while `ChannelsFragment` fills the slot; with search or games there, the
     * key is still consumed but nothing changes.
     */
    private void zapChannelFromPlayer(boolean next) {
        try {
            Fragment f = getSupportFragmentManager()
                    .findFragmentById(R.id.main_active_fragment);

            if (f instanceof ChannelsFragment) {
                ((ChannelsFragment) f).zapInCurrentGrid(next);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The 80 ms delay gives a just-committed fragment time to attach and lay out before focus is
     * requested; the earlier clear drops any older pending restore.
     */
    private void restoreFocusToChannels() {
        focusHandler.removeCallbacksAndMessages(null);
        focusHandler.postDelayed(() -> {
            try {
                Fragment f = getSupportFragmentManager()
                        .findFragmentById(R.id.main_active_fragment);

                if (f instanceof ChannelsFragment) {
                    ((ChannelsFragment) f).requestFocusOnLastSelection();
                }
            } catch (Throwable ignored) {
            }
        }, 80);
    }

    // =========================
    // ChannelHost
    // =========================
    @Override
    public void onChannelInfo(
            String channelName,
            String channelNumber,
            String channelExtra,
            String logoUrl,
            String nowTitle,
            String nowStartStr,
            String nowEndStr,
            String nextTitle,
            long nowStartEpoch,
            long nowEndEpoch
    ) {
        // guarda o snapshot
        lastChannelName = channelName != null ? channelName : "";
        // Each string is normalized to empty so `bindChannel` and `bindEpg` never receive null;
        // `nowStartStr` and `nowEndStr` are not stored, only the epoch values.
        lastChannelNumber = channelNumber != null ? channelNumber : "";
        lastChannelExtra = channelExtra != null ? channelExtra : "";
        lastLogoUrl = logoUrl != null ? logoUrl : "";
        lastNowTitle = nowTitle != null ? nowTitle : "";
        lastNextTitle = nextTitle != null ? nextTitle : "";

        // Epoch values are kept exactly as received and passed to `bindEpg` unchanged.
        lastNowStartEpoch = nowStartEpoch;
        lastNowEndEpoch = nowEndEpoch;

        // se o overlay já está aberto, atualiza na hora
        applyInfoToOverlayIfVisible();
    }


    // =========================
    // TvPlayerController.Callback
    // =========================
    @Override
    public void onIsBuffering(boolean buffering) {
        // Loading shows for any buffering report, but `syncSpeedWithState` shows the speed box
        // only in player mode.
        lastBuffering = buffering;
        showLoading(buffering);
        syncSpeedWithState();
    }

    @Override
    public void onIsReady(boolean ready) {
        // A false report changes nothing; only the transition to ready clears loading and the
        // buffering flag.
        if (ready) {
            showLoading(false);
            lastBuffering = false;
            syncSpeedWithState();

            // Video size is only reliable once the player is ready, so the resolution label
            // refreshes here.
            updateResolutionText();
        }
    }

    @Override
    public void onError(String msg) {
        // Clearing the URL makes the next `playLiveUrl` with the same URL take the full reload
        // path instead of calling `play()` on a failed player.
        currentPlayUrl = null;
        showLoading(false);
        lastBuffering = false;
        syncSpeedWithState();
    }

    // =========================
    // Key handling
    // =========================
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // apenas para auto-close do menu (Enter aberto) – nunca consome eventos
        closeOnClickOutside(event);   // pode set isMenuOpen=false
        // Runs after `closeOnClickOutside`, so an Enter that just closed the menu does not restart
        // the idle watch; none of these three helpers consumes the event.
        onMenuKey();                  // pode startar o relógio (se isMenuOpen)
        // Recorded before the player branches, so an Enter pressed down on the grid is marked even
        // though `playLiveUrl` enters player mode before the key-up arrives.
        trackEnterDown(event);

        // PRIORIDADE: se estiver no player (overlay escondido), UP/DOWN trocam canal e L/R mostram a info
        if (isInPlayer() && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // Only the first press counts; auto-repeats fall through to `super`, so holding DOWN
            // zaps once. DOWN moves to the next channel and UP to the previous one.
            int k = event.getKeyCode();
            if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
                zapChannelFromPlayer(true);
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_UP) {
                zapChannelFromPlayer(false);
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // LEFT and RIGHT both show the info panel and restart its 6000 ms timer; in player
                // mode they never reach `openMenuOnLeft`.
                showPlayerInfo();
                return true;
            }
        }

        // Modal and player-exit handling runs on key-up, so the down half of the same press has
        // already passed through the branches above and `super`.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int key = event.getKeyCode();

            // MODAL GLOBAL: BACK fecha (toda a tela)
            if (key == KeyEvent.KEYCODE_BACK && modalClean != null && modalClean.isShowing()) {
                modalClean.hide();
                return true;
            }

            // PIN: BACK fecha (toda a tela)
            if (key == KeyEvent.KEYCODE_BACK && modalPinReset != null && modalPinReset.isShowing()) {
                modalPinReset.hide();
                return true;
            }

            // VIP: BACK fecha (toda a tela)
            if (key == KeyEvent.KEYCODE_BACK && modalVip != null && modalVip.isShowing()) {
                modalVip.hide();
                return true;
            }

            // ENTER, D-pad centre and numpad ENTER are treated as the same confirm key here and in
            // the two helpers below.
            boolean isEnter = (key == KeyEvent.KEYCODE_ENTER)
                    || (key == KeyEvent.KEYCODE_DPAD_CENTER)
                    || (key == KeyEvent.KEYCODE_NUMPAD_ENTER);

            // Se está no player: Enter volta para o menu, MAS só se o ENTER não tiver iniciado FORA do player
            if (isInPlayer() && isEnter) {
                // Picking a channel with Enter: the key goes down on the grid, playback hides the
                // overlay, and the key-up lands here; without this check that key-up would send
                // the user straight back to the grid.
                if (enterStartedOutsidePlayer) {
                    // Cleared after one use, so the next Enter pressed inside the player returns
                    // to the overlay.
                    enterStartedOutsidePlayer = false;
                    return true; // ignora o ENTER que começou fora do player
                }

                hidePlayerInfo();
                showOnlyTvOverlay();
                return true;
            }
// Se está no player e apertar BACK, volta para o grid
            if (isInPlayer() && key == KeyEvent.KEYCODE_BACK) {
                // Consumed here, so in player mode BACK never reaches `super` or the back-pressed
                // callback.
                hidePlayerInfo();
                showOnlyTvOverlay();
                return true;
            }

        }

        // When no view claims the key, a LEFT press at the fragment's edge gets a chance to open
        // the side menu.
        boolean handled = super.dispatchKeyEvent(event);
        return !handled ? openMenuOnLeft(event) : handled;
    }


    private void showPlayerInfo() {
        // Without the container, nothing is shown and no auto-hide timer is set.
        if (playerInfoContainer == null) return;

        playerInfoContainer.setVisibility(View.VISIBLE);
        // `bringToFront` keeps the panel above sibling views in the same parent.
        playerInfoContainer.bringToFront();

        if (infoFrag == null) infoFrag = new OnlyTvChannelInfoFragment();
        // Replaces the container with the same fragment instance each time; state loss is allowed
        // because this can run from key handling at any moment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.player_info_container, infoFrag)
                .commitAllowingStateLoss();

        // Runs the transaction now so `infoFrag` is attached before `applyInfoToOverlayIfVisible`
        // binds data to it.
        try { getSupportFragmentManager().executePendingTransactions(); } catch (Throwable ignored) {}

        // aplica snapshot atual
        applyInfoToOverlayIfVisible();

        // aplica estado do velocímetro (buffering + overlay pattern)
        syncSpeedWithState();

        // auto-hide
        infoHandler.removeCallbacks(autoHideInfo);
        // Removing the callback first means each show restarts a full 6000 ms countdown instead of
        // keeping the first one.
        infoHandler.postDelayed(autoHideInfo, 6000);
    }


    private void hidePlayerInfo() {
        infoHandler.removeCallbacks(autoHideInfo);
        // The speed box is re-evaluated after hiding, so it stays up if buffering is still in
        // progress.
        if (playerInfoContainer != null) playerInfoContainer.setVisibility(View.GONE);

        // só some se não estiver buffering
        syncSpeedWithState();
    }
    // =========================
    // MENU
    // =========================
    private void setupMenuToggle() {
        // The logo is both a toggle and one of the two focus targets that keep the menu open.
        if (menuLogo != null) {
            menuLogo.setOnClickListener(v -> {
                if (isMenuOpen) closeMenu();
                else openMenuFixLayout();
            });
        }
    }

    private void closeMenu() {
        // Stopping the watch also resets `menuEntered`, so the next opening starts tracking focus
        // afresh.
        stopMenuWatch();
        isMenuOpen = false;
        if (includeMenu != null) includeMenu.setVisibility(View.GONE);
    }

    private void openMenuFixLayout() {
        isMenuOpen = true;
        // The flag is set first; with no menu view, the layout and watch steps are skipped.
        if (includeMenu == null) return;

        includeMenu.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams lp = includeMenu.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
            // In a `ConstraintLayout`, 0 means match-constraints, so the menu fills the height
            // between its constraints while the width wraps its content.
            clp.height = 0;
            clp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            includeMenu.setLayoutParams(clp);
        }
        includeMenu.requestLayout();
        // Starts the idle and focus watch, stamping the open time as the last activity.
        onMenuOpened();
    }

    private void setupMenuClicks() {
        // Overlay first, then the menu closed, then a new `ChannelsFragment`, which in turn
        // schedules the focus restore. Both the TV and movies buttons use it.
        View.OnClickListener goChannels = v -> {
            showOnlyTvOverlay();
            closeMenu();
            openChannels();
        };

        // The home button opens search; unlike `openChannels`, no focus restore is scheduled.
        View.OnClickListener goSearch = v -> {
            showOnlyTvOverlay();
            closeMenu();
            openSearch();
        };

        if (btnTv != null) btnTv.setOnClickListener(goChannels);
        if (btnMovies != null) btnMovies.setOnClickListener(goChannels);

        if (btnHome != null) btnHome.setOnClickListener(goSearch);

        // Top-bar shortcut to the same channel view as the side-menu buttons.
        View btnTopCanais = findViewById(R.id.linearLayout19);
        if (btnTopCanais != null) btnTopCanais.setOnClickListener(goChannels);
        // Jogos fica na barra superior
        View btnSportTop = findViewById(R.id.linearLayout192);
        if (btnSportTop != null) {
            btnSportTop.setOnClickListener(v -> {
                showOnlyTvOverlay();
                closeMenu();

                // While `GameLinkFragment` fills the slot, `showInfoOnPlay` suppresses the info
                // panel.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_active_fragment, new GameLinkFragment())
                        .commit();
            });
        }


        if (btnSair != null) btnSair.setOnClickListener(v -> {
            // The menu closes before the modal shows, so the menu watch cannot close anything
            // while the modal is up.
            closeMenu();
            if (modalClean != null) modalClean.show();
        });
    }

    private void openChannels() {
        // A new `ChannelsFragment` is built each time; any in-fragment state comes from the
        // fragment itself.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_active_fragment, new ChannelsFragment());
        ft.commit();

        // Focus is restored after the 80 ms delay, once the committed fragment has views.
        restoreFocusToChannels();
    }

    private void openSearch() {
        // A new search fragment replaces whatever is in the slot, including channels.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_active_fragment, new OnlyTvSearchFragment());
        ft.commit();
    }

    private void askLogout() {
        if (modalClean != null) modalClean.show();
    }

    private void doLogout() {
        // A failure while clearing preferences is swallowed so the user still reaches the login
        // screen.
        try { prefs.clearAll(); } catch (Throwable ignored) {}
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing removes this screen, so BACK from login does not return here.
        finish();
    }

    private void hideOnlyTvOverlay() {
        closeMenu();
        // The overlay is set to GONE before the info panel and speed are synced, so `isInPlayer`
        // is already true when `syncSpeedWithState` runs.
        if (onlyTvOverlay != null) onlyTvOverlay.setVisibility(View.GONE);

        // mantém o velocímetro alinhado com o estado
        hidePlayerInfo();
        syncSpeedWithState();
    }

    private void showOnlyTvOverlay() {
        // Setting VISIBLE first makes `isInPlayer` false, so `hidePlayerInfo`'s sync hides the
        // speed box.
        if (onlyTvOverlay != null) onlyTvOverlay.setVisibility(View.VISIBLE);

        // overlay visível -> some info do player
        hidePlayerInfo();

        // reset visual
        lastBuffering = false;
        // Loading and speed are cleared outright, even if the player is still buffering behind the
        // overlay.
        showSpeedOverlay(false);
        showLoading(false);

        // Re-applies the stored menu state, so an open menu gets its layout back and a closed one
        // keeps its watch stopped.
        if (isMenuOpen) openMenuFixLayout();
        else closeMenu();

        restoreFocusToChannels();
    }

    // =========================
    // APP OVERLAYS: Loading / Speed
    // =========================
    private void bindLoadingViews() {
        // Without a loading root, the three animated views stay null and every animation step
        // skips them.
        if (loadingView == null) return;
        loadingIcon = loadingView.findViewById(R.id.loading_icon);
        bounceBlue = loadingView.findViewById(R.id.bounceBallBlue);
        bounceOrange = loadingView.findViewById(R.id.bounceBallOrange);
    }

    private void showLoading(boolean show) {
        if (loadingView == null) return;
        // Animations start and stop with visibility, so nothing spins while the view is GONE.
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) startLoadingAnim();
        else stopLoadingAnim();
    }

    /**
     * Each animator is built once and reused; the `isRunning` checks keep repeated show calls from
     * restarting a cycle mid-spin.
     */
    private void startLoadingAnim() {
        if (loadingIcon != null) {
            if (loadingRotateAnim == null) {
                loadingRotateAnim = ObjectAnimator.ofFloat(loadingIcon, "rotation", 0f, 360f);
                loadingRotateAnim.setDuration(900);
                loadingRotateAnim.setRepeatCount(ValueAnimator.INFINITE);
                loadingRotateAnim.setInterpolator(new LinearInterpolator());
            }
            if (!loadingRotateAnim.isRunning()) loadingRotateAnim.start();
        }

        // dx is 36 px: the blue ball swings -36, 36, -36 and the orange ball the mirror 36, -36,
        // 36 over each 700 ms cycle.
        float dx = 12 * 3f;
        if (bounceBlue != null) {
            if (bounceBlueAnim == null) {
                bounceBlueAnim = ObjectAnimator.ofFloat(bounceBlue, "translationX", -dx, dx, -dx);
                bounceBlueAnim.setDuration(700);
                bounceBlueAnim.setRepeatCount(ValueAnimator.INFINITE);
                bounceBlueAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            }
            if (!bounceBlueAnim.isRunning()) bounceBlueAnim.start();
        }

        if (bounceOrange != null) {
            if (bounceOrangeAnim == null) {
                bounceOrangeAnim = ObjectAnimator.ofFloat(bounceOrange, "translationX", dx, -dx, dx);
                bounceOrangeAnim.setDuration(700);
                bounceOrangeAnim.setRepeatCount(ValueAnimator.INFINITE);
                bounceOrangeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            }
            if (!bounceOrangeAnim.isRunning()) bounceOrangeAnim.start();
        }
    }

    /**
     * Cancelling leaves views wherever the animation stopped, so rotation and translation are
     * reset to rest for a clean next start.
     */
    private void stopLoadingAnim() {
        try { if (loadingRotateAnim != null) loadingRotateAnim.cancel(); } catch (Throwable ignored) {}
        try { if (bounceBlueAnim != null) bounceBlueAnim.cancel(); } catch (Throwable ignored) {}
        try { if (bounceOrangeAnim != null) bounceOrangeAnim.cancel(); } catch (Throwable ignored) {}

        if (loadingIcon != null) loadingIcon.setRotation(0f);
        if (bounceBlue != null) bounceBlue.setTranslationX(0f);
        if (bounceOrange != null) bounceOrange.setTranslationX(0f);
    }

    private void showSpeedOverlay(boolean show) {
        // Showing starts a fresh byte baseline, and hiding stops the tick chain; the rotation is
        // started separately by `syncSpeedWithState`.
        if (speedBox != null) speedBox.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) startSpeedMonitor();
        else stopSpeedMonitor();

        if (!show) {
            stopSpeedRotate();
            if (speedText != null) speedText.setText("");
        }
    }

    private void startSpeedRotate() {
        // The rotation animator is created lazily and restarted only when not running.
        if (speedIcon == null) return;
        if (speedRotateAnim == null) {
            speedRotateAnim = ObjectAnimator.ofFloat(speedIcon, "rotation", 0f, 360f);
            speedRotateAnim.setDuration(900);
            speedRotateAnim.setRepeatCount(ValueAnimator.INFINITE);
            speedRotateAnim.setInterpolator(new LinearInterpolator());
        }
        if (!speedRotateAnim.isRunning()) speedRotateAnim.start();
    }

    private void stopSpeedRotate() {
        if (speedRotateAnim != null) {
            try { speedRotateAnim.cancel(); } catch (Throwable ignored) {}
        }
        // Rotation is reset so the icon sits upright while hidden.
        if (speedIcon != null) speedIcon.setRotation(0f);
    }

    private void startSpeedMonitor() {
        // Takes the baseline before the first tick; that tick is posted immediately, so it
        // measures only the few ms since this point.
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastRxTime = System.currentTimeMillis();
        // Removing first keeps repeated starts from stacking parallel tick chains.
        speedHandler.removeCallbacks(speedTick);
        speedHandler.post(speedTick);
    }

    private void stopSpeedMonitor() {
        speedHandler.removeCallbacks(speedTick);
    }

    /**
     * Reads the device-wide received-byte total, not just this app's traffic, and reports the
     * difference since the last tick.
     */
    private void updateNetSpeed() {
        if (speedText == null) return;

        long now = TrafficStats.getTotalRxBytes();
        long t = System.currentTimeMillis();
        long dBytes = now - lastRxBytes;
        long dTime = t - lastRxTime;

        // The baseline is updated before the zero-time guard, so a skipped tick still moves the
        // window forward.
        lastRxBytes = now;
        lastRxTime = t;

        // An immediate first tick can see 0 ms elapsed; returning avoids dividing by zero and
        // leaves the previous text.
        if (dTime <= 0) return;

        // Bytes per ms times 1000 gives bytes per second, divided by 1048576. Example: 5,242,880
        // bytes in 1000 ms gives 5.0.
        double mbPerSec = (dBytes * 1000.0 / dTime) / (1024.0 * 1024.0);

        // Ten or more drops the decimal, so 12.4 prints as "12" and 3.27 as "3.3", each above the
        // unit on a second line.
        String txt = (mbPerSec >= 10)
                ? String.format(Locale.US, "%.0f\nmb/s", mbPerSec)
                : String.format(Locale.US, "%.1f\nmb/s", mbPerSec);

        speedText.setText(txt);
    }

    // =========================
    // LIFECYCLE
    // =========================
    @Override
    protected void onStart() {
        super.onStart();
        // The controller follows the activity's visible lifecycle through these start and stop
        // calls.
        if (playerController != null) playerController.onStart();
    }

    @Override
    protected void onStop() {
        // The player stops before the animators and tick chain, and `super` runs last.
        if (playerController != null) playerController.onStop();
        stopSpeedMonitor();
        stopSpeedRotate();
        stopLoadingAnim();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the menu watch so `run` is not posted after destruction, then releases the player.
        stopMenuWatch();
        if (playerController != null) playerController.release();
        stopSpeedMonitor();
        stopSpeedRotate();
        stopLoadingAnim();
        super.onDestroy();
    }

    // =========================
    // Touch outside close
    // =========================
    private void closeOnClickOutside(KeyEvent event) {
        // Handles key input only: an Enter key-up with focus neither in the menu nor on the logo
        // closes an open menu.
        if (!isMenuOpen) return;
        if (event.getAction() != KeyEvent.ACTION_UP) return;

        int k = event.getKeyCode();
        boolean enter = (k == KeyEvent.KEYCODE_ENTER)
                || (k == KeyEvent.KEYCODE_DPAD_CENTER)
                || (k == KeyEvent.KEYCODE_NUMPAD_ENTER);
        if (!enter) return;

        // Focus inside the menu or on the logo means the Enter was aimed at a menu item, so the
        // menu stays open.
        if (includeMenu == null || includeMenu.hasFocus()) return;
        if (menuLogo != null && menuLogo.hasFocus()) return;

        closeMenu();
    }

    /**
     * Compares raw screen coordinates with the view's on-screen visible rectangle; a null or fully
     * hidden view never counts as hit.
     */
    private boolean hitView(View v, int x, int y) {
        if (v == null) return false;
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r)) return false;
        return r.contains(x, y);
    }

    /**
     * Walks parent links from the child up to the root; the child itself counts as inside when it
     * equals the parent.
     */
    private boolean isInsideView(View child, View parent) {
        View cur = child;
        while (cur != null) {
            if (cur == parent) return true;
            ViewParent vp = cur.getParent();
            cur = (vp instanceof View) ? (View) vp : null;
        }
        return false;
    }

    private void onMenuKey() {
        // Any key while the menu is open counts as activity and runs the watch at once instead of
        // after 50 ms.
        if (!isMenuOpen) return;
        menuLastActive = SystemClock.uptimeMillis();
        menuHandler.removeCallbacks(this);
        menuHandler.post(this);
    }

    private void onMenuOpened() {
        menuLastActive = SystemClock.uptimeMillis();
        // Focus may already be on the menu when it opens, in which case it counts as entered right
        // away.
        menuEntered = includeMenu != null
                && (includeMenu.hasFocus() || (menuLogo != null && menuLogo.hasFocus()));
        startMenuWatch();
    }

    private boolean openMenuOnLeft(KeyEvent event) {
        // Only the key-down of LEFT opens the menu, and only when no view consumed it.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_LEFT) return false;

        // só roda fora do player e menu fechado
        if (isMenuOpen || isInPlayer()) return false;
        // The fragment slot must own focus; LEFT from the top bar or elsewhere does not open the
        // menu.
        if (mainActiveFragment == null || !mainActiveFragment.hasFocus()) return false;

        View current = getCurrentFocus();
        if (current == null) return false;

        // Se ainda existe foco "à esquerda" dentro do mesmo fragment, não é borda.
        View leftCandidate = current.focusSearch(View.FOCUS_LEFT);
        // If focus can still move left inside the fragment, LEFT is ordinary navigation, not the
        // left edge.
        if (leftCandidate != null && isInsideView(leftCandidate, mainActiveFragment)) return false;

        openMenuFixLayout();
        // `menuEntered` is set only when the TV button actually takes focus.
        if (btnTv != null && btnTv.requestFocus()) menuEntered = true;
        return true;
    }

    private void showInfoOnPlay() {
        // não mostrar overlay do player quando estiver na aba Jogos
        if (getSupportFragmentManager().findFragmentById(R.id.main_active_fragment) instanceof GameLinkFragment) {
            return;
        }
        showPlayerInfo();
    }

    private void startMenuWatch() {
        menuHandler.removeCallbacks(this);
        // Polls every 50 ms; `run` reschedules through here until the menu closes or the screen
        // enters player mode.
        menuHandler.postDelayed(this, 50);
    }

    private void stopMenuWatch() {
        menuHandler.removeCallbacks(this);
        // Reset here so a later opening must see focus in the menu again before focus loss can
        // close it.
        menuEntered = false;
    }

    private void trackEnterDown(KeyEvent event) {
        int k = event.getKeyCode();
        boolean isEnter = (k == KeyEvent.KEYCODE_ENTER)
                || (k == KeyEvent.KEYCODE_DPAD_CENTER)
                || (k == KeyEvent.KEYCODE_NUMPAD_ENTER);

        if (!isEnter) return;

        // evento do DPAD já vem com ACTION_DOWN / ACTION_UP
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() <= 0) {
            // Se entrou no ENTER fora do player, então esse ENTER é da navegação/menu
            enterStartedOutsidePlayer = !isInPlayer();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the touch-down is checked; the event is always passed on, so the touched view still
        // gets it.
        if (isMenuOpen && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();

            boolean insideMenu = hitView(includeMenu, x, y);
            boolean onLogo = hitView(menuLogo, x, y);

            // Touching the logo leaves the menu open so its own toggle listener decides.
            if (!insideMenu && !onLogo) {
                closeMenu();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // =========================
// SearchHost
// =========================
    @Override
    public void playLiveUrl(String url) {
        // A null current URL never counts as the same, so the first call always loads.
        boolean sameUrl = currentPlayUrl != null && currentPlayUrl.equals(url);

        if (sameUrl && playerController != null) {
            ExoPlayer p = playerController.getPlayer();
            if (p != null) {
                // Only READY or BUFFERING is resumed; IDLE or ENDED falls through to a full
                // `play(url)`.
                int st = p.getPlaybackState();

                // Se já está READY (ou preparando), NÃO religa/recarrega. Só volta a reproduzir.
                if (st == Player.STATE_READY
                        || st == Player.STATE_BUFFERING) {

                    // Resumes without reloading, then hides the overlay so the already-loaded
                    // stream shows immediately.
                    p.play();
                    hideOnlyTvOverlay();

                    // When still buffering, loading and speed are restored, since
                    // `hideOnlyTvOverlay` does not set the buffering flag.
                    if (st == Player.STATE_BUFFERING) {
                        showLoading(true);
                        lastBuffering = true;
                        syncSpeedWithState();
                    }

                    showInfoOnPlay();
                    return;
                }
            }
        }

        // Primeira vez OU URL diferente -> liga normal
        currentPlayUrl = url;

        // The overlay is hidden first so the following `syncSpeedWithState` sees player mode and
        // shows the speed box.
        hideOnlyTvOverlay();
        showLoading(true);
        lastBuffering = true;
        syncSpeedWithState();

        if (playerController != null) {
            // The buffering flag is already true here, so loading shows until the controller
            // reports ready or error.
            playerController.play(url);
        }

        showInfoOnPlay();
    }

    @Override
    public void run() {
        // Stops polling when the menu is closed or in player mode; nothing reposts it until the
        // menu opens or a key arrives.
        if (!isMenuOpen) return;
        if (isInPlayer()) return;
        if (includeMenu == null) return;

        // In touch mode, focus rules do not apply, so the watch just keeps polling without closing
        // on idle.
        if (includeMenu.isInTouchMode()) {
            startMenuWatch();
            return;
        }

        long idle = SystemClock.uptimeMillis() - menuLastActive;
        // After 5000 ms with no key, the menu closes; grid focus is restored only when focus was
        // inside the menu.
        if (idle >= 5000) {
            boolean hadFocus = includeMenu.hasFocus();
            closeMenu();
            if (hadFocus) restoreFocusToChannels();
            return;
        }

        // Focus on the menu or logo marks it entered; once entered, focus moving back into the
        // overlay closes the menu.
        if (includeMenu.hasFocus() || (menuLogo != null && menuLogo.hasFocus())) {
            menuEntered = true;
        } else if (menuEntered && onlyTvOverlay != null && onlyTvOverlay.hasFocus()) {
            closeMenu();
            return;
        }

        startMenuWatch();
    }

    private void applyInfoToOverlayIfVisible() {
        if (infoFrag == null) return;
        // Binds only when the panel exists and is showing; otherwise the snapshot waits for the
        // next `showPlayerInfo`.
        if (playerInfoContainer == null || playerInfoContainer.getVisibility() != View.VISIBLE) return;

        infoFrag.bindChannel(lastChannelName, lastChannelNumber, lastChannelExtra, lastLogoUrl);
        infoFrag.bindEpg(lastNowTitle, lastNowStartEpoch, lastNowEndEpoch, lastNextTitle);
        // The resolution label is refreshed with the rest of the panel, since it is not part of
        // the snapshot.
        updateResolutionText();
    }

    public void updateResolutionText() {
        if (infoFrag == null || playerController == null) return;

        // Needs both the info fragment and a player; otherwise the label is left as it was.
        Player p = playerController.getPlayer();
        if (p == null) return;

        VideoSize vs = p.getVideoSize();
        if (vs == null) return;

        int w = vs.width;
        int h = vs.height;

        // Before the first frame, the size is zero and the label is cleared.
        if (w <= 0 || h <= 0) {
            infoFrag.bindResolution("");
            return;
        }

        String res;
        // Either dimension can qualify: 3840x2160 gives "4K", 1920x800 gives "1080p" by width,
        // 1280x720 gives "720p", and 720x576 falls to "576p".
        if (w >= 3800 || h >= 2000) res = "4K";
        else if (w >= 1900 || h >= 1000) res = "1080p";
        else if (w >= 1260 || h >= 700) res = "720p";
        else res = h + "p";

        infoFrag.bindResolution(res);
    }

}
