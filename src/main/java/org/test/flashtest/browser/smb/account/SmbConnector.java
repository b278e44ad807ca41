package org.test.flashtest.browser.smb.account;

import a.d.s;

import android.text.TextUtils;

public class SmbConnector {
    private static SmbConnector INSTANCE = new SmbConnector();
    
    private s smbFile;
    private String url;
    private String user, password;
    
    public static SmbConnector getInstance() {
        return INSTANCE;
    }
    
    private SmbConnector(){
    }
    
    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
        if (TextUtils.isEmpty(user) && TextUtils.isEmpty(password)) {
            smbFile = s.d;
        }else {
            smbFile = new s(null, user, password);
        }
    }    
    
    public void applyAccount(SmbAccount smbAccount) {
        this.setCredentials(smbAccount.getUserName(), smbAccount.getPassword());
        this.setUrl("smb://" + smbAccount.getAddress());
    }
    
    public s getSmbFile() {
        return smbFile;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getUrl() {
        return url;
    }
}
