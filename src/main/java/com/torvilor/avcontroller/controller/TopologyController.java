/*
 * Exposes topology, VLAN, STP, link-threshold and port-monitoring operations as Solon HTTP
 * endpoints. Each endpoint is a thin wrapper around TopologyService, except the topology listing,
 * which uses NeighborService. Most handlers follow the same path: create an empty Msg, log the
 * request, validate parameters with the BaseController checks, then replace that Msg with the one
 * the service returns. Only stopPortsMonitor lets exceptions escape. Every other handler catches
 * them, answering a ParamException with either the exception's own Msg or PARAM_ERROR, and any
 * other exception with an error code set on the still-empty Msg.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.TopologyUserPreference;
import com.torvilor.avcontroller.pojo.LinkMonitoringThresold;
import com.torvilor.avcontroller.pojo.SingleLinkPortsData;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.TopologyService;
import com.torvilor.avcontroller.service.impl.AccountServiceImpl;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.ParamException;

import java.util.List;

import org.noear.snack.ONode;
import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Delete;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Controller
@Mapping("/ac/api/v1")
public class TopologyController extends BaseController {

  private static final Logger LOG = LoggerFactory.getLogger(TopologyController.class);

  /**
   * Used only by list; every other endpoint goes through topologyService.
   */
  @Inject
  NeighborService neighborService;

  @Inject
  TopologyService topologyService;

  /**
   * siteId reaches the service without any check, so a request without it passes null to
   * getTopology.
   */
  @Get
  @Mapping("/topology")
  public Msg list(Long siteId) {
    // The Msg is created before the try so the catch has something to mark; if getTopology throws,
    // the assignment never runs and the client gets this empty Msg carrying only UNKONOW_ERROR.
    Msg m = new Msg();
    LOG.info("http request rec:/api/v1/topology {}", siteId);
    try {
      m = neighborService.getTopology(siteId);
    } catch (Exception e) {
      LOG.error("discovery list error", e);
      m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return m;
  }

  @Post
  @Mapping("/topologyPreference")
  public Msg setTopologyPreference(TopologyUserPreference TopologyUserPreference) {

    Msg m = new Msg();
    LOG.info("http request rec:/api/v1/topology/setTopologyPreference {}", TopologyUserPreference);
    try {

      // The preference is stored under the current account's user name and the view type is passed
      // in its string form. Any exception from reading the account or the request body lands in
      // the catch below and is reported as TOPOLOGY_SET_PREFERENCE_FAILED.
      m = topologyService.setTopologyPreference(AccountServiceImpl.GET_CURRENT_ACCOUNT().getUser_name(),
          String.valueOf(TopologyUserPreference.getTopologyViewType()), TopologyUserPreference.isClientsShownInTopology());
    } catch (Exception e) {
      LOG.error("Exception while setting Topology Preference", e);
      m.getResp().setRespCode(ErrorCode.TOPOLOGY_SET_PREFERENCE_FAILED);
    }
    return m;
  }

  @Get
  @Mapping("/topologyPreference")
  public Msg getTopologyPreference(Long siteId) {
    Msg m = new Msg();
    LOG.info("http request rec:/api/v1/topology/getTopologyPreference {}", siteId);
    try {
      // siteId is only logged; the lookup is keyed by the current account's user name alone, so
      // the same preference comes back whichever site is asked for.
      m = topologyService.getTopologyPreference(AccountServiceImpl.GET_CURRENT_ACCOUNT().getUser_name());
    } catch (Exception e) {
      LOG.error("Exception while getting Topology Preference", e);
      m.getResp().setRespCode(ErrorCode.TOPOLOGY_GET_PREFERENCE_FAILED);
    }
    return m;
  }

  @Get
  @Mapping("/topology/line")
  public Msg lines(Long siteId) {
    Msg m = new Msg();
    LOG.info("http request rec:/api/v1/topology/lines {}", siteId);
    try {
      // When this check throws ParamException, the response is the exception's own Msg rather than
      // m, so whatever that exception built from SITE_ID_IS_REQUIRED is what the client receives.
      checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
      m = topologyService.getLines(siteId);
    } catch (ParamException e) {
      m = e.getMsg();
    } catch (Exception e) {
      LOG.error("Exception while getting Topology lines", e);
      m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return m;
  }


  @Get
  @Mapping("/topology/vlanlist")
  public Msg vlanlist(String serial) {

    Msg m = new Msg();
    LOG.info("http request rec:/api/v1//topology/vlanlist {}", serial);

    try {
      checkObjectParamNull(serial, ErrorCode.DEVICE_SN_IS_REQUIRED);
      List<?> vlans = topologyService.getVlanList(serial);

      // Unlike most handlers, this one assembles the response itself: the service returns a bare
      // list, which is placed under the vlan_list key of the fresh Msg.
      m.put("vlan_list", vlans);
    } catch (ParamException e) {
      m = e.getMsg();
    } catch (Exception e) {

      LOG.error("Exception", e);
      m.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return m;
  }

  @Get
  @Mapping("/topology/devicePortInformation")
  public Msg devicePortInformation(String serial, Long siteId, String port) {
    Msg m = new Msg();
    try {
      // The checks run in the order siteId, serial, port, and the first failure skips the rest.
      // All three report PARAM_ERROR, so the response does not say which value was missing. This
      // handler writes no request log line.
      checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
      checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
      checkObjectParamNull(port, ErrorCode.PARAM_ERROR);


      m = topologyService.devicePortInformation(serial, siteId, port);

    } catch (ParamException pe) {
      LOG.error("WatchTable(): Param Exception handled error", pe);
      // Any Msg carried by the exception is ignored here; PARAM_ERROR is set on the empty m,
      // because the service assignment never ran.
      m.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);

      LOG.error("Exception while getting topologyPortInformation", e);

    }
    return m;
  }

  @Post
  @Mapping("/topology/singleLinkMonitoring")
  public Msg watchTable(Long siteId, SingleLinkPortsData singleLinkPortsData) {
    Msg msg = new Msg();
    // Snack's ONode.stringify serializes the port data to JSON so the log shows its field values;
    // this happens before any validation.
    LOG.info(
        "http request rec:/api/v1/topology/singleLinkMonitoring" + " siteId: {}, " + "singleLinkPortsData: {}",
        siteId, ONode.stringify(singleLinkPortsData));

    try {
      // A zero or missing siteId and a missing body both end in the same PARAM_ERROR response.
      checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
      checkObjectParamNull(singleLinkPortsData, ErrorCode.PARAM_ERROR);
      msg = topologyService.getSingleLinkWatchTable(siteId, singleLinkPortsData);
    } catch (ParamException pe) {
      LOG.error("WatchTable(): Param Exception handled error", pe);
      msg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      LOG.error("WatchTable(): Default Exception handled error", e);
      msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return msg;
  }

  @Post
  @Mapping("/topology/setLinkThreshold")
  public Msg setlinkThresold(LinkMonitoringThresold linkMonitoringThresold) {
    Msg m = new Msg();
    LOG.info("http request rec:/api/v1//topology/setlinkThresold {}", linkMonitoringThresold);

    try {
      checkObjectParamNull(Long.valueOf(linkMonitoringThresold.getSiteId()), ErrorCode.DEVICE_SN_IS_REQUIRED);

      // The whole threshold object goes to the service, which decides what to store; only its site
      // id is examined here.
      m = topologyService.setlinkthresold(linkMonitoringThresold);
    } catch (ParamException e) {
      m = e.getMsg();
    } catch (Exception e) {
      LOG.error("Exception", e);
      m.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return m;
  }

  @Get
  @Mapping("/topology/getLinkThreshold")
  public Msg getLinkThresold(Long siteId) {
    Msg m = new Msg();
    LOG.info("http request rec:/api/v1//topology/setlinkThresold {}", siteId);

    try {
      // siteId goes only through checkObjectParamNull, not checkNumberParamNullOrZore as the
      // link-port endpoints use, and a failure returns the exception's own Msg.
      checkObjectParamNull(siteId, ErrorCode.DEVICE_SN_IS_REQUIRED);

      m = topologyService.getlinkthresold(siteId);
    } catch (ParamException e) {
      m = e.getMsg();
    } catch (Exception e) {
      LOG.error("Exception", e);
      m.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return m;
  }



  @Get
  @Mapping("/topology/vlanPortList")
  public Msg vlanPortList(String serial, int vlanId) {
    // This handler logs nothing, either on the request or on failure.
    Msg msg = new Msg();

    try {
      checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
      checkObjectParamNull(vlanId, ErrorCode.PARAM_ERROR);
      msg = topologyService.vlanPortList(serial, vlanId);


      // On success the service's Msg is returned from inside the try, so the final return is
      // reached only after a catch has set PARAM_ERROR or UNKONOW_ERROR on the empty msg.
      return msg;
    } catch (ParamException pe) {
      msg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return msg;
  }


  @Get
  @Mapping("/topology/getLinkThresholdCrossed")
  public Msg getLinkThresholdCrossed(Long siteId) {
    Msg m = new Msg();
    LOG.info("http request rec:/api/v1//topology/getLinkThresholdCrossed {}", siteId);

    try {
      // Uses the same validation and error path as getLinkThresold; only the service query
      // differs.
      checkObjectParamNull(siteId, ErrorCode.DEVICE_SN_IS_REQUIRED);

      m = topologyService.getLinkThresholdCrossed(siteId);
    } catch (ParamException e) {
      m = e.getMsg();
    } catch (Exception e) {
      LOG.error("getLinkThresholdCrossed Exception", e);
      m.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return m;
  }

  @Get
  @Mapping("/topology/getRouterPortInfo")
  public Msg getRouterPortInfo(String serial) {
    Msg m = new Msg();
    LOG.info("http request rec:/api/v1//topology/getRouterPortInfo {}", serial);

    try {
      // serial is passed on without validation, so a missing serial is left to the service; any
      // exception it throws is reported as UNKONOW_ERROR.
      m = topologyService.getRouterPortInfo(serial);
    } catch (Exception e) {
      LOG.error("Exception", e);
      m.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return m;
  }

  @Get
  @Mapping("/topology/watchThreshold")
  public Msg watchThreshold(Long siteId, boolean watch) {
    Msg m = new Msg();
    LOG.info("http request rec:/api/v1//topology/watchThreshold {}", siteId);

    try {
      // watch is a primitive boolean, so it can never be null; only siteId is validated before the
      // service is told whether to watch.
      checkObjectParamNull(siteId, ErrorCode.DEVICE_SN_IS_REQUIRED);

      m = topologyService.watchlinkthreshold(siteId, watch);
    } catch (ParamException e) {
      m = e.getMsg();
    } catch (Exception e) {
      LOG.error("watchThreshold Exception", e);
      m.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return m;
  }

  /**
   * PORTS MONITORING
   */

  @Post
  @Mapping("/topology/resetPort")
  public Msg portReset(Long siteId, String deviceSerial, String portId) {
    // portId stays a String here, whereas the ports-monitor table endpoints take an Integer and
    // convert it.
    Msg returnMsg = new Msg();
    LOG.info("http request rec:/api/v1/topology/resetPort" + " siteId: {}, " + "deviceSerial: {}, portId: {}",
        siteId, deviceSerial, portId);

    try {
      checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
      checkObjectParamNull(deviceSerial, ErrorCode.PARAM_ERROR);
      checkObjectParamNull(portId, ErrorCode.PARAM_ERROR);
      returnMsg = topologyService.resetPorts(siteId, deviceSerial, portId);
    } catch (ParamException pe) {
      LOG.error("WatchTable(): Param Exception handled error", pe);
      returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      LOG.error("WatchTable(): Default Exception handled error", e);
      returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return returnMsg;
  }

  @Post
  @Mapping("/topology/startPortsMonitor")
  public Msg startPortsMonitor(Long siteId, String deviceSerial) {
    Msg returnMsg = new Msg();
    LOG.info(
        "http request rec:/api/v1/topology/startPortsMonitor" + " siteId: {}, " + "deviceSerial: {}",
        siteId, deviceSerial);

    try {
      checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
      checkObjectParamNull(deviceSerial, ErrorCode.PARAM_ERROR);
      // Starting is scoped to one site and device, but stopPortsMonitor below takes neither.
      returnMsg = topologyService.startPortsMonitoring(siteId, deviceSerial);
    } catch (ParamException pe) {
      LOG.error("startMonitor(): Param Exception handled error", pe);
      returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      LOG.error("startMonitor(): Default Exception handled error", e);
      returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return returnMsg;
  }

  @Post
  @Mapping("/topology/stopPortsMonitor")
  public Msg stopPortsMonitor() {
    LOG.info("http request rec:/api/v1/topology/stopPortsMonitor");
    // There is no try block here, so any exception from the service propagates to the framework
    // instead of becoming an error code, and the service's return value is sent as is.
    return topologyService.stopPortsMonitoring();
  }

  @Get
  @Mapping("/topology/getPortsMonitorTable")
  public Msg getPortsMonitorTable(Long siteId, String deviceSerial) {
    // The Msg is replaced wholesale by the service result, so on success none of its initial state
    // reaches the client.
    Msg returnMsg = new Msg();
    LOG.info(
        "http request rec:/api/v1/topology/getPortsMonitorTable" + " siteId: {}, " + "deviceSerial: {}",
        siteId, deviceSerial);

    try {
      checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
      checkObjectParamNull(deviceSerial, ErrorCode.PARAM_ERROR);
      returnMsg = topologyService.getPortsMonitorTable(siteId, deviceSerial);
    } catch (ParamException pe) {
      LOG.error("getMonitorTable(): Param Exception handled error", pe);
      returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      LOG.error("getMonitorTable(): Default Exception handled error", e);
      returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return returnMsg;
  }

  @Post
  @Mapping("/topology/addToPortsMonitorTable")
  public Msg addToPortsMonitorTable(Long siteId, String deviceSerial, Integer portId) {
    Msg returnMsg = new Msg();
    LOG.info(
        "http request rec:/api/v1/topology/addToPortsMonitorTable" + " siteId: {}, "
            + "deviceSerial: {}, portId: {}",
        siteId, deviceSerial, portId);

    try {
      checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
      checkObjectParamNull(deviceSerial, ErrorCode.PARAM_ERROR);
      checkNumberParamNull(portId, ErrorCode.PARAM_ERROR);
      // portId is converted to a String for the service only after the checks run; if it were
      // still null here, toString would throw and the generic branch would answer with
      // UNKONOW_ERROR.
      returnMsg =
          topologyService.addToPortsMonitorTable(siteId, deviceSerial, portId.toString());
    } catch (ParamException pe) {
      LOG.error("addToMonitorTable(): Param Exception handled error", pe);
      returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      LOG.error("addToMonitorTable(): Default Exception handled error", e);
      returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return returnMsg;
  }

  @Delete
  @Mapping("/topology/removePortsFromMonitorTable")
  public Msg removePortsFromMonitorTable(Long siteId, String deviceSerial, Integer portId) {
    Msg returnMsg = new Msg();
    LOG.info(
        "http request rec:/api/v1/topology/removePortsFromMonitorTable" + " siteId: {}, "
            + "deviceSerial: {}, portId: {}",
        siteId, deviceSerial, portId);

    try {
      checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
      checkObjectParamNull(deviceSerial, ErrorCode.PARAM_ERROR);
      checkNumberParamNull(portId, ErrorCode.PARAM_ERROR);
      // Mirrors addToPortsMonitorTable: the same three checks, with the port id passed to the
      // service as a String.
      returnMsg =
          topologyService.removePortsFromMonitorTable(siteId, deviceSerial, portId.toString());
    } catch (ParamException pe) {
      LOG.error("removePortsFromMonitorTable(): Param Exception handled error", pe);
      returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      LOG.error("removePortsFromMonitorTable(): Default Exception handled error", e);
      returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return returnMsg;
  }


  @Post
  @Mapping("/topology/addLinkPortToMonitor")
  public Msg addLinkPortToMonitor(Long siteId, String deviceSerial, String portName,
      int portId) {
    Msg msg = new Msg();
    LOG.info(
        "http request rec:/api/v1/topology/addLinkPortToMonitor"
            + " siteId: {}, deviceSerial: {}, portName: {}, portId:{}",
        siteId, deviceSerial, portName, portId);

    try {
      checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
      checkObjectParamNull(deviceSerial, ErrorCode.PARAM_ERROR);
      checkObjectParamNull(portName, ErrorCode.PARAM_ERROR);
      // portId is a primitive int boxed for this check, and it goes to the service as an int,
      // unlike the ports-monitor table endpoints, which pass a String.
      checkNumberParamNullOrZore(portId, ErrorCode.PARAM_ERROR);
      msg = topologyService.addLinkPortToMonitor(siteId, deviceSerial, portName, portId);
    } catch (ParamException pe) {
      LOG.error("addLinkPortToMonitor(): Param Exception handled Exception: ", pe);
      msg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      LOG.error("addLinkPortToMonitor(): Default Exception handled Exception: ", e);
      msg.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return msg;
  }

  @Post
  @Mapping("/topology/startLinkPortMonitoring")
  public Msg startLinkPortMonitoring(Long siteId) {
    Msg msg = new Msg();
    LOG.info("http request rec:/api/v1/topology/startLinkPortMonitoring {}", siteId);

    try {
      checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
      // The second argument is fixed to false for every request made through this endpoint.
      msg = topologyService.startLinkPortMonitoring(siteId, false);
    } catch (ParamException pe) {
      LOG.error("startLinkPortMonitoring(): Param Exception handled Exception: ", pe);
      msg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      LOG.error("startLinkPortMonitoring(): Default Exception handled Exception: ", e);
      msg.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return msg;
  }

  @Post
  @Mapping("/topology/stopLinkPortMonitoring")
  public Msg stopLinkPortMonitoring(Long siteId) {
    Msg msg = new Msg();
    LOG.info("http request rec:/api/v1/topology/stopLinkPortMonitoring {}", siteId);

    try {
      checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
      // Stopping is scoped by site alone; no device or port is named.
      msg = topologyService.stopLinkPortMonitoring(siteId);
    } catch (ParamException pe) {
      LOG.error("stopLinkPortMonitoring(): Param Exception handled Exception: ", pe);
      msg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      LOG.error("stopLinkPortMonitoring(): Default Exception handled Exception: ", e);
      msg.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return msg;
  }

  @Get
  @Mapping("/topology/getLinkPortMonitoringData")
  public Msg getLinkPortMonitoringData(Long siteId) {
    Msg msg = new Msg();
    LOG.info("http request rec:/api/v1/topology/getLinkPortMonitoringData {}", siteId);

    try {
      checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
      // Returns the service's Msg unchanged on success; on failure only the response code is set,
      // with no data.
      msg = topologyService.getLinkPortMonitoringData(siteId);
    } catch (ParamException pe) {
      LOG.error("getLinkPortMonitoringData(): Param Exception handled Exception: ", pe);
      msg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      LOG.error("getLinkPortMonitoringData(): Default Exception handled Exception: ", e);
      msg.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return msg;
  }

  @Delete
  @Mapping("/topology/deleteLinkPortMonitoring")
  public Msg deleteLinkPortMonitoring(Long id) {
    // The request is logged before the Msg exists, because the log needs only the id.
    LOG.info("http request rec:/api/v1/topology/deleteLinkPortMonitoring {}", id);
    Msg msg = new Msg();
    try {
      // Records are deleted by their own id rather than by site, so the id is the only value
      // validated and a zero id is rejected.
      checkNumberParamNullOrZore(id, ErrorCode.PARAM_ERROR);
      msg = topologyService.deleteLinkPortMonitoring(id);
    } catch (ParamException pe) {
      LOG.error("deleteLinkPortMonitoring(): Param Exception handled Exception: ", pe);
      msg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      LOG.error("deleteLinkPortMonitoring(): Default Exception handled Exception: ", e);
      msg.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return msg;
  }

  @Get
  @Mapping("/topology/stpList")
  public Msg stpList(Long siteId) {
    Msg msg = new Msg();
    LOG.info("http request rec:/api/v1/topology/stpList {}", siteId);

    try {
      checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
      // STP data is requested per site, with no device filter.
      msg = topologyService.stpList(siteId);
    } catch (ParamException pe) {
      LOG.error("stpList(): Param Exception handled Exception: ", pe);
      msg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      LOG.error("stpList(): Default Exception handled Exception: ", e);
      msg.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return msg;
  }

  @Get
  @Mapping("/topology/vlanIdList")
  public Msg vlanIdList(Long siteId) {
    Msg msg = new Msg();
    LOG.info("http request rec:/api/v1/topology/vlanIdList {}", siteId);

    try {
      checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
      // Returns the VLAN ids for a whole site, unlike vlanlist, which is keyed by one device
      // serial.
      msg = topologyService.vlanIdList(siteId);
    } catch (ParamException pe) {
      LOG.error("stpList(): Param Exception handled Exception: ", pe);
      msg.setRespCode(ErrorCode.PARAM_ERROR);
    } catch (Exception e) {
      LOG.error("stpList(): Default Exception handled Exception: ", e);
      msg.setRespCode(ErrorCode.UNKONOW_ERROR);
    }
    return msg;
  }
}
