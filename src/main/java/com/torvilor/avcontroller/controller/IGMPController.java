/*
 * Exposes HTTP endpoints for a site's IGMP snooping querier settings, handing the work to
 * QuerierService. list wraps the service's querier list in a new Msg under the key querier. The
 * other handlers return the service's Msg, which is replaced by a ParamException's Msg when a
 * parameter check fails, or marked UNKONOW_ERROR on any other exception.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.VlanSnoopQuerier;
import com.torvilor.avcontroller.dto.request.IgmpQuerierReq;
import com.torvilor.avcontroller.service.QuerierService;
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
@Mapping("/ac/api/v1/igmpquerier")
public class IGMPController extends BaseController {
    private static Logger LOG = LoggerFactory.getLogger(IGMPController.class);
    @Inject
    QuerierService querierService;

    /**
     * siteId is not checked here and goes straight to fetchSiteQuerier.
     */
    @Get
    @Mapping("/list")
    public Msg list(Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/igmpquerier/list {}", siteId);
        try {
            List<VlanSnoopQuerier> queriers = querierService.fetchSiteQuerier(siteId);
            m.put("querier", queriers);
            LOG.debug("IGMPController list m map details {}", ONode.stringify(m));
        } catch (Exception e) {
            LOG.error("igmpquerier list error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Updates a batch of queriers. With a null body the service is not called and the fresh Msg is
     * returned as created.
     */
    @Post
    @Mapping(value = "/update")
    public Msg updateQueriers(List<IgmpQuerierReq> querierReqs) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/igmpquerier/update {}", querierReqs);
        try {
            if (querierReqs != null) {
                m = querierService.updateQuerier(querierReqs);
            }
        } catch (Exception e) {
            LOG.error("igmpquerier list error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Sets the planned querier for a VLAN to the device with this serial. vlanId and siteId use
     * the null check instead of the null-or-zero check used elsewhere, and serial must be
     * non-null.
     */
    @Post
    @Mapping(value = "/updatePlanQuerier")
    public Msg updatePlanQuerier(int vlanId, String serial, Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/igmpquerier/updatePlanQuerier {} ,{} {}", vlanId, serial, siteId);
        try {
            checkNumberParamNull(vlanId, ErrorCode.PARAM_ERROR);
            checkNumberParamNull(siteId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
            m = querierService.updatePlanQuerier(vlanId, serial, siteId);
        } catch (ParamException fe) {
            LOG.error("IGMPController updatePlanQuerier ParamException Error", fe);
            m = fe.getMsg();
        } catch (Exception e) {
            LOG.error("updatePlanQuerier error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Removes the planned querier for the given VLAN, device serial and site. It runs the same
     * checks as updatePlanQuerier.
     */
    @Delete
    @Mapping(value = "/deletePlanQuerier")
    public Msg deletePlanQuerier(int vlanId, String serial, Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/igmpquerier/updatePlanQuerier {} ,{} {}", vlanId, serial, siteId);
        try {
            checkNumberParamNull(vlanId, ErrorCode.PARAM_ERROR);
            checkNumberParamNull(siteId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
            m = querierService.deletePlanQuerier(vlanId, serial, siteId);
        } catch (ParamException fe) {
            LOG.error("IGMPController updatePlanQuerier ParamException error", fe);
            m = fe.getMsg();
        } catch (Exception e) {
            LOG.error("IGMPController updatePlanQuerier Exception error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Asks the service whether the VLAN needs a lock. Neither parameter is checked, and only
     * siteId is logged.
     */
    @Get
    @Mapping("/needLock")
    public Msg needLock(Long siteId, int vlanId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/igmpquerier/needLock {}", siteId);
        try {
            m = querierService.needLock(siteId, vlanId);
        } catch (Exception e) {
            LOG.error("updatePlanQuerier error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }
}
