// Stands in for a colour-wheel picker library that no registry serves: the sliders' common part.
package colorwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/** A gradient bar whose handle sets one part of the wheel's colour. */
public abstract class ColorSlider extends View {
    ColorWheelView wheel;
    int color = Color.WHITE;
    private float position = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSlider(Context context) {
        super(context);
    }

    public void setColor(int color) {
        this.color = color;
        position = positionOf(color);
        invalidate();
    }

    /** Where the colour sits on the bar, from 0 (left) to 1 (right). */
    abstract float positionOf(int color);

    /** The bar's colours at its left and right ends. */
    abstract int[] endColors();

    /** Tells the wheel where the handle went. */
    abstract void moved(float position);

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f, left = radius, right = getWidth() - radius;
        int[] ends = endColors();
        paint.setShader(new LinearGradient(left, 0, right, 0, ends[0], ends[1], Shader.TileMode.CLAMP));
        canvas.drawRect(left, radius * 2 / 3, right, radius * 4 / 3, paint);
        paint.setShader(null);
        float x = left + position * (right - left);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, radius, radius * 0.7f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius / 8);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(x, radius, radius * 0.7f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float radius = getHeight() / 2f;
        position = Math.max(0, Math.min(1, (event.getX() - radius) / (getWidth() - 2 * radius)));
        invalidate();
        moved(position);
        return true;
    }
}
