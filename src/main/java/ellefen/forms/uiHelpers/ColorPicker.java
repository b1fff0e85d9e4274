package ellefen.forms.uiHelpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Ink colour picker of the ink_settings layout: a grid of colour swatches, the current colour
 * framed. Touching a swatch reports its colour to the listener.
 */
public class ColorPicker extends View {

    private static final int[] COLORS = {
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
            Color.RED, 0xFFFF8000, Color.YELLOW, Color.GREEN,
            0xFF008000, Color.CYAN, Color.BLUE, Color.MAGENTA
    };
    private static final int COLUMNS = 4;

    private InkSettings.OnColorChangedListener listener;
    private int selectedColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPicker(Context context) {
        super(context);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(InkSettings.OnColorChangedListener listener, int initialColor) {
        this.listener = listener;
        this.selectedColor = initialColor;
        invalidate();
    }

    private int rows() {
        return (COLORS.length + COLUMNS - 1) / COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            width = (int) (COLUMNS * 48 * getResources().getDisplayMetrics().density);
        // Square swatches: the height follows the width.
        setMeasuredDimension(width, resolveSize(width / COLUMNS * rows(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = (float) getWidth() / COLUMNS;
        float cellH = (float) getHeight() / rows();
        float gap = Math.min(cellW, cellH) / 10;
        for (int i = 0; i < COLORS.length; i++) {
            float left = (i % COLUMNS) * cellW;
            float top = (i / COLUMNS) * cellH;
            if (COLORS[i] == selectedColor) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.LTGRAY);
                canvas.drawRect(left, top, left + cellW, top + cellH, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLORS[i]);
            canvas.drawRect(left + gap, top + gap, left + cellW - gap, top + cellH - gap, paint);
            // An outline keeps the white swatch visible on a light background.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawRect(left + gap, top + gap, left + cellW - gap, top + cellH - gap, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP)
            return true;
        int column = (int) (event.getX() / ((float) getWidth() / COLUMNS));
        int row = (int) (event.getY() / ((float) getHeight() / rows()));
        int index = row * COLUMNS + column;
        if (column >= 0 && column < COLUMNS && row >= 0 && index < COLORS.length) {
            selectedColor = COLORS[index];
            invalidate();
            if (listener != null)
                listener.colorChanged(selectedColor);
        }
        return true;
    }
}
