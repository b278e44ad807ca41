/*
 * Holds the browser activity weakly, so this reference alone doesn't keep it alive.
 */
package org.test.flashtest.browser.smb;

import java.lang.ref.WeakReference;

public class SmbBrowserRef {
	
	protected WeakReference<SmbFileBrowserWrapperAct> browserRef;

}
