/*
 * Gathers one Site alongside lists of devices, neighbors, profiles, configuration backups and
 * restore reports, stored device configurations, locations and positions, port monitors, SSID and
 * MPSK entries, RADIUS settings, AP locations and site users, so they can be handed around as one
 * object. It has no logic: each field is package-private with a plain getter and setter, and
 * nothing is initialised. Nothing checks that the lists refer to the same site.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.ApLocation;
import com.torvilor.avcontroller.pojo.ConfigManagement;
import com.torvilor.avcontroller.pojo.ConfigManagementDevice;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DevicePos;
import com.torvilor.avcontroller.pojo.LinkPortMonitor;
import com.torvilor.avcontroller.pojo.LocationDevice;
import com.torvilor.avcontroller.pojo.Mlag;
import com.torvilor.avcontroller.pojo.Neighbor;
import com.torvilor.avcontroller.pojo.PortsWatchTable;
import com.torvilor.avcontroller.pojo.RestoreReport;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteLocation;
import com.torvilor.avcontroller.pojo.SiteNeighbor;
import com.torvilor.avcontroller.pojo.SiteUsers;

import java.util.List;
import java.util.Map;

public class SiteConfigure {

    /**
     * Fields have package access, so other classes in this package can read or replace them
     * directly, bypassing the accessors.
     */
    Site site;
    /**
     * Every list is null until its setter runs, so readers must handle null as well as empty;
     * setters store the given list itself, not a copy.
     */
    List<Device> deviceList;
    List<Neighbor> neighbors;
    /**
     * neighbors and siteNeighbors are separate lists of different types, Neighbor and
     * SiteNeighbor, and are set independently.
     */
    List<SiteNeighbor> siteNeighbors;
    List<SiteProfileDTO> profiles;
    List<ConfigManagement> configManagementBackupEntries;
    List<ConfigManagementDevice> configManagementDevices;
    List<RestoreReport> restoreReports;
    /**
     * Values are arrays of boxed Byte, so each element is an object that may be null, and turning
     * one into a byte[] needs element-by-element unboxing; keys are boxed Long values.
     */
    Map<Long, Byte[]> cmDeviceConfigs;
    List<Mlag> mlagList;

    List<DevicePos> devicePosList;
    List<LocationDevice> locationDeviceList;
    List<SiteLocation> locations;
    List<LinkPortMonitor> lpmPortsList;
    List<PortsWatchTable> topologyPortsWatchTable;
    /**
     * SSID and RadiusDTO come from this package and carry their own rules; for example, SSID
     * equality compares every field including id.
     */
    List<SSID> ssidList;
    List<MPSK> mpskList;
    List<RadiusDTO>radiusList;
    List<ApLocation> apLocationList;
    List<SiteUsers> siteUsersList;

    public List<DevicePos> getDevicePosList() {
        return devicePosList;
    }

    public void setDevicePosList(List<DevicePos> devicePosList) {
        this.devicePosList = devicePosList;
    }

    public List<LocationDevice> getLocationDeviceList() {
        return locationDeviceList;
    }

    public void setLocationDeviceList(List<LocationDevice> locationDeviceList) {
        this.locationDeviceList = locationDeviceList;
    }

    public List<SiteLocation> getLocations() {
        return locations;
    }

    public void setLocations(List<SiteLocation> locations) {
        this.locations = locations;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public List<Device> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<Device> deviceList) {
        this.deviceList = deviceList;
    }

    public List<Neighbor> getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(List<Neighbor> neighbors) {
        this.neighbors = neighbors;
    }

    public List<SiteProfileDTO> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<SiteProfileDTO> profiles) {
        this.profiles = profiles;
    }

    public List<SiteNeighbor> getSiteNeighbors() {
        return siteNeighbors;
    }

    public void setSiteNeighbors(List<SiteNeighbor> siteNeighbors) {
        this.siteNeighbors = siteNeighbors;
    }

    public List<ConfigManagement> getConfigManagementBackupEntries() {
        return configManagementBackupEntries;
    }

    public void setConfigManagementBackupEntries(List<ConfigManagement> configManagementBackupEntries) {
        this.configManagementBackupEntries = configManagementBackupEntries;
    }

    public List<ConfigManagementDevice> getConfigManagementDevices() {
        return configManagementDevices;
    }

    public void setConfigManagementDevices(List<ConfigManagementDevice> configManagementDevices) {
        this.configManagementDevices = configManagementDevices;
    }

    public List<RestoreReport> getRestoreReports() {
        return restoreReports;
    }

    public void setRestoreReports(List<RestoreReport> restoreReports) {
        this.restoreReports = restoreReports;
    }

    /**
     * Returns the stored map itself, so changes made through it alter this object's contents.
     */
    public Map<Long, Byte[]> getCmDeviceConfigs() {
        return cmDeviceConfigs;
    }

    public void setCmDeviceConfigs(Map<Long, Byte[]> cmDeviceConfigs) {
        this.cmDeviceConfigs = cmDeviceConfigs;
    }

	public List<PortsWatchTable> getTopologyPortsWatchTable() {
		return topologyPortsWatchTable;
	}

	public void setTopologyPortsWatchTable(List<PortsWatchTable> topologyPortsWatchTable) {
		this.topologyPortsWatchTable = topologyPortsWatchTable;
	}

    public List<LinkPortMonitor> getLpmPortsList() {
        return lpmPortsList;
    }

    public void setLpmPortsList(List<LinkPortMonitor> lpmPortsList) {
        this.lpmPortsList = lpmPortsList;
    }
    
    public List<SSID> getSsidList() {
        return ssidList;
    }

    public void setSsidList(List<SSID> ssidList) {
        this.ssidList = ssidList;
    }

	public List<MPSK> getMpskList() {
		return mpskList;
	}

	public void setMpskList(List<MPSK> mpskList) {
		this.mpskList = mpskList;
	}

	public List<RadiusDTO> getRadiusList() {
        return radiusList;
    }

    public void setRadiusList(List<RadiusDTO> radiusList) {
        this.radiusList = radiusList;
    }

    public List<ApLocation> getApLocationList() {
        return apLocationList;
    }

    public void setApLocationList(List<ApLocation> apLocationList) {
        this.apLocationList = apLocationList;
    }

    public List<Mlag> getMlagList() {
        return mlagList;
    }

    public void setMlagList(List<Mlag> mlagList) {
        this.mlagList = mlagList;
    }

	/**
	 * siteUsersList follows the same pattern as the other lists: null until set and returned by
	 * reference.
	 */
	public List<SiteUsers> getSiteUsersList() {
		return siteUsersList;
	}

	public void setSiteUsersList(List<SiteUsers> siteUsersList) {
		this.siteUsersList = siteUsersList;
	}

}
