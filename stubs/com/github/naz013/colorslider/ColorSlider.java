package com.github.naz013.colorslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the ColorSlider view (com.github.naz013:ColorSlider), which is not served here: a
 * row of colour swatches; a touch selects the swatch under it and tells the listener.
 */
public class ColorSlider extends View {

    public interface OnColorSelectedListener {
        void onColorChanged(int position, int color);
    }

    private int[] colors = new int[0];
    private int selectedItem = 0;
    private int selectorColor = Color.WHITE;
    private OnColorSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSlider(Context context) {
        super(context);
    }

    public ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void setHexColors(String[] hexColors) {
        colors = new int[hexColors.length];
        for (int i = 0; i < hexColors.length; i++) {
            colors[i] = Color.parseColor(hexColors[i]);
        }
        invalidate();
    }

    public void setSelection(int position) {
        selectedItem = position;
        invalidate();
    }

    public void setSelectorColor(int color) {
        selectorColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedItem >= 0 && selectedItem < colors.length ? colors[selectedItem] : Color.TRANSPARENT;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (colors.length == 0 || getWidth() == 0) {
            return false;
        }
        int position = (int) (event.getX() * colors.length / getWidth());
        position = Math.max(0, Math.min(colors.length - 1, position));
        if (event.getAction() == MotionEvent.ACTION_UP || position != selectedItem) {
            selectedItem = position;
            invalidate();
            if (listener != null) {
                listener.onColorChanged(position, colors[position]);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (colors.length == 0) {
            return;
        }
        float width = (float) getWidth() / colors.length;
        float height = getHeight();
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            float inset = i == selectedItem ? 0 : height / 6;
            canvas.drawRect(i * width, inset, (i + 1) * width, height - inset, paint);
        }
        paint.setColor(selectorColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRect(selectedItem * width + 2, 2, (selectedItem + 1) * width - 2, height - 2, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
