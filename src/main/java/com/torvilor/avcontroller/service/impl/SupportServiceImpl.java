/*
 * Runs tech-support downloads asynchronously and reports each result to a listener. It polls the
 * injected SupportListenerImpl to publish a progress percentage into a cache until every device is
 * done or a timeout passes. It also writes uploaded topology screenshots and blobs to disk and
 * lists the files under a path.
 */
package com.torvilor.avcontroller.service.impl;

import com.google.common.cache.Cache;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SupportListener;
import com.torvilor.avcontroller.service.SupportService;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.avcontroller.utils.ThreadFactoryBuilder;

import io.netty.util.internal.StringUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.solon.core.handle.UploadedFile;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SupportServiceImpl implements SupportService {

    public static final int TECH_SUPPORT_DOWNLOAD_WEIGHTAGE = 70;

    private static final Logger LOG = LoggerFactory.getLogger(SupportServiceImpl.class);
    DbContext db1 = Config.db1;

    /**
     * Pool of 8 core and 16 maximum threads. Threads beyond 8 are created only when the 1000-slot
     * queue is full. After that, the oldest queued task is dropped, and a dropped task calls
     * neither listener method.
     */
    ExecutorService techSupportFileExecutor = new ThreadPoolExecutor(8, 16, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1000), new ThreadFactoryBuilder().setNameFormat("techSupportFile-%d").build(),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Last computed download share, from 0 to 70. The remaining 30 is added when the value is
     * cached.
     */
    int techSupportProgress = 30;

    @Inject
    DeviceService deviceService;

    @Inject
    ApDeviceService apDeviceService;

    @Inject
    SupportListenerImpl supportListener;

    /**
     * Returns an empty Msg at once. The device lookup and the download run on the pool and report
     * only through the listener passed in, not through the injected field.
     */
    @Override
    public Msg fetchTechSupportFileFromDevice(String serialNumber, SupportListener supportListener) {
        Msg fetchTechSupportFileFromDeviceMsg = new Msg();

        long startTime = System.currentTimeMillis();
        LOG.info("fetchTechSupportFileFromDevice serialNumber {}, startTime is: {}", serialNumber, startTime);
        techSupportFileExecutor.execute(() -> {
            try {

                LOG.debug("fetchTechSupportFileFromDevice: Fetching TechSupportFile from the device, serialNumber {}",serialNumber);

                Device device = db1.table("device").whereEq("serial", serialNumber)
                        .selectItem("*", Device.class);

                Msg techSupportMsg;
                // Devices whose stored type is AP or Router, in any case, use the AP download
                // path. Unknown serials and all other types fall back to the device service.
                if (device != null && !StringUtil.isNullOrEmpty(device.getSerial()) && device.getDeviceType() != null && (device.getDeviceType().equalsIgnoreCase("AP") || device.getDeviceType().equalsIgnoreCase("Router"))) {
                    LOG.info("Download tech support for AP device: {}", serialNumber);
                    techSupportMsg = apDeviceService.fetchApTechSupportFile(device);
                } else {
                    techSupportMsg = deviceService.getTechSupport(serialNumber);
                }

                String techSupportMsqResponse = techSupportMsg.getResp().getRespMsg();

                LOG.debug("fetchTechSupportFileFromDevice: techSupportMsqResponse {}",techSupportMsqResponse);

                String techSupportFileName = (String) techSupportMsg.get("techSupportFileName");

                LOG.debug("fetchTechSupportFileFromDevice: techSupportFileName {}",techSupportFileName);

                // A null file name counts as a failure. Any exception, including a missing
                // response, also ends in onDownloadFailed, so each executed task reports exactly
                // once.
                if (null != techSupportFileName) {
                    supportListener.onDownloadComplete(serialNumber, techSupportFileName);
                } else {
                    LOG.error("fetchTechSupportFileFromDevice: Failed to download TechSupport File from the device with serialNumber {}",serialNumber);
                    supportListener.onDownloadFailed(serialNumber);
                }
            } catch (Exception e) {
                supportListener.onDownloadFailed(serialNumber);
            }
        });
        return fetchTechSupportFileFromDeviceMsg;

    }

    @Override
    public Msg saveTopologyScreenshot(UploadedFile file, String topologyScreenshotName) throws IOException {

        Msg saveTopologyScreenshotMsg = new Msg();
        LOG.debug("saveTopologyScreenshot File name is: {}", file.name);

        // The whole upload is read into memory, decoded, and re-encoded as PNG at the given path
        // whatever its original format. If ImageIO finds no reader, read returns null and write
        // then throws IllegalArgumentException.
        byte[] bytes = StreamUtil.readInputStream(file.content);
        InputStream in = new ByteArrayInputStream(bytes);
        BufferedImage bufferedImage = ImageIO.read(in);

        // Write file as png
        File png = new File(topologyScreenshotName);
        ImageIO.write(bufferedImage, "PNG", png);

        bufferedImage.flush();
        in.close();

        return saveTopologyScreenshotMsg;
    }

    @Override
    public void saveTopologyAsBlob(UploadedFile blob, String blobName) throws IOException {
        try (InputStream inputStream = blob.getContent();
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(blobName));) {
            // The size is logged in whole megabytes using integer division, so a 1.5 MB blob logs
            // as 1.
            LOG.info("blob file {} size {}MB, fileType: {}", blob.getName(), (blob.getContentSize() / (1024 * 1024)), blob.getContentType());
            // Copies in 8 KB chunks. Try-with-resources closes both streams, even when a read or
            // write fails.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    @Override
    public List<String> getAllFileNamesInFolder(String folderPath) {

        File folderFile = new File(folderPath);
        List<String> listOfFileNamesInFolder = new ArrayList<>();

        // A file path returns itself, and a directory returns only its direct child files, without
        // recursion. A path that does not exist gives an empty list. If listFiles returns null,
        // requireNonNull throws NullPointerException.
        if (folderFile.isFile()) {
            listOfFileNamesInFolder.add(folderPath);
        } else if (folderFile.isDirectory()) {
            File[] listOfFiles = folderFile.listFiles();
            for (File file : Objects.requireNonNull(listOfFiles)) {
                if (file.isFile()) {
                    listOfFileNamesInFolder.add(file.getPath());
                }
            }
        }

        return listOfFileNamesInFolder;
    }

    @Override
    public boolean checkIfTechSupportDownloaded(Cache<String, Integer> downloadFileProgressCache, long startTime) {

        // Relies on the injected listener already being initialized. A total of zero makes the
        // division below throw ArithmeticException.
        int totalNoOfDevices = supportListener.getTotalNoOfDevices();
        do {
            try {
                // Each check comes after a 5-second sleep, so even a finished batch takes at least
                // 5 seconds to report. After an interrupt, the flag is restored and polling
                // continues.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                LOG.debug("checkIfTechSupportDownloaded: InterruptedException", e);
                Thread.currentThread().interrupt();
            }
            Integer noOfDownloadPendingDevices = supportListener.getNoOfDownloadDevicesPending();
            // The pending share uses integer division. With 7 devices and 3 pending, 70 - 3*10
            // = 40, and 70 is cached. With 3 devices the share is 23, so 1 pending gives 47 + 30 =
            // 77, while all done gives 100.
            techSupportProgress = TECH_SUPPORT_DOWNLOAD_WEIGHTAGE - noOfDownloadPendingDevices * TECH_SUPPORT_DOWNLOAD_WEIGHTAGE / totalNoOfDevices;
            downloadFileProgressCache.put("progress", techSupportProgress + 30);

            // The timeout is checked only after each poll, and it counts from the startTime passed
            // in by the caller, not from the start of this method.
            if (noOfDownloadPendingDevices.equals(0)) {
                LOG.info("checkIfTechSupportDownloaded: TechSupport files Downloaded from all devices completed");
                return true;
            }

        } while (((System.currentTimeMillis() - startTime) <= Constants.TECH_SUPPORT_DOWNLOAD_ALL_TIMEOUT));

        LOG.error("checkIfTechSupportDownloaded: TechSupport files Downloaded from all devices failed due to time out");
        return false;
    }

}
