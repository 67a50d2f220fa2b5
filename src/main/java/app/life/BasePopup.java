/*
 * Supplies the PopupWindow, window manager, root view and optional background that ActionPopup
 * builds its menu on, creating the window and its outside-touch handling in the constructor.
 */
package app.life;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {

    public PopupWindow popupWindow;
    public WindowManager windowManager;

    public View rootView;
    public Drawable background = null;

    public BasePopup(Context context) {

    	popupWindow = new PopupWindow(context);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {	
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_OUTSIDE arrives here once the window is outside-touchable, as show sets
				// it; the touch is consumed and the popup closed.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
        });
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
