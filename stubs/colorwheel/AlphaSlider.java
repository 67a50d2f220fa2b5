// Stands in for a colour-wheel picker library that no registry serves: the alpha slider.
package colorwheel;

import android.content.Context;

/** From transparent (left) to opaque (right). */
public class AlphaSlider extends ColorSlider {
    public AlphaSlider(Context context) {
        super(context);
    }

    @Override
    float positionOf(int color) {
        return (color >>> 24) / 255f;
    }

    @Override
    int[] endColors() {
        return new int[] {color & 0xFFFFFF, color | 0xFF000000};
    }

    @Override
    void moved(float position) {
        wheel.setAlphaLevel(position);
    }
}
