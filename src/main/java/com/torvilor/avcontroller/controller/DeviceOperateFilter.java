/*
 * Intercepts requests aimed at a device and forwards them through SwitchInterface instead of
 * letting them reach a controller. Requests under /ac, or without a serial header, pass down the
 * chain untouched. Others must first pass LoginFilter's checks and then get an r_timeout header
 * chosen by path. The device_power path first asks SwitchUpgradeService whether a reboot is
 * allowed, and AP devices get a synthesized reboot call. The device's Msg is written as JSON with
 * status 200 and the request is marked handled, so the chain does not continue; any Throwable
 * yields UNKONOW_ERROR in the same form.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.utils.ErrorCode;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.solon.core.handle.Context;
import org.noear.solon.core.handle.Filter;
import org.noear.solon.core.handle.FilterChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceOperateFilter implements Filter {

    private static Logger LOG = LoggerFactory.getLogger(DeviceOperateFilter.class);

    @Inject
    SwitchInterface switchInterface;

    @Inject
    DeviceService deviceService;

    @Inject
    SwitchUpgradeService switchUpgradeService;

    @Inject
    LoginFilter loginFilter;

    @Override
    public void doFilter(Context context, FilterChain chain) {
        LOG.info("doFilter {} {} ", context.path(), chain);
        try {
            // The serial header names the target device and is reused for the reboot check, the AP
            // lookup and the status update below.
            String serial = context.headerMap().get("serial");
            LOG.info("doFilter serial {} ", serial);
            // Paths under /ac belong to this controller's own API, and a request without a serial
            // has no device to reach, so both go to the normal handlers.
            if (context.path().startsWith("/ac") || StringUtil.isEmpty(serial)) {
                chain.doFilter(context);
                return;
            }
            // LoginFilter's checks run here too, so the filters' order does not matter: it calls
            // on only when they pass, and otherwise has answered the request itself.
            boolean[] passed = {false};
            // A one-element array serves as the flag because the lambda may capture only an
            // effectively final local.
            loginFilter.doFilter(context, c -> passed[0] = true);
            // LoginFilter has already written the response in this case, so returning without
            // calling the chain ends the request.
            if (!passed[0]) {
                return;
            }
            LOG.info("doFilter context.path() : {} ", context.path());
            long begin = System.currentTimeMillis();
            Msg msg;
            // Firmware update and its status poll get an r_timeout of 595000, left in the header
            // map that switchInterface.call(context) receives.
            if (context.path().equalsIgnoreCase("/api/v1/device_fw_update")) {
                context.headerMap().remove("r_timeout");
                context.headerMap().put("r_timeout", "595000");
            }

            if (context.path().equalsIgnoreCase("/api/v1/device_fw_update_status")) {
                context.headerMap().remove("r_timeout");
                context.headerMap().put("r_timeout", "595000");
            }

            if (context.path().equalsIgnoreCase("/api/v1/device_power")) {
                // A response code of 0 allows the reboot; any other code is returned to the client
                // unchanged and nothing is sent to the device.
                Msg msg1 = switchUpgradeService.checkCanbeReboot(serial);
                if (msg1.getResp().getRespCode() == 0) {
                    context.headerMap().remove("r_timeout");
                    context.headerMap().put("r_timeout", "1000");


                    // An AP device is not sent the incoming request; a new POST to /api/v2/reboot
                    // with body {} and a 300000 r_timeout is built for it instead.
                    boolean ifAP = deviceService.checkIfAPDevice(serial);
                    LOG.info("doFilter ifAP {} ", ifAP);
                    if (ifAP) {
                        LOG.info("doFilter inside if...");
                        ProxyRequest proxyRequest = new ProxyRequest("POST", serial);
                        proxyRequest.setPath("/api/v2/reboot");
                        proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
                        proxyRequest.getHeaders().put("Content-Length", "0");
                        proxyRequest.setBody("{}");
                        msg = switchInterface.call(proxyRequest);
                    } else {
                        msg = switchInterface.call(context);
                    }


                    // An IO_EXCEPTION from the power call is answered as an empty, successful Msg,
                    // and the device's status is marked as 2.
                    if (msg.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode()) {
                        msg = new Msg();
                        deviceService.signDeviceStatus(serial, 2);
                    }
                } else {
                    msg = msg1;
                }
            } else {
                msg = switchInterface.call(context);
            }

            // Because the response is written and the request marked handled without calling
            // chain.doFilter, no later handler runs for proxied paths.
            context.output(ONode.stringify(msg));
            context.status(200);
            context.setHandled(true);
            long end = System.currentTimeMillis();
            LOG.debug("proxy url {}  cost  {} msg {} ", context.path(), (end - begin), ONode.stringify(msg));
        } catch (Throwable e) {
            LOG.error("doFilter error", e);
            Msg msg = new Msg();
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            context.output(ONode.stringify(msg));
            context.status(200);
            context.setHandled(true);
        }

    }
}
