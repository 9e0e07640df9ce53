/*
 * Checks a download server for newer Windows and macOS installers, downloads the one for the host
 * OS, checks it and launches it. A single-thread scheduler calls checkNeedUpgrade periodically.
 * That call fetches and parses both packages.ini descriptors and stores in fields the host OS,
 * both parsed descriptors, the MD5 sums, the raw ini texts and a map from installer file name to
 * size. downloadLatestEngage, getDownloadingFilePercentage and startEngageUpgrade read that state,
 * so a check must finish before any of them is called. Progress can only be asked for after a
 * download has set the file being written.
 */
package com.torvilor.avcontroller.upgrade;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.config.Global;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;
import com.torvilor.avcontroller.utils.HttpRequest;
import com.torvilor.avcontroller.utils.VersionUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.Solon;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Init;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class UpgradeCheckEngage {
    /**
     * Default installer file-name prefix, used when engage_model_file_name is not configured.
     */
    public static final String NETGEAR_ENGAGE = "Vendor-Engage";
    private static final Logger LOG = LoggerFactory.getLogger(UpgradeCheckEngage.class);

    /**
     * A single worker thread, so scheduled checks never overlap each other.
     */
    private final ScheduledExecutorService upgradeCheckEngageExecutor = Executors.newScheduledThreadPool(1);

    /**
     * Maps an installer file name such as <model>-2.1.0.exe to its size from the descriptor.
     * checkNeedUpgrade only adds entries here, and getDownloadingFilePercentage reads them to
     * compute progress.
     */
    private final Map<String, Long> engageFileNameSizeMap = new HashMap<>();
    private String engageBaseOS;
    private UpgradeDesc onlineDescWin;
    private UpgradeDesc onlineDescMac;
    private boolean isWindowsOS;
    private String httpResponsePackagesIniWin;
    private String httpResponsePackagesIniMac;
    private String md5SumWin;
    private String md5SumMac;
    private String installerFilepath;
    private File downloadingEngageFile;
    private Msg engageUpgradeMessage;
    private String engageModelFileName;

    /**
     * Decides by whether the os.name property contains "windows", ignoring case. Callers treat
     * every other OS as macOS.
     */
    private static boolean isWindows(){
        String osName = System.getProperty("os.name");
        return osName.toLowerCase().contains("windows");
    }

    @Init
    public void init() {
        // The first check runs after 10 seconds, and each later one runs
        // ENGAGE_UPGRADE_CHECK_INTERVAL milliseconds after the previous one finishes. The returned
        // Msg is discarded, so the run only refreshes the fields.
        upgradeCheckEngageExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                LOG.info("UpgradeCheckEngage: Start checking Upgrade For Engage application.....");
                checkNeedUpgrade();
            }
        }, 10 * 1000, Constants.ENGAGE_UPGRADE_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds the URL from a template. The base comes from engage_file_download_url, or a built-in
     * default when that is empty, and is trimmed.
     */
    private String getEngageDownloadUrl(String engageBaseOS, String fileName) {
        String engageFileDownloadUrl = Solon.cfg().getProperty("engage_file_download_url");
        if (StringUtil.isEmpty(engageFileDownloadUrl)) {
            engageFileDownloadUrl = "https://firmware-updates.example";
        }
        engageFileDownloadUrl = engageFileDownloadUrl.trim();
        // For example, base B, OS engage-mac, version type T and file X-2.1.0.dmg give
        // B/engage-mac/T/X-2.1.0.dmg.
        return "{engage_file_download_url}/{os}/{type}/{file_name}"
                .replace("{engage_file_download_url}", engageFileDownloadUrl)
                .replace("{os}", engageBaseOS)
                .replace("{type}", Global.getEngageUpgradeVersionType())
                .replace("{file_name}", fileName);
    }

    /**
     * Returns an "up to date" message, a data map with a win and/or mac entry, or
     * ENGAGE_UPGRADE_CHECK_FAILED. It also replaces the shared fields that the download and launch
     * methods read.
     */
    public Msg checkNeedUpgrade() {
        engageUpgradeMessage = new Msg();

        isWindowsOS = isWindows();

        // Both OS descriptors are always checked. The host OS only decides which results
        // downloadLatestEngage uses later.
        engageBaseOS = isWindowsOS ? "engage-win" : "engage-mac";

        String engagePackageIniDownloadUrlWin = getEngageDownloadUrl("engage-win", Constants.FW_DESC_FILENAME);
        String engagePackageIniDownloadUrlMac = getEngageDownloadUrl("engage-mac", Constants.FW_DESC_FILENAME);
        httpResponsePackagesIniWin = HttpRequest.sendGet(engagePackageIniDownloadUrlWin, null);
        httpResponsePackagesIniMac = HttpRequest.sendGet(engagePackageIniDownloadUrlMac, null);
        LOG.info("UpgradeCheckEngage: engageBaseOS {}, httpResponsePackagesIniWin {}, engagePackageIniDownloadUrlWin {}",
                engageBaseOS, httpResponsePackagesIniWin, engagePackageIniDownloadUrlWin);
        LOG.info("UpgradeCheckEngage: engageBaseOS {}, httpResponsePackagesIniMac {}, engagePackageIniDownloadUrlMac {}",
                engageBaseOS, httpResponsePackagesIniMac, engagePackageIniDownloadUrlMac);
        // Both descriptors must be non-empty. If either request returns nothing, the check fails
        // and the descriptors from the previous round are kept.
        if (!StringUtil.isEmpty(httpResponsePackagesIniWin) && !StringUtil.isEmpty(httpResponsePackagesIniMac)) {
            Properties packagesIniPropertiesWin = new Properties();
            Properties packagesIniPropertiesMac = new Properties();
            // Reset so that a failed parse in this round cannot leave the previous round's
            // descriptor in place.
            onlineDescWin = null;
            onlineDescMac = null;
            boolean isUpgradeNeededWin = false; //default; exe file
            boolean isLockOnWin = false;
            boolean isUpgradeNeededMac = false; //default; dmg file
            boolean isLockOnMac = false;
            try(InputStream inputStreamWin = new ByteArrayInputStream(httpResponsePackagesIniWin.getBytes(StandardCharsets.UTF_8))) {
                packagesIniPropertiesWin.load(inputStreamWin);
                onlineDescWin = UpgradeDesc.fromEngagePackagesIni(packagesIniPropertiesWin);
                // A descriptor that fails to parse, or has lock set to "on", means no upgrade for
                // that OS. Otherwise VersionUtils compares Constants.VERSION with the online
                // version.
                if (onlineDescWin == null || "on".equalsIgnoreCase(onlineDescWin.getLock())) {
                    isLockOnWin = true;
                    isUpgradeNeededWin = false;
                    LOG.error("UpgradeCheckEngage: onlineDesc parse error or lock.");

                } else if (VersionUtils.isEngageNeedUpgrade(Constants.VERSION, onlineDescWin.getVersion())) {
                    isUpgradeNeededWin = true;
                    // The sum is saved only when an upgrade is needed. The downloaded file is
                    // later compared against it.
                    md5SumWin = onlineDescWin.getMd5sum().trim();
                }
            } catch (IOException e) {
                LOG.error("UpgradeCheckEngage: IOException:{}", e.getLocalizedMessage());
                // The failure code is set, but the method goes on, so the message can still carry
                // data for the other OS.
                engageUpgradeMessage.setRespCode(ErrorCode.ENGAGE_UPGRADE_CHECK_FAILED);
            }

            try(InputStream inputStreamMac = new ByteArrayInputStream(httpResponsePackagesIniMac.getBytes(StandardCharsets.UTF_8))) {
                packagesIniPropertiesMac.load(inputStreamMac);
                onlineDescMac = UpgradeDesc.fromEngagePackagesIni(packagesIniPropertiesMac);
                if (onlineDescMac == null || "on".equalsIgnoreCase(onlineDescMac.getLock())) {
                    isLockOnMac = true;
                    isUpgradeNeededMac = false;
                    LOG.error("UpgradeCheckEngage: onlineDesc parse error or lock.");

                } else if (VersionUtils.isEngageNeedUpgrade(Constants.VERSION, onlineDescMac.getVersion())) {
                    isUpgradeNeededMac = true;
                    md5SumMac = onlineDescMac.getMd5sum().trim();
                }
            } catch (IOException e) {
                LOG.error("UpgradeCheckEngage: IOException:{}", e.getLocalizedMessage());
                engageUpgradeMessage.setRespCode(ErrorCode.ENGAGE_UPGRADE_CHECK_FAILED);
            }

            // Uses the same default-and-trim rule as getEngageDownloadUrl. The value is sent to
            // the client as engUrl.
            String engageFileDownloadUrl = Solon.cfg().getProperty("engage_file_download_url");
            if (StringUtil.isEmpty(engageFileDownloadUrl)) {
                engageFileDownloadUrl = "https://firmware-updates.example";
            }
            engageFileDownloadUrl = engageFileDownloadUrl.trim();

            engageModelFileName = Solon.cfg().getProperty("engage_model_file_name");
            if (StringUtil.isEmpty(engageModelFileName)) {
                engageModelFileName = NETGEAR_ENGAGE;
            }
            engageModelFileName = engageModelFileName.trim();

            Map<String, Object> engageUpgradeDataWin = new HashMap<>();
            // Filled whenever the descriptor parsed, even if it is locked or not newer. The file
            // name is <model>-<version>.exe, for example the default prefix plus "-2.1.0.exe".
            if (onlineDescWin != null) {
                engageUpgradeDataWin.put("model", engageModelFileName);
                engageUpgradeDataWin.put("currentVersion", Constants.VERSION);
                engageUpgradeDataWin.put("newVersion", onlineDescWin != null ? onlineDescWin.getVersion() : "Not Available");
                engageUpgradeDataWin.put("size", onlineDescWin != null ? onlineDescWin.getSize() : "0");
                engageUpgradeDataWin.put("type", Global.getEngageUpgradeVersionType());
                engageUpgradeDataWin.put("engUrl", engageFileDownloadUrl);
                engageUpgradeDataWin.put("fileName", engageModelFileName + "-" + onlineDescWin.getVersion().trim() + ".exe");
                // Registers the expected size under the same file name the client will later pass
                // for progress queries.
                engageFileNameSizeMap.put(engageModelFileName + "-" + onlineDescWin.getVersion().trim() + ".exe", onlineDescWin.getSize());
            }

            Map<String, Object> engageUpgradeDataMac = new HashMap<>();
            if (onlineDescMac != null) {
                engageUpgradeDataMac.put("model", engageModelFileName);
                engageUpgradeDataMac.put("currentVersion", Constants.VERSION);
                engageUpgradeDataMac.put("newVersion", onlineDescMac != null ? onlineDescMac.getVersion() : "Not Available");
                engageUpgradeDataMac.put("size", onlineDescMac != null ? onlineDescMac.getSize() : "0");
                engageUpgradeDataMac.put("type", Global.getEngageUpgradeVersionType());
                engageUpgradeDataMac.put("engUrl", engageFileDownloadUrl);
                engageUpgradeDataMac.put("fileName", engageModelFileName + "-" + onlineDescMac.getVersion().trim() + ".dmg");
                engageFileNameSizeMap.put(engageModelFileName + "-" + onlineDescMac.getVersion().trim() + ".dmg", onlineDescMac.getSize());
            }

            Map<String, Object> map = new HashMap<>();
            // When neither OS needs an upgrade, the per-OS maps are not returned at all.
            if (!isUpgradeNeededWin && !isUpgradeNeededMac) {
                engageUpgradeMessage.put("message", "Engage Application is up to date");
                engageUpgradeMessage.put("engageUpgrade", false);
                return engageUpgradeMessage;
            } else {
                // An entry's engageUpgrade is true only when the installer URL actually exists.
                // The top-level message is set when at least one OS has an installer available.
                if (isUpgradeNeededWin) {
                    if (!isLockOnWin) {
                        /**
                         * Check file existence.
                         */
                        if (!HttpRequest.isFileExists(getEngageDownloadUrl("engage-win", (String) engageUpgradeDataWin.get("fileName")))) {
                            LOG.error("UpgradeCheckEngage: Engage Application installer file is not available in the path {}",
                                    getEngageDownloadUrl("engage-win", (String) engageUpgradeDataWin.get("fileName")));
                            engageUpgradeDataWin.put("message", "Engage Application installer file is not available");
                            engageUpgradeDataWin.put("engageUpgrade", false);
                        } else {
                            engageUpgradeDataWin.put("engageUpgrade", true);
                            map.put("message", "A new version of Engage is available!");
                        }
                    } else {
                        engageUpgradeDataWin.put("engageUpgrade", false);
                    }
                    map.put("win", engageUpgradeDataWin);
                }

                if (isUpgradeNeededMac) {
                    if (!isLockOnMac) {
                        /**
                         * Check file existence.
                         */
                        if (!HttpRequest.isFileExists(getEngageDownloadUrl("engage-mac", (String) engageUpgradeDataMac.get("fileName")))) {
                            LOG.error("UpgradeCheckEngage: Engage Application installer file is not available in the path {}",
                                    getEngageDownloadUrl("engage-mac", (String) engageUpgradeDataMac.get("fileName")));
                            engageUpgradeDataMac.put("message", "Engage Application installer file is not available");
                            engageUpgradeDataMac.put("engageUpgrade", false);
                        } else {
                            engageUpgradeDataMac.put("engageUpgrade", true);
                            map.put("message", "A new version of Engage is available!");
                        }
                    } else {
                        engageUpgradeDataMac.put("engageUpgrade", false);
                    }
                    map.put("mac", engageUpgradeDataMac);
                }
                engageUpgradeMessage.put("data", map);
                return engageUpgradeMessage;
            }
        }
        // Reached only when a descriptor response was empty. A new Msg is returned, and the
        // engageUpgradeMessage field keeps the instance created at the start of this call.
        LOG.error("UpgradeCheckEngage: check upgrade for engageBaseOS : {} is failed due to empty http get response", engageBaseOS);
        Msg msg = new Msg();
        msg.setRespCode(ErrorCode.ENGAGE_UPGRADE_CHECK_FAILED);
        return msg;
    }

    /**
     * Uses the host OS, descriptor and MD5 sum recorded by the last checkNeedUpgrade. The response
     * code stays unset on success, and filename is echoed in every case except the early returns.
     */
    public Msg downloadLatestEngage(String downloadType, String fileName) {
        LOG.debug("UpgradeCheckEngage downloadLatestEngage {},{}", downloadType, fileName);
        Msg msg = new Msg();
        try {
            // The space check uses the host OS descriptor's size, which requires a check to have
            // parsed that descriptor.
            if (!checkSpaceAvailable(isWindowsOS ? onlineDescWin : onlineDescMac)) {
                msg.setRespCode(ErrorCode.ENGAGE_SPACE_UNAVAILABLE);
                return msg;
            }

            String directoryPath = "site/upgrade/" + engageBaseOS + "/" + Global.getEngageUpgradeVersionType() + "/";

            // Canonical paths resolve ".." and links, so the name must resolve to a direct or
            // nested child of the upgrade directory. For example, "../x.exe" resolves outside it
            // and is rejected, as is an empty name that resolves to the directory itself.
            File upgradeDirectory = new File(directoryPath).getCanonicalFile();
            File installerFile = new File(upgradeDirectory, fileName.trim()).getCanonicalFile();
            if (!installerFile.toPath().startsWith(upgradeDirectory.toPath()) || installerFile.equals(upgradeDirectory)) {
                LOG.error("UpgradeCheckEngage: Invalid installer fileName {}", fileName);
                msg.setRespCode(ErrorCode.ENGAGE_UPGRADE_FAILED);
                return msg;
            }

            // The directory is wiped and recreated, which removes any earlier installer and
            // packages.ini before the new download.
            FileUtils.delete(directoryPath);
            FileUtils.createNewDirectory(directoryPath);

            installerFilepath = "site/upgrade/" + engageBaseOS + "/" + Global.getEngageUpgradeVersionType() + "/" + fileName.trim();

            // Set before the download starts so that getDownloadingFilePercentage can poll the
            // growing file.
            downloadingEngageFile = new File(installerFilepath);

            String engageDownloadUrl = getEngageDownloadUrl(engageBaseOS, fileName.trim());
            LOG.debug("UpgradeCheckEngage: Trying to download engageBaseOS {}  engageDownloadUrl {}", engageBaseOS, engageDownloadUrl);
            HttpRequest.downloadNet(engageDownloadUrl, installerFilepath);
            String fileMD5 = FileUtils.getFileMD5(installerFilepath);
            // Compared ignoring case. If no sum was recorded (no newer version was seen),
            // equalsIgnoreCase(null) is false, so the file is deleted and the download fails. On a
            // match, the descriptor text is saved next to the installer.
            if (fileMD5.equalsIgnoreCase(isWindowsOS ? md5SumWin : md5SumMac)) {
                FileUtils.writeText("site/upgrade/" + engageBaseOS + "/" + Global.getEngageUpgradeVersionType() + "/packages.ini",
                        (isWindowsOS ? httpResponsePackagesIniWin : httpResponsePackagesIniMac), false);
                LOG.info("UpgradeCheckEngage: New Engage download {}  finished, md5sum matches", engageBaseOS);
            } else {
                FileUtils.delete(installerFilepath);
                msg.setRespCode(ErrorCode.ENGAGE_UPGRADE_FAILED);
                LOG.error("UpgradeCheckEngage: md5sum {} of downloaded file, does not match with packages.ini: {} delete:{}",
                        fileMD5,(isWindowsOS ? md5SumWin : md5SumMac),installerFilepath);
            }
        } catch (IOException e) {
            LOG.error("UpgradeCheckEngage: New Engage download  {} failed  {}", engageBaseOS, e.getLocalizedMessage());
            msg.setRespCode(ErrorCode.ENGAGE_UPGRADE_FAILED);
        }
        msg.put("filename", fileName);
        return msg;
    }

    /**
     * Divides the current size of downloadingEngageFile by the size recorded for fileName. This
     * requires a check to have recorded that name and a download to have set the file.
     */
    public Msg getDownloadingFilePercentage(String fileName) {
        LOG.info("UpgradeCheckEngage getDownloadingFilePercentage {}", fileName);
        Msg msg = new Msg();
        long totalFileSize = engageFileNameSizeMap.get(fileName);
        long downloadingFileSize = downloadingEngageFile.length();
        // The float division keeps the fraction, and the cast truncates it. For example, 5,000,000
        // of 20,000,000 bytes gives 25, and 99.9% gives 99.
        int percentageOfDownload = (int) (((float) downloadingFileSize / totalFileSize) * 100);
        Map<String, Integer> map = new HashMap<>();
        map.put("progress", percentageOfDownload);
        msg.put("data", map);
        LOG.debug("UpgradeCheckEngage: Trying to getDownloadingFilePercentage {} ", percentageOfDownload);
        return msg;
    }

    /**
     * Builds the path from engageBaseOS of the last check but re-reads the OS before choosing how
     * to launch. It launches the installer and then kills the running application.
     */
    public void startEngageUpgrade(String fileName) throws IOException {
        LOG.info("UpgradeCheckEngage: Trying to start Engage Upgrade with fileName {} ", fileName);
        // the file name ends up in a command line, so only plain file names are accepted
        if (fileName != null && !fileName.matches("[\\w.\\- ]+")) {
            LOG.error("UpgradeCheckEngage: Invalid installer fileName {}", fileName);
            return;
        }
        installerFilepath = "site/upgrade/" + engageBaseOS + "/" + Global.getEngageUpgradeVersionType() + "/" + fileName;
        downloadingEngageFile = new File(installerFilepath);
        isWindowsOS = isWindows();

        LOG.debug("UpgradeCheckEngage: Trying to download engageBaseOS {}  downloadingEngageFile {}", engageBaseOS, downloadingEngageFile);
        if (isWindowsOS) {
            String filePath = downloadingEngageFile.getAbsolutePath();
            // Replaces each space with a quoted space. For example, C:\My Dir\a.exe becomes C:\My"
            // "Dir\a.exe, which cmd reads as one argument.
            filePath = filePath.replace(" ", "\" \"");
            LOG.info("UpgradeCheckEngage: Trying to Kill and start engage in path {}, fileName {} and filepath {}", downloadingEngageFile.getAbsolutePath(), fileName, filePath);
            // "start" launches the installer detached, then taskkill forcibly ends the process
            // named Engage.exe and its child processes.
            Runtime.getRuntime().exec("cmd.exe /c start " + filePath + " & start taskkill /T /F /im Engage.exe ");
        } else {
            // Each command is passed as an argument array, so the path is handed over without
            // shell parsing. open launches the disk image, and killall ends processes by name.
            Runtime.getRuntime().exec(new String[]{"open", downloadingEngageFile.getPath()});
            Runtime.getRuntime().exec(new String[]{"killall", "Engage"});
        }
    }

    public boolean checkSpaceAvailable(UpgradeDesc onlineUpgradeDesc) {
        // Compares the free space on the filesystem root with the descriptor size and needs
        // strictly more. For example, 500 MB free against 200 MB is true, and equal sizes give
        // false.
        long size = new File("/").getFreeSpace();
        return size > onlineUpgradeDesc.getSize();
    }

    /**
     * Runs a full check synchronously on the caller's thread and stores its result, so the call
     * includes the time of the network requests.
     */
    public Msg getUpgradeMessage() {
        engageUpgradeMessage = checkNeedUpgrade();
        if (null == engageUpgradeMessage) {
            LOG.warn("Engage upgrade check is in progress");
        }
        return engageUpgradeMessage;
    }
}
