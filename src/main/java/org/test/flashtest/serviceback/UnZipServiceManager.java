/*
 * Keeps one process-wide handle to an unzip service and hands it extraction jobs through Android
 * service binding. init must run once with the Application before getInstance returns anything;
 * then bind starts and binds the service. The binder only arrives later in the connection
 * callback, which stores it in the static service field, registers the report callback and tells
 * every listener. extractArchive, extractEntries and isReady each check isBound first and return
 * false when the binder is absent or a remote call throws. release, unbind, unbindService and
 * reconnect drop the binding by clearing bound and the shared service field.
 */
package org.test.flashtest.serviceback;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.serviceback.interfaces.IUnZipCallback;
import org.test.flashtest.serviceback.interfaces.IUnZipService;
import org.test.flashtest.util.Logger;

public class UnZipServiceManager {
	private final String tag = UnZipServiceManager.class.getSimpleName();
	private static UnZipServiceManager instance = null;

	private Application application;
	private static IUnZipService service;
	private Intent intent;
	private boolean bound = false;

	private Vector<ServiceBackListener> listeners;

	private UnZipServiceManager(Application app) {
		this.application = app;
		listeners = new Vector<ServiceBackListener>();
	}

	/**
	 * Only the first call creates the instance; later calls, even with another Application, keep
	 * the first one.
	 */
	public static void init(Application app) {
		if (instance == null) {
			synchronized (UnZipServiceManager.class) {
				if (instance == null) {
					instance = new UnZipServiceManager(app);
				}
			}
		}
	}

	public static UnZipServiceManager getInstance() {
		return instance;
	}

	/**
	 * startService comes before bindService so the service keeps running on its own after the
	 * binding is dropped. bound only records that bindService was accepted; isBound stays false
	 * until onServiceConnected sets service.
	 */
	public void bind() {
		if (!bound) {
			Context context = application;
			intent = new Intent("org.test.flashtest.serviceback.UnZipService");
			intent.setPackage(context.getPackageName());
			ComponentName cn = context.startService(intent);
			if (cn == null) {
				Logger.error(tag, "startService failed");
			}
			bound = context.bindService(intent, connection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Does nothing unless a binder is connected. Each step catches its own exception, so unbinding
	 * and clearing listeners still happen if endWorker fails.
	 */
	public void release() {
		if (bound && service != null) {
			try {
				try {
					service.endWorker();
				} catch (Exception e) {
					Logger.printStackTrace(e);
				}

				try {
					unbind(connection);
				} catch (Exception e) {
					Logger.printStackTrace(e);
				}
				closed = true;
				listeners.clear();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}
	}

	public boolean extractArchive(File source, File target, int flags,
			String password) {
		if (isBound()) {
			// The work object carries the absolute paths, flags and password into the call, with
			// type 1; its result field receives the service's return value.
			UnZipWork work = new UnZipWork(1,
					-1, source.getAbsolutePath(), target.getAbsolutePath(),
					flags, password);
			try {
				work.result = service.addExtractWork(work.sourcePath, work.targetPath,
						work.flags, work.password);
				return true;
			} catch (RemoteException e) {
				Logger.printStackTrace(e);
			}
		}
		return false;
	}

	public boolean extractEntries(File archive, String password,
			String encoding, String extension, int flags, long limit,
			boolean overwrite, ArrayList<String> entries) {
		// The extension picks the type code case-insensitively, so "JAR" gives 81. Any other
		// extension leaves -1, and the method returns false without contacting the service.
		int type = -1;
		if (extension.equalsIgnoreCase("zip")) {
			type = 80;
		} else if (extension.equalsIgnoreCase("7zip")) {
			type = 86;
		} else if (extension.equalsIgnoreCase("jar")) {
			type = 81;
		}
		if (type > -1) {
			if (isBound()) {
				try {
					// Entries are extracted next to the archive, into its parent directory.
					service.addArchiveWork(archive.getAbsolutePath(), archive
							.getParentFile().getAbsolutePath(), entries, type,
							password, encoding, flags, limit, overwrite);
					return true;
				} catch (RemoteException e) {
					Logger.printStackTrace(e);
				}
			}
		}
		return false;
	}

	public void addListener(ServiceBackListener listener) {
		// Duplicates are ignored, so a listener is notified at most once per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ServiceBackListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	private boolean closed = false;
	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder binder) {
			UnZipServiceManager.service = IUnZipService.Stub
					.asInterface(binder);
			// Listeners hear onConnected only after the callback registration succeeds; if it
			// throws, none are notified.
			try {
				UnZipServiceManager.service.registerCallback(callback);
				for (Iterator<ServiceBackListener> i = listeners.iterator(); i
						.hasNext();) {
					ServiceBackListener listener = i.next();
					listener.onConnected();
				}
			} catch (RemoteException e) {
				Logger.exception(tag, "RemoteException", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			try {
				// If unregistering throws, the listeners are skipped, but service is still cleared
				// below.
				UnZipServiceManager.service.unregisterCallback(callback);
				for (Iterator<ServiceBackListener> i = listeners.iterator(); i
						.hasNext();) {
					ServiceBackListener listener = i.next();
					listener.onDisconnected();
				}
			} catch (RemoteException e) {
				Logger.exception(tag, "RemoteException", e);
			}
			UnZipServiceManager.service = null;
		}
	};

	/**
	 * Passed to the service on every connect and removed on disconnect; each report method returns
	 * without acting.
	 */
	private final IUnZipCallback callback = new IUnZipCallback.Stub() {

		@Override
		public void onFileStart(String filePath, int mode)
				throws RemoteException {

		}

		@Override
		public void onFileEnd(String filePath, int mode) throws RemoteException {

		}

		@Override
		public void onStats(int mode, long total, long done, long totalCount,
				long doneCount, int percent) throws RemoteException {

		}

		@Override
		public void onProgress(int mode, int percent) throws RemoteException {

		}

		@Override
		public void onComplete(int mode) throws RemoteException {

		}

		@Override
		public void onError(int mode, int error, String message)
				throws RemoteException {

		}
	};

	public boolean isBound() {
		return bound && service != null;
	}

	public boolean isReady() {
		if (isBound()) {
			try {
				// Returns true only while bound and while the service reports it is working; a
				// RemoteException counts as false.
				return service.isWorking();
			} catch (RemoteException e) {
				Logger.printStackTrace(e);
			}
		}
		return false;
	}

	private void unbind(ServiceConnection connection) {
		if (bound) {
			application.unbindService(connection);
			bound = false;
			service = null;
		}
	}

	public void unbindService() {
		if (bound) {
			if (connection != null) {
				application.unbindService(connection);
			}
			bound = false;
			service = null;
		}
	}

	public void reconnect() {
		try {
			if (connection != null) {
				unbind(connection);
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		// Forced false so bind runs again even when unbind threw before clearing it.
		bound = false;
		bind();
	}

}
