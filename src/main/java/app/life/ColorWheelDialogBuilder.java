package app.life;

import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import colorwheel.AlphaSlider;
import colorwheel.ColorWheelView;
import colorwheel.LightnessSlider;

/**
 * The colour wheel dialog's parts. dialogBuilder shows pickerContainer, a vertical layout that
 * holds the wheel; ColorPreference sets the buttons and adds the sliders, edit and preview row.
 */
public class ColorWheelDialogBuilder {
    public AlertDialog.Builder dialogBuilder;
    public LinearLayout pickerContainer;
    public ColorWheelView pickerView;
    public LightnessSlider lightnessSlider;
    public AlphaSlider alphaSlider;
    public EditText colorEdit;
    public LinearLayout colorPreview;
    public boolean lightnessSliderEnabled;
    public boolean alphaSliderEnabled;
    public boolean colorEditEnabled = true;
    public boolean colorPreviewEnabled = true;
    public int maxPreviewCount = 5;
    public Integer[] initialColors = new Integer[maxPreviewCount];

    public ColorWheelDialogBuilder(Context context) {
        dialogBuilder = new AlertDialog.Builder(context);
        Context dialogContext = dialogBuilder.getContext();
        pickerContainer = new LinearLayout(dialogContext);
        pickerContainer.setOrientation(LinearLayout.VERTICAL);
        pickerView = new ColorWheelView(dialogContext);
        pickerContainer.addView(pickerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialogBuilder.setView(pickerContainer);
    }

    /** The last filled slot, or null when all are empty. */
    public Integer getSelectedIndex(Integer[] colors) {
        Integer index = null;
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] != null) {
                index = i;
            }
        }
        return index;
    }

    /** The colour in the selected slot; white when there is none. */
    public int getSelectedColor(Integer[] colors) {
        Integer index = getSelectedIndex(colors);
        return index == null ? Color.WHITE : colors[index];
    }

    public static int dimensionPx(Context context, int dimenId) {
        return context.getResources().getDimensionPixelSize(dimenId);
    }
}
