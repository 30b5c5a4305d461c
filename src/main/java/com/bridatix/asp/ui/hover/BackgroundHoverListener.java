/*
 * Swaps a view's background to a solid hover color when the base listener reports a hover start,
 * and puts the saved background back when the hover ends.
 */
package com.bridatix.asp.ui.hover;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link android.view.View.OnHoverListener} which sets a background color on the View when hover enter occurs or restores the background drawable when hover exit occurs.
 */
public class BackgroundHoverListener extends GenericActionHoverListener {
    private static final Logger log = LoggerFactory.getLogger(BackgroundHoverListener.class);

    private int           hoverColor;
    private boolean       enabled;
    private Drawable previousBackground;
    /**
     * Created on the first hover enter and reused for every later one.
     */
    private Drawable  hoverBackground;

    public BackgroundHoverListener(final Context context, Condition2 condition, int hoverColor) {
        super(context, condition);
        enabled = true;
        this.hoverColor = 0;
        this.hoverColor = hoverColor;
    }

    @Override
    protected final void onHoverEnter(final View view) {
        // The current background is saved on each enter, so the matching exit can restore it,
        // including a null background.
        previousBackground = view.getBackground();
        if (hoverBackground == null) {
            hoverBackground = new ColorDrawable(hoverColor);
        }
        view.setBackground(hoverBackground);
        log.trace("::onHoverEnter View id: {} swapping BG from: {} to: {}", view.getId(), previousBackground, hoverBackground);
    }

    @Override
    protected final void onHoverExit(final View view) {
        view.setBackground(previousBackground);
        log.trace("::onHoverExit View id: {} restoring BG: {}", view.getId(), previousBackground);
    }

    @Override
    protected final boolean isConsumingHover() {
        // enabled is set true in the constructor, so the base listener reports these hover events
        // as consumed.
        return enabled;
    }
}
