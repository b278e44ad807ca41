package org.nornevio;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import org.dalvero.zippertools.R;

/**
 * Settings of one FTP server (FtpSelectServerActivity.selectedServer) in two tabs: the basic
 * settings (address, port, login, path) and the advanced ones (encoding). The extra "add" tells a
 * new server from an edited one.
 */
public class FtpSettingTabActivity extends TabActivity {
    private boolean addMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        addMode = extras != null && extras.getBoolean("add", false);

        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("basic").setIndicator(getString(R.string.ftp_basic_setting))
                .setContent(new Intent(this, FtpBasicSettingActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("advanced").setIndicator(getString(R.string.ftp_advanced_setting))
                .setContent(new Intent(this, FtpAdavancedSettingActivity.class)));
    }

    public boolean isAddMode() {
        return addMode;
    }
}
