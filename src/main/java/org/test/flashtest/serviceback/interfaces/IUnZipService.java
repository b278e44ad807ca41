package org.test.flashtest.serviceback.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The works queue of UnZipService, for the screens bound to it (the interface of a bound
 * service, as aidl would make it; the service runs in the app's own process).
 */
public interface IUnZipService extends IInterface {

	void registerCallback(IUnZipCallback cb) throws RemoteException;

	void unregisterCallback(IUnZipCallback cb) throws RemoteException;

	boolean isWorking() throws RemoteException;

	boolean isWaiting() throws RemoteException;

	boolean isRunning() throws RemoteException;

	void removeWork(int result) throws RemoteException;

	void removeAllWork() throws RemoteException;

	void endWorker() throws RemoteException;

	int addExtractWork(String sourcePath, String targetPath, int size, String encoding) throws RemoteException;

	int addArchiveWork(String targetDir, String newContainer, List files, int type, String encoding, String charset, int size, long flags, boolean includeSubdirs) throws RemoteException;

	int addFileWork(int type, String targetDir, List files) throws RemoteException;

	List getPendingWorks() throws RemoteException;

	List getAllWorks() throws RemoteException;

	void setPassword(int id, String password) throws RemoteException;

	void pruneFinishedWorks() throws RemoteException;

	List getCurrentWorks() throws RemoteException;

	void cancelAllNotifications() throws RemoteException;

	abstract class Stub extends Binder implements IUnZipService {
		private static final String DESCRIPTOR = "org.test.flashtest.serviceback.interfaces.IUnZipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service behind a binder of this process; null for any other binder.
		 */
		public static IUnZipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return (local instanceof IUnZipService) ? (IUnZipService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
