/*
 * Shows a two-button dialog asking how to save an item, and animates two icons inside it while it
 * is open. show builds the dialog, then posts one animator Runnable to each icon; each run swaps
 * the icon's image and reposts itself after animationDelay milliseconds. A button press, a cancel
 * and a dismiss all reach release, which uses the dismissed flag to run its cleanup once and
 * remove pending posts. The animators check the same flag, so a run already under way after
 * release does not repost.
 */
package org.test.flashtest.browser.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;

public class AddBookmarkDialog {
	private AlertDialog dialog;
	private ImageView favoriteIcon;
	private ImageView bookmarkIcon;
	private FavoriteIconAnimator favoriteAnimator;
	private BookmarkIconAnimator bookmarkAnimator;
	final int animationDelay = 1000;
	private AtomicBoolean dismissed = new AtomicBoolean(false);
	
	public AddBookmarkDialog() {}
	
	public void show(final Context context, final String label, final ResultCallback<Integer> callback) {
		favoriteAnimator = new FavoriteIconAnimator();
		bookmarkAnimator = new BookmarkIconAnimator();

		String newLabel;
		// Long labels are cut so the message stays short: a 14-character label becomes its first
		// ten characters plus "...", 13 characters in all.
		if (label.length()>10) newLabel = label.substring(0, 10)+"...";
		else newLabel = label;
		String msg = String.format(context.getString(R.string.fav_save_type), newLabel);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.add_bookmark_dialog, null);
		favoriteIcon = (ImageView)contentView.findViewById(R.id.favoriteIv);
		bookmarkIcon = (ImageView)contentView.findViewById(R.id.bookMarkIv);

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context)
			.setTitle(R.string.notice_caption)
			.setMessage(msg);

		// Both buttons share this listener, so the callback tells them apart only by which:
		// DialogInterface.BUTTON_POSITIVE (-1) for the positive button and BUTTON_NEGATIVE (-2)
		// for the negative one.
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.accept(which);
				release();
			}
		};
		builder.setView(contentView);
		builder.setPositiveButton(R.string.popup_menitem_bookmark, listener);
		builder.setNegativeButton(R.string.startpage_favorite, listener);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				release();
			}
		});

		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		dialog = builder.create();
		// A button press reaches release from the listener and then again here when the dialog
		// closes, so the dismissed check keeps the second call a no-op.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				release();
			}
		});
		dialog.show();

		favoriteIcon.postDelayed(favoriteAnimator, animationDelay);
		bookmarkIcon.postDelayed(bookmarkAnimator, animationDelay);
	}
	
	private void release() {
		if (dismissed.get()==false) {
			dismissed.set(true);

			if (favoriteIcon != null) {
				favoriteIcon.removeCallbacks(favoriteAnimator);
			}
			if (bookmarkIcon != null) {
				bookmarkIcon.removeCallbacks(bookmarkAnimator);
			}
			dialog = null;
		}
	}

	private int favoriteFrame = 0, bookmarkFrame = 0;
	private int favoriteTicks = 0, bookmarkTicks = 0;

	class FavoriteIconAnimator implements Runnable {

		@Override
		public void run() {
			if (dismissed.get()) return;
			
			// The check passes while ticks run from 0 to 100, so each icon changes 101 times,
			// about 101 seconds at one frame per second.
			if (favoriteTicks > 100) {
				return;
			}
			favoriteTicks++;

			try {

				// Frame goes 1, 2, 0, 1 and so on: the first run shows ani2, then ani3, then ani1.
				favoriteFrame++;
				if (favoriteFrame >= 3) favoriteFrame = 0;
				switch(favoriteFrame){
					case 0 : favoriteIcon.setImageResource(R.drawable.add_favorite_ani1); break;
					case 1 : favoriteIcon.setImageResource(R.drawable.add_favorite_ani2); break;
					case 2 : favoriteIcon.setImageResource(R.drawable.add_favorite_ani3); break;
				}
				
				favoriteIcon.postDelayed(favoriteAnimator, animationDelay);

			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	class BookmarkIconAnimator implements Runnable {

		@Override
		public void run() {
			if (dismissed.get()) return;
			
			if (bookmarkTicks > 100) {
				return;
			}
			bookmarkTicks++;

			try {

				bookmarkFrame++;
				// Only two frames: the first run shows ani2, the next ani1, then they alternate.
				if (bookmarkFrame >= 2) bookmarkFrame = 0;
				switch(bookmarkFrame){
					case 0 : bookmarkIcon.setImageResource(R.drawable.add_bookmark_ani1); break;
					case 1 : bookmarkIcon.setImageResource(R.drawable.add_bookmark_ani2); break;
				}
				
				bookmarkIcon.postDelayed(bookmarkAnimator, animationDelay);

			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}
}
