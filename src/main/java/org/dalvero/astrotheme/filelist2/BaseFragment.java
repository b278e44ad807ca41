/*
 * A base fragment for screens hosted by BaseActivity. It gives a typed view of the host activity
 * and pops itself off the host's back stack, using the R.id.fragment container by default.
 */
package org.dalvero.astrotheme.filelist2;

import android.support.v4.app.Fragment;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.zippertools.R;

public class BaseFragment extends Fragment {

    public boolean canPop() {
        return false;
    }

    public boolean isGone() {
        // True when the fragment is not attached, is detached, or is being removed.
        return (!isAdded() || isDetached() || isRemoving());
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    protected boolean popFragment(){
        // Returns false when the fragment has no host activity.
        return getBaseActivity()!=null ? getBaseActivity().popFragment(getContainerId()) : false ;
    }

    protected int getContainerId(){
        return R.id.fragment;
    }
}
