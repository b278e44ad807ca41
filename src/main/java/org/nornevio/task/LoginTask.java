package org.nornevio.task;

/**
 * Reports the result of connecting and logging in.
 */
public class LoginTask extends FtpTask {

    public LoginTask() {
        super("login");
    }
}
