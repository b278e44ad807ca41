package org.test.flashtest.browser.root;

import java.io.File;

import org.test.flashtest.serviceback.ServiceBackListener;
import org.test.flashtest.serviceback.UnZipServiceManager;

	/**
	 * Fires at most once per registration, because both callbacks unregister it first.
	 */
	class RootFileBrowserAct$29$1 implements ServiceBackListener {

		final RootFileBrowserAct$29 outer;
		final File file;
		final String[] parts;

		RootFileBrowserAct$29$1(RootFileBrowserAct$29 parent, File file, String[] parts) {
			outer = parent;
			this.file = file;
			this.parts = parts;
		}

		@Override
		public void onCancel() {
			UnZipServiceManager.getInstance().removeListener(this);
			if (outer.activity.isFinishing())
				return;

		}

		@Override
		public void onProceed() {
			UnZipServiceManager.getInstance().removeListener(this);
			// Extraction is skipped while the activity is finishing. The listener is already
			// removed, so it is not retried.
			if (outer.activity.isFinishing())
				return;

			// Requires parts to hold at least two elements.
			UnZipServiceManager.getInstance().extractArchive(outer.entry.extractOwner, file, outer.entry.extractTarget, parts[1]);
		}
	}
