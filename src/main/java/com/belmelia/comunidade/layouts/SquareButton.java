package com.belmelia.comunidade.layouts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button as high as it is wide, with an optional icon above its text.
 */
public class SquareButton extends Button {

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Sets the icon above the text; null removes it.
     */
    public void setCompoundDrawables(Drawable top) {
        setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
    }
}
