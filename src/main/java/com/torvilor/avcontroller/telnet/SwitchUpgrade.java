/*
 * Runs a firmware upgrade on a network switch over telnet by reacting to the prompt text the
 * switch prints. connection opens the session and starts a reader thread. That thread buffers
 * input until it ends in a prompt-like suffix, then feeds it to onMessage. onMessage answers each
 * prompt and advances the integer step through login, enable, show version, show bootvar, the TFTP
 * copy, boot selection, saving and reload. Progress text goes into the shared map m under
 * "running" so other threads can poll it. close keeps only the first error code, tears down the
 * streams and completes the future that tryUpgrade returns, so callers wait on that future.
 */
package com.torvilor.avcontroller.telnet;

import com.torvilor.avcontroller.dto.UpgradeInfo;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.commons.net.telnet.TelnetClient;
import org.noear.snack.core.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchUpgrade {
    private static Logger LOG = LoggerFactory.getLogger(SwitchUpgrade.class);

    private TelnetClient telnetClinet = null;
    private InputStream is = null;
    private OutputStream os = null;

    private String switchIp = "";
    private String username = "";
    private String password = "";
    private String slimimage = "";
    private String lastestimage = "";

    private UpgradeResult result = new UpgradeResult();
    private ErrorCode errorCode = null;
    private String currentImage = "image1";
    private String backImage = "image2";
    /**
     * Last progress text. It starts as "login" without being copied into m; only setRunningcommand
     * writes it to the map.
     */
    private String runningcommand = "login";

    public String getRunningcommand() {
        return runningcommand;
    }

    public void setRunningcommand(String command) {
        this.runningcommand = command;
        // m is the map passed to the constructor, so any setRunningcommand call depends on it
        // being non-null.
        m.put("running", command);
    }

    private String model = "";
    private String product = "";
    private String originversion = "";

    private Map m = null;
    private String myip = "";

    private String switchid = "1";

    public TelnetClient getTelnetClinet() {
        return telnetClinet;
    }

    public void setTelnetClinet(TelnetClient telnetClinet) {
        this.telnetClinet = telnetClinet;
    }

    public InputStream getIs() {
        return is;
    }

    public void setIs(InputStream is) {
        this.is = is;
    }

    public OutputStream getOs() {
        return os;
    }

    public void setOs(OutputStream os) {
        this.os = os;
    }

    public String getSwitchIp() {
        return switchIp;
    }

    public void setSwitchIp(String switchIp) {
        this.switchIp = switchIp;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Only stores parameters; nothing connects until tryUpgrade.
     */
    public SwitchUpgrade(String switchIp, String username, String password, String myip, Map m) {
        this.switchIp = switchIp;
        this.username = username;
        this.password = password;
        this.myip = myip;
        this.m = m;
    }

    /**
     * Returns true as soon as the reader thread is started, not when login succeeds. Any exception
     * here closes the session with an unknown-error code and returns false.
     */
    public boolean connection(String ip, int port) {

        try {
            telnetClinet = new TelnetClient();
            telnetClinet.setConnectTimeout(5 * 1000);
            telnetClinet.connect(ip, port);
            is = telnetClinet.getInputStream();
            os = telnetClinet.getOutputStream();
            setRunningcommand("Upgrade ........");
            // Appends each chunk to readmsg and dispatches only when the buffer ends like a
            // prompt, so a line split across two reads is handled whole.
            new Thread(() -> {
                String readmsg = "";
                while (true) {
                    try {
                        readmsg += readTelnetMsg();
                    } catch (IOException e) {
                        // From step 10 on, write memory has been sent and a dropped connection
                        // follows the reload, so it counts as success. Earlier it is an I/O
                        // failure; either way close keeps any code set before.
                        if (step >= 10) {
                            close(ErrorCode.SUCCESS);
                        } else {
                            close(ErrorCode.IO_EXCEPTION);
                        }
                        LOG.info("readTelnetMsg fail  exit");
                        break;
                    }

                    // For example "User:" ends in ':' and is dispatched at once, while a partial
                    // line without one of these endings waits for more input.
                    if ((readmsg.endsWith(":") || readmsg.trim().endsWith("(y/n)") || readmsg.endsWith("#") || readmsg.endsWith(">") || readmsg.endsWith("\r\n"))) {
                        LOG.info("recv: {}", readmsg);
                        // With no waitFor marker, each CRLF-separated line goes to onMessage on
                        // its own. With a marker, the whole buffer is passed as one message once
                        // it contains the marker, so setBootVar sees the full bootvar table.
                        if (StringUtil.isEmpty(waitFor)) {
                            if (!StringUtil.isEmpty(readmsg)) {
                                String[] split = readmsg.split("\r\n");
                                for (String s : split) {
                                    onMessage(s);
                                }
                            }
                            readmsg = "";
                        } else {
                            if (readmsg.contains(waitFor)) {
                                onMessage(readmsg);
                                readmsg = "";
                            }
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }).start();
            return true;
        } catch (Exception e) {
            close(ErrorCode.UNKONOW_ERROR);
            e.printStackTrace();

        }
        return false;

    }

    /**
     * Blocks for up to 1024 bytes and returns them decoded with the platform default charset. End
     * of stream (read gives -1) leaves the loop and throws, which the reader thread treats as the
     * session ending.
     */
    public String readTelnetMsg() throws IOException {
        int len = 0;
        byte[] b = new byte[1024];
        while (len >= 0) {
            len = is.read(b);
            if (len >= 0) {
                String msg = new String(b, 0, len);
                return msg;


            }
        }
        throw new IOException("telnet connection closed by remote");

    }

    /**
     * A write failure closes the session with an I/O code, but the method still returns normally
     * and still pauses 10 ms.
     */
    public void sendTelnetMsg(byte[] b) {
        try {
            os.write(b, 0, b.length);
            os.flush();
        } catch (IOException e) {
            close(ErrorCode.IO_EXCEPTION);
            }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * noenter sends the text without a newline; it is used for single-key y answers to (y/n)
     * prompts.
     */
    public void sendTelnetMsg(String msg, boolean noenter) {
        byte[] b = null;
        if (noenter) {
            b = (msg).getBytes();
        } else {
            b = (msg + "\n").getBytes();
        }
        sendTelnetMsg(b);


    }

    public void sendTelnetMsg(String msg) {
        sendTelnetMsg(msg, false);
    }

    /**
     * Can run several times, from the reader thread, onMessage and the caller. Only the first code
     * is kept, while streams are closed and the future completed on each call; completing a
     * CompletableFuture a second time has no effect.
     */
    public void close(ErrorCode c) {
        LOG.info("try close:{}", c.getEn());
        try {
            if (errorCode == null) {
                errorCode = c;
                result.setErrorCode(errorCode);
                setRunningcommand(errorCode.getEn());
            }
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            telnetClinet.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Records how far the dialog got, for example 11 once the reload prompt was confirmed.
        result.setLaststep(step);
        future.complete(result);
        LOG.info("close final code=====" + errorCode.getEn());
    }


    /**
     * Dialog stage: 0 before login, 1 username sent, 2 password sent, 3 enable sent, 4 show
     * version sent, 41 version or model parsed, 5 bootvar parsed, 6 copy sent, 7 transfer
     * confirmed, 8 transfer started, 9 boot system echoed, 10 write memory sent, 11 reload
     * confirmed.
     */
    int step = 0;

    // Drives the login and upgrade dialog from the prompt text and the current step.
    public synchronized void onMessage(String msg) {
        if (StringUtil.isEmpty(msg) || StringUtil.isEmpty(msg.trim())) return;
        LOG.info("on message: {},   nowstep:{}", msg, step);
        // These two checks only update progress text and sit outside the chain below, so the same
        // line can still match a prompt branch.
        if (msg.contains("File contents are valid. Copying file to flash...")) {
            setRunningcommand("File contents are valid. Copying file to flash...");
        } else if (msg.contains("Attempting to send the STK file to other units in the stack")) {
            setRunningcommand("Attempting to send the STK file to other units in the stack...");
        }
        // A second User: prompt after the username was sent means the login was rejected.
        if (msg.contains("User:")) {


            if (step == 0) {
                LOG.info("send username");
                sendTelnetMsg(username);
                step = 1;
            } else {
                close(ErrorCode.LOGIN_FAIL_USER_ERROR_CODE);
                LOG.info("password error");
            }
        } else if (msg.contains("Password:")) {
            sendTelnetMsg(password);
            step = 2;
        } else if (msg.contains("show bootvar")) {
            setRunningcommand("Get switch version");
            LOG.info("bootvar:{}", msg);
            setBootVar(msg);
            waitFor = "";
            sendTelnetMsg("1");
            step = 5;
        } else if (step == 4 && msg.startsWith("Switch: ")) {
            switchid = msg.replace("Switch: ", "");
        } else if (msg.contains("Software Version.........")) {
            // Splits on runs of two or more dots, so "Software Version.........X" gives split[1]
            // "X" after trimming.
            String[] split = msg.split("\\.{2,100}");
            LOG.info("get version is " + split[1]);
            originversion = split[1].trim();
            result.setOriginVersion(originversion);
            // Both the version and model branches set step 41, so the next # prompt sends show
            // bootvar.
            step = 41;
            LOG.info("get version set step to 41");
        } else if (msg.contains("Machine Model....")) {
            String[] split = msg.split("\\.{2,100}");
            model = split[1].trim();
            // The product derived from the model selects the copy command, and setFirm builds the
            // image URL for this model.
            product = UpgradeCheck.getProduct(model);
            LOG.info("get Model is {}, product is {}", model, product);
            setFirm();
            step = 41;
            LOG.info("get Model set step to 41");
        } else if (msg.contains("Are you sure you want to start? (y/n)")) {
            setRunningcommand("TFTP Code transfer starting...");
            sendTelnetMsg("y", true);
            step = 7;
        } else if (msg.contains("TFTP Code transfer starting")) {
            step = 8;
        } else if (msg.contains("File transfer failed") || msg.contains("File transfer operation failed")) {
            setRunningcommand("File transfer failed");
            close(ErrorCode.M4300_UPGRADE_DOWNLOAD_IMAGE_FAIL);
        } else if (msg.contains("STK file transfer operation successful") || msg.contains("File transfer operation completed successfully")) {
            sendTelnetMsg("boot system " + currentImage);
        } else if (msg.contains("boot system")) {
            step = 9;
        } else if (msg.contains("Would you like to save them now")) {
            sendTelnetMsg("y", true);
        } else if (msg.contains("Configuration Saved!")) {
            sendTelnetMsg("reload");
            LOG.info("send reload ");
        } else if ("y".equalsIgnoreCase(msg) && step == 11) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            close(ErrorCode.SUCCESS);

        } else if (msg.contains("Are you sure you want to reload the stack") || msg.contains("Are you sure you would like to reset the system")) {
            setRunningcommand("Reloading......");
            sendTelnetMsg("y", true);
            // Step 11 lets the echoed y above end the session.
            step=11;
            try {
                Thread.sleep(1000);
                sendTelnetMsg("1");
            } catch (Exception e) {
            }
        } else if (msg.contains(">")) {

            if (step == 2) {
                step = 3;
                LOG.info("send en");
                sendTelnetMsg("en");
            }
        } else if (msg.contains("#")) {
            switch (step) {
                case 3:
                    step = 4;
                    sendTelnetMsg("show version");
                    break;
                case 5:
                    step = 6;
                    String cm = getCopyCommand();
                    sendTelnetMsg(cm);
                    setRunningcommand(cm);
                    LOG.info("send copy ");
                    break;
                case 9:
                    step = 10;
                    sendTelnetMsg("write memory confirm");
                    LOG.info("send write memory confirm ");
                    break;
                case 41:
                    // Buffers the bootvar output until the next # so it reaches onMessage as one
                    // message.
                    waitFor("#");
                    sendTelnetMsg("show bootvar");
                    LOG.info("send show bootvar ");
                    break;
            }
        }

    }

    private void setFirm() {
        slimimage = "tftp://" + myip + "/M4300-v12.0.17.7_NoAgent.stk";
        UpgradeInfo upgrade = UpgradeCheck.getUpgrade(model, "0.0.0", "", "0.0.0", true);
        lastestimage = "tftp://" + myip + upgrade.getPath().replaceAll(".*firmware", "").replaceAll("\\\\", "/");
    }

    /**
     * Scans rows from index length-3 up to index 1, skipping the first line and the last two; with
     * 8 lines it checks indexes 5 down to 1. Runs of spaces are collapsed, column 1 is compared
     * with switchid, and column 4 gives the active image. If no row matches, the defaults
     * image1/image2 stay; a short row throws and closes the session.
     */
    private void setBootVar(String msg) {
        try {
            String[] split = msg.split("\r\n");
            for (int x = 0; x < split.length - 3; x++) {
                String imageline = split[split.length - 3 - x];
                imageline = imageline.replaceAll(" {1,100}", " ");
                String[] split1 = imageline.split(" ");
                if (switchid.equalsIgnoreCase(split1[1])) {
                    currentImage = split1[4];
                    if ("image1".equalsIgnoreCase(currentImage)) {
                        backImage = "image2";
                    } else {
                        backImage = "image1";
                    }
                    return;
                }
            }
        } catch (Exception e) {
            LOG.error("get bootvar error", e);
            close(ErrorCode.M4300_UPGRADE_CAN_NOT_GET_VERSION);
        }

    }

    // When set, input is buffered until this text arrives before it is dispatched.
    private String waitFor = "";

    private void waitFor(String end) {
        waitFor = end;
    }

    /**
     * Both product branches build the same command copying lastestimage into currentImage. Any
     * other product closes the session as unsupported and returns an empty string.
     */
    private String getCopyCommand() {
        String command = "";

        if ("M4300".equalsIgnoreCase(product) || "M4350".equalsIgnoreCase(product)) {
            command = "copy " + lastestimage + " " + currentImage;
        } else if ("M4250L".equalsIgnoreCase(product) ||"M4250H".equalsIgnoreCase(product)) {
            command = "copy " + lastestimage + " " + currentImage;
        } else {
            close(ErrorCode.NOT_SUPPORT);
        }

        return command;
    }

    private String copytoBackCommand() {
        String command = "copy " + currentImage + " " + backImage;
        return command;
    }

    /**
     * Completed only by close; tryUpgrade hands it to the caller.
     */
    private CompletableFuture<UpgradeResult> future = new CompletableFuture();

    public Future<UpgradeResult> tryUpgrade() {
        // If connection fails it has already closed with an unknown-error code, and this second
        // close keeps that code, since only the first is recorded.
        boolean connection = connection(getSwitchIp(), 23);
        if (!connection) {
            close(ErrorCode.IO_EXCEPTION);
        }
        return future;
    }
}
