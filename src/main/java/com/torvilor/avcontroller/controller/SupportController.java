/*
 * Builds a downloadable support bundle for one site and reports how far the build has got. The
 * POST handler checks its option flags and collects the requested inputs: controller logs, a
 * tech-support file from each active selected device (gathered through a shared listener),
 * uploaded topology screenshots and a site configuration export. It then zips them under site/ and
 * returns the zip's name. Progress percentages go into a short-lived cache under the single key
 * "progress", which the GET handler polls. The POST handler is synchronized, so builds run one at
 * a time and the listener and global timeout are reset at the start of each one.
 */
package com.torvilor.avcontroller.controller;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SupportService;
import com.torvilor.avcontroller.service.impl.SupportListenerImpl;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;
import com.torvilor.exceptions.ParamException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.noear.snack.ONode;
import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.noear.solon.core.handle.Context;
import org.noear.solon.core.handle.UploadedFile;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Controller
@Mapping("/ac/api/v1/support")
public class SupportController extends BaseController {

    /**
     * Gives the ten-digit month, day, two-digit year, hour and minute stamp that ends the zip file
     * name.
     */
    public final static String MONTH_DAY_YEAR_HOUR_MINUTE = "MMddyyHHmm";
    public static final String ENGAGE_TECH_SUPPORT_FILE_PREFIX = "Engage_TechSupport_Site-";
    public static final String ENGAGE_TECH_SUPPORT_FILE_SUFFIX = ".zip";
    private final static Logger LOG = LoggerFactory.getLogger(SupportController.class);
    /**
     * Holds only the key "progress" and is shared by both handlers. An entry expires five minutes
     * after its last write, after which getProgress reports 0.
     */
    private final Cache<String, Integer> downloadFileProgressCache = CacheBuilder.newBuilder()
            .expireAfterWrite(5L, TimeUnit.MINUTES)
            .recordStats()
            .build();
    /**
     * Used only to query the device table for the selected serials that are active.
     */
    DbContext db1 = Config.db1;
    @Inject
    SupportService supportService;
    @Inject
    SiteService siteService;
    @Inject
    SiteController siteController;
    /**
     * Shared across requests: it counts pending device downloads and collects the tech-support
     * file names the devices return, so downloadFiles resets it before each fetch.
     */
    @Inject
    SupportListenerImpl supportListener;

    /**
     * Progress advances 0, 10, 15, 25, 30 and then jumps to 95 once the zip is written. The
     * remaining percentage is never set here.
     */
    @Post
    @Mapping(value = "/downloadfiles", multipart = true)
    public synchronized Msg downloadFiles(Long siteId, String[] serial, String username,
                             UploadedFile fileTree, Context ctx,
                             Boolean iscontrollerlogfile, Boolean issiteconfigurationfile,
                             Boolean istopologyscreenshots, String sitepassword, UploadedFile pdfFile) {
        Msg downloadFilesMsg = new Msg();
        int progress = 0;
        downloadFileProgressCache.put("progress", progress);
        LOG.info("http request rec:/ac/api/v1/support/downloadfiles siteId:{}, serial:{}, fileTree:{}, pdfFile:{}", siteId, serial, fileTree, Objects.requireNonNullElse(pdfFile, "null"));
        // Stays null if a parameter check fails, so the finally block then has nothing to delete.
        List<String> listOfTemporaryFiles = null;
        // This is the timeout when no device is fetched. The isAp branch below overwrites it only when the
        // serial list is non-empty and its first element is not the literal "[]".
        Constants.TECH_SUPPORT_DOWNLOAD_ALL_TIMEOUT = 10 * 1000;
        try {
            FileUtils.mkdirs("site");
            // Each check throws ParamException with its error code, which the catch below returns
            // as the response.
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(serial, ErrorCode.DEVICE_SN_IS_REQUIRED);
            checkObjectParamNull(iscontrollerlogfile, ErrorCode.CONTROLLER_LOG_OPTION_REQUIRED);
            checkObjectParamNull(issiteconfigurationfile, ErrorCode.SITE_CONFIGURATION_OPTION_REQUIRED);
            checkObjectParamNull(istopologyscreenshots, ErrorCode.TOPOLOGY_SCREENSHOTS_OPTION_REQUIRED);
            List<String> listOfTechSupportFileNames = new ArrayList<>();
            List<String> listOfFileNames = new ArrayList<>();
            listOfTemporaryFiles = new ArrayList<>();
            // Log files are added only to the zip list and not to the temporary list, so they are
            // not deleted afterwards.
            if (iscontrollerlogfile) {
                listOfFileNames.addAll(supportService.getAllFileNamesInFolder("logs/"));
            }
            progress = progress + 10;
            downloadFileProgressCache.put("progress", progress);
            long startTime = System.currentTimeMillis();
            // Counts the raw array elements, before the "[]" check below, and sets how many device
            // downloads the listener waits for.
            int noOfDevices = serial.length;
            supportListener.initializeNoOfDownloadDevicesPending(noOfDevices);
            supportListener.clearListOfTechSupportFileName();
            List<String> serialList = Arrays.asList(serial);
            // A first element of "[]" is treated as no selection, so no device is queried and the
            // 10-second default timeout is kept.
            if (serialList.size() > 0 && !serialList.get(0).toString().equals("[]")) {
                // Serials that are unknown or whose status is not 1 are silently left out of the
                // fetch.
                List<Device> activeDevices = this.db1.table("device").whereIn("serial", serialList).andEq("status", 1).orderBy("serial").selectList("*", Device.class);
                boolean isAp = false;
                if (activeDevices != null && (!activeDevices.isEmpty())) {
                    for (Device eachDevice : activeDevices) {
                        // A substring match, so any device type containing "AP" selects the longer
                        // timeout for the whole batch.
                        if (eachDevice.getDeviceType().contains("AP")) {
                            isAp = true;
                        }
                        supportService.fetchTechSupportFileFromDevice(eachDevice.getSerial(), supportListener);
                        LOG.info("SupportController: fetchTechSupportFileFromDevice with serialNumber {}", eachDevice.getSerial());
                    }
                }
                // With an AP present the wait is 1,200,000 ms (20 minutes); otherwise it is
                // 300,000 ms (5 minutes).
                if (isAp) {
                    Constants.TECH_SUPPORT_DOWNLOAD_ALL_TIMEOUT = 1200000L;
                } else {
                    Constants.TECH_SUPPORT_DOWNLOAD_ALL_TIMEOUT = 300000L;
                }
            }
            Site site = siteService.findSiteById(siteId);
            LOG.debug("SupportController: site name {}", site.getSiteName());
            // Each uploaded screenshot is saved under site/ with the shortened site name and is
            // marked temporary, so it is deleted once it has been zipped.
            if (istopologyscreenshots != null && istopologyscreenshots) {
                String siteName = FileUtils.minifyString(site.getSiteName(), 100);
                if (pdfFile != null) {
                    String topologyScreenshotPdf = "site/" + siteName + "_topology_treeView.pdf";
                    supportService.saveTopologyAsBlob(pdfFile, topologyScreenshotPdf);
                    listOfFileNames.add(topologyScreenshotPdf);
                    listOfTemporaryFiles.add(topologyScreenshotPdf);
                }
                if (fileTree != null) {
                    String topologyScreenshotName = "site/" + siteName + "_topology_treeView.png";
                    supportService.saveTopologyScreenshot(fileTree, topologyScreenshotName);
                    listOfFileNames.add(topologyScreenshotName);
                    listOfTemporaryFiles.add(topologyScreenshotName);
                }
            }
            progress = progress + 5;
            downloadFileProgressCache.put("progress", progress);
            if (null != issiteconfigurationfile && issiteconfigurationfile) {
                // The export returns its file name, relative to site/, in the "filename" entry of
                // its data map. A missing result is logged but does not stop the bundle.
                Msg siteConfigurationFileMsg = siteController.exportSite(siteId, Constants.getDISCOVERFILTER(), ctx, false);
                if (null != siteConfigurationFileMsg && null != siteConfigurationFileMsg.get("data")) {
                    String siteConfigurationFileName = "site/" + (String) ((Map) siteConfigurationFileMsg.get("data")).get("filename");
                    LOG.debug("SupportController: siteConfigurationFileName {}", siteConfigurationFileName);
                    listOfFileNames.add(siteConfigurationFileName);
                    listOfTemporaryFiles.add(siteConfigurationFileName);
                } else {
                    LOG.error("SupportController: Failed to export siteConfigurationFile for siteId {}", siteId);
                }
            }
            // Receives the progress cache and the fetch start time, so the wait can be bounded by
            // the timeout set above.
            supportService.checkIfTechSupportDownloaded(downloadFileProgressCache, startTime);
            progress = progress + 10;
            downloadFileProgressCache.put("progress", progress);
            listOfTechSupportFileNames = supportListener.getListOfTechSupportFileName();
            // A null list is logged as expected only when the serial array was empty and as an
            // error otherwise. In both cases the zip is still built from the other files.
            if (null != listOfTechSupportFileNames) {
                listOfFileNames.addAll(listOfTechSupportFileNames);
                listOfTemporaryFiles.addAll(listOfTechSupportFileNames);
            } else if (noOfDevices == 0) {
                LOG.debug("SupportController: No device is selected to get TechSupport File");
            } else {
                LOG.error("SupportController: Failed to download TechSupport File from the devices");
            }
            progress = progress + 5;
            downloadFileProgressCache.put("progress", progress);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(MONTH_DAY_YEAR_HOUR_MINUTE);
            String dateFormat = simpleDateFormat.format(new Date());
            String siteName = FileUtils.minifyString(site.getSiteName(), 100);
            // For example, the site "Lobby" gives Engage_TechSupport_Site-Lobby_ followed by the
            // ten-digit stamp and .zip.
            String engageTechSupportFileName = ENGAGE_TECH_SUPPORT_FILE_PREFIX + siteName + "_" + dateFormat + ENGAGE_TECH_SUPPORT_FILE_SUFFIX;
            // The zip itself is not on the temporary list, so it stays under site/ for the client
            // to fetch by the returned name.
            FileUtils.createZipFile("site/" + engageTechSupportFileName, listOfFileNames);
            Map<String, String> downloadFilesMap = new HashMap<>();
            downloadFilesMap.put("filename", engageTechSupportFileName);
            downloadFilesMsg.put("data", downloadFilesMap);
            LOG.debug("SupportController:data" + downloadFilesMap.values());
            progress = 95;
            downloadFileProgressCache.put("progress", progress);
        } catch (ParamException pe) {
            LOG.error("SupportController: Download files ParamException", pe);
            // Replaces the response entirely with the exception's own message and error code.
            downloadFilesMsg = pe.getMsg();
        } catch (Exception e) {
            LOG.error("SupportController: Download files exception", e);
            // Any other failure keeps the empty response and marks it with the generic download
            // failure code.
            downloadFilesMsg.getResp().setRespCode(ErrorCode.DOWNLOAD_FILES_FAILED);
        } finally {
            // Runs on success and on failure alike, removing the screenshots, the configuration
            // export and the device files after they have been zipped.
            if (null != listOfTemporaryFiles) {
                listOfTemporaryFiles.forEach(downloadedTechSupportFile -> {
                    boolean isFileDeleted = FileUtils.delete(downloadedTechSupportFile);
                    LOG.debug("SupportController: isFileDeleted fileName {} {}", downloadedTechSupportFile, isFileDeleted);
                });
            }
        }
        LOG.info("SupportController: isFileDeleted downloadFilesMsg {}", ONode.stringify(downloadFilesMsg));
        return downloadFilesMsg;
    }

    @Get
    @Mapping("/getProgress")
    public Msg getProgress(Context ctx) {
        Msg msg = new Msg();
        int percentageProgress = 0;
        Map<String, Integer> map = new HashMap<>();
        LOG.info("http request rec:/api/v1/support/getProgress {} ", percentageProgress);
        // A missing or expired entry gives 0, as before any download has started.
        Integer progressCache = downloadFileProgressCache.getIfPresent("progress");
        if (progressCache != null) {
            percentageProgress = progressCache;
        }
        map.put("progress", percentageProgress);
        msg.put("data", map);
        LOG.debug("getProgress msg {} ", ONode.stringify(msg));
        return msg;
    }
}
