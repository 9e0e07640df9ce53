/*
 * Declares support-file and topology file operations. Fetching a device's support file reports its
 * outcome through a SupportListener. Uploads arrive as Solon UploadedFile, and the download check
 * reads a Guava Cache of String to Integer together with a start time.
 */
package com.torvilor.avcontroller.service;

import com.google.common.cache.Cache;
import com.torvilor.avcontroller.dto.Msg;

import java.io.IOException;
import java.util.List;

import org.noear.solon.core.handle.UploadedFile;

public interface SupportService {
    Msg fetchTechSupportFileFromDevice(String serialNumber, SupportListener supportListener);

    Msg saveTopologyScreenshot(UploadedFile file, String topologyScreenshotName) throws IOException;

    void saveTopologyAsBlob(UploadedFile blob, String blobName) throws IOException;

    List<String> getAllFileNamesInFolder(String folderPath);

    boolean checkIfTechSupportDownloaded(Cache<String, Integer> downloadFileProgressCache, long startTime);
}
