/*
 * Counts tech-support downloads across devices. A caller seeds the pending count and the total.
 * Each completion or failure callback lowers the pending count, and completions also append the
 * returned file name. A poller reads both counts to compute progress.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.service.SupportListener;

import java.util.ArrayList;
import java.util.List;

import org.noear.solon.annotation.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SupportListenerImpl implements SupportListener {

    private static final Logger LOG = LoggerFactory.getLogger(SupportListenerImpl.class);

    /**
     * Copy of the initial pending count, used as the divisor for progress.
     */
    private int totalNoOfDevices;

    //This variable is used to track whether tech support is downloaded from all devices or not
    //0   ->  Tech support files are downloaded from all devices
    //>0  ->  Tech support files are yet to be downloaded from all devices
    private Integer noOfDownloadDevicesPending = 0;

    private List<String> listOfTechSupportFileName = new ArrayList<>();

    /**
     * Synchronized so that it sees the decrements made by callback threads.
     */
    public synchronized Integer getNoOfDownloadDevicesPending() {
        return noOfDownloadDevicesPending;
    }

    /**
     * Sets both the pending count and the total to the same starting value. It is not
     * synchronized, so it should be called before any download is dispatched.
     */
    public void initializeNoOfDownloadDevicesPending(Integer noOfDownloadDevicesPending) {
        this.noOfDownloadDevicesPending = noOfDownloadDevicesPending;
        setTotalNoOfDevices(noOfDownloadDevicesPending);
    }

    /**
     * The count is floored at zero, so extra callbacks cannot push it negative. For example, with
     * 3 pending, two completions and one failure bring it to 0.
     */
    public synchronized void updateNoOfDownloadDevicesPending() {
        if (noOfDownloadDevicesPending > 0) {
            noOfDownloadDevicesPending--;
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getListOfTechSupportFileName() {
        return listOfTechSupportFileName;
    }

    public synchronized void updateListOfTechSupportFileName(String techSupportFileName) {
        this.listOfTechSupportFileName.add(techSupportFileName);
    }

    public void clearListOfTechSupportFileName() {
        this.listOfTechSupportFileName.clear();
    }

    @Override
    public void onDownloadComplete(String serialNumber, String techSupportFileName) {
        SupportListenerImpl.LOG.debug("SupportListenerImpl: onDownloadComplete serialNumber:" + serialNumber);
        updateListOfTechSupportFileName(techSupportFileName);
        updateNoOfDownloadDevicesPending();
    }

    public int getTotalNoOfDevices() {
        return totalNoOfDevices;
    }

    public void setTotalNoOfDevices(int totalNoOfDevices) {
        this.totalNoOfDevices = totalNoOfDevices;
    }

    @Override
    public void onDownloadFailed(String serialNumber) {
        SupportListenerImpl.LOG.error("SupportListenerImpl: onDownloadFailed serialNumber:" + serialNumber);
        updateNoOfDownloadDevicesPending();
    }
}
