// Stands in for a colour-wheel picker library that no registry serves: the wheel view.
package colorwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Hue by angle, saturation by distance from the centre; the lightness and alpha sliders set the
 * rest. Every change is written into initialColors[selectedIndex] and its preview swatch.
 */
public class ColorWheelView extends View {
    public enum WheelType { CIRCLE }

    public List<ColorChangedListener> colorChangedListeners = new ArrayList<ColorChangedListener>();
    public Integer[] initialColors;
    public int selectedIndex;
    public LinearLayout previewRow;
    private WheelRenderer renderer;
    private int density;
    private LightnessSlider lightnessSlider;
    private AlphaSlider alphaSlider;
    private EditText colorEdit;
    private int color = Color.WHITE;
    // Hue in degrees, saturation and lightness (HSV value) from 0 to 1.
    private final float[] hsv = {0, 0, 1};
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorWheelView(Context context) {
        super(context);
    }

    public void setRenderer(WheelRenderer renderer) {
        this.renderer = renderer;
        invalidate();
    }

    public void setDensity(int density) {
        this.density = density;
        invalidate();
    }

    public void setLightnessSlider(LightnessSlider lightnessSlider) {
        this.lightnessSlider = lightnessSlider;
        lightnessSlider.wheel = this;
    }

    public void setAlphaSlider(AlphaSlider alphaSlider) {
        this.alphaSlider = alphaSlider;
        alphaSlider.wheel = this;
    }

    public void setColorEdit(EditText colorEdit) {
        this.colorEdit = colorEdit;
    }

    public int getSelectedColor() {
        return color;
    }

    public void setColor(int color, boolean notifyListeners) {
        Color.colorToHSV(color, hsv);
        changed(color, null, notifyListeners);
    }

    void setLightness(float lightness) {
        hsv[2] = lightness;
        changed(Color.HSVToColor(Color.alpha(color), hsv), lightnessSlider, true);
    }

    void setAlphaLevel(float level) {
        changed(Math.round(255 * level) << 24 | color & 0xFFFFFF, alphaSlider, true);
    }

    /** Passes the new colour on to everything but the slider it came from. */
    private void changed(int newColor, ColorSlider source, boolean notifyListeners) {
        color = newColor;
        if (lightnessSlider != null && source != lightnessSlider) {
            lightnessSlider.setColor(color);
        }
        if (alphaSlider != null && source != alphaSlider) {
            alphaSlider.setColor(color);
        }
        if (colorEdit != null) {
            colorEdit.setText(ColorHex.format(color, alphaSlider != null));
        }
        initialColors[selectedIndex] = color;
        if (previewRow != null) {
            // ColorPreference tags each swatch with its index.
            ImageView swatch = (ImageView) previewRow.findViewWithTag(selectedIndex);
            if (swatch != null) {
                swatch.setImageDrawable(new ColorDrawable(color));
            }
        }
        invalidate();
        if (notifyListeners) {
            for (ColorChangedListener listener : colorChangedListeners) {
                listener.onColorChanged(color);
            }
        }
    }

    /** The radius of full saturation, leaving room for the outer dots. */
    private float wheelRadius() {
        return Math.min(getWidth(), getHeight()) / 2f * density / (density + 1f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f, centerY = getHeight() / 2f, radius = wheelRadius();
        renderer.draw(canvas, centerX, centerY, radius, density, hsv[2], Color.alpha(color));
        double angle = Math.toRadians(hsv[0]);
        float x = centerX + (float) (radius * hsv[1] * Math.cos(angle));
        float y = centerY - (float) (radius * hsv[1] * Math.sin(angle));
        float markerRadius = radius / density * 0.6f;
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(color);
        canvas.drawCircle(x, y, markerRadius, markerPaint);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(markerRadius / 4);
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, markerRadius, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = getHeight() / 2f - event.getY();
        hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        hsv[1] = Math.min(1, (float) Math.hypot(dx, dy) / wheelRadius());
        changed(Color.HSVToColor(Color.alpha(color), hsv), null, true);
        return true;
    }
}
