/*
 * Shows a dialog for choosing ink colour and pen width, reporting each choice to the listeners
 * passed to the constructor. Picking a colour reports it and closes the dialog. Moving the width
 * bar reports a new width at each step and leaves the dialog open.
 */
package ellefen.forms.uiHelpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.SeekBar;

import ellefen.forms.R;

public class InkSettings extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    public interface OnPenWidthChangedListener {
        void penWidthChanged(float penWidth);
    }

    private OnColorChangedListener mListenerCC;
    private OnPenWidthChangedListener mListenerPW;
    private int initialColor;
    private float initialPenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wraps the outer colour listener so that a pick also dismisses the dialog.
        OnColorChangedListener l = new OnColorChangedListener() {
            public void colorChanged(int color) {
                mListenerCC.colorChanged(color);
                dismiss();
            }
        };

        setContentView(R.layout.ink_settings);

        ColorPicker cp = (ColorPicker)findViewById(R.id.ink_color_picker);
        cp.initialize(l, initialColor);


        SeekBar penWidth = (SeekBar)findViewById(R.id.ink_pen_width);
        // A width of 5 gives progress 1, and progress 1 maps back to 5. A width of 6 truncates to
        // progress 1 and so also shows as 5.
        double i = initialPenWidth;
        // each step of the bar is 2.5 units of pen width, starting at 2.5
        penWidth.setProgress((int)(i/2.5) - 1);
        // The listener is attached after the initial setProgress, so opening the dialog reports no
        // width change.
        penWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mListenerPW.penWidthChanged((progress+1)*2.5f);
            }
        });
        setTitle(R.string.settings_title);
    }

    public InkSettings(Context context, OnColorChangedListener listenerCC, OnPenWidthChangedListener listenerPW, int initialColor, float initialPenWidth) {
        super(context);
        this.initialColor = initialColor;
        // A width of 0 is treated as unset and replaced by 5, which starts the bar at progress 1.
        this.initialPenWidth = initialPenWidth == 0 ? 5f : initialPenWidth;
        mListenerCC = listenerCC;
        mListenerPW = listenerPW;
    }
}
