/*
 * Runs extract, archive and file-copy/move/delete jobs one at a time on a background worker
 * thread, and reports their progress through notifications and remote callbacks. Bound clients use
 * the binder stub to queue works, cancel them, query state or supply a password. Each queued work
 * gets an id, and WorkThread takes works in arrival order and runs them through startExtract,
 * startArchive or startWorkFile. Those methods send numbered messages to a main-thread handler,
 * which looks the work up by id and then updates notifications and calls every registered
 * callback. The worker, binder calls and timer tasks all lock the WorkThread object, and they
 * share currentWork without that lock.
 */
package org.test.flashtest.serviceback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.serviceback.interfaces.IUnZipCallback;
import org.test.flashtest.serviceback.interfaces.IUnZipService;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.NotificationHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class UnZipService extends Service {
	final public String LOGTAG = "zipper:UnZipService";
	/**
	 * Progress, error, result and password notifications each have their own id, so they can be
	 * shown side by side and cancelled one by one.
	 */
	final private int NOTIFICATION_ID = 200;
	final private int ERR_NOTIFICATION_ID = 201;
	final private int RPT_NOTIFICATION_ID = 202;
	final private int PWD_NOTIFICATION_ID = 203;

	private Resources res;

	/**
	 * Static work id counter, so ids keep rising across worker restarts within the process; the
	 * first work gets 1.
	 */
	private static int sWorkId = 0;

	/**
	 * Set only on the pre-KitKat path of onStartCommand; once set, startForegroundWith and
	 * setForegroundActive stop toggling the foreground state.
	 */
	private boolean legacyNotifications;

	private WorkThread workThread;

	/**
	 * The work now being run, set by the start methods on the worker thread and read by binder
	 * threads without the worker lock.
	 */
	private UnZipWork currentWork;

	private UnZipProgressController extractor;
	private ZipWorker zipper;
	private FileJob workFileHandler;

	private WorkMessageHandler workHandler;
	public UiHandler uiHandler;

	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Clients registered through the binder; every broadcast method walks this list.
	 */
	private final RemoteCallbackList<IUnZipCallback> callbacks = new RemoteCallbackList<IUnZipCallback>();
	/**
	 * Makes the once-only builder settings in showProgressNotification apply on the first call
	 * only, because notificationBuilder is reused for every progress update.
	 */
	private boolean firstNotification = true;
	/**
	 * True while a startForeground call has been made for the progress notification;
	 * setForegroundActive clears it, so the next progress update enters the foreground again.
	 */
	private AtomicBoolean foregroundAttempted = new AtomicBoolean(false);

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * onStartCommand below does not call the superclass, so on platforms that use onStartCommand
	 * this override is not reached through it.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		checkStopCommand(intent, startId);
	}

	/**
	 * Every start request is checked for the "stop" extra, and START_NOT_STICKY keeps the system
	 * from recreating the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On platforms before KitKat the service enters the foreground with an empty notification,
		// then posts and at once cancels a blank notification under the start id;
		// legacyNotifications then turns off the later foreground toggling.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			legacyNotifications = true;
			startForeground(1, new Notification());
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				notification = new NotificationCompat.Builder(getApplicationContext()).setContentTitle("").setContentText("").build();
			} else {
				notification = new Notification(0, "", System.currentTimeMillis());
				NotificationHelper.setNotificationEventInfo(notification, getApplicationContext(), "", "", null);
			}
			notificationManager.notify(startId, notification);
			notificationManager.cancel(startId);
		}
		checkStopCommand(intent, startId);
		return Service.START_NOT_STICKY;
	}

	/**
	 * A request whose extras hold "stop" set to true stops the service; a null intent or missing
	 * extras are ignored, and this is how WorkThread.run stops the service once its queue is
	 * empty.
	 */
	private void checkStopCommand(Intent intent, int startId) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				boolean stop = extras.getBoolean("stop", false);
				if (stop) {
					this.stopSelf();
				}
			}
		}
	}

	/**
	 * Creates the handlers before starting the worker so the worker never posts to a null handler;
	 * the job runners get this service as their callback target.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		res = getResources();

		createWorkHandlers();

		workThread = new WorkThread();
		workThread.start();

		Context appContext = getApplicationContext();
		extractor = new UnZipProgressController(this, appContext);
		zipper = new ZipWorker(this, appContext);
		workFileHandler = new FileJob(this, appContext);

		// On Android O and later the "tools_channel_id" channel must exist before any notification
		// posted with that id shows up, so it is created here with low importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
			// The id of the channel.
			String id = "tools_channel_id";
			// The user-visible name of the channel.
			CharSequence name = "Tools Channel";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);

			mNotificationManager.createNotificationChannel(notificationChannel);
		}

		notificationBuilder = new NotificationCompat.Builder(this, "tools_channel_id")
				.setSmallIcon(R.drawable.zipper_tool_icon_noti);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setColor(32768);
		}
	}

	/**
	 * Both handlers are built here on the main thread, so their messages run on the main looper
	 * and not on the worker.
	 */
	private void createWorkHandlers() {
		workHandler = new WorkMessageHandler(UnZipService.this);
		uiHandler = new UiHandler(UnZipService.this);
	}

	/**
	 * Shows long toasts for the service: a nonzero arg1 is used as a string resource id, otherwise
	 * obj is cast to String. It holds the service weakly, so messages queued after the service is
	 * collected are dropped.
	 */
	static class UiHandler extends Handler {
		WeakReference<UnZipService> mHandler;

		UiHandler(UnZipService service) {
			mHandler = new WeakReference<UnZipService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			UnZipService service = mHandler.get();
			if (service != null) {
				if (msg.arg1 != 0) {
					ToastUtil.showToastResWithDuration(service, msg.arg1, Toast.LENGTH_LONG);
				} else {
					ToastUtil.showToastWithDuration(service, (String)msg.obj, Toast.LENGTH_LONG);
				}
			}
		}
	}

	/**
	 * Turns the worker's numbered messages into notification updates and client callbacks on the
	 * main thread. arg1 carries the work id, arg2 a result state, and obj an optional note.
	 */
	static class WorkMessageHandler extends Handler {
		WeakReference<UnZipService> mHandler;

		WorkMessageHandler(UnZipService service) {
			mHandler = new WeakReference<UnZipService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			UnZipService service = mHandler.get();
			if (service != null) {
				UnZipWork targetWork = null;
				// The work is found by id in allWorks under the worker lock; if it was already
				// cleared by removeAllWork or pruned, nothing below runs for that message.
				if (service.workThread != null) {
					try {
						WorkThread wt = service.workThread;
						synchronized (wt) {
							for (UnZipWork w : wt.allWorks) {
								if (w.result == msg.arg1) {
									targetWork = w;
									break;
								}
							}
						}
					} catch (Exception e) {
						ErrorLogger.logError(e);
					}
				}

				ErrorLogger.debug("UnZipService", "[handleMessage] msg.what=" + msg.what);
				if (targetWork != null) {
					try {
						switch (msg.what) {
						// Code 0 (started): the old progress notification is cleared, clients get
						// onComplete with the work id, and a new progress notification shows a
						// reading message, which differs for file works (type 3).
						case 0:
							if (targetWork != null) {
								service.hideProgressNotification();
								service.broadcastState(targetWork.result);
								// type 3: file work (copy, move, delete)
								if (targetWork.type == 3) {
									service.showProgressNotification(targetWork, service.getString(R.string.reading_a_file));
								} else {
									service.showProgressNotification(targetWork, service.getString(R.string.msg_read_archive_header));
								}
							}
							break;
						case 1:
							if (targetWork != null) {
								service.broadcastStatus(targetWork.name, targetWork.result);
								service.showStartNotification(targetWork);
							}
							break;
						case 2:
							if (targetWork != null) {
								service.showStartNotification(targetWork);
							}
							break;
						case 3:
							if (targetWork != null) {
								service.broadcastLogMessage(targetWork.name, targetWork.result);
								service.showStartNotification(targetWork);
							}
							break;
						// Code 5 (result): arg2 is the state from notifyResult (1, 2 or 3), and a
						// note that is not a String becomes an empty string before onError is
						// called.
						case 5:
							if (targetWork != null) {
								service.hideProgressNotification();
								service.showResultNotification(targetWork, msg.arg2);
								String note;
								if (msg.obj != null && msg.obj instanceof String) {
									note = (String)msg.obj;
								} else {
									note = "";
								}
								service.broadcastResult(targetWork.result, msg.arg2, note);
							}
							break;
						case 4:
							if (targetWork != null) {
								service.broadcastPercent(targetWork.result, (int)targetWork.totalCount);
							}
							break;
						}

					} catch (Exception e) {
						ErrorLogger.logError(e);
					}
				}
			}
		}
	}

	/**
	 * Drops the foreground notification, stops the worker so its loop exits, and unregisters all
	 * clients through callbacks.kill.
	 */
	@Override
	public void onDestroy() {
		stopForeground(true);
		currentWork = null;
		workThread.endWorker();

		callbacks.kill();
		super.onDestroy();
	}

	/**
	 * Runs the whole extraction on the calling thread, which is the worker thread when called from
	 * processWork: a started message goes out first, extractor.start blocks until done, then the
	 * result message.
	 */
	public void startExtract(UnZipWork work) {
		ErrorLogger.debug("UnZipService", "[extract]" + work.sourcePath + ",[output]" + work.targetPath);
		currentWork = work;
		if (currentWork != null) {
			ErrorLogger.debug("UnZipService", "[unZip] start");
			notifyStarted();
			extractor.start(currentWork);
			notifyResult();
			ErrorLogger.debug("UnZipService", "[unZip] end");
		}
	}

	/**
	 * Same order as startExtract, with ZipWorker building the archive.
	 */
	public void startArchive(UnZipWork work) {
		ErrorLogger.debug("UnZipService", "[archive]" + work.sourcePath);
		currentWork = work;
		if (currentWork != null) {
			ErrorLogger.debug("UnZipService", "[zip] start");
			notifyStarted();
			zipper.start(currentWork);
			notifyResult();
			ErrorLogger.debug("UnZipService", "[zip] end");
		}
	}

	/**
	 * Same order as startExtract, with FileJob doing the copy, move or delete.
	 */
	public void startWorkFile(UnZipWork work) {
		ErrorLogger.debug("UnZipService", "[workFile]" + work.sourcePath);
		currentWork = work;
		if (currentWork != null) {
			ErrorLogger.debug("UnZipService", "[workFile] start");
			notifyStarted();
			workFileHandler.execute(currentWork);
			notifyResult();
			ErrorLogger.debug("UnZipService", "[workFile] end");
		}
	}

	/**
	 * Time of the last throttled message, shared by every message type except 5.
	 */
	long lastMessageTime = 0;

	/**
	 * Sends a progress message to workHandler with the work id in arg1 and the state in arg2. Only
	 * type 5 carries the note, and type 5 is never throttled, so the final result is never lost to
	 * the throttle.
	 */
	private void sendUiMessage(int msgType, int result, int subresult, String note) {
		// Messages other than the result are throttled to one per 500 ms
		if (5 != msgType) {
			if (System.currentTimeMillis() - lastMessageTime < 500)
				return;
			lastMessageTime = System.currentTimeMillis();
		}
		ErrorLogger.debug("UnZipService", "[__sendMessageToUiHandler] msg.what=" + msgType);

		// Long notes keep only their last 30 characters: a 40-character path becomes "..." plus
		// its last 30 characters, 33 in all.
		if (note != null && note.length() > 30)
			note = "..." + note.substring(note.length() - 30);

		Message msg = new Message();
		msg.what = msgType;
		msg.arg1 = result;
		msg.arg2 = subresult;
		// Type 2 messages pile up without removing earlier ones; every other type first drops any
		// type 2 still queued, so stale updates never arrive after a newer state.
		if (2 == msgType) {
			workHandler.sendMessage(msg);
		} else {
			if (5 == msgType) {
				msg.obj = note;
			}
			workHandler.removeMessages(2);
			workHandler.sendMessage(msg);
		}

	}

	/**
	 * Opens the password activity in a new task, which a start from a service context requires. It
	 * then replaces the password notification, starts the 10-second reminder timer and blocks the
	 * calling thread in waitWorker until setPassword, removeWork or removeAllWork wakes it.
	 * Holding the worker lock makes these steps atomic, and wait releases the lock while blocked.
	 */
	public void requestPassword() {
		try {
			synchronized (workThread) {
				Intent intent = new Intent(this.getBaseContext(), InputPasswordZ7Activity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(intent);
				cancelPasswordNotification();
				showPasswordNotification();
				workThread.setTimeoutEnabled(true);
				workThread.waitWorker();
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}

	/**
	 * Message code 0, handled as "started" by WorkMessageHandler; every notify method does nothing
	 * when no work is current.
	 */
	public void notifyStarted() {
		if (currentWork != null) {
			sendUiMessage(0, currentWork.result, 0, "");
		}

	}

	/**
	 * Message code 1: clients get onFileStart and the progress notification is redrawn.
	 */
	public void notifyRunning() {
		if (currentWork != null) {
			sendUiMessage(1, currentWork.result, 0, "");
		}
	}

	/**
	 * Message code 2: only the progress notification is redrawn, with no client callback.
	 */
	public void notifyDone() {
		if (currentWork != null) {
			sendUiMessage(2, currentWork.result, 0, "");
		}

	}

	/**
	 * Message code 3: clients get onFileEnd and the progress notification is redrawn.
	 */
	public void notifyFailed() {
		if (currentWork != null) {
			sendUiMessage(3, currentWork.result, 0, "");
		}
	}

	/**
	 * Works out the final state and sends it as an unthrottled code 5 message together with the
	 * work's note.
	 */
	public void notifyResult() {
		if (currentWork != null) {
			// 1: finished, 2: canceled, 3: error
			int resultType = 3;
			// overwrite is checked first, so a cancelled work reports state 2 even if it also
			// failed; a work that is neither started nor failed reports 1, and anything else
			// reports 3.
			if (currentWork.overwrite)
				resultType = 2;
			else if (!currentWork.started && !currentWork.failed)
				resultType = 1;
			sendUiMessage(5, currentWork.result, resultType, currentWork.note);
		}

	}


	/**
	 * Text for the progress notification: a null work keeps the unzip label, and any other work
	 * ends up with its current file followed by the started label in parentheses.
	 */
	public void showStartNotification(UnZipWork currentWork) {
		String startMsg = getString(R.string.unzip);
		if (currentWork != null) {
			if (currentWork.type == 2) {
				startMsg = getString(R.string.do_archive);
			} else if (currentWork.type == 1) {
				startMsg = getString(R.string.unzip);
			} else if (currentWork.type == 3) {
				if (currentWork.mode == FileJob.MODE_COPY) {
					startMsg = getString(R.string.copy);
				} else if (currentWork.mode == FileJob.MODE_MOVE) {
					startMsg = getString(R.string.move);
				} else if (currentWork.mode == FileJob.MODE_DELETE) {
					startMsg = getString(R.string.delete);
				}

			}
			startMsg = currentWork.currentFile + " (" + getString(R.string.started) + ")";
		}

		showProgressNotification(currentWork, startMsg);

	}

	/**
	 * Rebuilds the ongoing progress notification from the work's counters, enters the foreground
	 * at most once until hideProgressNotification resets it, posts the notification under
	 * NOTIFICATION_ID and sends the same counters to clients through onStats.
	 */
	public void showProgressNotification(UnZipWork currentWork, String startMsg) {

		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		RemoteViews views;

		views = new RemoteViews(getPackageName(), R.layout.services_notification);

		// Ticker, icon and public visibility go on the shared builder once; setOnlyAlertOnce keeps
		// later updates from alerting again.
		if (firstNotification) {
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setTicker(startMsg);
			notificationBuilder.setSmallIcon(R.drawable.zipper_tool_icon_noti);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			}

			firstNotification = false;
		}

		Notification notification = notificationBuilder.build();
		notification.contentView = views;

		// bigContentView is set through reflection so the expanded view uses the same layout; a
		// missing field or an out-of-memory error is only logged, and the notification is still
		// posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				Field field = notification.getClass().getField("bigContentView");
				field.setAccessible(true);
				field.set(notification, views);
			} catch (Exception e) {
				ErrorLogger.logError(e);
			} catch (OutOfMemoryError e) {
				ErrorLogger.logError(e);
			}
		}

		// Ongoing keeps the notification from being swiped away while work runs.
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;

		int percent = 0;
		Intent notificationIntent = new Intent(this, UnZipWorkingMgrZ7Activity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pendingIntent;

		// Set the info for the views that compose the notification layout.

		StringBuilder sb = new StringBuilder();
		// Archive works with flags equal to 86 show only the done count and the work's own
		// percent; every other case shows done/total and a percent taken from sizes.
		if (currentWork.type == 2) {
			if (currentWork.flags == 86) {
				percent = currentWork.percent;
				sb.append("[" + currentWork.doneCount + "]");
				sb.append(" ");
				sb.append(percent + "%");
				sb.append(" ");
				sb.append(currentWork.name != null ? currentWork.name : "");
			} else if (currentWork.includeSubdirs) {
				// The percent stays 0 until the first item is done; for example doneSize 25 of
				// totalSize 200 gives 12.5, which the int cast truncates to 12.
				if (currentWork.doneCount > 0)
					percent = (int)((currentWork.doneSize / (double)currentWork.totalSize) * 100);

				sb.append("[" + currentWork.doneCount + "/" + currentWork.totalCount + "]");
				sb.append(" ");
				sb.append(percent + "%");
				sb.append(" ");
				sb.append(currentWork.name != null ? currentWork.name : "");
			} else {
				if (currentWork.doneCount > 0)
					percent = (int)((currentWork.doneSize / (double)currentWork.totalSize) * 100);

				sb.append("[" + currentWork.doneCount + "/" + currentWork.totalCount + "]");
				sb.append(" ");
				sb.append(percent + "%");
				sb.append(" ");
				sb.append(currentWork.name != null ? currentWork.name : "");
			}
		} else {
			if (currentWork.doneCount > 0)
				percent = (int)((currentWork.doneSize / (double)currentWork.totalSize) * 100);

			sb.append("[" + currentWork.doneCount + "/" + currentWork.totalCount + "]");
			sb.append(" ");
			sb.append(percent + "%");
			sb.append(" ");
			sb.append(currentWork.name != null ? currentWork.name : "");
		}

		views.setTextViewText(R.id.notificationTitleText, currentWork.currentFile);
		views.setTextViewText(R.id.notificationFileOneInfo, sb.toString());
		views.setProgressBar(R.id.notificationFileOneProgressBar, 100, percent, false);

		// Send the notification. Note the identifier, which can be used later
		// to edit or clear the notification.
		
		startForegroundWith(notification);
		
		nm.notify(NOTIFICATION_ID, notification);

		// Clients get the raw counters and the work's own percent field, not the size-based
		// percent computed above.
		broadcastProgress(currentWork.result, currentWork.totalSize, currentWork.doneSize, currentWork.totalCount, currentWork.doneCount, currentWork.percent);
	}

	/**
	 * Posts a blank notification under the progress id, with empty texts and an empty progress
	 * bar, so the old file name and percent no longer show.
	 */
	public void clearProgressNotification() {
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		RemoteViews views;

		views = new RemoteViews(getPackageName(), R.layout.services_notification);

		Notification notification = notificationBuilder.build();
		notification.contentView = views;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				Field field = notification.getClass().getField("bigContentView");
				field.setAccessible(true);
				field.set(notification, views);
			} catch (Exception e) {
				ErrorLogger.logError(e);
			} catch (OutOfMemoryError e) {
				ErrorLogger.logError(e);
			}
		}

		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(this, UnZipWorkingMgrZ7Activity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pendingIntent;

		views.setTextViewText(R.id.notificationTitleText, "");
		views.setTextViewText(R.id.notificationFileOneInfo, "");
		// A maximum of 0 draws the progress bar empty.
		views.setProgressBar(R.id.notificationFileOneProgressBar, 0, 0, false);


		// Send the notification. Note the identifier, which can be used later
		// to edit or clear the notification.
		nm.notify(NOTIFICATION_ID, notification);

	}

	/**
	 * Posts an auto-cancelling error notification whose tap opens the work manager screen once
	 * (FLAG_ONE_SHOT), and also shows the same message as a toast.
	 */
	private void showErrorNotification(String errMsg) {
		String exceptionMesg = errMsg;

		int flags = PendingIntent.FLAG_ONE_SHOT;
		String contentTitle = res.getString(R.string.msg_occur_error_unzip);
		Intent notificationIntent = new Intent(this, UnZipWorkingMgrZ7Activity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);

		NotificationCompat.Builder b = new NotificationCompat.Builder(this, "tools_channel_id")
				.setContentTitle(contentTitle).setContentText(exceptionMesg)
				.setSmallIcon(android.R.drawable.stat_notify_error).setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			b.setColor(32768);
		}

		Notification mNotification = b.build();

		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationHelper.setNotificationEventInfo(mNotification, this.getApplicationContext(), contentTitle, exceptionMesg, pendingIntent);

		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(ERR_NOTIFICATION_ID, mNotification);

		// obtainMessage(0, errMsg) leaves arg1 at 0, so UiHandler shows obj as a text toast.
		uiHandler.sendMessage(uiHandler.obtainMessage(0, errMsg));
	}

	/** Shows the finished, canceled or error notification of a work. */
	private void showResultNotification(UnZipWork currentWork, int state) {

		// States other than 1, 2 and 3 leave an empty label.
		String stateMsg = "";
		if (state == 1) {
			stateMsg = res.getString(R.string.finished2);
		} else if (state == 2) {
			stateMsg = res.getString(R.string.canceled2);
		} else if (state == 3) {
			stateMsg = res.getString(R.string.error_title);
		}

		String contentTitle = "";
		if (currentWork.type == 2) {
			contentTitle = getString(R.string.do_archive);
		} else if (currentWork.type == 1) {
			contentTitle = getString(R.string.unzip);
		} else if (currentWork.type == 3) {
			if (currentWork.mode == FileJob.MODE_COPY) {
				contentTitle = getString(R.string.copy);
			} else if (currentWork.mode == FileJob.MODE_MOVE) {
				contentTitle = getString(R.string.move);
			} else if (currentWork.mode == FileJob.MODE_DELETE) {
				contentTitle = getString(R.string.delete);
			}
		}
		StringBuilder tickerText = new StringBuilder(contentTitle);
		tickerText.append(" ");
		tickerText.append(stateMsg);

		String contentText = tickerText.toString();
		// The title is always the app name, and the text is the current file with its state in
		// parentheses; the type label built above is used only if the work is null.
		contentTitle = res.getString(R.string.app_name);
		if (currentWork != null) {
			contentText = currentWork.currentFile + " (" + stateMsg + ")";
		}

		// Launcher the notification manager
		Intent intent = new Intent(this, UnZipWorkingMgrZ7Activity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Tells the system what notification to display.
		Notification notification;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "tools_channel_id")
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setSmallIcon(R.drawable.zipper_tool_icon_noti)
			.setContentIntent(pendingIntent)
			.setWhen(System.currentTimeMillis());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setColor(32768);
		}

		builder.setAutoCancel(true);
		builder.setPriority(Notification.PRIORITY_MAX);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setVibrate(new long[0]);
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}

		notification = builder.build();
		NotificationHelper.setNotificationEventInfo(notification, this.getApplicationContext(), contentTitle, contentText, pendingIntent);

		notificationManager.notify(RPT_NOTIFICATION_ID, notification);

		// Archive and extract works also post a completion event carrying a folder path: the
		// parent of the source file for archives and the parent of the target folder for
		// extractions. An empty path skips the event, and any exception while building it is only
		// logged.
		if (currentWork.type == 2 || currentWork.type == 1) {
			try {
				EventBusHelper.EventType eType;
				String zipPath = "";
				if (currentWork.type == 2) {
					eType = EventBusHelper.EventType.ArchiveCompleted;
					if (currentWork.sourceFile != null && currentWork.sourceFile.getParentFile() != null) {
						zipPath = currentWork.sourceFile.getParentFile().getAbsolutePath();
					}
				} else {
					eType = EventBusHelper.EventType.UnZipCompleted;
					if (currentWork.targetDir != null) {
						zipPath = currentWork.targetDir.getParentFile().getAbsolutePath();
					}
				}

				if (StringUtils.isNotEmpty(zipPath)) {
					// Post event on the bus
					EventBusHelper.postEvent(new EventBusHelper.BusEvent(eType, zipPath));
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		}
	}

	/**
	 * Posts a notification asking for the password of the current file, which opens the password
	 * activity when tapped; nothing is shown when no work is current.
	 */
	private void showPasswordNotification() {
		if (this.currentWork != null) {
			String tickerText = res.getString(R.string.msg_inputpassword);
			String contentTitle = tickerText + "(" + currentWork.currentFile + ")";
			// The title is replaced by the app name; the prompt and file name go only into the
			// text.
			contentTitle = res.getString(R.string.app_name);
			String contentText = tickerText + " (" + currentWork.currentFile + ")";

			// Launcher the notification manager
			Intent intent = new Intent(this.getBaseContext(), InputPasswordZ7Activity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			// Tells the system what notification to display.
			Notification notification;

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "tools_channel_id")
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setSmallIcon(R.drawable.zipper_tool_icon_noti)
				.setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setColor(32768);
			}

			builder.setAutoCancel(true);
			notification = builder.build();

			NotificationHelper.setNotificationEventInfo(notification, this.getApplicationContext(), contentTitle, contentText, pendingIntent);
			notificationManager.notify(PWD_NOTIFICATION_ID, notification);
		}

	}

	/**
	 * Leaves the foreground while keeping the notification, overwrites it with a blank one, then
	 * leaves the foreground again with removal and cancels the progress id. Because
	 * setForegroundActive clears foregroundAttempted, the next progress notification re-enters the
	 * foreground.
	 */
	private void hideProgressNotification() {
		setForegroundActive(false);
		clearProgressNotification();
		setForegroundActive(true);
	
		NotificationManager notificationManager = (NotificationManager)UnZipService.this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * cancelAll removes every notification this app has posted, including error, result and
	 * password ones.
	 */
	private void cancelAllNotifications() {
		hideProgressNotification();
		NotificationManager notificationManager = (NotificationManager)UnZipService.this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	private void cancelPasswordNotification() {
		NotificationManager notificationManager = (NotificationManager)UnZipService.this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(PWD_NOTIFICATION_ID);
	}

	/**
	 * Each broadcast method must pair beginBroadcast with finishBroadcast; a RemoteException from
	 * one client is logged and the loop goes on to the rest.
	 */
	private void broadcastStatus(String message, int result) {
		// Broadcast to all clients the new value.
		final int N = callbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				callbacks.getBroadcastItem(i).onFileStart(message, result);
			} catch (RemoteException e) {
				ErrorLogger.logError(e);
			}
		}

		callbacks.finishBroadcast();
	}

	/**
	 * Sends onFileEnd to each client, used for message code 3.
	 */
	private void broadcastLogMessage(String message, int result) {
		// Broadcast to all clients the new value.
		final int N = callbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				callbacks.getBroadcastItem(i).onFileEnd(message, result);
			} catch (RemoteException e) {
				ErrorLogger.logError(e);
			}
		}

		callbacks.finishBroadcast();
	}

	/**
	 * Sends onStats with the work's counters after each progress notification.
	 */
	private void broadcastProgress(int result, long totalSize, long doneSize, long totalCount, long doneCount, int percent) {
		// Broadcast to all clients the new value.
		final int N = callbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				callbacks.getBroadcastItem(i).onStats(result, totalSize, doneSize, totalCount, doneCount, percent);
			} catch (RemoteException e) {
				ErrorLogger.logError(e);
			}
		}

		callbacks.finishBroadcast();
	}

	/**
	 * Sends onProgress for code 4, passing totalCount cast to int as the percent.
	 */
	private void broadcastPercent(int result, int percent) {
		// Broadcast to all clients the new value.
		final int N = callbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				callbacks.getBroadcastItem(i).onProgress(result, percent);
			} catch (RemoteException e) {
				ErrorLogger.logError(e);
			}
		}

		callbacks.finishBroadcast();
	}

	/**
	 * Sends onComplete with the work id when a work starts (code 0).
	 */
	private void broadcastState(int state) {
		// Broadcast to all clients the new value.
		final int N = callbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				callbacks.getBroadcastItem(i).onComplete(state);
			} catch (RemoteException e) {
				ErrorLogger.logError(e);
			}
		}

		callbacks.finishBroadcast();
	}

	/**
	 * Sends onError with the work id, the result state and the note for every code 5 message,
	 * including successful results.
	 */
	private void broadcastResult(int result, int status, String note) {
		// Broadcast to all clients the new value.
		final int N = callbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				callbacks.getBroadcastItem(i).onError(result, status, note);
			} catch (RemoteException e) {
				ErrorLogger.logError(e);
			}
		}

		callbacks.finishBroadcast();
	}

	/**
	 * Binder handed to bound clients; its methods run on binder threads and lock the current
	 * WorkThread object before touching the queues.
	 */
	private final IUnZipService.Stub binder = new IUnZipService.Stub() {
		// Registration and unregistration are ignored while the worker is not running.
		@Override
		public void registerCallback(IUnZipCallback cb) {
			if (workThread.isRunning() && cb != null)
				callbacks.register(cb);
		}

		@Override
		public void unregisterCallback(IUnZipCallback cb) {
			if (workThread.isRunning() && cb != null)
				callbacks.unregister(cb);
		}

		// True while works are queued or the current work is neither overwritten nor canceled.
		// Since processWork marks every finished work canceled, a finished last work reads as
		// idle.
		@Override
		public boolean isWorking() {
			synchronized (workThread) {
				boolean result = false;
				if (isRunning()) {
					try {
						if (workThread.getPendingCount() > 0
							|| (currentWork != null && !currentWork.overwrite && !currentWork.canceled))
							result = true;
					} catch (Exception e) {
						ErrorLogger.logError(e);
					}

				}
				return result;
			}
		}

		@Override
		public boolean isWaiting() {
			synchronized (workThread) {
				boolean result = false;
				if (isRunning()) {
					try {
						result = workThread.isWaiting();
					} catch (Exception e) {
						ErrorLogger.logError(e);
					}
				}
				return result;
			}
		}

		@Override
		public boolean isRunning() {
			return workThread.isRunning();
		}

		// Marks the work with this id as removed; see WorkThread.removeWork.
		@Override
		public void removeWork(int result) {
			synchronized (workThread) {
				if (workThread.isRunning())
					workThread.removeWork(result);
			}
		}

		// Marks the current work overwritten, empties both queues, cancels a running extraction
		// and removes all of this app's notifications.
		@Override
		public void removeAllWork() {
			synchronized (workThread) {
				if (currentWork != null)
					currentWork.overwrite = true;
				workThread.removeAllWork();
				extractor.cancel();
				UnZipService.this.cancelAllNotifications();
			}
		}

		// Ends the worker and asks the service to stop itself.
		@Override
		public void endWorker() {
			synchronized (workThread) {
				workThread.endWorker();
				stopSelf();
			}
		}

		// If the worker has ended, a fresh WorkThread replaces it before queuing; the lock is
		// taken on the old object, so the new thread's lock is not held here. size is passed as
		// the work's flags and encoding as its password, and the returned value is the new work
		// id.
		@Override
		public int addExtractWork(String sourcePath, String targetPath, int size, String encoding) {
			synchronized (workThread) {
				if (!workThread.isRunning()) {
					workThread.endWorker();
					workThread = new WorkThread();
					workThread.start();
				}
				return workThread.addWork(1, sourcePath, targetPath, size, encoding).result;
			}
		}

		// Queues an archive work (type 2). The arguments are passed in shifted slots: type goes in
		// as flags, encoding as password, charset as encoding and flags as the long extra.
		@Override
		public int addArchiveWork(String targetDir, String newContainer, List files, int type, String encoding, String charset, int size, long flags, boolean includeSubdirs) {
			synchronized (workThread) {
				if (!workThread.isRunning()) {
					workThread.endWorker();
					workThread = new WorkThread();
					workThread.start();
				}
				return workThread.addBatchWork(2, targetDir, newContainer, files, type, encoding, charset, size, flags, includeSubdirs).result;
			}
		}

		// Queues a file work (type 3), with type passed as the copy, move or delete mode.
		@Override
		public int addFileWork(int type, String targetDir, List files) {
			synchronized (workThread) {
				if (!workThread.isRunning()) {
					workThread.endWorker();
					workThread = new WorkThread();
					workThread.start();
				}
				return workThread.addArchiveWork(3, type, targetDir, files).result;
			}
		}

		// Hands back the worker's own list field, not a copy made here.
		@Override
		public List getPendingWorks() {
			List list = null;
			synchronized (workThread) {
				if (workThread != null)
					list = workThread.pendingWorks;
			}
			return list;
		}

		@Override
		public List getAllWorks() {
			List list = null;
			synchronized (workThread) {
				if (workThread != null)
					list = workThread.allWorks;
			}
			return list;
		}

		// Only answers the work whose id matches the current one: an empty password marks it
		// overwritten, any other value is stored in its encoding field. The timeout is then
		// disabled and the worker waiting in requestPassword is woken.
		@Override
		public void setPassword(int id, String password) {
			synchronized (workThread) {
				cancelPasswordNotification();
				if (currentWork.result == id) {
					if (TextUtils.isEmpty(password)) {
						currentWork.overwrite = true;
					} else {
						currentWork.encoding = password;
					}
					workThread.setTimeoutEnabled(false);
					workThread.wakeWorker();
				}
			}
		}

		// Drops finished works from allWorks; see WorkThread.pruneFinishedWorks.
		@Override
		public void pruneFinishedWorks() {
			synchronized (workThread) {
				workThread.pruneFinishedWorks();
			}
		}

		// Returns a one-item list holding the current work, or null when no work is current.
		@Override
		public List getCurrentWorks() {
			List list = null;
			synchronized (workThread) {
				if (workThread != null && currentWork != null) {
					list = new ArrayList();
					list.add(currentWork);
				}
			}
			return list;
		}

		// Clears the progress notification and cancels all of this app's notifications.
		@Override
		public void cancelAllNotifications() {
			synchronized (workThread) {
				UnZipService.this.cancelAllNotifications();
			}

		}

	};

	/**
	 * Timer for password reminders, shared by any WorkThread of this service; each reschedule
	 * replaces it.
	 */
	private Timer timeoutTimer = null;

	/**
	 * Single consumer of the work queue; its monitor guards both lists and is also the object that
	 * waitWorker and wakeWorker use for wait and notify.
	 */
	class WorkThread extends Thread {
		/**
		 * pendingWorks holds works not yet taken; allWorks also keeps taken and finished works
		 * until pruned, and WorkMessageHandler looks works up in it by id.
		 */
		ArrayList<UnZipWork> pendingWorks = new ArrayList<UnZipWork>();
		ArrayList<UnZipWork> allWorks = new ArrayList<UnZipWork>();

		/**
		 * isRunning ends the loop once cleared, isWaiting tells clients the worker is blocked, and
		 * usePasswordTimeout marks an open password request.
		 */
		private AtomicBoolean isRunning = new AtomicBoolean(true);
		private AtomicBoolean isWaiting = new AtomicBoolean(false);
		private AtomicBoolean usePasswordTimeout = new AtomicBoolean(false);
		/**
		 * Start of the current password request, compared in enqueueWork against the 10-second
		 * limit.
		 */
		private long startTime = 0L;
		private int timeoutCount = 0;

		/**
		 * Loops taking the head of the queue under the lock and running it outside the lock, so
		 * binder calls can queue or cancel works meanwhile. An empty queue stops the service
		 * unless the image viewer is busy, in which case the worker waits to be woken.
		 */
		@Override
		public void run() {
			while (true) {
				// This local shadows the service's currentWork field; processWork and the start
				// methods set the field.
				UnZipWork currentWork = null;
				synchronized (this) {
					if (isRunning.get()) {
						if (pendingWorks.isEmpty()) {
							// Stopping ends the worker, sends a start request with the "stop"
							// extra that checkStopCommand answers, and also calls stopSelf
							// directly.
							if (!isImageViewerBusy()) {
								this.endWorker();
								
								Intent stopIntent = new Intent("org.test.flashtest.serviceback.UnZipService");
								stopIntent.setPackage(getPackageName());

								Bundle extras = new Bundle();
								extras.putBoolean("stop", true);
								stopIntent.putExtras(extras);
								startService(stopIntent);
								UnZipService.this.stopSelf();
								break;
							}
							// After waking, the running flag is checked again, since endWorker
							// wakes the worker only to make it exit.
							this.waitWorker();
						}

						if (isRunning.get()) {
							if (pendingWorks.size() > 0)
								currentWork = pendingWorks.remove(0);

						} else
							break;
					} else
						break;
				}
				// A wake-up with an empty queue leaves this null, and the loop goes round again.
				if (currentWork != null) {
					ErrorLogger.debug("UnZipService", "[workProcess] start");
					processWork(currentWork);
					ErrorLogger.debug("UnZipService", "[workProcess] end");
				}
			}
		}

		/**
		 * Works already marked overwritten are skipped without running, but every work, run or
		 * skipped, is reset at the end.
		 */
		public void processWork(UnZipWork targetWork) {
			if (!targetWork.overwrite) {
				try {
					if (targetWork.type == 1)
						startExtract(targetWork);
					else if (targetWork.type == 2)
						startArchive(targetWork);
					else if (targetWork.type == 3)
						startWorkFile(targetWork);
				} catch (Exception e) {
					// On an exception the progress notification is cleared, an error notification
					// and toast are shown, and the current work is marked failed and canceled
					// before its result is sent.
					ErrorLogger.logError(e);
					hideProgressNotification();

					String errMsg = "zipper error:" + e.getMessage();
					UnZipService.this.showErrorNotification(errMsg);
					if (currentWork != null) {
						currentWork.canceled = true;
						currentWork.failed = true;
						notifyResult();
					}
				} finally {
					// Every run work ends marked canceled, which isWorking and pruneFinishedWorks
					// treat as finished.
					if (currentWork != null)
						currentWork.canceled = true;
				}
			}
			targetWork.reset();
		}

		/**
		 * Creates an extract-style work with the next id and queues it; the caller gets the work
		 * back and returns its result field as the id.
		 */
		public UnZipWork addWork(int type, String sourcePath, String targetPath, int flags, String password) {
			synchronized (this) {
				UnZipWork work = new UnZipWork(type, ++sWorkId, sourcePath, targetPath, flags, password);
				enqueueWork(work);
				return work;
			}
		}

		/**
		 * Creates a multi-file work with the next id; files is cast to ArrayList, so callers must
		 * pass an ArrayList.
		 */
		public UnZipWork addBatchWork(int type, String targetDir, String newContainer, List files, int flags, String password, String encoding, int size, long extra, boolean includeSubdirs) {
			synchronized (this) {
				UnZipWork work = new UnZipWork(type, ++sWorkId, targetDir, newContainer, (ArrayList)files, flags, password, encoding, size, extra, includeSubdirs);
				enqueueWork(work);
				return work;
			}
		}

		/**
		 * Creates a file-job work with its mode and file list; files must also be an ArrayList.
		 */
		public UnZipWork addArchiveWork(int type, int opMode, String targetDir, List files) {
			synchronized (this) {
				UnZipWork work = new UnZipWork(type, ++sWorkId, opMode, targetDir, (ArrayList)files);
				enqueueWork(work);
				return work;
			}
		}

		/**
		 * Appends the work to both lists and normally wakes the worker.
		 */
		private synchronized void enqueueWork(UnZipWork target) {
			pendingWorks.add(target);
			allWorks.add(target);
			// While a password request is open, a new work younger than 10 seconds stays queued
			// without waking the worker. Once the request is older than 10 seconds, the current
			// work is marked overwritten and the timer stopped, both lists are reduced to just the
			// new work, and the worker is woken.
			if (usePasswordTimeout.get()) {
				// A password request older than 10 seconds is dropped in favour of the new work
				if (System.currentTimeMillis() - startTime > 10 * 1000) {
					if (currentWork != null)
						currentWork.overwrite = true;
					usePasswordTimeout.set(false);
					if (timeoutTimer != null)
						timeoutTimer.cancel();
					pendingWorks.clear();
					allWorks.clear();

					pendingWorks.add(target);
					allWorks.add(target);
					wakeWorker();
				}
			} else
				wakeWorker();
		}

		/**
		 * A matching queued work is only marked overwritten and stays in the queue, so processWork
		 * skips it when reached. A matching current work is also woken out of any password wait
		 * and its extraction cancelled.
		 */
		public void removeWork(int result) {
			synchronized (this) {
				int curIndex = -1;
				for (int i = 0; i < pendingWorks.size(); i++) {
					UnZipWork work = pendingWorks.get(i);
					if (work.result == result) {
						work.overwrite = true;
						// curIndex holds the matched work's id, not a list position; any match
						// drops queued type 2 messages.
						curIndex = work.result;
						break;
					}
				}

				if (currentWork != null && currentWork.result == result) {
					currentWork.overwrite = true;
					curIndex = currentWork.result;

					wakeWorker();
					extractor.cancel();
				}
				if (curIndex > -1){
					ErrorLogger.debug("UnZipService", "[removeWork]" + result);
					ErrorLogger.debug("UnZipService", "curIndex=" + curIndex);
					workHandler.removeMessages(2);
				}
			}
		}

		/**
		 * Marks every known work overwritten before clearing both lists, so code still holding a
		 * work object sees the flag; it then stops the password timer and wakes the worker.
		 */
		public void removeAllWork() {
			synchronized (this) {
				ErrorLogger.debug("UnZipService", "removeAllWork");
				for (UnZipWork work : pendingWorks)
					work.overwrite = true;
				for (UnZipWork work : allWorks)
					work.overwrite = true;
				pendingWorks.clear();
				allWorks.clear();

				if (currentWork != null)
					currentWork.overwrite = true;
				if (timeoutTimer != null)
					timeoutTimer.cancel();
				startTime = 0L;

				wakeWorker();
			}
		}

		/**
		 * Clears the running flag before waking the worker through removeAllWork, so the woken
		 * loop exits instead of taking another work.
		 */
		public void endWorker() {
			synchronized (this) {
				ErrorLogger.debug("UnZipService", "endWorker");
				isRunning.set(false);
				isWaiting.set(false);
				usePasswordTimeout.set(false);

				removeAllWork();
			}
		}

		public boolean isRunning() {
			return isRunning.get();
		}

		public boolean isWaiting() {
			return isWaiting.get();
		}

		/**
		 * notify wakes one thread waiting on this monitor, which is either the loop or a
		 * requestPassword call; waking also closes any open password request.
		 */
		public void wakeWorker() {
			synchronized (this) {
				isWaiting.set(false);
				ErrorLogger.debug("UnZipService", "[UnZipThread] notify");
				this.notify();

				usePasswordTimeout.set(false);
			}
		}

		/**
		 * Blocks until notify; an interrupt is logged and the method returns as if woken.
		 */
		public void waitWorker() {
			synchronized (this) {
				isWaiting.set(true);
				try {
					ErrorLogger.debug("UnZipService", "[UnZipThread] wait");
					this.wait();
				} catch (InterruptedException e) {
					ErrorLogger.logError(e);
				}
				isWaiting.set(false);
			}
		}

		/**
		 * Opening a request records its start time and schedules reminders; closing it clears the
		 * time and stops the timer.
		 */
		public void setTimeoutEnabled(boolean enable) {
			usePasswordTimeout.set(enable);
			if (enable) {
				startTime = System.currentTimeMillis();
				scheduleTimeout();
				timeoutCount = 0;
			} else {
				startTime = 0L;
				if (timeoutTimer != null)
					timeoutTimer.cancel();
			}
		}

		// Repeats the password notification every 10 seconds, at most 3 times
		private void scheduleTimeout() {
			if (usePasswordTimeout.get()) {
				if (timeoutTimer != null)
					timeoutTimer.cancel();
				// A daemon Timer, so it never keeps the process alive; each schedule runs one task
				// 10 seconds later.
				timeoutTimer = new Timer(true);
				timeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						synchronized (WorkThread.this) {
							if (usePasswordTimeout.get()) {
								++timeoutCount;
								cancelPasswordNotification();
								showPasswordNotification();
								// The count goes 1, 2, 3 on successive firings, so reminders come
								// at 10, 20 and 30 seconds and then stop, unless the request
								// closes sooner.
								if (timeoutCount < 3 && usePasswordTimeout.get())
									scheduleTimeout();
							}
						}
					}
				}, 10 * 1000);
			}
		}

		/**
		 * Number of works still queued, read under the lock.
		 */
		public int getPendingCount() {
			synchronized (this) {
				return pendingWorks.size();
			}
		}

		/**
		 * Removes from allWorks each work that is no longer queued, keeping the current work only
		 * while it is neither overwritten nor canceled.
		 */
		public void pruneFinishedWorks() {
			synchronized (this) {
				try {
					synchronized (this) {

						for (int i = 0; i < allWorks.size(); i++) {
							if ((currentWork == null || currentWork.overwrite || currentWork.canceled || currentWork != allWorks.get(i))
								&& !pendingWorks.contains(allWorks.get(i))) {
								allWorks.remove(i);
								// Steps the index back after a removal so the next element, now
								// shifted into position i, is not skipped.
								i--;
							}
						}
					}
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			}
		}

	}

	/**
	 * While either ImageViewerApp flag is set, an empty queue makes the worker wait instead of
	 * stopping the service.
	 */
	private boolean isImageViewerBusy() {
		return ImageViewerApp.initialized.get() || ImageViewerApp.ready.get();
	}

	/**
	 * Enters the foreground with the progress notification once per foregroundAttempted cycle;
	 * this is skipped in legacy mode and before Ice Cream Sandwich.
	 */
	private void startForegroundWith(Notification notification) {
		if (!legacyNotifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !foregroundAttempted.get()) {
			foregroundAttempted.set(true);
			startForeground(NOTIFICATION_ID, notification);
		}
	}
	
	/**
	 * The argument is passed to stopForeground as its remove-notification flag, so false keeps the
	 * notification and true removes it; both calls clear foregroundAttempted.
	 */
	private void setForegroundActive(boolean enabled) {
		if (!legacyNotifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			stopForeground(enabled);
			foregroundAttempted.set(false);
		}
	}
}
