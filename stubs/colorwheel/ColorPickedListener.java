// Stands in for a colour-wheel picker library that no registry serves: told of a dialog button's pick.
package colorwheel;

import android.content.DialogInterface;

public interface ColorPickedListener {
    void onColorPicked(DialogInterface dialog, int color, Integer[] allColors);
}
