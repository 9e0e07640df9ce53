/*
 * Writes the posted DHCP bindings to a CSV file under the site directory and returns the generated
 * file name in data.filename. The rows are built as one string, and the file name comes from the
 * current time formatted with Constants.DATEFORMAT_EXPORT_FILE. The name is then shortened, given
 * a .csv suffix and freed of spaces before it is written.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.DhcpBinds;
import com.torvilor.avcontroller.service.DhcpReservationService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.DateUtil;
import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Controller
@Mapping("/ac/api/v1/bindings")
public class DhcpBindingsController extends BaseController {
    private static Logger LOG = LoggerFactory.getLogger(DhcpBindingsController.class);

    @Inject
    NeighborService neighborService;

    @Inject
    DhcpReservationService reservationService;

    @Post
    @Mapping("/export")
    public Msg exportBindings(List<DhcpBinds> binds) {

        Msg m = new Msg();
        // binds.size() runs before the try, so a null list throws here rather than being turned
        // into UNKONOW_ERROR.
        LOG.info("http request rec:/api/v1/dhcpReservation/export {} ", binds.size());
        try {
            // Rows end in CRLF; each value is joined by plain string concatenation, so a null
            // field is written as the text null.
            String contents = "host,MAC address,IP address,Lease Time Left,Type\r\n";
            String fn = "Bindings_" + DateUtil.format(new Date(), Constants.DATEFORMAT_EXPORT_FILE);
            for (DhcpBinds dr : binds) {
                contents = contents + dr.getHost() + "," + dr.getMac() + "," + dr.getIp() + ","
                        + dr.getLeaseTimeLeft() + "," + dr.getType() + "\r\n";
            }
            // The site directory must exist before writeText can create the file inside it.
            FileUtils.mkdirs("site");
            // The .csv suffix is added after shortening so it is never cut off; spaces are then
            // replaced, turning "Bindings_A B" into "Bindings_A_B.csv".
            fn = FileUtils.makeShortenFileName(fn);
            fn = fn + ".csv";
            // replace spaces with underscores
            fn = fn.replaceAll(" ", "_");
            FileUtils.writeText("site/" + fn, contents, false);
            // Only the bare file name is returned, without the site/ prefix used when writing.
            Map data = new HashMap<>();
            data.put("filename", fn);
            m.put("data", data);
        } catch (Exception e) {
            LOG.error("exportReservation error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        LOG.debug("exportReservation msg {}", ONode.stringify(m));
        return m;
    }
}
