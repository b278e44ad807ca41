/*
 * Base fragment that keeps the options menu subclasses store in menu and reports whether it is
 * detached. It can also open the settings submenu shortly after a key press. isSupported and
 * onPageSelected are defaults that return false and do nothing.
 */
package org.test.flashtest.minecraft.map;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ErrorLogger;

public class MenuFragment extends Fragment {

    protected Menu menu;

    /**
     * Fragment가 종료상태인지 확인한다.
     */
    public boolean isUnavailable() {
        // Having no activity or being detached both count as unavailable.
        if (getActivity() == null || isDetached() == true) {
            return true;
        }
        return false;
    }

    /**
     * 서브메뉴를 보여준다.
     */
    public void selectSubmenuDelayed(int keyCode, KeyEvent event) {
        if (menu != null && isUnavailable() == false) {
            try {
                // The submenu opens 100 ms later on the app's UI handler. The runnable checks
                // availability again because the fragment may detach in the meantime.
                ImageViewerApp.getInstance().uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isUnavailable() == false) {
                            menu.performIdentifierAction(R.id.menu_setting_submenu, 0);
                        }
                    }
                }, 100);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    public boolean isSupported() {
        return false;
    }

    public void onPageSelected(int position) {

    }
}
