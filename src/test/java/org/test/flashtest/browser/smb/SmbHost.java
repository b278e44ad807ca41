package org.test.flashtest.browser.smb;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The SMB host of the tests: Debian's Samba (smbd, installed by .ci/run) on a free loopback port,
 * SMB1 enabled for jcifs 1.3.17, with one writable guest share "share" in a temporary folder.
 */
public class SmbHost {
    public final File root;
    public final File share;
    public final int port;
    private final Process process;

    public SmbHost() throws Exception {
        root = Files.createTempDirectory("smbhost").toFile();
        share = new File(root, "share");
        share.mkdirs();
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File conf = new File(root, "smb.conf");
        try (Writer w = new FileWriter(conf)) {
            w.write("[global]\n"
                    + "smb ports = " + port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n"
                    + "server min protocol = NT1\nntlm auth = yes\nserver role = standalone server\n"
                    + "map to guest = Bad User\nguest account = " + System.getProperty("user.name") + "\n"
                    + "load printers = no\ndisable spoolss = yes\n");
            for (String dir : new String[]{"private dir", "lock directory", "state directory", "cache directory", "pid directory", "ncalrpc dir"}) {
                File folder = new File(root, dir.replace(' ', '_'));
                folder.mkdirs();
                w.write(dir + " = " + folder + "\n");
            }
            w.write("[share]\npath = " + share + "\nread only = no\nguest ok = yes\n");
        }
        String smbd = new File("/usr/sbin/smbd").exists() ? "/usr/sbin/smbd" : "smbd";
        // smbd leads its own process group: when it stops, it signals its whole group.
        process = new ProcessBuilder(smbd, "-F", "--debug-stdout", "-d0", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(root, "smbd.log")).start();
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i == 100 || !process.isAlive()) {
                    throw new IOException("smbd did not start: " + new String(Files.readAllBytes(new File(root, "smbd.log").toPath())));
                }
                Thread.sleep(100);
            }
        }
    }

    /** The account address that points the app at this host. */
    public String address() {
        return "127.0.0.1:" + port;
    }

    /** Its helpers first, while smbd is there to reap them, then smbd. */
    public void stop() throws Exception {
        for (ProcessHandle helper : process.descendants().toArray(ProcessHandle[]::new)) {
            helper.destroy();
            helper.onExit().get(10, TimeUnit.SECONDS);
        }
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
        delete(root);
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
