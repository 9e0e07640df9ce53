/*
 * Runs one firmware upgrade for a single device on its own thread: it uploads an image file over
 * HTTPS on port 4443, then drives the device-specific update calls and records progress in the
 * upgrade_task_detail table. run() picks one of three paths from the device type. For AP or
 * Router, the upload response alone decides the outcome. For Smartswitch, it reads the active
 * partition, starts the update on the other one and polls status until it settles. For every other
 * type, it may first apply a telnet step and then starts an update with a fixed image label. The
 * shared taskDesc holds status, rate and result text, and is changed by run(), a progress-ticking
 * thread and delayed scheduler tasks; each change reaches the database only through
 * updateTaskDetail().
 */
package com.torvilor.avcontroller.switchupgrade;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.TmpDevice;
import com.torvilor.avcontroller.dto.UpgradeDto;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.telnet.TelnetUtil;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implemented as Runnable so each device upgrade can be handed to a thread or executor; every
 * instance carries exactly one task row in taskDesc.
 */
public class UploadImage implements Runnable {

    /**
     * Task row that updateTaskDetail writes back whole; the progress thread, run() and scheduled
     * tasks all mutate it without locking, so the last writer wins for rate, status and result.
     */
    UpgradeTaskDetail taskDesc;
    private long filesize = 0;

    /**
     * Sent as the "session" header on switch calls, and as the "Security" header on AP and Router
     * uploads.
     */
    private String token = "";

    private String deviceType = "";

    /**
     * Used only by AP and Router uploads, as the lhttpdsid cookie value; stays empty when the
     * five-argument constructor is used.
     */
    private String sessionID = "";

    /**
     * Placed in the multipart filename for AP, Router and Smartswitch uploads; other device types
     * send a fixed filename text instead.
     */
    private String fileName = "";

    /**
     * Static and taken from Config.db1 when the class is initialised, so every instance writes
     * through the same database context.
     */
    static DbContext db1 = Config.db1;

    /**
     * Last fwUpgradeStatus status read on the Smartswitch path; it is only logged in run's finally
     * block and stays null on other paths.
     */
    String smartSwitchStatus;

    DiscoveryService discoveryService;

    private static Logger LOG = LoggerFactory.getLogger(UploadImage.class);


    /**
     * Leaves sessionID empty, so an AP or Router upload from this instance sends the cookie
     * "lhttpdsid=" with no value.
     */
    public UploadImage(UpgradeTaskDetail taskDesc, String token, String deviceType, String fileName,DiscoveryService discoveryService) {
        this.taskDesc = taskDesc;
        this.token = token;
        this.deviceType = deviceType;
        this.fileName = fileName;
        this.discoveryService = discoveryService;
    }



    /**
     * Full form, needed when an AP or Router upload must carry the device session cookie in
     * addition to the token.
     */
    public UploadImage(UpgradeTaskDetail taskDesc, String token, String deviceType, String sessionID, String fileName,DiscoveryService discoveryService) {
        this.taskDesc = taskDesc;
        this.token = token;
        this.deviceType = deviceType;
        this.sessionID = sessionID;
        this.fileName = fileName;
        this.discoveryService = discoveryService;
    }

    /**
     * Leaves taskDesc and discoveryService null; run() dereferences taskDesc before its try block,
     * so taskDesc must be assigned before such an instance is run.
     */
    public UploadImage() {}


    /**
     * Persists the whole taskDesc entity and, once the in-memory status reaches 8 or more, tells
     * discoveryService to reset the device's upgrade status to 0. SQLException is printed and
     * swallowed so callers such as the progress thread keep going.
     */
    private void updateTaskDetail() {
        try {
            // The status < 8 guard means a row already stored at 8 or higher is never overwritten:
            // such an update matches zero rows and raises no error.
            db1.table("upgrade_task_detail").setEntity(taskDesc).whereEq("id", taskDesc.getId()).andLt("status", 8).update();
            LOG.info("updateTaskDetail :{}",taskDesc);
            // This check reads the in-memory status, so it fires even when the guarded update
            // above matched no row.
            if(taskDesc.getStatus() >= 8){
                discoveryService.changeUpgradeStatus(taskDesc.getSerial(),0);
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }

    }

    @Override
    public void run() {

        // Holds the raw upload response, which only the AP/Router branch parses.
        String s = "";
        LOG.info("upgrade image  begin {} ", taskDesc.getSerial());
        try {

            File f = new File(taskDesc.getImagePath());
            if(!f.exists()){
                taskDesc.setFail();
                taskDesc.setRes("File not exists");
                updateTaskDetail();
            }
            // The length is read even when the existence check above has already recorded a
            // failure.
            filesize = f.length();
            // Status 1 with rate 5 is set before the progress thread starts, so its first tick
            // builds on 5.
            taskDesc.setStatus(1);
            taskDesc.setRate(5);
            taskDesc.setUpdateTime(System.currentTimeMillis());
            LOG.info("upgrade image  begin upload {} ", taskDesc.getSerial());
            // Fake progress ticker: up to 13 ticks five seconds apart, about 65 s. Each tick adds
            // 3 while rate is below 30, otherwise 5, and stops once rate reaches 100. With no
            // other writes, 5 becomes 32 after nine ticks (29 is still below 30) and 52 after all
            // 13. An interrupt is only printed and the loop continues.
            new Thread(()->{
                for (int i = 0; i < 13; i++){
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(taskDesc.getRate() >= 100){
                        i =  20;
                        break;
                    }
                    var step = 5;
                    if(taskDesc.getRate() < 30){
                        step = 3;
                    }
                    taskDesc.setRate(taskDesc.getRate() + step);
                    updateTaskDetail();
                }

            }).start();

            // First database write of the run, storing status 1 and rate 5 before any network
            // call.
            updateTaskDetail();

            // Stays an empty Msg unless a Smartswitch or generic update call replaces it; its
            // respMsg supplies failure text in several branches below.
            Msg fwupdate = new Msg();
            if(deviceType.equalsIgnoreCase("AP") || deviceType.equalsIgnoreCase("Router")){
                // One-thread scheduler for the delayed failure writes; shutdown() right after
                // scheduling still lets an already-scheduled delayed task run, because that is the
                // default ScheduledThreadPoolExecutor policy.
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                LOG.info("Upgrade AP image.");
                // AP and Router take their result from the upload response itself; no separate
                // update call is made.
                s = uploadImageFile();
                LOG.info("upgrade image res {}", s);
                ONode ss = ONode.load(s);
                LOG.info("status {} ",ss.get("response").get("respCode"));
                // A respCode that is neither 0 nor null routes on fwUpgradeErrorCode. Code 9
                // records "9" with rate 100 but does not call setFail. Codes 3 and 4 record the
                // code and fail 10 s later. Any other code removes the temp entry and fails at
                // once.
                if(!ss.get("response").get("respCode").equals(0) && !ss.get("response").get("respCode").equals(null)){
                    if (ss.get("fwUpgradeErrorCode").equals(9)){
                        taskDesc.setRes("9");
                        taskDesc.setRate(100);
                        taskDesc.setUpdateTime(System.currentTimeMillis());
                    }
                    else if(ss.get("fwUpgradeErrorCode").equals(3)){
                        taskDesc.setRes("3");
                        // The finally block writes taskDesc before this task runs, so the row
                        // first shows the code with status still unchanged; this task then writes
                        // the failure itself 10 s later.
                        scheduler.schedule(() -> {
                            try {
                                DiscoveryUtil.removeTmpPas(taskDesc.getSerial());
                            } catch (Exception e) {
                                LOG.error("removeTmpPas error ",e);
                            }
                            taskDesc.setFail();
                            updateTaskDetail();
                        }, 10, TimeUnit.SECONDS);
                        scheduler.shutdown();
                    }
                    else if(ss.get("fwUpgradeErrorCode").equals(4)){
                        taskDesc.setRes("4");
                        scheduler.schedule(() -> {
                            try {
                                DiscoveryUtil.removeTmpPas(taskDesc.getSerial());
                            } catch (Exception e) {
                                LOG.error("removeTmpPas",e);
                            }
                            taskDesc.setFail();
                            updateTaskDetail();
                        }, 10, TimeUnit.SECONDS);
                        scheduler.shutdown();
                    }
                    else{
                        LOG.info("coming fail");
                        try {
                            DiscoveryUtil.removeTmpPas(taskDesc.getSerial());
                        } catch (Exception e) {
                            LOG.error("removeTmpPas",e);
                        }
                        taskDesc.setFail();
                    }
                } else {
                    // AP/Router success stores status 3, while both switch paths store status 2 on
                    // success.
                    taskDesc.setRes("update finish");
                    taskDesc.setRate(100);
                    taskDesc.setStatus(3);
                }

            }else if(taskDesc.getDevice_type() != null && taskDesc.getDevice_type().equalsIgnoreCase("Smartswitch") || deviceType.equalsIgnoreCase("Smartswitch")){
                // The image info reply is only logged and does not affect the flow.
                Msg imginfo = imageInfo(taskDesc.getIp(), token);
                LOG.info("upgrade Smartswitch image imageInfo:{}", imginfo);

                s = uploadImageFile();
                LOG.info("upgrade Smartswitch image res {}", s);

                // Rate jumps to 30 after the upload, so later progress ticks add 5 from there.
                taskDesc.setRate(30);
                updateTaskDetail();
                LOG.debug("upgrade Smartswitch image  begin fwupdate {} ", taskDesc.getSerial());
                long st = System.currentTimeMillis();
                // The target partition is the one not currently active: an active partition of 0
                // gives 1, and any other value gives 2. For example, a device reporting partition
                // 1 is updated on image label 2.
                Msg parMsg = getPartition();
                var imgPartition = 2;
                if(parMsg.getResp().getRespCode() == 0){
                    var existPartition = Integer.parseInt(parMsg.get("currentPartition").toString());
                    LOG.debug("upgrade Smartswitch existPartition : {} ",existPartition);
                    if(existPartition == 0){
                        imgPartition = 1;
                    }
                    LOG.info("upgrade Smartswitch existPartition : {}, imgPartition: {} " ,existPartition,imgPartition);
                    fwupdate = smartSFwupdate(taskDesc.getIp(), token,imgPartition);
                    LOG.info("upgrade Smartswitch fwupdate {} ", ONode.stringify(fwupdate));
                    LOG.debug("upgrade Smartswitch image  end fwupdate {}  cost:{}", taskDesc.getSerial(), System.currentTimeMillis() - st);
                    // Only a zero respCode from the start call leads to polling; fwUpdateSSwitch
                    // blocks until the device reports a settled status.
                    if(fwupdate.getResp().getRespCode() == 0){
                        String fwStatus = "";
                        Msg ms = fwUpdateSSwitch();
                        LOG.info("smartFwSchedule_run ms:{}",ONode.stringify(ms));
                        if(ms.getResp().getRespCode() == 0){
                            // fwUpdateSSwitch stores fwUpgradeStatus as a Map, so the cast holds
                            // when respCode is 0.
                            fwStatus = String.valueOf(((Map) ms.get("fwUpgradeStatus")).get("status"));
                            LOG.info("smartFwSchedule_run fwStatus:{}",fwStatus);
                            // On success the temp device entry for this serial and IP, if present,
                            // is tagged with the task id.
                            if(fwStatus.equalsIgnoreCase("success")){
                                taskDesc.setRes("update finish");
                                taskDesc.setRate(100);
                                taskDesc.setStatus(2);
                                taskDesc.setUpdateTime(System.currentTimeMillis());
                                TmpDevice tmpPas = DiscoveryUtil.getTmpPas(taskDesc.getSerial(), taskDesc.getIp());
                                if(tmpPas != null){
                                    DiscoveryUtil.getTmpPas(taskDesc.getSerial(), taskDesc.getIp()).setTaskId(taskDesc.getTaskId());
                                }
                            } else if (fwStatus.equalsIgnoreCase("fail")) {
                                // The failure text comes from the start call's response, not from
                                // the polled status.
                                taskDesc.setRes(fwupdate.getResp().getRespMsg());
                                taskDesc.setFail();
                            }
                            LOG.debug("smartFwSchedule_run :: fwStatus:{}, taskDesc:{}",fwStatus, ONode.stringify(taskDesc));
                            // A final status other than success or fail leaves status and result
                            // as they were before the poll.
                            smartSwitchStatus = fwStatus;
                        }else {
                            taskDesc.setRes(fwupdate.getResp().getRespMsg());
                            taskDesc.setFail();
                        }

                    }else {
                        taskDesc.setRes(fwupdate.getResp().getRespMsg());
                        taskDesc.setFail();
                    }
                }else {
                    taskDesc.setRes(fwupdate.getResp().getRespMsg());
                    taskDesc.setFail();
                }

            }else {

                // As on the Smartswitch path, the image info reply is only logged.
                Msg imginfo = imageInfo(taskDesc.getIp(), token);
                LOG.info("upgrade image imageInfo: {}", imginfo);

                // Workaround
                // 1st create an UpgradeDto instance manually
                UpgradeDto upgradeDto = new UpgradeDto();
                // Copies the task's connection and identity fields into a DTO for the eligibility
                // check and the telnet step. The pre-upgrade version is taken from originVersion,
                // and the user is fixed to admin.
                upgradeDto.setIp(taskDesc.getIp());
                upgradeDto.setSerial(taskDesc.getSerial());
                upgradeDto.setPsd(taskDesc.getPsd());
                upgradeDto.setModel(taskDesc.getModel());
                upgradeDto.setVersion(taskDesc.getOriginVersion());
                upgradeDto.setUser("admin");
                // 2nd check if the device is eligible for the workaround
                // and if so apply the workaround.
                var skipWorkaround = true;
                // Only eligible devices go through telnet. If telnet returns false, the result
                // becomes "10", the task fails after a 20 s delay, and skipWorkaround turns false
                // so no upload or update is attempted.
                if (isEligibleForWorkaround(upgradeDto)) {
                    var result = TelnetUtil.applyWorkaroundViaTelnet(upgradeDto);
                    if (!result) {
                        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                        taskDesc.setRes("10");
                        LOG.info("setting here");
                        scheduler.schedule(() -> {
                            try {
                                DiscoveryUtil.removeTmpPas(taskDesc.getSerial());
                            } catch (Exception e) {
                                LOG.error("removeTmpPas error ",e);
                            }
                            taskDesc.setFail();
                            updateTaskDetail();
                        }, 20, TimeUnit.SECONDS);
                        scheduler.shutdown();
                        skipWorkaround = false;
                    }
                }

                // 3rd after applying the workaround(s) continue with the update process
                if (skipWorkaround) {
                    // Reached when the device was not eligible or telnet succeeded; the upload
                    // result is only logged and the outcome rests on the fwupdate call.
                    s = uploadImageFile();
                    LOG.info("upgrade image res {}", s);
                    taskDesc.setRate(30);
                    updateTaskDetail();
                    LOG.debug("upgrade image begin fwupdate {} ", taskDesc.getSerial());
                    long st = System.currentTimeMillis();
                    // fwupdate always sends image label 1, unlike the Smartswitch path, which
                    // chooses the label from the partition.
                    fwupdate = fwupdate(taskDesc.getIp(), token);
                    LOG.debug("upgrade image end fwupdate {} cost: {}", taskDesc.getSerial(), System.currentTimeMillis() - st);

                    if (fwupdate.getResp().getRespCode() == 0) {
                        taskDesc.setRes("update finish");
                        taskDesc.setRate(100);
                        taskDesc.setStatus(2);
                        taskDesc.setUpdateTime(System.currentTimeMillis());
                    } else {
                        taskDesc.setRes(fwupdate.getResp().getRespMsg());
                        taskDesc.setFail();
                    }
                }
            }

        } catch (Exception e) {
            // Any exception escaping the branches records its message, fails the task and removes
            // the temp device entry; removal errors are only logged.
            taskDesc.setRes(e.getLocalizedMessage());
            taskDesc.setFail();
            LOG.error("upgrade image error", e);
            try {
                DiscoveryUtil.removeTmpPas(taskDesc.getSerial());
            } catch (Exception es) {
                LOG.error("removeTmpPas ",es);
            }
        } finally {
            LOG.debug("smartFwSchedule-finally : {} ", smartSwitchStatus);
            // Writes the final state once on every path; the delayed branches write again when
            // their scheduled task fires.
            updateTaskDetail();
        }

    }

    /**
     * Starts a firmware update with rebootNow false and image label 1, then parses the reply's
     * "resp" object into Resp. Any exception, including timeouts or an unparsable reply, yields a
     * Msg carrying only UNKONOW_ERROR.
     */
    public Msg fwupdate(String ip, String token) {

        String message = "";
        Msg msg = new Msg();
        try {

            LOG.debug("upgrade image  fwupdate {} ", ip);
            URL url = new URL("https://" + ip + ":4443/api/v1/device_fw_update");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", token);
            conn.setConnectTimeout(1000);
            // Connect timeout is 1 s; the read timeout comes from
            // Constants.UPGRADE_REQUEST_READ_TIMEOUT.
            conn.setReadTimeout(Constants.UPGRADE_REQUEST_READ_TIMEOUT);
            String body = "{\n" +
                    "     \"deviceFirmwareUpdate\":\n" +
                    "     {\n" +
                    "         \"rebootNow\": false,\n" +
                    "         \"imageLabel\":1\n" +
                    "     }\n" +
                    "}";

            conn.connect();

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

            writer.write(body);
            writer.flush();
            writer.close();

            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[2048];
            StringBuffer sb = new StringBuffer();
            int length = 0;
            // Reads the whole body in 2048-byte chunks decoded as UTF-8, then passes it through
            // StreamUtil.filterCode before JSON parsing.
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("UploadImage-fwupdate  {} res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
            ONode load = ONode.load(message);
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
        } catch (Exception e) {
            LOG.error("fwupdate  error:", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }


    /**
     * Fetches image info from the device and returns only the parsed "resp"; failures give
     * UNKONOW_ERROR, the same way fwupdate does.
     */
    public Msg imageInfo(String ip, String token) {

        String message = "";
        Msg msg = new Msg();
        try {

            LOG.debug("upgrade image  imageInfo {} ", ip);
            URL url = new URL("https://" + ip + ":4443/api/v1/imageInfo");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", token);
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(Constants.UPGRADE_REQUEST_READ_TIMEOUT);

            conn.connect();

            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[2048];
            StringBuffer sb = new StringBuffer();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("imageInfo  {} res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
            ONode load = ONode.load(message);
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
        } catch (Exception e) {
            LOG.error("imageInfo  error:", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }


    /**
     * Posts the image file as a single multipart/form-data part named "file". It returns the
     * response body on HTTP 200, an empty string for any other code, and null when any Exception
     * or Throwable occurs, because both are caught here.
     */
    public String uploadImageFile() throws Exception {

        InputStream in = null;
        DataOutputStream outStream = null;
        String url = "";

        try {
            // A random UUID as boundary makes it unlikely that the marker appears inside the
            // binary image.
            String BOUNDARY = UUID.randomUUID().toString();
            String PREFIX = "--";
            String LINEND = "\r\n";
            String MULTIPART_FROM_DATA = "multipart/form-data";
            String CHARSET = "UTF-8";

            // AP and Router upload to /api/v2/firmwareUpgrade; every other type uploads to
            // /api/v1/device_fw_upload on the same host and port.
            if (deviceType.equalsIgnoreCase("AP") || deviceType.equalsIgnoreCase("Router")) {
                url = "https://{switchip}:4443";
                url = url.replace("{switchip}", taskDesc.getIp());
                url += "/api/v2/firmwareUpgrade";
            } else {
                url = "https://{switchip}:4443";
                url = url.replace("{switchip}", taskDesc.getIp());
                url += "/api/v1/device_fw_upload";
            }

            URL uri = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
            LOG.debug("upgrade image  uploadImageFile {}  {}", taskDesc.getIp(), 2);
            conn.setConnectTimeout(2000);
            // Connect timeout is 2 s and read timeout three minutes, since the device may take a
            // while to answer after receiving a large image.
            conn.setReadTimeout(3 * 60 * 1000);
            // Chunked streaming with the default chunk size sends the body as it is written, so
            // HttpURLConnection does not buffer the whole image in memory first.
            conn.setChunkedStreamingMode(0);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // AP and Router authenticate with both a session cookie and the Security header;
            // switches use only the session header.
            if (deviceType.equalsIgnoreCase("AP") || deviceType.equalsIgnoreCase("Router")) {
                conn.setRequestProperty("Cookie", "lhttpdsid=" + sessionID);
                conn.setRequestProperty("Security", token);
            } else {
                conn.setRequestProperty("session", token);
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Charsert", "UTF-8");
            conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);

            // request
            outStream = new DataOutputStream(conn.getOutputStream());
            StringBuilder sb1 = new StringBuilder();
            sb1.append(PREFIX);
            sb1.append(BOUNDARY);
            sb1.append(LINEND);

            // Disposition and content type differ per device type: AP wraps the filename in an
            // extra pair of quotes and declares a tar; Router and Smartswitch send the filename as
            // an octet stream; any other type sends the literal text shown plus a charset.
            if (deviceType.equalsIgnoreCase("AP"))
                sb1.append("Content-Disposition: form-data;name=\"file\"; filename=\"\"" + fileName + "\"\"" + LINEND);
            else if(deviceType.equalsIgnoreCase("Router"))
                sb1.append("Content-Disposition: form-data;name=\"file\"; filename=\"" + fileName + "\"" + LINEND);
            else if (deviceType.equalsIgnoreCase("Smartswitch"))
                sb1.append("Content-Disposition: form-data;name=\"file\"; filename=\"" + fileName + "\"" + LINEND);
            else
                sb1.append("Content-Disposition: form-data;name=\"file\"; filename=\"\"+ test.txt + \"\"" + LINEND);

            if(deviceType.equalsIgnoreCase("AP"))
                sb1.append("Content-Type: application/x-tar" + LINEND);
            else if(deviceType.equalsIgnoreCase("Router"))
                sb1.append("Content-Type: application/octet-stream" + LINEND);
            else if(deviceType.equalsIgnoreCase("Smartswitch"))
                sb1.append("Content-Type: application/octet-stream" + LINEND);
            else
                sb1.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINEND);

            sb1.append(LINEND);
            // The part header uses the platform default charset; for ASCII header text this gives
            // the same bytes as UTF-8.
            outStream.write(sb1.toString().getBytes());

            // file send
            InputStream is = new FileInputStream(new File(taskDesc.getImagePath()));
            byte[] buffer = new byte[1024];
            long sended = 0;
            int len = 0;
            var lastrate = 0;
            // Copies the file in 1 KB blocks straight into the request stream.
            while ((len = is.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
                sended += len;
            }
            is.close();
            outStream.write(LINEND.getBytes());
            // Closes the multipart body as CRLF, then "--" + boundary + "--" + CRLF, which marks
            // the end of the last part.
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
            //end
            outStream.write(end_data);
            outStream.flush();
            //response
            int res = conn.getResponseCode();
            StringBuilder sb2 = null;
            if (res == 200) {
                in = conn.getInputStream();
                int ch;
                sb2 = new StringBuilder();
                // Appends each byte as one char, so only single-byte text in the reply comes
                // through unchanged.
                while ((ch = in.read()) != -1) {
                    sb2.append((char) ch);
                }
            }
            LOG.debug("upgrade image  uploadImageFile {}  {}", taskDesc.getIp(), 6);
            LOG.info("upgrade image  uploadImageFile sb2.toString : {}", sb2 != null ? sb2.toString() : null);

            return sb2 == null ? "" : sb2.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            // Closes the response and request streams; close failures are ignored so they cannot
            // replace the method's return value.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Polls the update status every 10 s until a zero respCode arrives with a status that is
     * non-empty and not "uploading", then returns that Msg. There is no cap on attempts, so the
     * caller blocks for as long as the device keeps reporting uploading or keeps failing. The same
     * Msg is reused across attempts, and each successful poll overwrites resp and fwUpgradeStatus.
     */
    public Msg fwUpdateSSwitch() {

        String message = "";
        Msg msg = new Msg();
        Boolean success = false;

        while(!success) {
            try {
                LOG.debug("fwUpdateSSwitch : {} ", taskDesc.getIp());
                URL url = new URL("https://" + taskDesc.getIp() + ":4443/api/v1/device_fw_update_status");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("session", token);
                // A connect timeout of 36,000,000 ms is ten hours.
                conn.setConnectTimeout(36000000);
                conn.setReadTimeout(Constants.UPGRADE_REQUEST_READ_TIMEOUT);

                conn.connect();

                InputStream inputStream = conn.getInputStream();
                byte[] data = new byte[2048];
                StringBuffer sb = new StringBuffer();
                int length = 0;
                while ((length = inputStream.read(data)) != -1) {
                    String s = new String(data, 0, length, Charset.forName("utf-8"));
                    sb.append(s);
                }
                message = StreamUtil.filterCode(sb.toString());
                LOG.info("fwUpdateSSwitch res:{}", message);
                inputStream.close();
                conn.disconnect();
                ONode load = ONode.load(message);
                msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
                msg.put("fwUpgradeStatus",ONode.deserialize(load.get("fwUpgradeStatus").getString(), Map.class));
            } catch (Exception e) {
                LOG.error("fwUpdateSSwitch  error:", e);
                // A failed attempt only changes the response code, so the loop condition below is
                // false and another attempt follows after the sleep.
                msg.setRespCode(ErrorCode.FIRMWARE_UPGRADE_FAILED);
            }
            LOG.info("fwUpdateSSwitch Msg res:{}", ONode.stringify(msg));
            if(msg.getResp().getRespCode() == 0){
                // String.valueOf turns a missing status key into "null", which is non-empty and
                // not "uploading", so it also ends the loop.
                String fwStatus = String.valueOf(((Map) msg.get("fwUpgradeStatus")).get("status"));
                LOG.debug("fwUpdateSSwitch Msg fwStatus:{}",fwStatus);
                if(!fwStatus.isEmpty() && !fwStatus.equalsIgnoreCase("uploading")) {
                    LOG.debug("fwUpdateSSwitch Msg Return:: fwStatus:{}, msg:{}", fwStatus, ONode.stringify(msg));
                    success = true;
                }
            }
            try {
                // The sleep runs after every attempt, including the one that ends the loop, so a
                // settled status is returned 10 s after it is read.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        LOG.info("fwUpdateSSwitch Msg Return:{}", ONode.stringify(msg));
        return msg;
    }

    /**
     * Reads the device's active firmware partition from current.active.partition and stores it
     * under "currentPartition", where run() parses it as an int. Any exception gives
     * FIRMWARE_UPGRADE_FAILED, and run() then skips the update.
     */
    public Msg getPartition() {

        String message = "";
        Msg msg = new Msg();
        Boolean success = false;

        try {
            LOG.debug("getPartition : {} ", taskDesc.getIp());
            URL url = new URL("https://" + taskDesc.getIp() + ":4443/api/v1/device_fw_partion");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", token);
            conn.setConnectTimeout(36000000);
            conn.setReadTimeout(Constants.UPGRADE_REQUEST_READ_TIMEOUT);

            conn.connect();

            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[2048];
            StringBuffer sb = new StringBuffer();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.debug("getPartition res:{}",ONode.stringify(message));
            inputStream.close();
            conn.disconnect();
            ONode load = ONode.load(message);
            LOG.debug("getPartition load:{}",ONode.stringify(load));
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));

            msg.put("currentPartition", ONode.deserialize( load.get("current").get("active").get("partition").getString(), Map.class));
            LOG.debug("getPartition msg:{}",ONode.stringify(msg));
        } catch (Exception e) {
            LOG.error("getPartition  error:", e);
            msg.setRespCode(ErrorCode.FIRMWARE_UPGRADE_FAILED);
        }
        LOG.debug("getPartition Msg res:{}", ONode.stringify(msg));
        int partition;
        // The value is parsed again here only for logging; the returned Msg is unchanged.
        if(msg.getResp().getRespCode() == 0){
            partition = Integer.parseInt(msg.get("currentPartition").toString());
            LOG.debug("getPartition Msg partition:{}",partition);
        }
        LOG.debug("getPartition Msg Return:{}", ONode.stringify(msg));
        return msg;
    }

    /**
     * Activates a firmware image with a POST body such as {"activate":{"image":2}} for activeImg
     * 2. An empty reply, including one left empty by any exception, gives IO_EXCEPTION; otherwise
     * the "resp" object becomes the result.
     */
    public Msg setPartition(int activeImg) {

        LOG.debug("setPartition activeImg:{}",activeImg);
         String message = "";

          try {
              URL url = new URL("https://" + taskDesc.getIp() + ":4443/api/v1/device_fw_activate");
              HttpURLConnection conn = (HttpURLConnection) url.openConnection();
              conn.setRequestMethod("POST");
              conn.setDoInput(true);
              conn.setDoOutput(true);
              conn.setUseCaches(false);
              conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
              conn.setRequestProperty("session", token);
              conn.setConnectTimeout(1000);
              conn.setReadTimeout(Constants.UPGRADE_REQUEST_READ_TIMEOUT);
              String body = "{\"activate\":{\"image\":"+activeImg+"}}";
              OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

              LOG.debug("setPartition body:{}",body);
              writer.write(body);
              writer.flush();
              writer.close();
              InputStream inputStream = conn.getInputStream();
              // Uses a larger 20 KB read buffer than the other calls; the reply is still decoded
              // as UTF-8 and filtered the same way.
              byte[] data = new byte[20480];
              StringBuilder sb = new StringBuilder();
              int length = 0;
              while ((length = inputStream.read(data)) != -1) {
                  String s = new String(data, 0, length, Charset.forName("utf-8"));
                  sb.append(s);
              }
              message = StreamUtil.filterCode(sb.toString());
              LOG.debug("setPartition message :{}", message);
              inputStream.close();
              conn.disconnect();

          } catch (Exception e) {
              LOG.error("setPartition Exception error:", e);
          }
          Msg msg = new Msg();
          if (StringUtil.isEmpty(message)) {
              msg.setRespCode(ErrorCode.IO_EXCEPTION);
          } else {
              ONode load = ONode.load(message);
              msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
          }

          LOG.info("setPartition msg :{}",msg);
          return msg;
      }


    /**
     * Same request as fwupdate except that the image label is the partition chosen in run(), for
     * example 1 when partition 0 is active. Failures give FIRMWARE_UPGRADE_FAILED rather than
     * UNKONOW_ERROR.
     */
    public Msg smartSFwupdate(String ip, String token , int partition) {

        String message = "";
        Msg msg = new Msg();
        try {

            LOG.debug("upgrade image  smartSFwupdate {} ", ip);
            URL url = new URL("https://" + ip + ":4443/api/v1/device_fw_update");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", token);
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(Constants.UPGRADE_REQUEST_READ_TIMEOUT);
            String body = "{\n" +
                    "     \"deviceFirmwareUpdate\":\n" +
                    "     {\n" +
                    "         \"rebootNow\": false,\n" +
                    "         \"imageLabel\":"+partition+"\n" +
                    "     }\n" +
                    "}";

            conn.connect();

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

            writer.write(body);
            writer.flush();
            writer.close();

            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[2048];
            StringBuffer sb = new StringBuffer();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("UploadImage-smartSFwupdate  {} res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
            ONode load = ONode.load(message);
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
        } catch (Exception e) {
            LOG.error("smartSFwupdate  error:", e);
            msg.setRespCode(ErrorCode.FIRMWARE_UPGRADE_FAILED);
        }
        return msg;
    }

    /**
     * Checks whether the device's model, serial number and firmware version
     * qualify for the telnet workaround.
     * @param d Instance of UpgradeDto class
     * @return eligibility for workaround
     */
    public boolean isEligibleForWorkaround(UpgradeDto d) {
        if (d.getModel() == null || d.getSerial() == null) {
            return false;
        }
        var version = d.getVersion().trim();
        var model = d.getModel().trim().toUpperCase();
        var serialNumber = d.getSerial().trim().toUpperCase();
        return Constants.ALLOWED_MODELS.contains(model)
                && serialNumber.length() == 13
                && serialNumber.charAt(4) == '4'
                && Constants.ALLOWED_MONTHS.contains(serialNumber.charAt(5))
                && ("14.0.2.23".equals(version) || "14.0.2.26".equals(version));
    }

}
