/*
 * Builds a tappable popup menu of ActionItems and places it next to an anchor view. The
 * constructor inflates a horizontal or vertical layout through setContentView. addAction inflates
 * one row per item into the tracks container and wires its click, long-click and touch handlers.
 * show measures the content and picks a screen position, a scroller size limit, an arrow and an
 * animation, then opens the PopupWindow inherited from BasePopup, so items should be added before
 * the first show measures.
 */
package app.life;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortanor.gameoflife.R;

import java.util.ArrayList;
import java.util.List;

public class ActionPopup extends BasePopup implements PopupWindow.OnDismissListener {
	
	/**
	 * Kept in add order, so the index captured by each row's listeners is that item's position in
	 * this list.
	 */
	public List<ActionItem> items = new ArrayList<ActionItem>();

	public ViewGroup trackContainer;
	public ImageView arrowUp;
	public ImageView arrowDown;
	public ScrollView scroller;

	public LayoutInflater inflater;

	public View contentView;

	/**
	 * Zero means not yet measured; show stores the content width on its first call and reuses it
	 * afterwards, so items added later do not widen the placement math.
	 */
	public int cachedWidth = 0;
	/**
	 * Zero selects the horizontal layouts and any other value the vertical ones, while show's
	 * placement branches test for exactly 1.
	 */
	public int orientation;

	/**
	 * Index handed to the next added item's listeners; it rises by one per addAction together with
	 * childIndex.
	 */
	public int itemIndex;
	/**
	 * Insert position for the next row in the tracks container; starting at 0, added rows go in
	 * order ahead of any children the layout already holds.
	 */
	public int childIndex;
	public int animationStyle;

	public boolean dismissRequested;

	public ClickListener clickListener;
	public LongClickListener longClickListener;
	public TouchListener touchListener;

	public interface TouchListener {
		public void onTouch(View anchor, MotionEvent event);
	}
	public interface LongClickListener {
		public void onItemLongClick(ActionPopup source, int pos, int actionId);
	}
	public interface ClickListener {
		public void onItemClick(ActionPopup source, int pos, int actionId);
	}

	public ActionPopup(Context context, int orientation) {
		super(context);

		this.orientation = orientation;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (this.orientation == 0) {
			setContentView(R.layout.popup_horizontal);
		}
		else {
			setContentView(R.layout.popup_vertical);
		}
		
		// 5 picks the animation from the anchor position
		animationStyle = 5;
		itemIndex = 0;
	}
	
	public void setContentView(int root) {
		// Inflated with no parent, so the layout params are set by hand below; the tracks, arrow
		// and scroller lookups all come from this tree.
		contentView = (ViewGroup)inflater.inflate(root, null);
		trackContainer = (ViewGroup)contentView.findViewById(R.id.tracks);

		arrowDown = (ImageView)contentView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView)contentView.findViewById(R.id.arrow_up);

		scroller = (ScrollView)contentView.findViewById(R.id.scroller);

		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
														ViewGroup.LayoutParams.WRAP_CONTENT));

		this.rootView = contentView;
		popupWindow.setContentView(contentView);
	}
	
	public void addAction(ActionItem action) {
		items.add(action);
		// Copied into finals so each anonymous listener keeps this item's own position and id
		// after itemIndex moves on.
		final int index = itemIndex;
		final int actionId = action.actionId;
		String title = action.title;
		Drawable icon = action.icon;

		View container;
		if (orientation == 0) {
			container = inflater.inflate(R.layout.action_item_horizontal, null);
		}
		else {
			container = inflater.inflate(R.layout.action_item_vertical, null);
		}
		ImageView img = (ImageView)container.findViewById(R.id.iv_icon);
		TextView text = (TextView)container.findViewById(R.id.tv_title);
		
		if (icon != null) {
			img.setImageDrawable(icon);
		}
		else {
			img.setVisibility(View.GONE);
		}
		if (title != null) {
			text.setText(title);
		}
		else {
			text.setVisibility(View.GONE);
		}
		container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener runs before the dismiss, so it sees the popup still open; items
				// with shouldKeepOpen set leave it showing.
				if (clickListener != null) {
					clickListener.onItemClick(ActionPopup.this, index, actionId);
				}
				if (items.get(index).shouldKeepOpen != true) {
					dismissRequested = true;
					popupWindow.dismiss();
				}
			}
		});
		container.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (longClickListener != null) {
					longClickListener.onItemLongClick(ActionPopup.this, index, actionId);
				}
				if (items.get(index).shouldKeepOpen != true) {
					dismissRequested = true;
					popupWindow.dismiss();
				}
				// Returning true consumes the long press, so Android does not also deliver a click
				// for it.
				return true;
			}
		});
		container.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (touchListener != null) {
					touchListener.onTouch(v, event);
				}
				return false;
			}
		});
		container.setFocusable(true);
		container.setClickable(true);
		trackContainer.addView(container, childIndex);

		itemIndex++;    	
		childIndex++;
	}
	
	public void show(View aView) {
		if (rootView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		if (background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		else {
			popupWindow.setBackgroundDrawable(background);
		}
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(rootView);

		dismissRequested = false;

		int[] coords = new int[2];
		aView.getLocationOnScreen(coords);

		Rect anchorRect = new Rect(coords[0], coords[1],
								   coords[0] + aView.getWidth(),
								   coords[1] + aView.getHeight());

		// A scroller narrowed or shortened by an earlier show gets its whole size back first.
		scroller.getLayoutParams().width = scroller.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Measures the whole content so rootHeight and the first cachedWidth describe the full
		// item list.
		contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = contentView.getMeasuredHeight();

		if (cachedWidth == 0) {
			cachedWidth = contentView.getMeasuredWidth();
		}

		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		int xPos, yPos;
		int arrowPos;

		if (orientation == 1) {

			// Example: screen 720, anchor left 600 and width 100, popup 300 wide; 900 > 720,
			// offset 200, xPos 400, so the popup's right edge meets the anchor's right edge at
			// 700, clamped to 0 if it still runs off the left.
			if ((anchorRect.left + cachedWidth) > screenWidth) {
				int offset = cachedWidth - aView.getWidth();

				xPos = anchorRect.left - offset;

				if (xPos < 0) {
					xPos = 0;
				}
			}
			else {
				if (aView.getWidth() > cachedWidth) {
					xPos = anchorRect.centerX() - (cachedWidth / 2);
				}
				else {
					xPos = anchorRect.left;
				}
			}

			arrowPos = anchorRect.centerX() - xPos;
			yPos = 0;
		}
		else {
			// Same rule on the vertical axis: a popup that would run past the bottom gets its
			// bottom edge aligned with the anchor's bottom, clamped at 0.
			if ((anchorRect.top + rootHeight) > screenHeight) {
				int offset = rootHeight - aView.getHeight();
				yPos = anchorRect.top - offset;
				if (yPos < 0) {
					yPos = 0;
				}
			}
			else {
				if (aView.getHeight() > rootHeight) {
					yPos = anchorRect.centerY() - (rootHeight / 2);
				}
				else {
					// Otherwise the popup starts a quarter of its height above the anchor's top:
					// anchor top 400 and height 200 give 350.
					yPos = anchorRect.top - (rootHeight / 4);
				}
			}

			arrowPos = anchorRect.centerY() - yPos;
			xPos = 0;
		}

		// outside the vertical layout this flag marks a popup placed left of the anchor
		boolean onTop;

		if (orientation != 1) {
			// True when left plus right exceeds the screen width, that is when the anchor's center
			// lies in the right half of the screen.
			onTop = (anchorRect.right > (screenWidth - anchorRect.left));
			if (onTop) {
				// If the popup is wider than the space up to the anchor's right edge, the scroller
				// is narrowed to the anchor's left coordinate and the popup sits at x 15;
				// otherwise its right edge is aligned with the anchor's right edge.
				if (cachedWidth > anchorRect.right) {
					scroller.getLayoutParams().width = anchorRect.right - aView.getWidth();
					xPos = 0 + 15;
				}
				else {
					xPos = anchorRect.right - cachedWidth;
				}
			}
			else {
				// Opens at the anchor's right edge, narrowing the scroller to the remaining screen
				// width when the content would not fit.
				xPos = anchorRect.right;
				if (cachedWidth > (screenWidth - anchorRect.right)) {
					scroller.getLayoutParams().width = (screenWidth - anchorRect.right);
				}
			}
		}
		else {
			// True when there is more room above the anchor than below, which places the popup
			// above it.
			onTop = (anchorRect.top > (screenHeight - anchorRect.bottom));
			if (onTop) {
				// Too tall for the space above: the scroller height is cut to the anchor's top
				// minus its height and the popup sits at y 15; otherwise its bottom touches the
				// anchor's top.
				if (rootHeight > anchorRect.top) {
					scroller.getLayoutParams().height = anchorRect.top - aView.getHeight();
					yPos = 0 + 15;
				}
				else {
					yPos = anchorRect.top - rootHeight;
				}
			}
			else {
				yPos = anchorRect.bottom;
				if (rootHeight > (screenHeight - anchorRect.bottom)) {
					scroller.getLayoutParams().height = (screenHeight - anchorRect.bottom);
				}
			}
		}

		int arrowId;
		// A popup above the anchor uses arrow_down and one below uses arrow_up; the other arrow is
		// hidden further on.
		if (onTop) {
			arrowId = R.id.arrow_down;
		}
		else {
			arrowId = R.id.arrow_up;
		}

		View arrowView = (arrowId == R.id.arrow_up ? arrowUp : arrowDown);
		View hideArrow = (arrowId == R.id.arrow_up ? arrowDown : arrowUp);

		int arrowWidth = arrowUp.getMeasuredWidth();

		// Only orientation 1 shows its arrow; other orientations keep the chosen arrow invisible,
		// though its margin is still set from arrowPos.
		if (orientation == 1) {
			arrowView.setVisibility(View.VISIBLE);
		}
		else {
			arrowView.setVisibility(View.INVISIBLE);
		}

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)arrowView.getLayoutParams();
		param.leftMargin = arrowPos - (arrowWidth / 2);

		hideArrow.setVisibility(View.INVISIBLE);

		// Anchor center shifted left by half an arrow width; case 5 compares it with quarters of
		// the screen width.
		int anchorCenterX = anchorRect.centerX() - (arrowUp.getMeasuredWidth() / 2);
		
		switch (animationStyle) {
		
		case 5: // automatic, from the anchor position
			// On a 720-wide screen, values up to 180 pick the left styles, 540 and above the right
			// ones, anything between the center ones; onTop picks the pop-up or pop-down family.
			if (anchorCenterX <= screenWidth/4) {
				popupWindow.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left));
			}
			else if (anchorCenterX >= (screenWidth/4) * 3) {
				popupWindow.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right));
			}
			else {
				popupWindow.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center));
			}
			break;
		case 1: // grow from left
			popupWindow.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left));
			break;
		case 2: // grow from right
			popupWindow.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right));
			break;
		case 3: // grow from center
			popupWindow.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center));
			break;
		case 4: // reflect
			popupWindow.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect));
			break;
		}

		popupWindow.showAtLocation(aView, Gravity.NO_GRAVITY, xPos, yPos);
	}
	
	@Override
    public void onDismiss() {
		if (dismissRequested != true) {
		}
	}
}
