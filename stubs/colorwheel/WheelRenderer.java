// Stands in for a colour-wheel picker library that no registry serves: the wheel's renderer.
package colorwheel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Draws the wheel as rings of dots: hue by angle, saturation by ring, `density` rings out. */
public class WheelRenderer {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** CIRCLE is the only type. */
    public static WheelRenderer forType(ColorWheelView.WheelType type) {
        return new WheelRenderer();
    }

    public void draw(Canvas canvas, float centerX, float centerY, float radius, int density, float lightness, int alpha) {
        float spacing = radius / density;
        float[] hsv = {0, 0, lightness};
        for (int ring = 0; ring <= density; ring++) {
            float ringRadius = ring * spacing;
            int dots = Math.max(1, (int) Math.round(2 * Math.PI * ring));
            hsv[1] = (float) ring / density;
            for (int dot = 0; dot < dots; dot++) {
                double angle = 2 * Math.PI * dot / dots;
                hsv[0] = (float) Math.toDegrees(angle);
                paint.setColor(Color.HSVToColor(alpha, hsv));
                canvas.drawCircle(centerX + (float) (ringRadius * Math.cos(angle)),
                        centerY - (float) (ringRadius * Math.sin(angle)), spacing * 0.4f, paint);
            }
        }
    }
}
