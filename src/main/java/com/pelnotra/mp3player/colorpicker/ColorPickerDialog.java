/*
 * Shows an RGB colour dialog in which three sliders, a hex text field, a preview view and the
 * color field are kept in step, and OK passes color to an optional listener. The constructor
 * stores the starting colour, and onCreate seeds the sliders, preview and hex text from it before
 * installing the listeners. From then on color changes only in onProgressChanged, which rebuilds
 * it from all three sliders. A valid hex entry moves the sliders, so it reaches color and the
 * preview by that same path.
 */
package com.pelnotra.mp3player.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.pelnotra.mp3player.R;

/**
 * Free color picker: red, green and blue sliders (0..255) or a hex entry, with a preview. OK
 * reports the color and closes the dialog.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
    /**
     * The colour being picked; an alpha from initialColor lasts only until the first slider
     * change, because Color.rgb always returns an opaque colour.
     */
    private int color;
    private OnColorChangedListener listener;
    private SeekBar red, green, blue;
    private View preview;
    private EditText hex;

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        this.color = initialColor;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Pick a color");
        setContentView(R.layout.color_picker_rgb);
        preview = findViewById(R.id.color_picker_preview);
        hex = (EditText) findViewById(R.id.color_picker_hex);
        red = (SeekBar) findViewById(R.id.color_picker_red);
        green = (SeekBar) findViewById(R.id.color_picker_green);
        blue = (SeekBar) findViewById(R.id.color_picker_blue);
        red.setProgress(Color.red(color));
        green.setProgress(Color.green(color));
        blue.setProgress(Color.blue(color));
        red.setOnSeekBarChangeListener(this);
        green.setOnSeekBarChangeListener(this);
        blue.setOnSeekBarChangeListener(this);
        preview.setBackgroundColor(color);
        // The mask drops the alpha byte, so 0xFF336699 shows as "#336699".
        hex.setText(String.format("#%06X", 0xFFFFFF & color));
        hex.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a complete six digit entry moves the sliders; anything else is ignored.
                String text = s.toString().trim().replace("#", "");
                if (text.matches("[0-9a-fA-F]{6}")) {
                    // Six hex digits give at most 0xFFFFFF, which fits in an int; Color.red, green
                    // and blue read the byte fields whatever the alpha.
                    int c = Integer.parseInt(text, 16);
                    // Each setProgress that changes a value calls onProgressChanged with fromUser
                    // false, so color and the preview follow while the text stays as typed.
                    red.setProgress(Color.red(c));
                    green.setProgress(Color.green(c));
                    blue.setProgress(Color.blue(c));
                }
            }
        });
        findViewById(R.id.color_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be unset; the dialog closes either way.
                if (listener != null) {
                    listener.onColorChanged(color);
                }
                dismiss();
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // All three sliders are read, not just the moved one, so a hex entry that sets red, then
        // green, then blue ends on the full typed colour.
        color = Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
        preview.setBackgroundColor(color);
        // Slider drags rewrite the hex entry; changes made from the hex entry leave it as typed.
        if (fromUser) {
            // Writing the text fires the TextWatcher, which parses it back to the values the
            // sliders already hold.
            hex.setText(String.format("#%06X", 0xFFFFFF & color));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
