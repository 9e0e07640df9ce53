package com.torvilor.avcontroller.service;

import com.google.common.cache.Cache;
import com.torvilor.avcontroller.dto.Msg;

import java.io.IOException;
import java.util.List;

import org.noear.solon.core.handle.UploadedFile;

public interface SupportService {
    Msg fetchTechSupportFileFromDevice(String mac, SupportListener listener);

    /**
     * The site id arrives as a String here and in saveTopologyAsBlob, unlike the Long ids used
     * elsewhere.
     */
    Msg saveTopologyScreenshot(UploadedFile file, String lblSiteID) throws IOException;

    void saveTopologyAsBlob(UploadedFile file, String siteId) throws IOException;

    List<String> getAllFileNamesInFolder(String location);

    /**
     * Takes the caller's Guava cache of Integer status values keyed by string, plus a cleanup
     * interval as a primitive long.
     */
    boolean checkIfTechSupportDownloaded(Cache<String, Integer> techStatus, long tmpTechStatusCleanupInterval);
}
