/*
 * On a dialog button click, passes the dialog, the wheel view's selected colour and its
 * initialColors array to the picked listener; both collaborators come from the constructor and
 * never change afterwards.
 */
package app.life;

import android.content.DialogInterface;

import colorwheel.ColorPickedListener;

/** Hands the wheel's colour, and all its slots, to the picked listener. */
public class ColorWheelOkListener implements DialogInterface.OnClickListener {
    private final ColorWheelDialogBuilder builder;
    private final ColorPickedListener pickedListener;

    public ColorWheelOkListener(ColorWheelDialogBuilder builder, ColorPickedListener pickedListener) {
        this.builder = builder;
        this.pickedListener = pickedListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        pickedListener.onColorPicked(dialog, builder.pickerView.getSelectedColor(), builder.pickerView.initialColors);
    }
}
