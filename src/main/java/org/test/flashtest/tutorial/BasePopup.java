/*
 * Wraps a PopupWindow with dismiss-on-touch and back-key handling that subclasses reuse. A
 * subclass sets its view through setContentView, then calls showPopup to size and enable the
 * window, then showAtLocation to display it; showPopup alone shows nothing. Touches outside the
 * window, touches on the content view, and a back key on CustomPopupRelativeLayout content each
 * lead to dismiss. Setting the optional outside-touch listener widens the interceptor so that an
 * ACTION_DOWN it sees is reported and then dismisses.
 */
package org.test.flashtest.tutorial;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import org.test.flashtest.customview.CustomPopupRelativeLayout;
import org.test.flashtest.util.ErrorLogger;

public class BasePopup {

	protected PopupWindow popupWindow;
	protected WindowManager windowManager;

	protected View contentView;
	protected Drawable background = null;
    protected Context context;

	protected OutsideTouchListener outsideTouchListener = null;

	public BasePopup(Context context) {
        this.context = context;
		popupWindow = new PopupWindow(context);

		popupWindow.setBackgroundDrawable(null);

		// ACTION_OUTSIDE always closes the popup; ACTION_DOWN closes it only when an outside-touch
		// listener is set, after that listener runs. Returning false leaves other events to the
		// content.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						popupWindow.dismiss();
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (outsideTouchListener != null) {
							outsideTouchListener.onOutsideTouch();
							popupWindow.dismiss();
							return true;
						}
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}

				return false;
			}
		});

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	protected void onDismiss() {
	}

	/**
	 * Runs on every showPopup, so the listeners are set again each time the popup is shown. Only a
	 * CustomPopupRelativeLayout root gets the back-key hook; requiring a repeat count of 0 keeps a
	 * held key from dismissing more than once.
	 */
	protected void attachContentListeners() {
		if (contentView != null) {
			if (contentView instanceof CustomPopupRelativeLayout) {
				((CustomPopupRelativeLayout) contentView).setDispatchKeyEventListener(new CustomPopupRelativeLayout.KeyEventListener() {

					@Override
					public void onKeyEvent(KeyEvent event) {
						if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
								&& event.getRepeatCount() == 0 && popupWindow.isShowing()) {
							dismiss();
						}
					}
				});
			}
			contentView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN
							&& popupWindow.isShowing()) {
						BasePopup.this.dismiss();
						return true;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Throws IllegalStateException if setContentView has not been called. fullSize true fills the
	 * parent, false wraps the content; the window is made focusable so it takes key events such as
	 * back.
	 */
	protected void showPopup(boolean fullSize) {
		if (contentView == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}
		attachContentListeners();

		if (fullSize) {
			popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		} else {
			popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		}
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(contentView);
	}

	public void setContentView(View root) {
		contentView = root;
		popupWindow.setContentView(root);
	}

	public void setOnDismissListener(
			android.widget.PopupWindow.OnDismissListener onDismissListener) {
		popupWindow.setOnDismissListener(onDismissListener);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	protected void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void setOutsideTouchListener(
			OutsideTouchListener outsideTouchListener) {
		this.outsideTouchListener = outsideTouchListener;
	}
}
