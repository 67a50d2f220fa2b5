// Stands in for a colour-wheel picker library that no registry serves: a preview swatch's click.
package colorwheel;

import android.graphics.Color;
import android.view.View;

/** Selects the tapped swatch (tagged with its index) and puts its colour on the wheel. */
public class SwatchClickListener implements View.OnClickListener {
    private final ColorWheelView wheel;

    public SwatchClickListener(ColorWheelView wheel) {
        this.wheel = wheel;
    }

    @Override
    public void onClick(View swatch) {
        int index = (Integer) swatch.getTag();
        for (int i = 0; i < wheel.previewRow.getChildCount(); i++) {
            wheel.previewRow.getChildAt(i).setBackgroundColor(i == index ? Color.WHITE : Color.TRANSPARENT);
        }
        wheel.selectedIndex = index;
        wheel.setColor(wheel.initialColors[index], true);
    }
}
