/*
 * Replaces the button's background with the focus_highlight colour when the button gains focus,
 * and puts the original drawable back when it loses focus.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.company.nvtvtriploxplus.R;

/**
 * Highlights the button while it has focus, for remote and keyboard navigation.
 */
public final class ButtonFocusListener implements View.OnFocusChangeListener {
    private final Button button;
    private final Context context;
    private final Drawable normalBackground;

    public ButtonFocusListener(Button button, Context context) {
        this.button = button;
        this.context = context;
        // The background is captured once, here. The listener should therefore be made after the
        // button's own background is set, because any later change would be overwritten the next
        // time focus is lost.
        this.normalBackground = button.getBackground();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            button.setBackgroundColor(ContextCompat.getColor(context, R.color.focus_highlight));
        } else {
            button.setBackground(normalBackground);
        }
    }
}
