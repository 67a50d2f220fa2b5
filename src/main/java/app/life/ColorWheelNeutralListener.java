package app.life;

import colorwheel.ColorPickedListener;

/** The neutral button hands over the same as OK; its picked listener decides what follows. */
public class ColorWheelNeutralListener extends ColorWheelOkListener {
    public ColorWheelNeutralListener(ColorWheelDialogBuilder builder, ColorPickedListener pickedListener) {
        super(builder, pickedListener);
    }
}
