/*
 * Lays out its children as a normal relative layout. While MainActivity.mHUDMode is true, it draws
 * them flipped top to bottom and flips touch positions to match, so a touch reaches the child
 * drawn under it.
 */
package com.melnovio.location.AntonKlimakov;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class HUDRelativeLayout extends RelativeLayout {
    /**
     * Clears the will-not-draw flag that layouts set by default, so this view is drawn.
     */
    public HUDRelativeLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public HUDRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public HUDRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving first lets restore undo the flip after the children draw. Scaling y by -1 about
        // half the height mirrors the picture about its horizontal midline; the x pivot has no
        // effect because the x scale is 1.
        canvas.save();
        // mirror vertically for head-up display mode
        if(MainActivity.mHUDMode)
            canvas.scale(1, -1, getWidth(), getHeight() / 2f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Maps the touch back to unflipped coordinates: on a layout 1000 pixels high, a touch at y
        // 100 is passed on as y 900.
        if(MainActivity.mHUDMode)
            event.setLocation(event.getX(), getHeight() - event.getY());
        return super.dispatchTouchEvent(event);
    }
}
