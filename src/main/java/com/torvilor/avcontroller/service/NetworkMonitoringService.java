/*
 * Declares site-level monitoring queries for switch health, network statistics, fiber modules and
 * logs, each returning a Msg, plus helpers over a List of Device that return raw HashMap or
 * ArrayList structures or lists of Msg. Several queries come in three forms: a plain one taking
 * the site id, a Filter form that adds FilterData, and a Refresh form that takes a
 * SwitchPortConfig list with the site id. Most methods address their target by site id, device
 * serial or device list.
 */
package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.FilterData;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SwitchPortConfig;
import com.torvilor.exceptions.ParamException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public interface NetworkMonitoringService {
    public Msg switchesHealth(Long siteId) throws ParamException;

    public Msg switchesHealthFilter(Long siteId, FilterData filter) throws ParamException;

    /**
     * Unlike the read-only site queries around it, this reset declares the broad Exception, so
     * callers must catch Exception rather than only ParamException.
     */
    public Msg resetPortStatistics(Long siteId) throws Exception;

    public Msg networkStatistics(Long siteId) throws ParamException;

    public Msg vlanListApiForDeviceList(List<Device> deviceList);

    public Msg networkStatisticsRefresh(List<SwitchPortConfig> swcfglist, Long siteId) throws ParamException;

    /**
     * This filter declares no checked exception, while switchesHealthFilter and fiberModulesFilter
     * do.
     */
    public Msg networkStatisticFilter(Long siteId, FilterData filter);


    public Msg fiberModules(Long siteId) throws ParamException;

    public Msg fiberModulesRefresh(List<SwitchPortConfig> swcfglist, Long siteId) throws ParamException;

    public Msg fiberModulesFilter(Long siteId, FilterData filterData) throws Exception;

    public Msg networkLogs(Long siteId) throws ParamException;

    /**
     * The download is looked up by a device serial rather than a site id.
     */
    public Msg downloadNetworkLogs(String serial) throws Exception;

    public Msg clearNetworkLogs(Long siteId) throws Exception;

    /**
     * Values are lists of raw HashMap, so the compiler does not check the entries' contents when
     * callers read them.
     */
    public HashMap<String, ArrayList<HashMap>> getSwitchPortConfigByDevice(List<Device> devices);

    /**
     * Declares Exception, unlike the neighbouring device-list helpers, which declare none.
     */
    public ArrayList<HashMap> getSwcfgAndPortStats(List<Device> deviceList) throws Exception;

    public ArrayList<Msg> getPortLagAllData(List<Device> devices);

    /**
     * Each key maps to a HashSet, so duplicate strings collapse, whereas getPortLagWithId nests a
     * further map of String lists.
     */
    public HashMap<String, HashSet<String>> getPortLagWithoutId(List<Device> devices);

    public HashMap<String, HashMap<String, List<String>>> getPortLagWithId(List<Device> devices);

    public HashMap<String, HashSet<String>> getPortStacking(List<Device> devices);

    public ArrayList<Msg> getPortStackingData(List<Device> devices);

    public ArrayList<Msg> getPortStatistics(List<Device> devices);

    public ArrayList<Msg> getRouterPortStatistics(List<Device> devices);

    /**
     * Takes a caller-supplied device list as well as the site id.
     */
    public ArrayList<Msg> routerFiberModules(Long siteId, List<Device> deviceListParam);

    public ArrayList<Msg> networkRouterStatisticFilter(Long siteId, FilterData filter);

    public ArrayList<HashMap> routerFiberFilter(Long siteId, FilterData filter) throws Exception;

    /**
     * All three arguments are plain Strings, and the result groups String lists under String keys.
     */
    public HashMap<String, ArrayList<String>> getPortType(String deviceModelName, String unitnum, String deviceSerialNumber);


    public Msg apSwitchHealth(Long siteId) throws ParamException;

    /**
     * The result is keyed by the same Integer VLAN ids that are passed in vlanList.
     */
    public Map<Integer, String> getVlanIdProfileMapping(List<SiteProfile> siteProfileList, List<Integer> vlanList);

    /**
     * Compared with downloadNetworkLogs, this variant adds a saveAsFile flag and declares no
     * checked exception.
     */
    public Msg apDownloadNetworkLogs(String serial, boolean saveAsFile);

    public Msg apClearNetworkLogs(String serial);
}
