package org.test.flashtest.browser.smb.account;

public class SmbAccount {
    private int accountId;
    private String address;
    private String userName;
    private String password;

    /**
     * Id -1 marks an account not yet stored; save inserts it and then replaces the id with the new
     * row id.
     */
    public SmbAccount() {
        accountId = -1;
        address = "";
        userName = "";
        password = "";
    }

    public SmbAccount(int accountId, String address, String userName, String password) {
        this.accountId = accountId;
        this.address = address;
        this.userName = userName;
        this.password = password;
    }

    public int getId() {
        return accountId;
    }

    public void setId(int accountId) {
        this.accountId = accountId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return address;
    }

}
