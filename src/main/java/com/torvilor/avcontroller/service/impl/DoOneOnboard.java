/*
 * Onboards one discovered device as a Callable, so a bulk request can run one instance per device
 * on an executor and collect one BulkResponse each. It calls the DiscoveryController steps in
 * order: presetup first, then, depending on its result code, either setup directly or an upgrade
 * session followed by upgradebyavui. The response carries the device's serial, model and system
 * name, plus the code and message of whichever step decided the outcome.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.controller.DiscoveryController;
import com.torvilor.avcontroller.dto.BulkResponse;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.BulkOnboardRequest;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.utils.AESDecryption;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.exceptions.ParamException;

import java.util.concurrent.Callable;

import org.noear.snack.core.utils.StringUtil;

public class DoOneOnboard implements Callable<BulkResponse> {
    BulkOnboardRequest req;
    DiscoveryDevices device;
    DiscoveryController controller;
    Site site;

    public DoOneOnboard(BulkOnboardRequest req, DiscoveryDevices device, DiscoveryController controller, Site site) {
        this.req = req;
        this.device = device;
        this.controller = controller;
        this.site = site;
    }

    @Override
    public BulkResponse call() throws Exception {
        BulkResponse b = new BulkResponse();
        b.setSerial(device.getSerial());
        b.setSwitchModel(device.getSwitchModel());
        b.setSystemName(device.getSystemName());
        Msg presetup = controller.presetup(req.getSiteId(), device.getSerial());
        int code = presetup.getResp().getRespCode();
        // These presetup codes lead straight to setup; a successful setup is reported as code 0.
        switch (code) {
            case 0:
            case 930032:
            case 940083:
                Msg setup = controller.setup(req.getUserName(), req.getPassword(), req.getSiteId(), req.getSiteId(), device.getSerial(), req.getInputtype(), 0);
                if (setup.getResp().getRespCode() == 0) {
                    b.setCode(0);
                } else {
                    b.setCode(setup.getResp().getRespCode());
                    b.setError(setup.getResp().getRespMsg());
                }
                break;
            // These presetup codes go through an upgrade instead. A successful upgrade is reported
            // as code 1, which sets it apart from a plain setup.
            case 930031:
            case 930047:
            case 940084:
                // The password depends on inputtype. By default it is the request password,
                // AES-decrypted with the UI key when it is non-empty. For inputtype 1 it becomes
                // the literal "password" for AP, Router and Smartswitch devices and empty for all
                // other types. For inputtype 2 it becomes the site password decoded with the
                // version key, or a ParamException is thrown when the site has no id.
                String password = "";
                if (!StringUtil.isEmpty(req.getPassword())) {
                    password = AESDecryption.decrypt(Constants.getVerionUiMd5(), req.getPassword());
                }
                if (req.getInputtype() == 1) {
                    if ((device.getDeviceType().equalsIgnoreCase("AP") || device.getDeviceType().equalsIgnoreCase("Router") || "Smartswitch".equalsIgnoreCase(device.getDeviceType()))) {
                        password = "password";
                    } else {
                        password = "";
                    }
                } else if (req.getInputtype() == 2) {
                    if (site != null && site.getId() != null) {
                        password = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                    } else {
                        throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
                    }
                }
                Msg getupgradesession = controller.getupgradesession(device.getSerial(), req.getSiteId(), req.getUserName(), password);
                // A session result of 12002 is accepted like 0, and the upgrade still runs.
                if (getupgradesession.getResp().getRespCode() == 0 || getupgradesession.getResp().getRespCode() == 12002) {
                    Msg upgradebyavui = controller.upgradebyavui(device.getSerial(), req.getUserName(), req.getUserName(), password, req.getSiteId(), req.getSiteId(), req.getInputtype());
                    if (upgradebyavui.getResp().getRespCode() == 0) {
                        b.setCode(1);
                    } else {
                        b.setCode(upgradebyavui.getResp().getRespCode());
                        b.setError(upgradebyavui.getResp().getRespMsg());
                    }
                } else {
                    b.setCode(getupgradesession.getResp().getRespCode());
                    b.setError(getupgradesession.getResp().getRespMsg());
                }

                break;
            // Any other presetup code is returned as it is, with no further controller calls.
            default:
                b.setCode(presetup.getResp().getRespCode());
                b.setError(presetup.getResp().getRespMsg());
        }
        return b;
    }
}
