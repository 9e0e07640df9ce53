/*
 * Exposes HTTP endpoints for managing user accounts and listing the sites available to them, each
 * handing the work to AccountService. Handlers check required fields first. A failed check's
 * ParamException has its response copied onto the fresh Msg, and any other exception is mapped to
 * UNKONOW_ERROR.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.AccountRequestDTO;
import com.torvilor.avcontroller.service.AccountService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.ParamException;

import java.util.Objects;

import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Delete;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Controller
@Mapping("/ac/api/v1/engageUsers")
public class EngageUserController extends BaseController {
    private static Logger LOG = LoggerFactory.getLogger(EngageUserController.class);
    DbContext db1 = Config.db1;

    @Inject
    private SiteService siteService;

    @Inject
    private DeviceService deviceService;

    @Inject
    private AccountService accountService;

    /**
     * Returns account info straight from the service, with no input to check. A failure sets
     * UNKONOW_ERROR on the new Msg.
     */
    @Get
    @Mapping("/getEngageUsersInfo")
    public Msg getEngageUsersInfo() {
        Msg returnMsg = new Msg();
        try {
            LOG.info("http request rec:/api/v1/engageUsers/getEngageUsersInfo");
            returnMsg = accountService.getEngageUsersInfo();
            return returnMsg;
        } catch (Exception e){
            LOG.error("handled Exception", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
            return returnMsg;
        }
    }

    /**
     * Missing or zero paging values are defaulted before the service call: page becomes 1 and
     * pageSize becomes 99999, so a request without paging asks for one large page.
     */
    @Get
    @Mapping("/getAvailableSites")
    public Msg getAvailableSites(Integer page, Integer pageSize) {
        Msg returnMsg = new Msg();
        try {
            // requireNonNullElse only puts the text null into the log line. It does not change the
            // parameters.
            LOG.info("http request rec:/api/v1/engageUsers/getAvailableSites page: {}, pageSize: {}", Objects.requireNonNullElse(page, "null"), Objects.requireNonNullElse(pageSize, "null"));
            if(page == null || page == 0)
                page = 1;
            if(pageSize == null || pageSize == 0)
                pageSize = 99999;
            returnMsg = accountService.getAvailableSites(page, pageSize);
            return returnMsg;
        } catch (Exception e){
            LOG.error("handled Exception", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
            return returnMsg;
        }
    }

    /**
     * Creates an account once username, password and userType are present. The username is read
     * for logging before the checks, so a request with no user body fails on that line and is
     * reported as UNKONOW_ERROR rather than PARAM_ERROR.
     */
    @Post
    @Mapping("/addUserAccount")
    public Msg addUserAccount(AccountRequestDTO user){
        Msg returnMsg = new Msg();

        try {
            LOG.info("http request rec:/api/v1/engageUsers/addUserAccount user: {}", user.getUsername());

            checkObjectParamNull(user.getUsername(), ErrorCode.PARAM_ERROR);

            checkObjectParamNull(user.getPassword(), ErrorCode.PARAM_ERROR);

            checkObjectParamNull(user.getUserType(), ErrorCode.PARAM_ERROR);

            returnMsg = accountService.createNewUserAccount(user);
            return returnMsg;

        } catch (ParamException e) {
            LOG.error("handled ParamException", e);
            // Only the response part of the exception's Msg is copied onto the new Msg.
            returnMsg.setResp(e.getMsg().getResp());
            return returnMsg;
        } catch (Exception e) {
            LOG.error("handled Exception", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
            return returnMsg;
        }
    }

    /**
     * Updates the account with the given id. Unlike creation, password is not required here, but
     * emailAddress and defaultSite are, together with id, username and userType.
     */
    @Post
    @Mapping("/updateUserAccount")
    public Msg updateUserAccount(Long id, AccountRequestDTO user){
        Msg returnMsg = new Msg();

        try {
            LOG.info("http request rec:/api/v1/engageUsers/updateUserAccount for id: {} user: {}", Objects.requireNonNullElse(id, "null"), user.getUsername());

            checkObjectParamNull(id, ErrorCode.PARAM_ERROR);

            checkObjectParamNull(user.getUsername(), ErrorCode.PARAM_ERROR);

            checkObjectParamNull(user.getUserType(), ErrorCode.PARAM_ERROR);

            checkObjectParamNull(user.getEmailAddress(), ErrorCode.PARAM_ERROR);

            checkObjectParamNull(user.getDefaultSite(), ErrorCode.PARAM_ERROR);

            returnMsg = accountService.updateUserAccount(id, user);
            return returnMsg;
        } catch (ParamException e) {
            LOG.error("handled ParamException", e);
            returnMsg.setResp(e.getMsg().getResp());
            return returnMsg;
        } catch (Exception e) {
            LOG.error("handled Exception", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
            return returnMsg;
        }
    }

    /**
     * Deletes the account with the given id once the id is present. Check failures and other
     * errors map as in the other handlers.
     */
    @Delete
    @Mapping("/deleteUserAccount")
    public Msg deleteUserAccount(Long id){
        Msg returnMsg = new Msg();
        try {
            LOG.info("http request rec:/api/v1/engageUsers/deleteUserAccount for id: {}", Objects.requireNonNullElse(id, "null"));
            checkObjectParamNull(id, ErrorCode.PARAM_ERROR);

            returnMsg = accountService.deleteUserAccount(id);
            return returnMsg;
        } catch (ParamException e) {
            LOG.error("handled ParamException", e);
            returnMsg.setResp(e.getMsg().getResp());
            return returnMsg;
        } catch (Exception e) {
            LOG.error("handled Exception", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
            return returnMsg;
        }
    }
}
