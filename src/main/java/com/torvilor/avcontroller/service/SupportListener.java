/*
 * Per-serial callback that reports either a completed download with its file name or a failure.
 */
package com.torvilor.avcontroller.service;

public interface SupportListener {
    void onDownloadComplete(String serialNumber, String techSupportFileName);

    void onDownloadFailed(String serialNumber);
}
