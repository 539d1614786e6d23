/*
 * Builds a dialog holding a grid of colour swatches from arguments that initialize stores in the
 * fragment's Bundle, so the fragment can be recreated from it. onCreateDialog lays out the first
 * size colours in rows of columns ColorPickerSwatch views inside a ScrollView, and each swatch
 * calls back onColorSelected here. That method forwards the colour to the listener from
 * setOnColorSelectedListener and dismisses. initialize must run before the dialog is shown,
 * because onCreateDialog reads getArguments without a null check; the listener is a plain field
 * and is not kept in the Bundle.
 */
package com.pelnotra.mp3player.colorpicker2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A dialog with a grid of color swatches, `columns` per row, the selected color checked. A tap
 * reports the color and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {
    /**
     * Bundle keys shared by initialize and onCreateDialog.
     */
    private static final String KEY_TITLE = "title", KEY_COLORS = "colors", KEY_SELECTED = "selected",
            KEY_COLUMNS = "columns", KEY_SIZE = "size";
    private ColorPickerSwatch.OnColorSelectedListener listener;

    public ColorPickerDialog() {
    }

    /**
     * size is how many of the colors are offered (the first ones of the array).
     */
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        setArguments(args);
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int[] colors = args.getIntArray(KEY_COLORS);
        int selected = args.getInt(KEY_SELECTED);
        int columns = args.getInt(KEY_COLUMNS);
        // The count is capped at the array length: size 20 with 16 colours gives 16 swatches.
        int count = Math.min(args.getInt(KEY_SIZE), colors.length);
        // 48 dp converted to pixels for the screen density, e.g. 96 px at density 2, which makes
        // margin 12 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());
        int margin = px / 8;

        LinearLayout grid = new LinearLayout(getActivity());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setGravity(Gravity.CENTER_HORIZONTAL);
        grid.setPadding(margin, margin, margin, margin);
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            // columns must be at least 1, because i % 0 throws; with 4 columns, indices 0, 4 and 8
            // open rows, so 10 colours give rows of 4, 4 and 2.
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                grid.addView(row);
            }
            // Checked on exact equality with selected, so every copy of the selected colour is
            // checked.
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), colors[i], colors[i] == selected, this);
            // The check mark text is half the swatch size.
            swatch.setTextSize(TypedValue.COMPLEX_UNIT_PX, px / 2);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(grid);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(KEY_TITLE))
                .setView(scroll)
                .create();
    }

    @Override
    public void onColorSelected(int color) {
        // Without a listener the tap only dismisses the dialog.
        if (listener != null) {
            listener.onColorSelected(color);
        }
        dismiss();
    }
}
