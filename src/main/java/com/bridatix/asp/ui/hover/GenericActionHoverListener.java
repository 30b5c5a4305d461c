/*
 * Turns raw hover events into a single enter and a single exit per hover, and hands those moments
 * to subclass hooks. Each event must first pass the system hover-preview settings for stylus or
 * finger and then the supplied condition. The first qualifying non-exit event plays optional
 * haptic and sound feedback, calls the enter hook, and schedules an idle checker on the main
 * looper. A hover exit, a condition turning false, or 2 seconds with no hover events ends the
 * hover through the exit hook.
 */
package com.bridatix.asp.ui.hover;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import com.bridatix.asp.common.util.ReflectionUtils;
import com.samsung.android.sdk.samsunglink.R;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GenericActionHoverListener implements View.OnHoverListener {
    private static final Logger log = LoggerFactory.getLogger(GenericActionHoverListener.class);
    /**
     * Static, so it is shared by every listener: null means the highlight sound has not been tried
     * yet, and true or false then fixes the choice for the process.
     */
    private static Boolean soundEffectSupported = null;
    private static final String airViewPreviewSetting = ReflectionUtils.getConstant(Settings.System.class, "FINGER_AIR_VIEW_INFORMATION_PREVIEW", "finger_air_view_information_preview");
    private static final String airViewSoundHapticSetting = ReflectionUtils.getConstant(Settings.System.class, "FINGER_AIR_VIEW_SOUND_AND_HAPTIC_FEEDBACK", "finger_air_view_sound_and_haptic_feedback");
    private static final String penHoveringSetting = ReflectionUtils.getConstant(Settings.System.class, "PEN_HOVERING", "pen_hovering");
    private static final String penHoveringPreviewSetting = ReflectionUtils.getConstant(Settings.System.class, "PEN_HOVERING_INFORMATION_PREVIEW", "pen_hovering_information_preview");
    private static final String penHoveringSoundSetting = ReflectionUtils.getConstant(Settings.System.class, "PEN_HOVERING_SOUND", "pen_hovering_sound");
    private static final int highlightSoundEffect = ReflectionUtils.getConstant(AudioManager.class, "SOUND_TW_HIGHLIGHT", 0);
    /**
     * Held weakly so the listener does not keep the context alive; once it is gone, onHover does
     * nothing and returns false.
     */
    private final WeakReference<Context> contextRef;
    private final Condition2 condition;
    private final AudioManager audioManager;
    /**
     * True between the enter hook and the exit hook, so each hover triggers enter only once.
     */
    private boolean hovering;
    /**
     * Updated on every hover event, including ones later ignored by the settings checks;
     * IdleTimeoutChecker reads it to measure idle time.
     */
    private long lastHoverTime;
    /**
     * Created on the first hover enter and bound to the main looper; it is shared by all idle
     * checkers of this listener.
     */
    private Handler handler;

    public GenericActionHoverListener(final Context context, final Condition2 condition) {
        contextRef = new WeakReference<Context>(context);
        this.condition = condition;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean onHover(final View view, final MotionEvent event) {
        boolean consumed = false;

        // record the last time we received hover event so we can auto-close the
        // hover popup after 2 seconds of no activity
        lastHoverTime = System.currentTimeMillis();

        final Context context = contextRef.get();
        if (context != null) {
            // if the matching hover preview setting is not enabled, we forget about this hover event
            final boolean isSpenEvent = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
            // A setting equal to 0 drops the event. A missing setting throws
            // SettingNotFoundException, which skips the remaining checks and lets the event
            // through.
            try {
                if (isSpenEvent) {
                    if (Settings.System.getInt(context.getContentResolver(), penHoveringSetting) == 0) {
                        return consumed;
                    }
                    if (Settings.System.getInt(context.getContentResolver(), penHoveringPreviewSetting) == 0) {
                        return consumed;
                    }
                } else {
                    if (Settings.System.getInt(context.getContentResolver(), airViewPreviewSetting) == 0) {
                        return consumed;
                    }
                }
            } catch (final Settings.SettingNotFoundException e) {
            }
            // The condition is asked on every event that passes the settings checks, not only at
            // hover start.
            if (condition.isActive()) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_HOVER_EXIT: {
                        // An exit while not hovering is ignored, so the exit hook never runs
                        // without an earlier enter.
                        if (hovering) {
                            onHoverExit(view);
                            hovering = false;
                            if (isSpenEvent) {
                                resetSpenIcon(view);
                            }
                            cancelIdleTimeout();
                        }
                        break;
                    }
                    default: {
                        // Covers hover enter and hover move; only the first such event while not
                        // hovering starts a hover.
                        boolean enabled = false;
                        if (!hovering) {
                            try {
                                final int settingValue = (isSpenEvent
                                                          ? Settings.System.getInt(context.getContentResolver(), penHoveringSoundSetting)
                                                          : Settings.System.getInt(context.getContentResolver(), airViewSoundHapticSetting));
                                // Feedback plays only when the setting is exactly 1. If the
                                // setting is missing, the feedback is skipped but the hover still
                                // starts below.
                                enabled = settingValue == 1;
                                if (enabled) {
                                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                                    // the highlight sound effect is tried once; its result decides whether
                                    // it is used afterwards or the plain click sound is played instead
                                    if(soundEffectSupported == null) {
                                        try {
                                            audioManager.playSoundEffect(highlightSoundEffect);
                                            soundEffectSupported = true;
                                        } catch (Exception e) {
                                            soundEffectSupported = false;
                                            log.warn("Trouble playing sound effect {}", highlightSoundEffect, e);
                                        }
                                    } else if (soundEffectSupported) {
                                        audioManager.playSoundEffect(highlightSoundEffect);
                                    } else {
                                        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                                    }
                                }
                            } catch (final Settings.SettingNotFoundException e) {
                            }

                            onHoverEnter(view);
                            hovering = true;

                            // Clears any pending idle checker before posting a new one; passing
                            // null removes every callback on this listener's handler.
                            cancelIdleTimeout();

                            if (handler == null) {
                                handler = new Handler(Looper.getMainLooper());
                            }
                            // The checker keeps a copy of this event and later replays it with its
                            // action changed to hover exit.
                            final IdleTimeoutChecker timeoutChecker = new IdleTimeoutChecker(this, view, MotionEvent.obtain(event), handler);
                            // The 2000 ms delay matches the idle limit that IdleTimeoutChecker
                            // uses when it runs.
                            handler.postDelayed(timeoutChecker, 2000L);
                        }
                        // The stylus pointer icon is set on every non-exit event, not only on the
                        // first one.
                        if (isSpenEvent) {
                            try {
                                view.setPointerIcon(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HAND));
                            } catch (final RuntimeException e) {
                                log.debug("Trouble setting SPen hovering icon");
                            }
                        }
                        break;
                    }
                }
                // The subclass decides whether the event counts as consumed; the base class
                // answers false.
                consumed = isConsumingHover();
            } else if (hovering) {
                event.setAction(MotionEvent.ACTION_HOVER_EXIT);
                onHoverExit(view);
                hovering = false;
                cancelIdleTimeout();
                if (isSpenEvent) {
                    resetSpenIcon(view);
                }
                consumed = isConsumingHover();
            }
        }

        return consumed;
    }

    /**
     * A null pointer icon returns the view to its default pointer.
     */
    private static void resetSpenIcon(final View view) {
        try {
            view.setPointerIcon(null);
        } catch (final RuntimeException e) {
            log.debug("Trouble setting SPen hovering icon");
        }
    }

    /**
     * Before the first hover enter there is no handler, so there is nothing to cancel.
     */
    private void cancelIdleTimeout() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returning false lets the event continue to the view's other hover handling.
     */
    protected boolean isConsumingHover() {
        return false;
    }

    protected abstract void onHoverEnter(View view);

    protected abstract void onHoverExit(View view);

    /**
     * Polled on each hover event that passes the settings checks; false ends a hover in progress.
     */
    public interface Condition2 {
        boolean isActive();
    }

    /**
     * Holds the listener and the view weakly, so a pending post does not keep either alive.
     */
    private static final class IdleTimeoutChecker implements Runnable {
        private final WeakReference<GenericActionHoverListener> hoverListener;
        private final WeakReference<View> viewRef;
        private final MotionEvent event;
        private final Handler handler;

        public IdleTimeoutChecker(final GenericActionHoverListener hoverListener, final View view, final MotionEvent event, final Handler handler) {
            this.hoverListener = new WeakReference<GenericActionHoverListener>(hoverListener);
            this.viewRef = new WeakReference<View>(view);
            this.event = event;
            this.handler = handler;

            // The view tag marks this checker as the newest one for the view, so an older checker
            // that still runs sees a different tag and does nothing.
            view.setTag(R.id.com_bridatix_asp_ui_hover_GenericActionHoverListener_IdleTimeoutChecker, this);
        }

        @Override
        public final void run() {
            final GenericActionHoverListener hoverListener = this.hoverListener.get();
            if (hoverListener != null) {
                final View view = viewRef.get();
                if (view != null && (this == view.getTag(R.id.com_bridatix_asp_ui_hover_GenericActionHoverListener_IdleTimeoutChecker))) {
                    // Example: a hover starts at t=0 and the checker runs at 2000 ms; the last
                    // event was at 1500 ms, so 500 ms have passed and it reposts itself for 1500
                    // ms. At 3500 ms, with no newer event, the remainder is 0 and the exit is
                    // replayed.
                    final long millisSinceLastEvent = System.currentTimeMillis() - hoverListener.lastHoverTime;
                    final long millisBeforeCloseHint = 2000L - millisSinceLastEvent;
                    if (millisBeforeCloseHint <= 0) {
                        this.event.setAction(MotionEvent.ACTION_HOVER_EXIT);
                        // Going back through onHover repeats the settings and condition checks,
                        // and the exit action ends the hover through the normal exit path.
                        hoverListener.onHover(view, this.event);
                    } else {
                        this.handler.postDelayed(this, millisBeforeCloseHint);
                    }
                }
            }
        }
    }
}
