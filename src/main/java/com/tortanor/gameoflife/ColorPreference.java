/*
 * Stores a color as a "#RRGGBB" string preference and lets the user pick it from two dialogs. A
 * tap opens a color-wheel dialog assembled inline from the wheel builder's parts; its neutral
 * button switches to a grid of preset colors shown by the nested ColorDialogFragment, whose own
 * neutral button reopens the wheel. Both dialogs write through setValue, which can be vetoed by
 * the change listener, then persists and rebinds the row swatch. The static mDialog and mPref,
 * plus mSelectedColor, track the open wheel dialog and its unconfirmed color; each wheel button
 * clears them. After the activity is recreated, onAttachedToActivity finds the grid fragment by
 * the tag "color_" plus the key and hands it this preference again.
 */
package com.tortanor.gameoflife;

import colorwheel.ColorHex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.life.ColorWheelDialogBuilder;
import app.life.ColorWheelNeutralListener;
import app.life.ColorWheelOkListener;
import colorwheel.ColorChangedListener;
import colorwheel.WheelRenderer;

import java.util.ArrayList;
import java.util.List;

public class ColorPreference extends Preference {
	/**
	 * Used both as the row's widget and as each grid cell, so the layout must contain
	 * R.id.color_view.
	 */
	public int mItemLayoutId = R.layout.dash_grid_item_color;
	public int mNumColumns = 5;
	/**
	 * Filled in initAttrs with parsed ARGB ints; the grid adapter copies them.
	 */
	public int[] mColorChoices = {};
	/**
	 * Key of the preference whose wheel dialog is open; static, so it is shared by every instance.
	 */
	public static String mPref;
	
	/**
	 * The persisted "#RRGGBB" text; onBindView parses it, so it must hold a parsable color before
	 * the row is bound.
	 */
	public String mValue = null;
	/**
	 * Last color moved to on the wheel but not yet confirmed; when set, the wheel reopens from it
	 * instead of mValue.
	 */
	public String mSelectedColor = null;
	public static AlertDialog mDialog;
	
        /**
         * Set to this in initAttrs; passed to the grid fragment when switching from the wheel.
         */
        public ColorPreference mColorPreference;
	
	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs, defStyle);
	}
	
	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(attrs, 0);
	}

    public ColorPreference(Context context) {
        super(context);
        initAttrs(null, 0);
    }
    
	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		// The default comes from the XML attribute as a plain string such as "#FFFFFF".
		return a.getString(index);
	}

	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String value;
		if (restoreValue) {
			// mValue is still null on first setup, so with no stored string this reads null.
			value = getPersistedString(mValue);
		} else {
			value = (String) defaultValue;
		}
		
		// Goes through setValue, so a listener veto leaves mValue unset.
		setValue(value);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onAttachedToActivity() {
		super.onAttachedToActivity();
	
		// The fragment manager restores the grid dialog after recreation but not its preference
		// field; finding it by tag gives it this preference again. The cast needs the preference's
		// context to be an Activity.
		ColorDialogFragment frag = (ColorDialogFragment) ((Activity) getContext()).getFragmentManager().findFragmentByTag(getFragmentTag());
		if (frag != null) {
			frag.setPreference(this);
		}
	}
	
	@Override
	public void onBindView(View view) {
		super.onBindView(view);

                View colorView = view.findViewById(R.id.color_view);
                // Throws if mValue is null or not a color string, so a value must be set before
                // binding.
                setColorViewValue(colorView, Color.parseColor(mValue));
	}

	public String getValue() {
		return mValue;
	}
	
	public void setValue(String value) {
		// A false return from the change listener drops the value: nothing is stored or redrawn.
		if (callChangeListener(value)) {
			mValue = value;
			persistString(value);
			// Rebinding the row redraws the swatch through onBindView.
			notifyChanged();
		}
	}
	
	public void createColorWheelPickerDialog(){
            // A color left unconfirmed (the dialog closed without any of its buttons) becomes the
            // start color of the next open.
            String sColor = this.mSelectedColor == null? this.mValue : this.mSelectedColor;
            final Context context = getContext();
            
            // Initialize a new color wheel dialog builder
            final ColorWheelDialogBuilder colorDialog = new ColorWheelDialogBuilder(context);

            // Set an initial color
            final int selectedColor = Color.parseColor(sColor);
            // Slot 0 of the initial colors seeds the wheel.
            colorDialog.initialColors[0] = selectedColor;

            // Change picker renderer
            WheelRenderer colorPicker = WheelRenderer.forType(colorwheel.ColorWheelView.WheelType.CIRCLE);
            colorDialog.pickerView.setRenderer(colorPicker);

            // Change picker size
            colorDialog.pickerView.setDensity(10);

            // Set sliders visibility
            colorDialog.lightnessSliderEnabled = true;
            colorDialog.alphaSliderEnabled = false;
            
            colorwheel.ColorPickedListener okListener = new colorwheel.ColorPickedListener() {
                @Override
                public void onColorPicked(DialogInterface dialog, int color, Integer[] allColors) {
                    // Masking drops alpha and %06X zero-pads: color 0xFF1A2B3C becomes "#1A2B3C",
                    // and 0xFF0000FF becomes "#0000FF".
                    ColorPreference.this.setValue(String.format("#%06X", (0xFFFFFF & color)));
                    // The pending pick and the static dialog state are cleared on confirm, so
                    // the next open starts from the stored value.
                    mDialog = null;
                    mPref = null;
                    ColorPreference.this.mSelectedColor = null;
                }
            };
            colorDialog.dialogBuilder.setPositiveButton(R.string.ok, new ColorWheelOkListener(colorDialog, okListener));

            DialogInterface.OnClickListener cancelListener = new android.content.DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialog = null;
                    mPref = null;
                    ColorPreference.this.mSelectedColor = null;
                    dialog.dismiss();
                }
            };
            colorDialog.dialogBuilder.setNegativeButton(R.string.cancel, cancelListener);

            // Switching to the grid clears the wheel state first, then opens the grid fragment,
            // which starts from the stored value.
            colorwheel.ColorPickedListener simpleColorsListener = new colorwheel.ColorPickedListener() {
                @Override
                public void onColorPicked(DialogInterface dialog, int color, Integer[] allColors) {
                    mDialog = null;
                    mPref = null;
                    ColorPreference.this.mSelectedColor = null;
                    createColorPickerDialog();
                }
            };
            colorDialog.dialogBuilder.setNeutralButton(R.string.pref_simple_colors, new ColorWheelNeutralListener(colorDialog, simpleColorsListener));
            
            // Records every wheel move so a reopen can start from it.
            colorDialog.pickerView.colorChangedListeners.add(new ColorChangedListener() {
                
                @Override
                public void onColorChanged(int color) {
                    ColorPreference.this.mSelectedColor = String.format("#%06X", (0xFFFFFF & color));
                    
                }
            });

            // Build the picker layout
            Context builderContext = colorDialog.dialogBuilder.getContext();
            colorwheel.ColorWheelView wheel = colorDialog.pickerView;
            Integer[] colors = colorDialog.initialColors;
            int selectedIndex = colorDialog.getSelectedIndex(colors);
            wheel.initialColors = colors;
            wheel.selectedIndex = selectedIndex;
            Integer startColor = colors[selectedIndex];
            // A null start slot falls back to -1, which as an ARGB int is opaque white.
            wheel.setColor((startColor == null ? Integer.valueOf(-1) : startColor).intValue(), true);

            // Only the lightness slider is added here, since the alpha slider was turned off
            // above; the edit and preview blocks below depend on the builder's own flags.
            if (colorDialog.lightnessSliderEnabled) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        ColorWheelDialogBuilder.dimensionPx(builderContext, R.dimen.default_slider_height));
                (colorDialog.lightnessSlider = new colorwheel.LightnessSlider(builderContext)).setLayoutParams(params);
                colorDialog.pickerContainer.addView(colorDialog.lightnessSlider);
                colorDialog.pickerView.setLightnessSlider(colorDialog.lightnessSlider);
                colorDialog.lightnessSlider.setColor(colorDialog.getSelectedColor(colorDialog.initialColors));
            }
            if (colorDialog.alphaSliderEnabled) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        ColorWheelDialogBuilder.dimensionPx(builderContext, R.dimen.default_slider_height));
                (colorDialog.alphaSlider = new colorwheel.AlphaSlider(builderContext)).setLayoutParams(params);
                colorDialog.pickerContainer.addView(colorDialog.alphaSlider);
                colorDialog.pickerView.setAlphaSlider(colorDialog.alphaSlider);
                colorDialog.alphaSlider.setColor(colorDialog.getSelectedColor(colorDialog.initialColors));
            }
            if (colorDialog.colorEditEnabled) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                (colorDialog.colorEdit = (EditText) View.inflate(builderContext, R.layout.picker_edit, null))
                        .setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                colorDialog.colorEdit.setSingleLine();
                colorDialog.colorEdit.setVisibility(View.GONE);
                // With alpha the text is "#AARRGGBB" (9 characters), without it "#RRGGBB" (7).
                int maxLength = colorDialog.alphaSliderEnabled ? 9 : 7;
                colorDialog.colorEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                colorDialog.pickerContainer.addView(colorDialog.colorEdit, params);
                colorDialog.colorEdit.setText(ColorHex.format(colorDialog.getSelectedColor(colorDialog.initialColors), colorDialog.alphaSliderEnabled));
                colorDialog.pickerView.setColorEdit(colorDialog.colorEdit);
            }
            if (colorDialog.colorPreviewEnabled) {
                (colorDialog.colorPreview = (LinearLayout) View.inflate(builderContext, R.layout.color_preview, null)).setVisibility(View.GONE);
                colorDialog.pickerContainer.addView(colorDialog.colorPreview);
                if (colorDialog.initialColors.length != 0) {
                    // Adds one swatch per initial color, stopping at the preview limit or at the
                    // first null slot.
                    for (int i = 0; i < colorDialog.initialColors.length && i < colorDialog.maxPreviewCount
                            && colorDialog.initialColors[i] != null; i++) {
                        LinearLayout colorLayout = (LinearLayout) View.inflate(builderContext, R.layout.color_selector, null);
                        ((ImageView) colorLayout.findViewById(R.id.image_preview))
                                .setImageDrawable(new ColorDrawable(colorDialog.initialColors[i].intValue()));
                        colorDialog.colorPreview.addView(colorLayout);
                    }
                } else {
                    ((ImageView) View.inflate(builderContext, R.layout.color_selector, null)).setImageDrawable(new ColorDrawable(Color.WHITE));
                }
                colorDialog.colorPreview.setVisibility(View.VISIBLE);
                colorwheel.ColorWheelView previewWheel = colorDialog.pickerView;
                LinearLayout previewLayout = colorDialog.colorPreview;
                Integer previewIndex = colorDialog.getSelectedIndex(colorDialog.initialColors);
                if (previewLayout != null) {
                    previewWheel.previewRow = previewLayout;
                    if (previewIndex == null) {
                        // With no selected index the first swatch is treated as selected.
                        previewIndex = 0;
                    }
                    int childCount = previewLayout.getChildCount();
                    if (childCount != 0 && previewLayout.getVisibility() == View.VISIBLE) {
                        for (int i = 0; i < childCount; i++) {
                            View childAt = previewLayout.getChildAt(i);
                            if (childAt instanceof LinearLayout) {
                                LinearLayout childLayout = (LinearLayout) childAt;
                                // The selected swatch gets a white background; every swatch is
                                // tagged with its index so the click listener knows which one was
                                // tapped.
                                if (i == previewIndex.intValue()) {
                                    childLayout.setBackgroundColor(Color.WHITE);
                                }
                                ImageView preview = (ImageView) childLayout.findViewById(R.id.image_preview);
                                preview.setClickable(true);
                                preview.setTag(Integer.valueOf(i));
                                preview.setOnClickListener(new colorwheel.SwatchClickListener(previewWheel));
                            }
                        }
                    }
                }
            }
            
            // The shown dialog and its owner's key are kept in statics until a button clears them.
            mDialog = colorDialog.dialogBuilder.create();
            mPref = this.getKey();
            mDialog.show();
	}
	
        private void createColorPickerDialog() {
            ColorDialogFragment frag = ColorDialogFragment.newInstance();
            // The preference is set before the fragment is added, so tryBindLists already has it
            // when onAttach runs.
            frag.setPreference(mColorPreference);

            Activity activity = (Activity) getContext();
            FragmentManager fm = activity.getFragmentManager();

            // Added under the same tag that onAttachedToActivity searches for; the commit runs
            // asynchronously.
            fm.beginTransaction().add(frag, getFragmentTag()).commit();
        }    
        
	private String getFragmentTag() {
		// A key of "cell_color" gives the tag "color_cell_color".
		return new StringBuilder("color_").append(getKey()).toString();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick() {
		super.onClick();
                // A tap always opens the wheel first; the grid is reached only through the wheel's
                // neutral button.
                createColorWheelPickerDialog();
	}
	
	private void initAttrs(AttributeSet attrs, int defStyle) {
		TypedArray a = getContext().getTheme().obtainStyledAttributes(
				attrs, R.styleable.ColorPreference, defStyle, defStyle);
		
		try {
			// Indices into the ColorPreference styleable
			mItemLayoutId = a.getResourceId(R.styleable.ColorPreference_itemLayout, mItemLayoutId);
			mNumColumns = a.getInteger(R.styleable.ColorPreference_numColumns, mNumColumns);
			
			// Falls back to the full color list when no colorChoices attribute is given; the check
			// skips a zero resource id.
			int colorArrayId = a.getResourceId(R.styleable.ColorPreference_colorChoices, R.array.full_color_list_values);
			if (colorArrayId > 0) {
				String[] colorChoices = a.getResources().getStringArray(colorArrayId);
			
				mColorChoices = new int[colorChoices.length];
				for (int i = 0; i < colorChoices.length; i++) {
					// Each entry must be a color string Color.parseColor accepts, otherwise
					// construction throws.
					mColorChoices[i] = Color.parseColor(colorChoices[i]);
				}
			}
		} finally {
			// In finally, so the TypedArray is recycled even when a color fails to parse.
			a.recycle();
		}
		
		setWidgetLayoutResource(mItemLayoutId);
                
                mColorPreference = this;
	}
	
	/**
	 * An ImageView gets a filled circle with a darker 1dp edge, a TextView gets its text color,
	 * and any other view is left unchanged.
	 */
	public static void setColorViewValue(View view, int color) {
		if (view instanceof ImageView) {
                    ImageView imageView = (ImageView) view;
                    Resources res = imageView.getContext().getResources();
                    
                    GradientDrawable circle;
                    Drawable background = imageView.getDrawable();
                    // Reuses a circle already on the view, so rebinding does not allocate a new
                    // drawable.
                    if (background != null && background instanceof GradientDrawable) {
                        circle = (GradientDrawable) background;
                    } else {
                        circle = new GradientDrawable();
                        circle.setShape(GradientDrawable.OVAL);
                    }
                    
                    
                    // Each channel is scaled to three quarters: red 200 gives 192 * 200 / 256 =
                    // 150.
                    int red = 192 * Color.red(color) / 256;
                    int green = 192 * Color.green(color) / 256;
                    int blue = 192 * Color.blue(color) / 256;
                    int edgeColor = Color.rgb(red, green, blue);
                    
                    circle.setColor(color);
                    // 1dp in pixels, truncated by the cast: 2.0 on a density-2 screen gives 2,
                    // while 1.5 gives 1.
                    float strokeWidthPixels = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
                    
                    circle.setStroke((int)strokeWidthPixels, edgeColor);
                    imageView.setImageDrawable(circle);
			
		} else if (view instanceof TextView) {
			((TextView) view).setTextColor(color);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class ColorDialogFragment extends DialogFragment {
		public ColorPreference mPreference;
		/**
		 * Color tapped in the grid but not yet confirmed; null means nothing was tapped, so OK
		 * keeps the stored value.
		 */
		public String mStrColor;
		public GridView mColorGrid;
		public ColorGridAdapter mAdapter;
		
		public static ColorDialogFragment newInstance() {
			return new ColorDialogFragment();
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			tryBindLists();
		}
		
		public void setPreference(ColorPreference preference) {
			mPreference = preference;
			tryBindLists();
		}
		
		private void tryBindLists() {
			// Nothing can bind without the preference, which supplies both the choices and the
			// current value.
			if (mPreference == null) return;
			
			if (isAdded() && mAdapter == null) {
				mAdapter = new ColorGridAdapter();
			}

			if (mAdapter != null && mColorGrid != null) {
                                // Seeds the highlight from the stored value each time it binds.
                                mAdapter.selectedColor = mPreference.getValue();
                                mAdapter.notifyDataSetChanged();
				mColorGrid.setAdapter(mAdapter);
			}
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
                    View v = LayoutInflater.from(getActivity()).inflate(R.layout.dash_dialog_colors, null);
                    mColorGrid = (GridView) v.findViewById(R.id.color_grid);
                    // Reads mPreference, so the preference must be set before the dialog is
                    // created.
                    mColorGrid.setNumColumns(mPreference.mNumColumns);
                    mColorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Same masking as the wheel: 0xFF00FF00 becomes "#00FF00".
                            mStrColor = String.format("#%06X", (0xFFFFFF & mAdapter.colors.get(position)));

                            mAdapter.selectedColor = mStrColor;
                            // Redraws the grid so the highlight moves to the tapped cell.
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    tryBindLists();

                    // Build dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(v);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mStrColor != null) {
                                        mPreference.setValue(mStrColor);
                                }
                                dismiss();
                            }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                    });
                    builder.setNeutralButton(R.string.pref_color_wheel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The AlertDialog closes itself on a button press, so the grid
                                // goes away as the wheel opens.
                                mPreference.createColorWheelPickerDialog();
                            }
                    });
                    return builder.create();
                }
		
		public class ColorGridAdapter extends BaseAdapter {
			public String selectedColor;
			public List<Integer> colors = new ArrayList<Integer>();
		
			public ColorGridAdapter() {
				// Copies the preference's choices into boxed Integers in the same order.
				for (int color : mPreference.mColorChoices) {
					colors.add(color);
				}
			}
			
			@Override
			public int getCount() {
				return colors.size();
			}

			@Override
			public Object getItem(int position) {
				return colors.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The color value itself serves as the row id.
				return colors.get(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// A recycled cell is reused, and only its colors are reset.
					convertView = LayoutInflater.from(getActivity()).inflate(mPreference.mItemLayoutId, parent, false);
				}
			
				int color = colors.get(position);
				setColorViewValue(convertView.findViewById(R.id.color_view), color);

				// The selected color gets a translucent circle behind it
				GradientDrawable border = new GradientDrawable();
				border.setShape(GradientDrawable.OVAL);
				// selectedColor is parsed for every cell, so it must be a valid color string;
				// tryBindLists sets it before the adapter is attached.
				border.setColor(color == Color.parseColor(selectedColor) ? 0x660F9688 : Color.TRANSPARENT);
				convertView.setBackgroundDrawable(border);

				return convertView;
			}
		}
	}
}
