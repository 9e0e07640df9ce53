/*
 * Serves the Engage upgrade endpoints, each of which hands its work to UpgradeCheckEngage:
 * checking for an upgrade, selecting a file to download, starting the upgrade from a named file
 * and reading download progress. On success, most endpoints return the Msg built by that helper in
 * place of the local one. A missing parameter becomes the ParamException's Msg where that
 * exception is caught, and other failures set an error code on the fresh Msg.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.upgrade.UpgradeCheckEngage;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.ParamException;

import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Controller
@Mapping("/ac/api/v1/upgrade")
public class UpgradeEngageController extends BaseController{

    private static final Logger LOG = LoggerFactory.getLogger(UpgradeEngageController.class);

    @Inject
    UpgradeCheckEngage upgradeCheckEngage;
    /**
     * On success the helper's Msg replaces the local one; on any exception the local Msg is
     * returned carrying ENGAGE_UPGRADE_CHECK_FAILED.
     */
    @Get
    @Mapping("/upgradeEngageCheck")
    public Msg upgradeEngageCheck(){
        Msg msg = new Msg();
        LOG.info("http request rec:/api/v1/upgrade/upgradeEngageCheck" );
        try {
            msg = upgradeCheckEngage.getUpgradeMessage();
        } catch(Exception e){
            LOG.error("Engage upgrade check exception", e);
            msg.getResp().setRespCode(ErrorCode.ENGAGE_UPGRADE_CHECK_FAILED);
        }
        return msg;
    }

    /**
     * Both parameters are required, and each has its own missing-value code; the helper's download
     * result becomes the reply.
     */
    @Post
    @Mapping("/upgradeEngageSelect")
    public Msg upgradeEngageSelect(String downloadType, String fileName){
        Msg msg = new Msg();
        LOG.info("http request rec:/api/v1/upgrade/upgradeEngageSelect downloadType {} fileName {}", downloadType, fileName );
        try {
            checkObjectParamNull(downloadType, ErrorCode.ENGAGE_DOWNLOAD_TYPE_REQUIRED);
            checkObjectParamNull(fileName, ErrorCode.ENGAGE_DOWNLOAD_FILE_NAME_REQUIRED);
            msg = upgradeCheckEngage.downloadLatestEngage(downloadType, fileName);
        } catch (ParamException paramException){
            LOG.error("UpgradeEngageController: Download files ParamException", paramException);
            msg = paramException.getMsg();
        } catch (Exception e) {
            LOG.error("Engage upgrade select exception", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * The file name is trimmed before use. With no ParamException branch here, a missing name is
     * reported as UNKONOW_ERROR, and success returns the default Msg.
     */
    @Post
    @Mapping("/upgradeEngageStart")
    public Msg upgradeEngageStart(String fileName){
        Msg msg = new Msg();
        LOG.info("http request rec:/api/v1/upgrade/upgradeEngageStart fileName {}", fileName);
        try {
            checkObjectParamNull(fileName, ErrorCode.ENGAGE_DOWNLOAD_FILE_NAME_REQUIRED);
            upgradeCheckEngage.startEngageUpgrade(fileName.trim());
        } catch (Exception e) {
            LOG.error("Exception occurred while starting Engage upgrade", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Returns the helper's Msg for the named file, so the shape of the progress reply is set by
     * getDownloadingFilePercentage.
     */
    @Post
    @Mapping("/upgradeEngageProgress")
    public Msg upgradeEngageProgress(String fileName){
        Msg msg = new Msg();
        LOG.info("http request rec:/api/v1/upgrade/upgradeEngageProgress" );
        try {
            checkObjectParamNull(fileName, ErrorCode.ENGAGE_DOWNLOAD_FILE_NAME_REQUIRED);
            msg = upgradeCheckEngage.getDownloadingFilePercentage(fileName);
        } catch (ParamException paramException){
            LOG.error("SupportController: Download files ParamException", paramException);
            msg = paramException.getMsg();
        } catch (Exception e) {
            LOG.error("Exception occurred while getting progress", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }
}
