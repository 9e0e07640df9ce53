/*
 * Serves the REST endpoints for site configuration backups: creating, listing, describing,
 * cloning, deleting, saving, exporting and restoring them, plus the restore report. Every handler
 * follows the same path. It checks its parameters with the BaseController helpers, hands the work
 * to ConfigManagementService and returns the Msg that the service builds. A validation failure
 * surfaces as a ParamException, and its own Msg becomes the response. Any other exception is
 * logged and answered with a fresh Msg carrying UNKONOW_ERROR. Only the create handler also looks
 * the site up through SiteService before delegating.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.ConfigManagementService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.ParamException;

import java.util.List;

import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Delete;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.noear.solon.annotation.Put;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Controller
@Mapping("/ac/api/v1/configmanagement")
public class ConfigManagementController extends BaseController {
    private static Logger LOG = LoggerFactory.getLogger(ConfigManagementController.class);

    /**
     * Copied from Config.db1 when the controller is constructed; the handlers below reach storage
     * only through the injected services.
     */
    DbContext db1 = Config.db1;

    @Inject
    SiteService siteService;
    @Inject
    ConfigManagementService configMangementService;

    /**
     * A backup is tied to one site, so siteId must be non-zero and present, and a name and
     * description are required before the site itself is checked.
     */
    @Post
    @Mapping("/create")
    public Msg createBackup(Long siteId, String name, String description) {
        LOG.info("http request rec:" +
                "/ac/api/v1/configmanagement/create" +
                " siteid {}, name {}, description {}", siteId, name, description);
        // Created before the try so the generic catch has a Msg to mark; if the service call
        // throws, the response is this empty Msg with only the error code set.
        Msg msg = new Msg();
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(name, ErrorCode.CONFIG_BACKUP_NAME_REQUIRED);
            checkObjectParamNull(description, ErrorCode.CONFIG_BACKUP_DESC_REQUIRED);

            // check if siteId is valid
            Site site = siteService.findSiteById(siteId);
            // A Site object with a null id is treated the same as no site, so both cases return
            // SITE_NOT_EXISTS instead of reaching the service.
            if (site == null || site.getId() == null)
                throw new ParamException(ErrorCode.SITE_NOT_EXISTS);

            msg = configMangementService.createBackup(siteId, name, description);
        } catch (ParamException pe) {
            // The exception carries a ready-made response, which replaces the empty Msg so the
            // client sees the specific ErrorCode that was passed to the check.
            pe.printStackTrace();
            msg = pe.getMsg();
        } catch (Exception e) {
            LOG.error("configmanagement create backup Exception", e);
            // Unexpected failures are collapsed into one generic code; details appear only in the
            // log.
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Unlike create, this only checks that siteId is non-zero and leaves the site's existence to
     * the service.
     */
    @Get
    @Mapping("/list")
    public Msg getConfigBackupList(Long siteId) {
        LOG.info("http request rec:" +
                "/ac/api/v1/configmanagement/list" +
                " siteid {}", siteId);
        Msg msg = new Msg();
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            msg = configMangementService.getConfigBackupList(siteId);
        } catch (ParamException pe) {
            pe.printStackTrace();
            msg = pe.getMsg();
        } catch (Exception e) {
            LOG.error("configmanagement list Exception", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Only the description is checked here; id goes to the service unchecked, so a null or zero id
     * is handled by updateDescription itself.
     */
    @Put
    @Mapping("/updatedesc")
    public Msg updateDescription(Long id, String description) {
        LOG.info("http request rec:" +
                "/ac/api/v1/configmanagement/updatedesc" +
                " id {}", id);
        Msg msg = new Msg();
        try {
            checkObjectParamNull(description, ErrorCode.CONFIG_BACKUP_DESC_REQUIRED);
            msg = configMangementService.updateDescription(id, description);
        } catch (ParamException pe) {
            pe.printStackTrace();
            msg = pe.getMsg();
        } catch (Exception e) {
            LOG.error("configmanagement clone Exception", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Cloning needs the source backup id plus a name and description for the copy, and all three
     * are validated in that order, so a missing id is reported before a missing name.
     */
    @Post
    @Mapping("/clone")
    public Msg cloneBackup(Long id, String name, String description) {
        LOG.info("http request rec:" +
                "/ac/api/v1a/configmanagement/clone" +
                " id {}", id);
        Msg msg = new Msg();
        try {
            checkNumberParamNullOrZore(id, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(name, ErrorCode.CONFIG_BACKUP_NAME_REQUIRED);
            checkObjectParamNull(description, ErrorCode.CONFIG_BACKUP_DESC_REQUIRED);
            msg = configMangementService.cloneBackup(id, name, description);
        } catch (ParamException pe) {
            pe.printStackTrace();
            msg = pe.getMsg();
        } catch (Exception e) {
            LOG.error("configmanagement clone Exception", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Only a non-zero id is required; the service decides what happens when no backup has that id.
     */
    @Delete
    @Mapping("/delete")
    public Msg deleteBackup(Long id) {
        LOG.info("http request rec:" +
                "/ac/api/v1/configmanagement/delete" +
                " id {}", id);
        Msg msg = new Msg();
        try {
            checkNumberParamNullOrZore(id, ErrorCode.PARAM_ERROR);
            msg = configMangementService.deleteBackup(id);
        } catch (ParamException pe) {
            pe.printStackTrace();
            msg = pe.getMsg();
        } catch (Exception e) {
            LOG.error("configmanagement delete Exception", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Mapped to /save but delegates to replaceBackup with nothing but the backup id.
     */
    @Post
    @Mapping("/save")
    public Msg replaceBackup(Long id) {
        LOG.info("http request rec:" +
                "/ac/api/v1/configmanagement/save" +
                " id {}", id);
        Msg msg = new Msg();
        try {
            checkNumberParamNullOrZore(id, ErrorCode.PARAM_ERROR);
            msg = configMangementService.replaceBackup(id);
        } catch (ParamException pe) {
            pe.printStackTrace();
            msg = pe.getMsg();
        } catch (Exception e) {
            LOG.error("configmanagement save Exception", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Returns whatever Msg the service builds for the export of this backup.
     */
    @Post
    @Mapping("/export")
    public Msg exportBackup(Long id) {
        LOG.info("http request rec:" +
                "/ac/api/v1/configmanagement/export" +
                " id {}", id);
        Msg msg = new Msg();
        try {
            checkNumberParamNullOrZore(id, ErrorCode.PARAM_ERROR);
            msg = configMangementService.exportBackup(id);
        } catch (ParamException pe) {
            pe.printStackTrace();
            msg = pe.getMsg();
        } catch (Exception e) {
            LOG.error("configmanagement export Exception", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * The id is passed to the service, which returns the devices this backup may be restored onto.
     */
    @Get
    @Mapping("/restoreEligibleList")
    public Msg getRestoreEligibleList(Long id) {
        LOG.info("http request rec:" +
                "/ac/api/v1/configmanagement/restoreEligibleList" +
                " id {}", id);
        Msg msg = new Msg();
        try {
            checkNumberParamNullOrZore(id, ErrorCode.PARAM_ERROR);
            msg = configMangementService.getRestoreEligibleList(id);
        } catch (ParamException pe) {
            pe.printStackTrace();
            msg = pe.getMsg();
        } catch (Exception e) {
            LOG.error("configmanagement restoreEligibleList Exception", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Accepts a multipart POST; the device list, usually taken from getRestoreEligibleList, is
     * logged in full and must be non-null before restoreBackup runs.
     */
    @Post
    @Mapping(path = "/restoreBackup", multipart = true)
    public Msg restoreBackup(Long id, List<Device> eligibleDeviceList) {
        LOG.info("http request rec:/ac/api/v1/configmanagement/restoreBackup id: {}, eligibleDeviceList: {}", id, eligibleDeviceList);

        Msg msg = new Msg();
        try {
            checkNumberParamNullOrZore(id, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(eligibleDeviceList, ErrorCode.PARAM_ERROR);
            msg = configMangementService.restoreBackup(id, eligibleDeviceList);
        } catch (ParamException pe) {
            pe.printStackTrace();
            msg = pe.getMsg();
        } catch (Exception e) {
            LOG.error("configmanagement restore backup Exception", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * The id is checked and then passed to getRestoreReport; the report's content comes entirely
     * from the service.
     */
    @Get
    @Mapping("/restoreReport")
    public Msg getRestoreReport(Long id) {
        LOG.info("http request rec:" +
                "/ac/api/v1/configmanagement/restoreReport" +
                " id {}", id);
        Msg msg = new Msg();

        try {

            checkNumberParamNullOrZore(id, ErrorCode.PARAM_ERROR);
            msg = configMangementService.getRestoreReport(id);
        } catch (ParamException pe) {
            pe.printStackTrace();
            msg = pe.getMsg();
        } catch (Exception e) {
            LOG.error("configmanagement getRestoreReport Exception", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Takes no parameters, so there is no ParamException branch; any failure during the reset
     * becomes UNKONOW_ERROR.
     */
    @Post
    @Mapping("/restoreReportReset")
    public Msg restoreReportReset() {
        LOG.info("http request rec:" +
                "/ac/api/v1/configmanagement/restoreReportReset");

        Msg msg = new Msg();
        try {
            msg = configMangementService.restoreReportReset();
        } catch (Exception e) {
            LOG.error("configmanagement restore backup Exception", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

}
