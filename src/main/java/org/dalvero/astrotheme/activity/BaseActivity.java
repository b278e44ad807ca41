/*
 * An abstract activity that hosts fragments in a container chosen by each subclass, keeps a capped
 * count of how deep the fragment back stack is, and shows a spinner dialog or toolbar spinner. The
 * resumed flag is true after creation and after fragments resume, and false once state has been
 * saved. showFragmentIn and popToRoot check it, and when it is false they reset the fragment
 * manager's saved-state flag by reflection so that their transactions can still be committed.
 * showFragmentIn raises backStackDepth, and popFragment lowers it and clears the whole stack once
 * it reaches zero.
 */
package org.dalvero.astrotheme.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.dalvero.astrotheme.filelist2.BaseFragment;
import org.dalvero.zippertools.R;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.ProgressDialogs;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * False from onSaveInstanceState until the next onResumeFragments; read through isStateActive.
     */
    private boolean resumed = false;
    protected Toolbar toolbar;
    /**
     * Shadow count of pushed fragments, at most 5; zero means the host is treated as being at its
     * root screen.
     */
    protected int backStackDepth = 0;
    private ProgressDialog progressDialog = null;
    /**
     * Copy made with MotionEvent.obtain, so the event can still be read after the framework reuses
     * the original.
     */
    private MotionEvent lastTouchEvent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before the super call, so the activity counts as inactive even if saving throws.
        resumed = false;
        try {
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException e) {
            Logger.log(e);
        }
    }

    @Override
    protected void onResumeFragments() {
        resumed = true;
        super.onResumeFragments();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Copied before dispatch, so getLastTouchEvent returns this event even when dispatch
        // throws.
        lastTouchEvent = MotionEvent.obtain(ev);
        boolean result = false;
        try {
            result = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            Logger.log(e);
        }

        return result;
    }

    public boolean isStateActive() {
        return resumed;
    }

    public void showFragment(BaseFragment fragment, String tag){
        // Uses the subclass's container with no custom animations (0, 0).
        showFragmentIn(getContainerId(), fragment, tag, 0, 0);
    }

    public synchronized void showFragmentIn(int id, BaseFragment fragment, String tag, int enterAnim, int exitAnim) {
        final FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();

        // Example: 2 entries give a depth of 3, and 7 entries give a depth of 5, because the count
        // is capped at 5.
        if (backStackCount >= 5) {
            backStackDepth = 5;
        } else {
            backStackDepth = backStackCount + 1;
        }

        FragmentTransaction ft = fm.beginTransaction();

        // An id of 0 means no animation, so custom animations are set only when at least one id is
        // positive.
        if (enterAnim > 0 || exitAnim > 0) {
            ft.setCustomAnimations(enterAnim, exitAnim);
        }

        ft.replace(id, fragment, tag);
        ft.addToBackStack(tag);

        // A commit after state has been saved throws IllegalStateException, so the saved flag is
        // reset first.
        if(isStateActive() == false){
            clearStateSaved();
        }

        ft.commit();

        // Runs the transaction now, so the new fragment is in place when this method returns.
        fm.executePendingTransactions();
    }

    @SuppressWarnings("deprecation")
    public synchronized boolean popFragment(int id) {
        // Stays true unless the back stack is already empty.
        boolean res = true;
        final FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();

        // With nothing on the stack, or with the depth count at root, every remaining entry is
        // cleared instead of popping just one.
        if (backStackCount == 0 || backStackDepth == 0) {
            if (backStackCount > 0) {

                popToRoot();
            } else {
                res = false;
            }

        } else {
            Fragment fragment = fm.findFragmentById(id);

            try {
                if (fragment != null) {
                    // Pops the top entry and also queues a separate transaction that removes the
                    // fragment currently in the container.
                    fm.popBackStack();
                    FragmentTransaction trans = fm.beginTransaction();
                    trans.remove(fragment);
                    trans.commit();
                }

                // Runs the queued pop and removal now; failures are only logged, and the depth
                // count is lowered anyway.
                fm.executePendingTransactions();
            } catch (Exception e) {
                Logger.log(e);
            }

            // Example: a depth of 1 drops to 0, which then clears any entries still on the stack
            // through popToRoot.
            backStackDepth--;

            if (backStackDepth < 0) {
                backStackDepth = 0;
            }
            if (backStackDepth == 0) {
               popToRoot();
            }

        }

        return res;
    }

    /**
     * Resets the fragment manager's saved-state flag through reflection so that
     * transactions can be committed again.
     */
    public boolean clearStateSaved() {
        boolean ret = true;
        final FragmentManager fm = getSupportFragmentManager();

        try {
            // getDeclaredField only sees fields declared by the runtime class itself, so this
            // throws and the method returns false if that class lacks the field.
            Field field = fm.getClass().getDeclaredField("mStateSaved");
            field.setAccessible(true);
            field.set(fm, false);
            System.out.println(""+field.get(fm));

            // getMethod finds only public methods, inherited ones included.
            Method method = fm.getClass().getMethod("noteStateNotSaved");
            method.invoke(fm);
            System.out.println(""+field.get(fm));

        } catch (Exception e) {
            Logger.log(e);
            ret = false;
        }
        return ret;
    }


    /**
     * Pops every entry, including the first, by popping inclusively to the first entry's id, then
     * sets the depth to 0; returns false if the stack was empty or the saved flag could not be
     * reset.
     */
    public synchronized boolean popToRoot() {
        boolean res = true;
        final FragmentManager fm = getSupportFragmentManager();

        if(fm.getBackStackEntryCount() > 0){
            if (isStateActive()) {
                fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.executePendingTransactions();
                backStackDepth = 0;
            } else {
                // The pop is attempted only if the reflective reset succeeded, since committing
                // would otherwise throw.
                if(clearStateSaved()) {
                    fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fm.executePendingTransactions();
                    backStackDepth = 0;
                }else{
                    res = false;
                }
            }
        }else{
            res = false;
        }

        return res;
    }

    /**
     * Shows a non-cancelable spinner dialog; returns false if one is already shown.
     */
    @SuppressWarnings("deprecation")
    public boolean showProgress(String message) {
        boolean res = false;
        // A non-null dialog means one is already showing; hideProgress clears the field so a later
        // call can show a new one.
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
            res = true;
        }
        return res;
    }

    /**
     * Hides the progress dialog if it is shown.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public MotionEvent getLastTouchEvent() {
        return lastTouchEvent;
    }

    /**
     * Id of the layout container that showFragment replaces fragments in.
     */
    public abstract int getContainerId();

    public Toolbar getToolbar(){
        return toolbar;
    }

    public void setProgressVisible(boolean visible){
        // Needs toolbar to be set by the subclass; if the toolbar has no such view, nothing
        // happens.
        ProgressBar pb = (ProgressBar) toolbar.findViewById(R.id.spinnerPB);
        if(pb != null){
            if(visible)
                pb.setVisibility(View.VISIBLE);
            else
                pb.setVisibility(View.GONE);
        }
    }
}
