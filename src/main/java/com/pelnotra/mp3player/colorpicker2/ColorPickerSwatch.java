/*
 * A TextView drawn as a circle filled with its colour and outlined in gray, which shows a check
 * mark as its text when checked and passes its colour to its listener when tapped. setChecked only
 * swaps the text, so it can be called again later to move or clear the mark.
 */
package com.pelnotra.mp3player.colorpicker2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * One round color swatch; the checked one carries a check mark. A tap reports its color.
 */
public class ColorPickerSwatch extends TextView implements View.OnClickListener {
    private int color;
    private OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        // A 2 px gray outline keeps pale swatches visible against a pale background.
        circle.setStroke(2, Color.GRAY);
        setBackground(circle);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // The shadow keeps the white check readable on light colors.
        setShadowLayer(4, 0, 0, Color.BLACK);
        setChecked(checked);
        setOnClickListener(this);
    }

    public void setChecked(boolean checked) {
        // The check mark character when checked, empty text otherwise; nothing else changes.
        setText(checked ? "\u2713" : "");
    }

    @Override
    public void onClick(View v) {
        // A null listener makes the tap do nothing.
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }
}
