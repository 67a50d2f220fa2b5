// Stands in for a colour-wheel picker library that no registry serves: the lightness slider.
package colorwheel;

import android.content.Context;
import android.graphics.Color;

/** From black (left) to the wheel's colour at full lightness (right). */
public class LightnessSlider extends ColorSlider {
    public LightnessSlider(Context context) {
        super(context);
    }

    @Override
    float positionOf(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[2];
    }

    @Override
    int[] endColors() {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = 1;
        return new int[] {Color.BLACK, Color.HSVToColor(hsv)};
    }

    @Override
    void moved(float position) {
        wheel.setLightness(position);
    }
}
