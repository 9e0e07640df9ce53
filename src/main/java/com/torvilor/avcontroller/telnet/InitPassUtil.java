package com.torvilor.avcontroller.telnet;

import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.FlowException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitPassUtil {

    private static Logger LOG = LoggerFactory.getLogger(InitPassUtil.class);
    private InputStream is = null;
    private OutputStream os = null;
    private TelnetClient telnetClinet = null;

    private final String COMMAND_NEW_PASS = "New password:";
    private final String COMMAND_LOGIN_SUCCESS = ">";
    private final String COMMAND_LOGIN_FAILED = "Login failed";
    private final String COMMAND_LOGIN_LOCK = "locked out because";
    private final String COMMAND_RE_NEW_PASS = "Re-enter new password:";
    private final String COMMAND_ASK_USER = "User:";


    public boolean trySetPassword(String ip, String username, String password, String model) {
        LOG.info("test log trySetPassword {}     {}", ip, model);
        boolean is4350 = false;
        if (model.contains("4350")) {
            is4350 = true;
        }
        telnetClinet = new TelnetClient();
        LOG.info("trySetPassword " + ip + "is4350:" + is4350);
        try {
            telnetClinet = new TelnetClient();
            telnetClinet.setConnectTimeout(2000);
            telnetClinet.connect(ip, 23);
            telnetClinet.setSoTimeout(10000);
            is = telnetClinet.getInputStream();
            os = telnetClinet.getOutputStream();
            readUntil(COMMAND_ASK_USER);
            sendTelnetMsg(username);
            readUntil("Password:");
            sendTelnetMsg("");
            String r = readUntil(COMMAND_LOGIN_LOCK, COMMAND_ASK_USER, COMMAND_NEW_PASS);
            if (COMMAND_ASK_USER.equalsIgnoreCase(r)) {

                LOG.info("trySetPassword " + ip + " is not empty pass");
                return true;

            }

            if (COMMAND_NEW_PASS.equalsIgnoreCase(r)) {
                LOG.info("trySetPassword " + ip + " is  empty pass");
                if (is4350) {
                    sendpass2(password);
                } else {
                    sendpass(password);
                }

                LOG.info("trySetPassword " + ip + "  resend pass");
                readUntil(COMMAND_RE_NEW_PASS);
                if (is4350) {
                    sendpass2(password);
                } else {
                    sendpass(password);
                }

                LOG.info("trySetPassword " + ip + " is  empty pass end");
                readUntil("Log in again using the new password.");
                return true;
            }
            if (COMMAND_LOGIN_LOCK.equalsIgnoreCase(r)) {
                return false;
            }
        } catch (Exception e) {
        } finally {
            close();
        }
        LOG.info("trySetPassword " + ip + " end");
        return true;
    }

    public boolean checkSameAsSitePass(String ip, String username, String password) throws FlowException {
        telnetClinet = new TelnetClient();
        LOG.info("checkSameAsSitePass " + ip);
        LOG.debug("InitPassUtil checkSameAsSitePass {},{}", ip, username);


        try {
            telnetClinet = new TelnetClient();
            telnetClinet.setConnectTimeout(2000);
            telnetClinet.connect(ip, 23);
            telnetClinet.setSoTimeout(10000);
            is = telnetClinet.getInputStream();
            os = telnetClinet.getOutputStream();
            readUntil(COMMAND_ASK_USER);
            sendTelnetMsg(username);
            readUntil("Password:");
            sendTelnetMsg(password);
            String r = readUntil(COMMAND_LOGIN_FAILED, COMMAND_LOGIN_LOCK,COMMAND_ASK_USER, COMMAND_LOGIN_SUCCESS);
            //User
            if (COMMAND_ASK_USER.equalsIgnoreCase(r)) {
                LOG.info("login failed {} , password is wrong",ip);
                LOG.debug("login failed {} , password is wrong",ip);
                return false;
            }
            if (COMMAND_LOGIN_SUCCESS.equalsIgnoreCase(r)) {
                LOG.info("login success {} , password is right",ip);
                LOG.debug("login success {} , password is right",ip);
                return true;

            }
            //Login failed
            if (COMMAND_LOGIN_FAILED.equalsIgnoreCase(r)) {
                return false;

            }
            if (COMMAND_LOGIN_LOCK.equalsIgnoreCase(r)) {
                throw new FlowException(ErrorCode.USER_LOCKED);

            }
        } catch (FlowException e) {
            LOG.debug("InitPassUtil checkSameAsSitePass FlowException Error",e);
            throw e;
        } catch (Exception e) {
            LOG.debug("InitPassUtil checkSameAsSitePass Exception Error",e);
            return false;
        } finally {
            close();
        }
        return false;
    }
    public boolean checkDefaultPass(String ip) throws FlowException {
        telnetClinet = new TelnetClient();
        LOG.info("checkDefaultPass " + ip);
        LOG.debug("InitPassUtil checkDefaultPass "+ip);

        try {
            telnetClinet = new TelnetClient();
            telnetClinet.setConnectTimeout(2000);
            telnetClinet.connect(ip, 23);
            telnetClinet.setSoTimeout(10000);
            is = telnetClinet.getInputStream();
            os = telnetClinet.getOutputStream();
            readUntil(COMMAND_ASK_USER);
            sendTelnetMsg("admin");
            readUntil("Password:");
            sendTelnetMsg("");
            String r = readUntil(COMMAND_LOGIN_LOCK, COMMAND_ASK_USER, COMMAND_NEW_PASS);
            //User
            if (COMMAND_ASK_USER.equalsIgnoreCase(r)) {
                LOG.info("login failed {} , empty password is wrong",ip);
                LOG.debug("login failed {} , empty password is wrong",ip);
                return false;
            }
            if (COMMAND_NEW_PASS.equalsIgnoreCase(r)) {

                LOG.info("login success {} ,empty password is right",ip);
                LOG.debug("login success {} ,empty password is right",ip);
                return true;

            }
            if (COMMAND_LOGIN_LOCK.equalsIgnoreCase(r)) {
                throw new FlowException(ErrorCode.USER_LOCKED);

            }
        } catch (FlowException e) {
            LOG.debug("InitPassUtil checkDefaultPass FlowException Error",e);
            throw e;
        } catch (Exception e) {
            LOG.debug("InitPassUtil checkDefaultPass FlowException Error",e);
            return false;
        } finally {
            close();
        }
        return false;
    }

    private void close() {
        try {
            is.close();
        } catch (Exception e) {
        }
        try {
            os.close();
        } catch (Exception e) {
        }

    }

    public void sendTelnetMsg(String msg) {
        byte[] b = (msg + "\n").getBytes();
        try {
            os.write(b, 0, b.length);
            os.flush();
        } catch (IOException e) {
            close();
        }
    }

    public void sendpass2(String msg) {
        msg = msg.length() == 64 ? msg : msg + "\r\n";
        for (char c : msg.toCharArray()) {
            try {
                os.write(c);
                os.flush();
            } catch (IOException e) {
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
        }


    }

    public void sendpass(String msg) {
        msg = msg.length() == 64 ? msg : msg + "\r";
        for (char c : msg.toCharArray()) {
            try {
                os.write(c);
                os.flush();
            } catch (IOException e) {
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
        }


    }

    private String readUntil(String... pattern) {


        StringBuilder sb = new StringBuilder();
        try {
            List<String> patterns = new ArrayList<>();
            patterns.addAll(Arrays.asList(pattern));
            List<Character> lastChars = new ArrayList<>();
            for (String s : pattern) {
                lastChars.add(s.charAt(s.length() - 1));
            }

            // stop when the remote side closes the stream
            for (int read = is.read(); read != -1; read = is.read()) {
                char ch = (char) read;
                sb.append(ch);
                if (lastChars.contains(ch)) {
                    for (String s : patterns) {
                        if (sb.toString().endsWith(s)) {
                            LOG.info("readUntil {}", sb.toString());
                            return s;
                        }
                    }
                }

            }
        } catch (Exception e) {
            LOG.error(e.getLocalizedMessage());

            LOG.info("readUntil error  {}", sb.toString());

            close();
        }
        return null;
    }

}
