/*
 * Routes app events through one private EventBus instance, separate from EventBus.getDefault(), so
 * only objects registered through this helper receive BusEvent posts. Registration errors are
 * logged rather than thrown, and posts pass straight through.
 */
package org.test.flashtest.util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public class EventBusHelper {
	private static final EventBus eventBus = new EventBus();

	public static void register(Object subscribe) {
		try {
			eventBus.register(subscribe);
		} catch (EventBusException e) {
			Logger.error(e);
		}
	}

	public static void unregister(Object unSubscribe) {
		try {
			eventBus.unregister(unSubscribe);
		} catch (EventBusException e) {
			Logger.error(e);
		}
	}

	public static void postEvent(BusEvent busEvent) {
		eventBus.post(busEvent);
	}

	public static enum EventType {
		UnZipCompleted, ArchiveCompleted, GrantedWriteExternalStorage, RefreshFileBrowser, StartFileCopyInHttpServer, EndFileCopyInHttpServer, FullLocalFileSearch, StopFullSearchService, TextSearch,
		MoveToHidden, RestoreFromHidden, OverWriteConfirm_At_HiddenZoneAct,
		MoveToTrashCan, RestoreFromTrashCan, OverWriteConfirm_At_RecycleBinAct, StopHiddenzoneService, CopyFile, MoveFile, DeleteFile,
	}

	public static class BusEvent {
		public Object data = null;
		public String message = null;
		/**
		 * Fixed at construction, while data and message stay public and can be changed.
		 */
		public final EventType type;
		/**
		 * Only ever goes from false to true. Every subscriber receives the same BusEvent object,
		 * so one subscriber can mark it for those called later.
		 */
		private boolean handled = false;

		public BusEvent(EventType type) {
			super();
			this.type = type;
		}

		public BusEvent(EventType type, Object data) {
			super();
			this.type = type;
			this.data = data;
		}

		public boolean isHandled() {
			return handled;
		}

		public void markHandled() {
			handled = true;
		}
	}
}
