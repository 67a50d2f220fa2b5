// Stands in for a colour-wheel picker library that no registry serves: told of each wheel change.
package colorwheel;

public interface ColorChangedListener {
    void onColorChanged(int color);
}
