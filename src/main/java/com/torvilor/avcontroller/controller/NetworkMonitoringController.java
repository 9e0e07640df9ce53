/*
 * REST endpoints under /ac/api/v1/network for switch and access point monitoring. Each endpoint
 * checks its required arguments with the inherited checkObjectParamNull, calls the matching
 * NetworkMonitoringService method and returns the Msg that method builds. Site-wide queries take
 * siteId, and per-device log download and clear calls take a serial. A ParamException yields
 * PARAM_ERROR and any other exception yields UNKONOW_ERROR; both are logged. None of these paths
 * is on LoginFilter's exclusion lists, so each request passes its login check first.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.FilterData;
import com.torvilor.avcontroller.pojo.SwitchPortConfig;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.ParamException;

import java.util.List;

import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this is controller for network monitoring
 */
@Controller
@Mapping("/ac/api/v1/network")
public class NetworkMonitoringController extends BaseController {
    private static Logger LOG = LoggerFactory.getLogger(NetworkMonitoringController.class);
    @Inject
    NetworkMonitoringService networkMonitoringService;

    @Get
    @Mapping(value = "/switchesHealth")
    public Msg switchesHealth(Long siteId) {
        Msg m = new Msg();
        // m is replaced only after the service returns, so on any exception the error code is set
        // on the empty Msg created above, with no partial data.
        try{
            checkObjectParamNull(siteId, ErrorCode.PARAM_ERROR);
            m = networkMonitoringService.switchesHealth(siteId);
        }catch (ParamException pe){
            LOG.error("NetworkMonitoringController  switchesHealth error",pe);
            m.setRespCode(ErrorCode.PARAM_ERROR);
        }catch (Exception e){
            LOG.error("NetworkMonitoringController  switchesHealth error",e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * POST variant of switchesHealth that also takes FilterData. siteId is checked before filter,
     * so a request missing both is rejected at the first check.
     */
    @Post
    @Mapping(value = "/switchesHealthFilter")
    public Msg switchesHealthFilter(Long siteId,FilterData filter) {
        Msg m = new Msg();
        try{
            checkObjectParamNull(siteId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(filter, ErrorCode.PARAM_ERROR);
            m = networkMonitoringService.switchesHealthFilter(siteId,filter);
        }catch (ParamException pe){
            LOG.error("NetworkMonitoringController  switchesHealthFilter error",pe);
            m.setRespCode(ErrorCode.PARAM_ERROR);
        }catch (Exception e){
            LOG.error("NetworkMonitoringController  switchesHealthFilter error",e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Read-only statistics for one site. It uses the same check, delegate and map-errors pattern,
     * with errors set directly on the Msg.
     */
    @Get
    @Mapping(value = "/networkStatistics")
    public Msg networkStatistics( Long siteId) {
        Msg msg = new Msg();
        LOG.info("Called networkStatistics ");
        try {
            checkObjectParamNull(siteId, ErrorCode.PARAM_ERROR);
            msg = networkMonitoringService.networkStatistics(siteId);
        }catch (ParamException pe){
            LOG.error("public Msg resetPortStatistics(): ",pe);
            msg.setRespCode(ErrorCode.PARAM_ERROR);
        }catch (Exception e){
            LOG.error("public Msg resetPortStatistics(): ",e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Takes the client's list of switch port configs together with siteId. The list is checked
     * first, and both are passed to the service in that order.
     */
    @Post
    @Mapping(value = "/networkStatisticsRefresh")
    public Msg networkStatisticsRefresh(List<SwitchPortConfig> swcfglist,Long siteId) {
        Msg msg = new Msg();
        LOG.info("Called networkStatistics ");
        try{
            checkObjectParamNull(swcfglist,ErrorCode.PARAM_ERROR);
            checkObjectParamNull(siteId, ErrorCode.PARAM_ERROR);
            msg = networkMonitoringService.networkStatisticsRefresh(swcfglist,siteId);
        }catch (ParamException pe){
            LOG.error("public Msg resetPortStatistics(): ",pe);
            msg.setRespCode(ErrorCode.PARAM_ERROR);
        }catch (Exception e){
            LOG.error("public Msg resetPortStatistics(): ",e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Exposed as GET at /reset_port_statistics. Only siteId is checked before the service call.
     */
    @Get
    @Mapping(value = "/reset_port_statistics")
    public Msg resetPortStatistics(Long siteId) {
        Msg msg = new Msg();
        LOG.info("Called getPortStats");
        try{
            checkObjectParamNull(siteId, ErrorCode.PARAM_ERROR);
            msg =  networkMonitoringService.resetPortStatistics(siteId);
        }catch (ParamException pe){
            msg.setRespCode(ErrorCode.PARAM_ERROR);
            LOG.error("public Msg resetPortStatistics(): ",pe);
        }catch (Exception e){
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("public Msg resetPortStatistics(): ",e);
        }
        return msg;
    }
    
	
    /**
     * Unlike the other endpoints, both catch blocks log at info level, so failures here do not
     * appear in error-level logs.
     */
    @Post
    @Mapping(value = "/networkStatisticFilter")
    public Msg networkStatisticFilter(Long siteId, FilterData filter) {
    		Msg msg = new Msg();
    		LOG.info("networkStatisticFilter");
    		try{
				checkObjectParamNull(siteId, ErrorCode.PARAM_ERROR);
				checkObjectParamNull(filter, ErrorCode.PARAM_ERROR);
				msg = networkMonitoringService.networkStatisticFilter(siteId,filter);
			}catch (ParamException pe){
				LOG.info("public Msg resetPortStatistics(): ",pe);
				msg.setRespCode(ErrorCode.PARAM_ERROR);
			}catch (Exception e){
				LOG.info("public Msg resetPortStatistics(): ",e);
				msg.setRespCode(ErrorCode.UNKONOW_ERROR);
			}
			return msg; 	
    	
    }

    /**
     * Fiber module data for a site. This endpoint, fiberModulesRefresh and fiberModuleFilter
     * follow the same read, refresh-with-list and filter split as the statistics endpoints.
     */
    @Get
    @Mapping("/fiberModules")
    public Msg fiberModules(Long siteId) {
        Msg msg = new Msg();
        LOG.info("Called fiberModules ");
        try{
            checkObjectParamNull(siteId, ErrorCode.PARAM_ERROR);
            msg = networkMonitoringService.fiberModules(siteId);
        }catch (ParamException pe){
            LOG.error("public Msg fiberModules(): ", pe);
            msg.setRespCode(ErrorCode.PARAM_ERROR);
        }catch (Exception e){
            LOG.error("public Msg fiberModules(): ", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Checks siteId before swcfglist, the reverse order of networkStatisticsRefresh, then hands
     * both to the service.
     */
    @Post
    @Mapping(value = "/fiberModulesRefresh")
    public Msg fiberModulesRefresh(List<SwitchPortConfig> swcfglist, Long siteId) {
        Msg msg = new Msg();
        LOG.info("Called fiberModules ");
        try{
            checkObjectParamNull(siteId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(swcfglist, ErrorCode.PARAM_ERROR);
            msg = networkMonitoringService.fiberModulesRefresh(swcfglist, siteId);
        }catch (ParamException pe){
            LOG.error("public Msg fiberModules(): ", pe);
            msg.setRespCode(ErrorCode.PARAM_ERROR);
        }catch (Exception e){
            LOG.error("public Msg fiberModules(): ", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * The URL path is the singular /fiberModuleFilter, while the service method it calls is
     * fiberModulesFilter.
     */
    @Post
    @Mapping(value = "/fiberModuleFilter")
    public Msg fiberModuleFilter(Long siteId, FilterData filterData) {
        Msg msg = new Msg();
        try{
            checkObjectParamNull(siteId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(filterData, ErrorCode.PARAM_ERROR);
            msg = networkMonitoringService.fiberModulesFilter(siteId, filterData);
        }catch (ParamException pe){
            msg.setRespCode(ErrorCode.PARAM_ERROR);
            LOG.error("fiberModulesFilter : " ,pe);
        }catch (Exception e){
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("fiberModulesFilter : " ,e);
        }
        return msg;
    }

    /**
     * Both error paths set the code through getResp(), on the fresh Msg when the service call did
     * not complete.
     */
    @Get
    @Mapping("/networkLogs")
    public Msg networkLogs(Long siteId) {
        Msg m = new Msg();
        try{
            checkObjectParamNull(siteId, ErrorCode.PARAM_ERROR);
            m = networkMonitoringService.networkLogs(siteId);
        }catch (ParamException pe){
            LOG.error("NetworkMonitoringController  networkLogs error",pe);
            m.getResp().setRespCode(ErrorCode.PARAM_ERROR);
        }catch (Exception e){
            LOG.error("NetworkMonitoringController  networkLogs error",e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        return m;
    }

    /**
     * The Java method is clearNetworkLogs, but the route is POST /networkLogsClear keyed by
     * siteId.
     */
    @Post
    @Mapping("/networkLogsClear")
    public Msg clearNetworkLogs(Long siteId) {
        Msg msg = new Msg();
        try {
            checkObjectParamNull(siteId,ErrorCode.PARAM_ERROR);
            msg = networkMonitoringService.clearNetworkLogs(siteId);
        }catch (ParamException pe) {
            LOG.error("Exception for the clearNetworkLogs",pe);
            msg.setRespCode(ErrorCode.PARAM_ERROR);
        }catch (Exception e) {
            LOG.error("Exception for the clearNetworkLogs",e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Keyed by a device serial instead of siteId. The route /networkLogDownload maps to
     * downloadNetworkLogs.
     */
    @Get
    @Mapping("/networkLogDownload")
    public Msg downloadNetworkLogs(String serial) {
        Msg msg = new Msg();
        try {
            checkObjectParamNull(serial,ErrorCode.PARAM_ERROR);
            msg = networkMonitoringService.downloadNetworkLogs(serial);
        }catch (ParamException pe) {
            LOG.error("Exception for the downloadNetworkLogs",pe);
            msg.setRespCode(ErrorCode.PARAM_ERROR);
        }catch (Exception e) {
            LOG.error("Exception for the downloadNetworkLogs",e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Health data for access point switches of one site, following the same siteId check and error
     * mapping as switchesHealth.
     */
    @Get
    @Mapping("/apSwitchHealth")
    public Msg apSwitchHealth(Long siteId) {
       Msg m = new Msg();
       try{
           checkObjectParamNull(siteId,ErrorCode.PARAM_ERROR);
           m = networkMonitoringService.apSwitchHealth(siteId);
       }catch (ParamException pe){
           LOG.error("NetworkMonitoringController  apSwitchHealth error",pe);
           m.setRespCode(ErrorCode.PARAM_ERROR);
       }catch (Exception e){
           LOG.error("NetworkMonitoringController  apSwitchHealth error",e);
           m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
       }
       return m;
    }

    /**
     * saveAsFile is passed to the service unchanged together with serial. The service's Msg is
     * returned as it is.
     */
    @Get
    @Mapping("/apDownloadNetworkLogs")
    public Msg apDownloadNetworkLogs(String serial,boolean saveAsFile) {
        Msg m = new Msg();
       try{
           checkObjectParamNull(serial,ErrorCode.PARAM_ERROR);
           checkObjectParamNull(saveAsFile,ErrorCode.PARAM_ERROR);
           m = networkMonitoringService.apDownloadNetworkLogs(serial,saveAsFile);
       }catch (ParamException pe){
           LOG.error("NetworkMonitoringController  apDownloadNetworkLogs error",pe);
           m.setRespCode(ErrorCode.PARAM_ERROR);
       }catch (Exception e){
           LOG.error("NetworkMonitoringController  apDownloadNetworkLogs error",e);
           m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
       }
       return m;
    }

    /**
     * Clearing access point logs is a GET keyed by serial, while the site-level /networkLogsClear
     * is a POST keyed by siteId.
     */
    @Get
    @Mapping("/apClearNetworkLogs")
    public Msg apClearNetworkLogs(String serial) {
        Msg msg = new Msg();
        try {
            checkObjectParamNull(serial,ErrorCode.PARAM_ERROR);
            msg = networkMonitoringService.apClearNetworkLogs(serial);
        }catch (ParamException pe) {
            LOG.error("Exception for the apClearNetworkLogs",pe);
            msg.setRespCode(ErrorCode.PARAM_ERROR);
        }catch (Exception e) {
            LOG.error("Exception for the apClearNetworkLogs",e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }
}
