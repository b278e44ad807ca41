/*
 * Base for helpers tied to a file-list fragment and its RecyclerView. It holds both through weak
 * references so the helper does not keep them alive. Each getter returns null once its target is
 * collected, and subclasses call isHostActive before acting.
 */
package org.dalvero.astrotheme.sub;

import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.astrotheme.filelist2.AbstractFileListFragment;

public class HostViewHolder {
    private WeakReference<AbstractFileListFragment> hostRef;
    private WeakReference<RecyclerView> recyclerRef;

    public HostViewHolder(AbstractFileListFragment fragment, RecyclerView recyclerView) {
        this.hostRef = new WeakReference<AbstractFileListFragment>(fragment);
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
    }

    protected BaseActivity getActivity2() {
        if (hostRef != null && hostRef.get() != null) {
            // Fragment.getActivity returns null while the fragment is detached; otherwise the
            // result is cast to BaseActivity.
            return (BaseActivity) hostRef.get().getActivity();
        } else {
            return null;
        }
    }

    protected AbstractFileListFragment getHost() {
        if (hostRef != null && hostRef.get() != null) {
            return hostRef.get();
        } else {
            return null;
        }
    }

    protected RecyclerView getRecyclerView() {
        if (recyclerRef != null && recyclerRef.get() != null) {
            return recyclerRef.get();
        } else {
            return null;
        }
    }

    protected boolean isHostActive() {
        return getHost() != null && getHost().isGone() == false;
    }
}
