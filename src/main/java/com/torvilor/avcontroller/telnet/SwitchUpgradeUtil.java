/*
 * Starts switch firmware upgrades in the background and lets callers poll their progress by id.
 * The upgrade entry method checks that the TFTP server is running and registers a Msg holding a
 * progress map under a random UUID. It then starts doUpgrade on a new thread. doUpgrade runs a
 * SwitchUpgrade, waits on its future with a timeout, polls until the switch accepts telnet again
 * and sets the final response code. getUpgradeResult reads the Msg by id and, during the transfer
 * stage, fills in download figures from the TFTP server's read-request state.
 */
package com.torvilor.avcontroller.telnet;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.tftp.TFTPServer;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.InteAddressUtil;
import com.torvilor.exceptions.FlowException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.net.telnet.TelnetClient;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SwitchUpgradeUtil {
    private static Logger LOG = LoggerFactory.getLogger(SwitchUpgradeUtil.class);
    /**
     * Static, so shared by every instance. Keyed by the id handed to the caller; worker threads
     * change the values while pollers read them.
     */
    private static Map<String, Msg> upgradeTask = new ConcurrentHashMap<>();
    @Inject
    DiscoveryService discoveryService;
    DeviceService deviceService;

    /**
     * An unknown id yields a new Msg with an unknown-error code rather than null.
     */
    public Msg getUpgradeResult(String id) {
        Msg msg = upgradeTask.get(id);
        if (msg == null) {
            msg = new Msg();
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        } else {

            try {
                Map m = (Map) msg.get("upgrade");
                // While the transfer stage is shown, the running text is replaced and the TFTP
                // counters are copied in. The replacement text also matches this check, so later
                // polls keep refreshing the figures.
                if (m.get("running").toString().contains("TFTP Code transfer starting") || m.get("running").toString().contains("Downloading Firmware")) {
                    try {
                        String command = "Downloading Firmware ";
                        m.put("running", command);
                        m.put("downloading", true);
                        // If more bytes were counted than the file size, rate is capped at 100 and
                        // downsize at the file size. For example, down 1100 of a 1000-byte file
                        // gives rate 100 and downsize 1000; rate 100 from the counter also forces
                        // downsize to the full size.
                        long rate = ((TFTPServer.rrq.getDown() > TFTPServer.rrq.getFilesize()) ? 100:TFTPServer.rrq.getDownrate());
                        LOG.debug("SwitchUpgradeUtil getUpgradeResult rate {}",rate);
                        m.put("rate", rate);
                        m.put("filesize", TFTPServer.rrq.getFilesize());
                        long downsize = (TFTPServer.rrq.getDown() > TFTPServer.rrq.getFilesize()) ? TFTPServer.rrq.getFilesize() : TFTPServer.rrq.getDown();
                        LOG.debug("SwitchUpgradeUtil getUpgradeResult downsize {}",downsize);
                        if(rate == 100){
                            downsize = TFTPServer.rrq.getFilesize();
                        }
                        m.put("downsize", downsize);
                        m.put("fileName", TFTPServer.rrq.getFileName());
                        LOG.debug("SwitchUpgradeUtil getUpgradeResult m map data {}", ONode.stringify(m));
                    } catch (Exception e) {
                        LOG.debug("SwitchUpgradeUtil getUpgradeResult Exception Error", e);
                    }
                }
            } catch (Exception e) {
                LOG.debug("SwitchUpgradeUtil getUpgradeResult Exception Error", e);
            }

        }
        return msg;
    }

    /**
     * Returns the task id at once while the upgrade runs on another thread. If no local address
     * toward ip is found, the id is still returned, with the Msg marked as an I/O error and no
     * thread started. Otherwise the device's upgrade status is set to 1 first.
     */
    public String upgradeM4300(String sn, String ip, String username, String password, String model, String version) throws FlowException {
        LOG.debug("SwitchUpgradeUtil upgradeM4300 {},{},{},{},{}", sn, ip, username, model, version);
        if (!TFTPServer.tftpserverrun) {
            throw new FlowException(ErrorCode.TFTP_ERROR);
        }
        new InitPassUtil().trySetPassword(ip, username, password, model);
        Msg msg = new Msg();
        msg.setRespCode(ErrorCode.M4300_UPGRADE_DOING);
        Map m = new HashMap();
        msg.put("upgrade", m);
        String id = UUID.randomUUID().toString();
        upgradeTask.put(id, msg);

        String myip = InteAddressUtil.getMyIp(ip);
        if (StringUtil.isEmpty(myip)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
            LOG.info("get myip error");
            return id;
        }
        discoveryService.changeUpgradeStatus(sn, 1);
        new Thread(() -> doUpgrade(ip, username, password, msg, m, myip, sn)).start();

        return id;
    }

    /**
     * On timeout or interruption close completes the future, so the 1 ms get below normally
     * returns a result.
     */
    private void doUpgrade(String ip, String username, String password, Msg msg, Map m, String myip, String sn) {
        SwitchUpgrade switchUpgrade = new SwitchUpgrade(ip, username, password, myip, m);

        m.put("status", "executing");
        UpgradeResult upgradeResult = null;
        Future<UpgradeResult> upgradeResultFuture = switchUpgrade.tryUpgrade();
        try {
            upgradeResultFuture.get(Constants.M4300_UPGRADE_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            LOG.info("timeout ....");
            switchUpgrade.close(ErrorCode.TIMEOUT);
        } catch (InterruptedException e) {
            switchUpgrade.close(ErrorCode.UNKONOW_ERROR);
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
            switchUpgrade.close(ErrorCode.UNKONOW_ERROR);
        }
        try {
            upgradeResult = upgradeResultFuture.get(1, TimeUnit.MILLISECONDS);
            LOG.info("upgrade finish:{}  {}", upgradeResult.getErrorCode().getCode(), upgradeResult.getErrorCode().getEn());
            // Code 0 is success. When isNeedUpgradeAgain is set and the switch comes back, the
            // method calls itself with the same Msg and map, starting a new session. Otherwise it
            // waits for the switch and reports success or out of contact.
            if (upgradeResult.getErrorCode().getCode() == 0) {
                if (upgradeResult.isNeedUpgradeAgain() == false) {
                    m.put("status", "upgrade done");
                    m.put("laststep", upgradeResult.getLaststep());
                    m.put("running","Updating device firmware ....");
                    msg.setRespCode(ErrorCode.M4300_UPGRADE_WAIT_ONLINE);
                    boolean b = checkIfSwitchOnline(ip, sn);
                    if (!b) {
                        discoveryService.changeUpgradeStatus(sn, 0);
                        msg.setRespCode(ErrorCode.M4300_UPGRADE_OUT_OF_CONSACT);
                        m.put("status", "out of contact ");
                    } else {
                        msg.setRespCode(ErrorCode.SUCCESS);
                    }

                } else {
                    msg.setRespCode(ErrorCode.M4300_UPGRADE_WAIT_ONLINE);
                    m.put("status", "wait upgrade again");
                    switchUpgrade.setRunningcommand("Waitting for device reload...");
                    boolean b = checkIfSwitchOnline(ip, sn);
                    if (!b) {
                        m.put("status", "out of contact ");
                        discoveryService.changeUpgradeStatus(sn, 0);
                        msg.setRespCode(ErrorCode.M4300_UPGRADE_OUT_OF_CONSACT);
                    } else {
                        doUpgrade(ip, username, password, msg, m, myip, sn);
                    }
                }
            } else {
                discoveryService.changeUpgradeStatus(sn, 0);
                m.put("status", "upgrade fail");
                msg.setRespCode(upgradeResult.getErrorCode());
            }
        } catch (Exception e) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            discoveryService.changeUpgradeStatus(sn, 0);
        }
    }

    /**
     * Every 5 seconds, looks up the device by serial number and tries a 3 second telnet connect,
     * following any address change reported by discovery. Returns true on the first successful
     * connect. Returns false once an attempt fails after the wait timeout has passed.
     */
    private boolean checkIfSwitchOnline(String ip, String sn) {
        long statr = System.currentTimeMillis();
        boolean ipchanged = false;

        while (true) {
            try {
                LOG.info("{} wait for online", ip);
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            TelnetClient telnetClinet = new TelnetClient();

            try {
                DiscoveryDevices discoveryDeviceBySn = discoveryService.getDiscoveryDeviceBySn(sn);
                // A missing discovery record counts as online.
                if (null == discoveryDeviceBySn) return true;
                if (ip.equalsIgnoreCase(discoveryDeviceBySn.getIpAddress()) == false) {
                    ip = discoveryDeviceBySn.getIpAddress();
                    ipchanged = true;
                }
                telnetClinet.setConnectTimeout(3000);
                telnetClinet.connect(ip, 23);
                try {
                    telnetClinet.disconnect();
                } catch (IOException e) {
                    LOG.debug("SwitchUpgradeUtil checkIfSwitchOnline disconnect error", e);
                }
                return true;
            } catch (IOException e) {
                if (System.currentTimeMillis() - statr > Constants.M4300_UPGRADE_WATI_ONLINE_TIMEOUT) {
                    return false;

                }
            }

        }
    }

    /**
     * Manual run that starts an upgrade and logs the polled result every 10 seconds.
     */
    public static void main(String[] args) throws Exception {
        SwitchUpgradeUtil switchUpgradeUtil = new SwitchUpgradeUtil();
        String id = switchUpgradeUtil.upgradeM4300("", "192.168.8.101", "admin", "password", "M4300", "12.0.17.6");
        new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Msg upgradeResult = switchUpgradeUtil.getUpgradeResult(id);
                LOG.info("get upgrade res:{}", upgradeResult);

            }

        }).start();
    }
}
