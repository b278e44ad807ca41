/*
 * Restores a list of hidden-zone items into a target folder while showing progress. On creation it
 * collects each item's file and runs a usable-space check. If there is enough space, it saves the
 * items to a cache and starts a background service with the target path and the overwrite and move
 * flags. Progress arrives on the main thread as event bus messages, received between onStart and
 * onStop, and moves the bar as a percentage. The End stage reports success and closes the dialog,
 * while an overwrite-confirm event reports an already-exists error instead.
 */
package pelmelix.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import pelmelix.movemodule.HiddenzoneService;
import pelmelix.movemodule.RestoreTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import trashcan.model.TrashItem;
import trashcan.exception.TrashOperationException;
import trashcan.task.CalculateUsableSpaceTask;

public class MoveFromHiddenZoneProgressDialog2 extends ProgressDialog {
	
	private static final String TAG = MoveFromHiddenZoneProgressDialog2.class.getSimpleName();
	
	private Context context;
	private CalculateUsableSpaceTask spaceTask;
	private final boolean useSpaceCheck = true;

	private File targetFolder;
	private TaskWithExtras<Boolean> onResultCallback;
	private TaskWithExtras<Exception> onErrorCallback;
	
	/**
	 * totalCount is only the starting max; the first progress event switches the bar to a 0–100
	 * scale.
	 */
	private int totalCount = 0;
	private int processedCount = 0;
	
	/**
	 * Set by the dismiss listener so that a space-check result arriving after the dialog closed
	 * does not start the service.
	 */
	private boolean dismissed = false;
	
	private List<TrashItem> items = new ArrayList<TrashItem>();
	private boolean overwrite = false;
	private boolean move = false;

	public MoveFromHiddenZoneProgressDialog2(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Items must be set before show(), because onCreate runs inside show() and reads them
		// here.
		totalCount = items.size();

		setCancelable(true);
		setMax(totalCount);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// This replaces the null cancel listener set in show(), since onCreate runs after that
		// call.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (spaceTask != null)
					spaceTask.stopTask(); // space check interrupt
				stopRestoreService();
			}
		});

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissed = true;
			}
		});
		checkSpaceAndMove();
	}
	
	@Override
	public void dismiss() {
		// Any exception from super.dismiss is logged rather than thrown, so the service stop below
		// still runs.
		try {
			super.dismiss();
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		stopRestoreService();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EventBusHelper.register(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EventBusHelper.unregister(this);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EventBusHelper.BusEvent event) {
		// Only the overwrite branch marks an event handled; progress events are left unmarked.
		if (event != null && !event.isHandled()) {
			switch (event.type) {
			case RestoreFromHidden: {
				if (event.data != null && event.data instanceof RestoreTask.RestoreProgressEvent) {
					RestoreTask.RestoreProgressEvent progressEvent = (RestoreTask.RestoreProgressEvent) event.data;
					ErrorLogger.logDebug(TAG, progressEvent.stage.name());
					switch (progressEvent.stage) {
					case Start:
					case Update:
					case End: {
						// A zero total skips the update and avoids dividing by zero. For example,
						// 3 of 12 files gives 25.0, so the bar shows 25 of 100.
						if (progressEvent.totalFiles > 0L) {
							double p = (double) progressEvent.processedFiles / progressEvent.totalFiles * 100.0;
							String msg = String.format("%s (%d/%d)", progressEvent.message, progressEvent.processedFiles, progressEvent.totalFiles);
							try {
								setMessage(msg);
								setMax(100);
								setProgress((int) p);
							} catch (NumberFormatException e) {
								ErrorLogger.logException(e);
							}
						}

						if (progressEvent.stage == RestoreTask.RestoreStage.End) {
							// The result callback and dismiss run 100 ms later on the app's UI
							// handler, after the final progress values are set.
							ImageViewerApp.getInstance().uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									onResultCallback.run(true);
									dismiss();
								}
							}, 100);
						}
					}
						break;
					default:
						break;
					}

				}
			}
				break;
			// The service reports a name conflict; it is passed on as an ALREADY_EXIST error
			// carrying the event data as a String, and the dialog closes.
			case OverWriteConfirm_At_HiddenZoneAct: {
				event.markHandled();
				if (onErrorCallback != null) {
					onErrorCallback.run(new TrashOperationException(TrashOperationException.ErrorType.ALREADY_EXIST, "", (String)event.data));
				}
				dismiss();
			}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Every setter runs before dialog.show(), because show() triggers onCreate, which reads items,
	 * targetFolder and move.
	 */
	public static MoveFromHiddenZoneProgressDialog2 show(Context context, CharSequence title, CharSequence message, File targetFolder, List<TrashItem> items, boolean move, boolean overwrite, TaskWithExtras<Boolean> onResultTask, TaskWithExtras<Exception> onErrorTask) {
		MoveFromHiddenZoneProgressDialog2 dialog = new MoveFromHiddenZoneProgressDialog2(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(null);
		dialog.setCanceledOnTouchOutside(false);

		dialog.setTargetFolder(targetFolder);
		dialog.setItems(items);
		dialog.setMove(move);
		dialog.setOverwrite(overwrite);

		dialog.setOnResultCallback(onResultTask);
		dialog.setOnErrorCallback(onErrorTask);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		dialog.show();
		return dialog;
	}
	
	/**
	 * Stores the caller's list itself, so later changes to that list are seen here.
	 */
	public void setItems(List<TrashItem> items) {
		this.items = items;
	}

	public void setTargetFolder(File target) {
		this.targetFolder = target;
	}
	
	public void setOnResultCallback(TaskWithExtras<Boolean> onResultTask) {
		onResultCallback = onResultTask;
	}
	
	public void setOnErrorCallback(TaskWithExtras<Exception> onErrorTask) {
		onErrorCallback = onErrorTask;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public void setMove(boolean move) {
		this.move = move;
	}
	
	private void checkSpaceAndMove() {
		// Copies each item's file into an array sized to the list; the index bound stops overflow
		// if the list grows during iteration.
		Iterator<TrashItem> iterator = items.iterator();
		int index = 0;
		File[] checkFiles = new File[items.size()];
		while (iterator.hasNext() && index < checkFiles.length) {
			checkFiles[index++] = iterator.next().getFile();
		}

		spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckCallback() {
			@Override
			public void onResult(boolean hasSpace) {
				// Ignores the result once the dialog is gone, which happens when the user
				// cancelled during the space check.
				if (dismissed)
					return;

				if (hasSpace) {
					try {
						startRestoreService(context, targetFolder, items);
					} catch (IOException e) {
						ErrorLogger.logException(e);
						// An IOException with an empty message goes to the error callback instead
						// of a toast, and the dialog closes either way.
						if (StringUtils.isNotEmpty(e.getMessage())) {
							ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_LONG);
						} else if (onErrorCallback != null) {
							onErrorCallback.run(e);
						}
						dismiss();
					}
				} else {
					ToastUtil.showToastResWithDuration(context, R.string.no_space_fail, Toast.LENGTH_LONG);
					dismiss();
				}
			}
		});
		
		// copying, or moving to another storage, needs the full free space
		if (!move || targetFolder != null && !targetFolder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			spaceTask.setSpaceCheckRequired(true);
		}
		spaceTask.startTask(checkFiles);
	}
	
	private void startRestoreService(Context context, File targetFolder, List<TrashItem> items) throws IOException {
		// With a null or empty list nothing is started and serviceStarted stays false.
		if (items != null && items.size() > 0) {
			// The items go to a cache under a fixed name, and the service receives that name in
			// the intent, so each restore overwrites the previous cache.
			CacheStore.saveObjectArray(context, "hiddenzone_service_cache_restore_hidden", items.toArray(new TrashItem[items.size()]));

			Intent i = new Intent(context, HiddenzoneService.class);
			i.setAction(HiddenzoneService.Command.RESTORE_FROM_HIDDEN.getAction());
			// targetFolder must be non-null here, because getAbsolutePath is called on it.
			i.putExtra(HiddenzoneService.ExtraKey.TargetFolder.getKey(), targetFolder.getAbsolutePath());
			i.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), "hiddenzone_service_cache_restore_hidden");
			i.putExtra(HiddenzoneService.ExtraKey.IsOverWrite.getKey(), overwrite);
			i.putExtra(HiddenzoneService.ExtraKey.IsMove.getKey(), move);

			context.startService(i);
			serviceStarted = true;
		}
	}

	/**
	 * Both cancel and dismiss call stopRestoreService; because cancelling also dismisses, the flag
	 * makes sure HiddenzoneService.stop runs only once per started service.
	 */
	private boolean serviceStarted = false;
	private void stopRestoreService() {
		if (serviceStarted) {
			serviceStarted = false;
			HiddenzoneService.stop(getContext());
		}
	}
}
