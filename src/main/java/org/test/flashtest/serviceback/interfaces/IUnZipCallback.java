package org.test.flashtest.serviceback.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of UnZipService's works, sent to each registered client (the interface of a bound
 * service, as aidl would make it; the service runs in the app's own process).
 */
public interface IUnZipCallback extends IInterface {

	void onFileStart(String fileName, int result) throws RemoteException;

	void onFileEnd(String fileName, int result) throws RemoteException;

	void onStats(int result, long totalSize, long doneSize, long totalCount, long doneCount, int percent) throws RemoteException;

	void onProgress(int result, int percent) throws RemoteException;

	void onComplete(int state) throws RemoteException;

	void onError(int result, int status, String note) throws RemoteException;

	abstract class Stub extends Binder implements IUnZipCallback {
		private static final String DESCRIPTOR = "org.test.flashtest.serviceback.interfaces.IUnZipCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The callback object behind a binder of this process; null for any other binder.
		 */
		public static IUnZipCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return (local instanceof IUnZipCallback) ? (IUnZipCallback) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
