/*
 * Builds a tabbed pager from two parallel lists, the page types and their fragments, filled in the
 * same order by addPage. The order is media, recent, tools, internal storage, and SD card when
 * findExternalSdDir finds one. onFileLocated is the single path for opening a folder, used both by
 * the "startpath" extra (at creation or through onNewIntent) and by located files. It chooses the
 * tab by path prefix, switches the pager there and navigates that tab's LocalFileFragment. It
 * needs the pager and lists to be set up first. PageAdapter reads the same lists and writes the
 * fragments it actually attaches back into them.
 */
package org.dalvero.toolbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.toolbox.b.FileListType;
import org.dalvero.toolbox.fragment.LocalFileFragment;
import org.dalvero.toolbox.fragment.MediaUsageFragment;
import org.dalvero.toolbox.fragment.RecentFileListFragment;
import org.dalvero.toolbox.fragment.SearchResultFragment;
import org.dalvero.toolbox.fragment.ToolboxFragment;
import org.dalvero.zippertools.R;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.StringUtils;

/**
 * The toolbox screen: tabs for media usage, recent files, the tool grid, the internal storage and
 * the SD card (when there is one). It starts on the tool grid, or on the folder an "open folder"
 * shortcut names in "startpath"; a file located from any tab opens in its storage's tab.
 */
public class ToolboxMainActivity extends BaseActivity implements SearchResultFragment.FileLocateListener {

    private ViewPager pager;
    private final List<FileListType> pages = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * Null when the device has no readable secondary volume; every SD-tab decision checks this
     * field.
     */
    private File externalSdDir;
    private boolean ready;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbox_main_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Found before the pages are added, because only a non-null result adds the SD tab.
        externalSdDir = findExternalSdDir();
        String internalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        addPage(FileListType.MEDIA_FILE_LIST, MediaUsageFragment.newInstance());
        addPage(FileListType.RECENT_FILE_LIST, RecentFileListFragment.newInstance());
        addPage(FileListType.TOOLBOX, new ToolboxFragment());
        addPage(FileListType.FILE_LIST, LocalFileFragment.newInstance(internalRoot, internalRoot, FileListType.FILE_LIST));
        if (externalSdDir != null) {
            String sdRoot = externalSdDir.getAbsolutePath();
            addPage(FileListType.EXTERNAL_SD_FILE_LIST, LocalFileFragment.newInstance(sdRoot, sdRoot, FileListType.EXTERNAL_SD_FILE_LIST));
        }

        pager = (ViewPager) findViewById(R.id.toolboxPager);
        // The limit equals the page count, so no tab's fragment is destroyed by paging away.
        // onFileLocated can then reach the internal or SD fragment from any tab.
        pager.setOffscreenPageLimit(pages.size());
        pager.setAdapter(new PageAdapter(getSupportFragmentManager()));
        TabLayout tabs = (TabLayout) findViewById(R.id.toolboxTabs);
        tabs.setupWithViewPager(pager);
        // The tool grid is the third page added, so this shows index 2 with no scroll animation.
        pager.setCurrentItem(pages.indexOf(FileListType.TOOLBOX), false);
        ready = true;

        // Handled only after the pager and lists exist, because onFileLocated switches pages and
        // casts the listed fragment. A null filename just opens the folder.
        String startPath = getIntent().getStringExtra("startpath");
        if (StringUtils.isNotEmpty(startPath)) {
            onFileLocated(new File(startPath), null);
        }
    }

    private void addPage(FileListType type, Fragment fragment) {
        pages.add(type);
        fragments.add(fragment);
    }

    /**
     * @return the SD card's root when the device has a removable storage besides the primary one
     */
    private File findExternalSdDir() {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Picks the first listed volume whose path differs from the primary storage and that is a
        // readable folder.
        for (String path : DeviceInfo.getStorageVolumes(false)) {
            File dir = new File(path);
            if (!path.equals(primary) && dir.isDirectory() && dir.canRead()) {
                return dir;
            }
        }
        return null;
    }

    public File getExternalSdDir() {
        return externalSdDir;
    }

    /**
     * @return true once the tabs are set up
     */
    public boolean isReady() {
        return ready;
    }

    @Override
    public int getContainerId() {
        return R.id.fragment;
    }

    /**
     * Opens the folder in the tab of its storage and selects the file when one is named.
     */
    @Override
    public void onFileLocated(File parentFolder, String filename) {
        if (parentFolder == null) {
            return;
        }
        // Called before the tab is switched, so the chosen storage tab is not left under a pushed
        // page.
        popToRoot();
        FileListType type = FileListType.FILE_LIST;
        // With externalSdDir "/storage/sd1", the folder "/storage/sd1/DCIM" opens the SD tab. Any
        // folder outside it opens the internal storage tab.
        if (externalSdDir != null && parentFolder.getAbsolutePath().startsWith(externalSdDir.getAbsolutePath())) {
            type = FileListType.EXTERNAL_SD_FILE_LIST;
        }
        int index = pages.indexOf(type);
        pager.setCurrentItem(index, true);
        // Only the two LocalFileFragment tabs can be chosen above, so the cast holds. The entry
        // may have been replaced by PageAdapter.instantiateItem.
        LocalFileFragment fragment = (LocalFileFragment) fragments.get(index);
        // navigateTo is called only on an attached fragment. Otherwise the folder is written into
        // the fragment's arguments under "root_path".
        if (fragment.isAdded()) {
            fragment.navigateTo(parentFolder.getAbsolutePath(), filename);
        } else {
            Bundle args = fragment.getArguments();
            args.putString("root_path", parentFolder.getAbsolutePath());
        }
    }

    @Override
    public void onBackPressed() {
        // a pushed page (search results) closes first
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            popFragment(getContainerId());
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handled the same way as the extra in onCreate, for a shortcut opened while this activity
        // already exists.
        String startPath = intent.getStringExtra("startpath");
        if (StringUtils.isNotEmpty(startPath)) {
            onFileLocated(new File(startPath), null);
        }
    }

    private class PageAdapter extends FragmentPagerAdapter {
        PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // After recreation the pager may hand back a fragment that the FragmentManager already
            // holds, instead of the one getItem returned. Storing that fragment keeps
            // onFileLocated working on the instance actually shown.
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (pages.get(position)) {
                case MEDIA_FILE_LIST:
                    return getString(R.string.toolbox_tab_media);
                case RECENT_FILE_LIST:
                    return getString(R.string.toolbox_tab_recent);
                case TOOLBOX:
                    return getString(R.string.toolbox_tab_tools);
                case FILE_LIST:
                    return getString(R.string.toolbox_tab_internal);
                // The SD card tab is the only page type left, so the default is its title.
                default:
                    return getString(R.string.toolbox_tab_sdcard);
            }
        }
    }
}
