/*
 * Declares the operations of the topology module: per-user view preferences, link lines, VLAN and
 * STP lists, link threshold settings, and two monitoring features. One is a per-device ports watch
 * table that callers fill, read and empty, then start or stop. The other monitors link ports per
 * site, with add, start, stop, read and delete calls. Most methods return a Msg, while the restore
 * and cleanup helpers return plain lists or nothing, and the MLAG filter returns a device list.
 */
package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.LinkMonitoringThresold;
import com.torvilor.avcontroller.pojo.LinkPortMonitor;
import com.torvilor.avcontroller.pojo.PortsWatchTable;
import com.torvilor.avcontroller.pojo.SingleLinkPortsData;
import com.torvilor.exceptions.FlowException;

import java.util.List;

/**
 * @description: Service API for topology module.
 *
 */
public interface TopologyService {

    public Msg setTopologyPreference(String userName, String topologyViewType, boolean isClientsShownInTopology);

    /**
     * This is the only method here that declares FlowException, so callers must catch or pass it
     * on.
     */
    public Msg getTopologyPreference(String userName) throws FlowException;

    public Msg getLines(long siteId);

    public Msg getSingleLinkWatchTable(Long siteId, SingleLinkPortsData singleLinkPortsData);

    public List<?> getVlanList(String serialNumber);

    public Msg setlinkthresold(LinkMonitoringThresold linkMonitoringThresold);

    public Msg getlinkthresold(Long siteId);

    public Msg vlanPortList(String serial, int vlanId);

    public Msg getLinkThresholdCrossed(Long siteId);

    public Msg watchlinkthreshold(Long siteId, boolean watch);

    public Msg resetPorts(Long siteId, String deviceSerial, String portId);

    public Msg startPortsMonitoring(Long siteId, String deviceSerial);

    /**
     * Unlike startPortsMonitoring, this takes no site or device serial, so it cannot be aimed at a
     * single device.
     */
    public Msg stopPortsMonitoring();

    public Msg devicePortInformation(String serial, Long siteId, String port);

    public Msg getRouterPortInfo(String serial);

    public Msg addToPortsMonitorTable(Long siteId, String deviceSerial, String portId);

    public Msg getPortsMonitorTable(Long siteId, String deviceSerial);

    public Msg removePortsFromMonitorTable(Long siteId, String deviceSerial, String portId);

    public Msg addLinkPortToMonitor(Long siteId, String deviceSerial, String portName, int portId);

    /**
     * The isAddToMonitor flag is passed by the caller along with the site.
     */
    public Msg startLinkPortMonitoring(Long siteId, boolean isAddToMonitor);

    public Msg stopLinkPortMonitoring(Long siteId);

    public Msg getLinkPortMonitoringData(Long siteId);

    public Msg deleteLinkPortMonitoring(Long id);
    
    public List<PortsWatchTable> getTopologyPortsWatchTable(Long siteId);

    public List<LinkPortMonitor> getLinkPortMonitoringPortsForRestore(Long siteId);
    
    public void deleteTopologyMonitoringEntries(Long siteId);

    public Msg stpList(Long siteId);

    public Msg vlanIdList(Long siteId);


    /**
     * Takes and returns plain Device lists rather than a Msg.
     */
    public List<Device> filterMlagSecondary(List<Device> devices);
}
