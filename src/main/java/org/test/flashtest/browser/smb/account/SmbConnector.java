/*
 * Keeps one process-wide set of SMB credentials and a base URL that callers read back when they
 * open shares. applyAccount fills both from a saved account. Until it or setCredentials runs,
 * getSmbFile returns null.
 */
package org.test.flashtest.browser.smb.account;

import jcifs.smb.NtlmPasswordAuthentication;

import android.text.TextUtils;

public class SmbConnector {
    private static SmbConnector INSTANCE = new SmbConnector();
    
    private NtlmPasswordAuthentication smbFile;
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
        // When both are empty the anonymous login is used; otherwise a login with no domain is
        // built, so a user alone or a password alone still counts.
        if (TextUtils.isEmpty(user) && TextUtils.isEmpty(password)) {
            smbFile = NtlmPasswordAuthentication.ANONYMOUS;
        }else {
            smbFile = new NtlmPasswordAuthentication(null, user, password);
        }
    }    
    
    public void applyAccount(SmbAccount smbAccount) {
        this.setCredentials(smbAccount.getUserName(), smbAccount.getPassword());
        this.setUrl("smb://" + smbAccount.getAddress());
    }
    
    public NtlmPasswordAuthentication getSmbFile() {
        return smbFile;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getUrl() {
        return url;
    }
}
