package app.life;

/** Attribute arrays for obtainStyledAttributes, declared in res/values/attrs.xml. */
public class Styleable {
    /** Indexes: 0 colorChoices (colour array), 1 itemLayout, 2 numColumns. */
    public static final int[] ColorPreference = com.tortanor.gameoflife.R.styleable.ColorPreference;
}
