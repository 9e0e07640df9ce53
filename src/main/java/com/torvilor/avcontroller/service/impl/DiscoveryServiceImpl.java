/*
 * Keeps the "discovery" table of found network devices. Discovery sources save or refresh rows
 * through saveDiscoveryDevice, and callers read them back by serial, MAC or IP, page through them
 * for display, pick candidates for bulk onboarding, change their status column and delete them by
 * serial, MAC, source or status. All table access goes through the shared db1 context, either as
 * direct table queries or through the DiscoveryDao mapper built from it. list also joins each page
 * with running upgrade tasks from SwitchUpgradeService, and bulkOnboard checks site settings
 * through SiteService and WirelessService. Most methods catch SQL errors themselves and signal
 * failure by a null or zero return, an error code in the returned Msg, or only a log entry.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dao.mapper.DiscoveryDao;
import com.torvilor.avcontroller.dto.DiscoveryDevicesDTO;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.BulkOnboardRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.service.WirelessService;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.LoginUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.avcontroller.utils.ThreadFactoryBuilder;
import com.torvilor.exceptions.FlowException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DiscoveryServiceImpl implements DiscoveryService {
    private static Logger LOG = LoggerFactory.getLogger(DiscoveryServiceImpl.class);
    /**
     * Shared database context from Config. The mapper in the next field is created from it, and
     * field initialisers run in textual order, so this field must stay declared first.
     */
    DbContext db1 = Config.db1;
    DiscoveryDao discoveryDao = db1.mapper(DiscoveryDao.class);
    private ScheduledExecutorService upgradeTimeoutExector = Executors.newScheduledThreadPool(1);

    @Inject
    SwitchUpgradeService switchUpgradeService;
    @Inject
    SiteService siteService;
    @Inject
    WirelessService wirelessService;


    /**
     * Upserts one discovered device. It looks for an existing row matching the serial, MAC or IP,
     * then either inserts the incoming device with fresh create and update times or copies the
     * incoming fields onto the found row. Any exception is only logged, so the caller cannot tell
     * whether the write happened.
     */
    @Override
    public void saveDiscoveryDevice(DiscoveryDevices device) {
        try {
            DiscoveryDevices discoveryDevices = null;
            // The MAC condition is added only when a MAC is known; otherwise a row is matched by
            // serial or IP alone. selectItem reads back a single row, so if several rows match,
            // only that one is refreshed.
            if (device.getMacAddress() != null) {
                discoveryDevices = db1.table("discovery").whereEq("serial", device.getSerial()).orEq("mac_address", device.getMacAddress())
                        .orEq("ip_address", device.getIpAddress()).selectItem("*", DiscoveryDevices.class);
            } else {
                discoveryDevices = db1.table("discovery").whereEq("serial", device.getSerial())
                        .orEq("ip_address", device.getIpAddress()).selectItem("*", DiscoveryDevices.class);
            }
            
            LOG.debug("DiscoveryServiceImpl discoveryDevices from db {}", ONode.stringify(discoveryDevices));
            // A found row with an empty serial counts as no match, and the incoming device is
            // inserted as a new row.
            if (discoveryDevices == null || StringUtil.isEmpty(discoveryDevices.getSerial())) {
                device.setCreateTime(System.currentTimeMillis());
                device.setUpdateTime(System.currentTimeMillis());
                db1.table("discovery").setEntity(device).insert();
            } else {
                // The old serial is kept because the update below locates the row by it. Example:
                // a row with serial A matched by IP, while the incoming device reports serial B,
                // is updated where serial = A and ends up with serial B, rather than producing a
                // second row.
                String foundSerial = discoveryDevices.getSerial();
                discoveryDevices.setIpAddress(device.getIpAddress());
                discoveryDevices.setSwitchModel(device.getSwitchModel());
                discoveryDevices.setFwVersion(device.getFwVersion());
                discoveryDevices.setMacAddress(device.getMacAddress());
                discoveryDevices.setStacking(device.getStacking());
                discoveryDevices.setDeviceType(device.getDeviceType());
                discoveryDevices.setSystemName(device.getSystemName());
                // Create time is left as stored; only the update time is refreshed.
                discoveryDevices.setUpdateTime(System.currentTimeMillis());
                discoveryDevices.setFrom(device.getFrom());
                discoveryDevices.setBaseMac(device.getBaseMac());
                discoveryDevices.setSerial(device.getSerial());
                db1.table("discovery").setEntity(discoveryDevices).whereEq("serial", foundSerial).update();
            }

        } catch (Exception e) {
            LOG.error("DiscoveryServiceImpl saveDiscoveryDevice Exception Error", e);
        }
    }

    /**
     * Returns one page of discovery rows for a site under the "switches" key, with the total
     * count, and attaches the running upgrade task for each row's serial. Rows with no device type
     * get one inferred from the model, which is stored back in the table while the page is built.
     */
    @Override
    public Msg list(Integer pageSize, Integer pageIndex, Long siteId) {
        LOG.debug("DiscoveryServiceImpl list {},{}, {}", pageSize, pageIndex, siteId);
        Msg msg = new Msg();
        long total = 0;
        try {
            total = discoveryDao.discoveryCount(siteId);
            LOG.debug("DiscoveryServiceImpl list total count {}", total);
            // pageIndex is 1-based: pageIndex 3 with pageSize 20 gives offset 40, that is rows 41
            // to 60. A null pageIndex or pageSize throws on unboxing and lands in the generic
            // catch, which sets UNKONOW_ERROR.
            List<DiscoveryDevicesDTO> devicedtolist
                    = discoveryDao.discoveryList((pageIndex - 1) * pageSize, pageSize, siteId);
            // Running task details are fetched once for all serials on the page, before the type
            // inference loop; the DTO's sn field carries the serial.
            List<UpgradeTaskDetail> taskDetails = this.switchUpgradeService.getRunningTaskDetails(
                    devicedtolist.stream().map(DiscoveryDevicesDTO::getSn).collect(Collectors.toList()));
            // fill in the device type from the model for devices that have none
            try {
                // Model checks run in order and the first match wins: a model containing "WBE"
                // becomes AP, then "PR460X" becomes Router, then a GS or MS prefix becomes
                // Smartswitch, and anything else, including a null model, becomes Switch. The type
                // is written to the row read back by serial, not to the DTO, so this page still
                // shows a null type and later calls show the stored one.
                devicedtolist.forEach(d -> {
                    if (d.getDeviceType() == null) {
                        DiscoveryDevices ds = null;
                        try {
                            ds = db1.table("discovery").whereEq("serial", d.getSn()).selectItem("*", DiscoveryDevices.class);
                        } catch (SQLException throwables) {
                            LOG.error("DiscoveryServiceImpl list SQLException Error", throwables);
                        }
                        if ((d.getModel() != null) && (d.getModel().contains("WBE"))) {
                            ds.setDeviceType("AP");
                        } else if ((d.getModel() != null) && (d.getModel().contains("PR460X"))) {
                            ds.setDeviceType("Router");
                        } else if ((d.getModel() != null) && (d.getModel().startsWith("GS") || d.getModel().startsWith("MS"))) {
                            ds.setDeviceType("Smartswitch");
                        } else {
                            ds.setDeviceType("Switch");
                        }
                        try {
                            db1.table("discovery").setEntity(ds).whereEq("serial", ds.getSerial()).update();
                        } catch (SQLException throwables) {
                            LOG.error("DiscoveryServiceImpl list SQLException Error", throwables);
                        }
                    }
                });
            } catch (Exception e) {
                LOG.error("DiscoveryServiceImpl list Exception Error", e);
            }
            // If a serial has several running tasks, the merge function keeps the first one seen.
            // Rows with no running task get null from the map.
            if (devicedtolist != null && devicedtolist.size() > 0 && taskDetails != null && taskDetails.size() > 0) {
                Map<String, UpgradeTaskDetail> collect = taskDetails.stream().collect(Collectors.toMap(UpgradeTaskDetail::getSerial, Function.identity(),
                        (key1, key2) -> key1));
                devicedtolist.forEach(d -> d.setUpgrade(collect.get(d.getSn())));
            }
            // Paging details are echoed back so the caller can render page controls alongside the
            // rows.
            Map data = new HashMap();
            data.put("rows", devicedtolist);
            data.put("total", total);
            data.put("pageIndex", pageIndex);
            data.put("pageSize", pageSize);
            msg.put("switches", data);
            LOG.debug("DiscoveryServiceImpl list msg map details {}", ONode.stringify(msg));
        } catch (SQLException throwables) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("DiscoveryServiceImpl list SQLException Error", throwables);

        } catch (Exception e) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("DiscoveryServiceImpl list Exception Error ", e);

        }
        return msg;
    }

    /**
     * Uses the same paging arithmetic and response shape as list, but reads the DAO's tmp count
     * and list queries, which take no site. No device type is inferred and no upgrade details are
     * attached. Errors set UNKONOW_ERROR and are logged at debug and info level.
     */
    @Override
    public Msg tmplist(Integer pageSize, Integer pageIndex, Long siteId) {
        Msg msg = new Msg();
        long total = 0;
        try {
            total = discoveryDao.tmpdiscoveryCount();
            LOG.debug("DiscoveryServiceImpl tmplist total {}", total);
            List<DiscoveryDevicesDTO> devicedtolist = discoveryDao.tmpdiscoveryList((pageIndex - 1) * pageSize, pageSize);
            Map data = new HashMap();
            data.put("rows", devicedtolist);
            data.put("total", total);
            data.put("pageIndex", pageIndex);
            data.put("pageSize", pageSize);
            msg.put("switches", data);
            LOG.debug("DiscoveryServiceImpl tmplist msg map data {}", ONode.stringify(msg));
        } catch (SQLException throwables) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.debug("DiscoveryServiceImpl tmplist SQLException Error", throwables);
            LOG.info("query discovery list error", throwables);
        } catch (Exception e) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.debug("DiscoveryServiceImpl tmplist Exception Error", e);
            LOG.info("query discovery list error", e);
        }
        return msg;
    }


    /**
     * Lists candidates for bulk onboarding: discovery rows whose model belongs to the same product
     * as the given model, whose status is 0, and whose serial is not yet in the device table.
     * Returns null, not an empty list, on a database error.
     */
    @Override
    public List<DiscoveryDevices> bulkOnboardlist(String model) {
        // The model is mapped to its product and then to all models of that product, so a device
        // of any sibling model qualifies.
        String product = UpgradeCheck.getProduct(model);
        List<String> productModels = UpgradeCheck.getProductModels(product);
        try {
            List<Device> d2 = db1.table("device").selectList("serial", Device.class);
            List<DiscoveryDevices> devices = null;
            // When the device table is empty, the query is built without the serial exclusion.
            if (d2 != null && d2.size() > 0) {
                List<String> d = d2.stream().map(Device::getSerial).collect(Collectors.toList());
                devices = db1.table("discovery").whereIn("switch_model", productModels).andNin("serial", d)
                        .andEq("status", 0).selectList("*", DiscoveryDevices.class);
            } else {
                devices = db1.table("discovery").whereIn("switch_model", productModels).andEq("status", 0)
                        .selectList("*", DiscoveryDevices.class);
            }
            return devices;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    /**
     * Checks the site settings required by the type of the first device in the request.
     *
     * @param req
     * @return
     * @throws FlowException
     */
    @Override
    public Msg bulkOnboard(BulkOnboardRequest req) throws FlowException {
        Msg m = new Msg();
        // Only the first device's type decides which checks run; the other devices in the request
        // are not inspected. An empty device list throws here.
        DiscoveryDevices d = req.getDevices().get(0);
        Site site = siteService.findSiteById((req.getSiteId()));
        if ("AP".equalsIgnoreCase(d.getDeviceType()) || "Smartswitch".equalsIgnoreCase(d.getDeviceType())) {
            // The stored site password is AES-decoded with the version key before its format is
            // checked. A failed check stops the request with a FlowException before any device is
            // processed.
            String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
            boolean passCheck = LoginUtil.getPasswordFormatCheck(sitePass);
            if (!passCheck) {
                throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
            }
            // AP devices also need the site's wireless configuration and its region to be set. A
            // nonzero response code from either check aborts with its own error code.
            if ("AP".equalsIgnoreCase(d.getDeviceType())) {
                // check ssid
                Msg wirelessConfigured = wirelessService.isWirelessConfigured(site);
                if (wirelessConfigured.getResp().getRespCode() != 0) {
                    throw new FlowException(ErrorCode.WIRELESS_GSSID_NOT_CONFIGURED_FOR_SITE);
                }
                //check region
                Msg regionConfigured = wirelessService.isApLocationConfigured(site);
                if (regionConfigured.getResp().getRespCode() != 0) {
                    throw new FlowException(ErrorCode.AP_REGION_COUNTRY_NOT_CONFIGURED);
                }
            }
        }
        ExecutorService bulkOnboardExector = new ThreadPoolExecutor(16, 16,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1000), new ThreadFactoryBuilder().setNameFormat("buldOnboard-%d").build(), new ThreadPoolExecutor.DiscardOldestPolicy());
        for (DiscoveryDevices devices : req.getDevices()) {
        }
        bulkOnboardExector.shutdownNow();
        return m;
    }

    /**
     * Looks up one row by serial. A missing row, a row with an empty serial and a database error
     * all yield null; only the database error is logged.
     */
    @Override
    public DiscoveryDevices getDiscoveryDeviceBySn(String sn) {
        try {
            DiscoveryDevices discoveryDevices = db1.table("discovery").whereEq("serial", sn).selectItem("*", DiscoveryDevices.class);
            LOG.debug("DiscoveryServiceImpl getDiscoveryDeviceBySn discoveryDevices from db {}", ONode.stringify(discoveryDevices));
            if (discoveryDevices == null || StringUtil.isEmpty(discoveryDevices.getSerial())) {
                return null;
            }
            return discoveryDevices;
        } catch (SQLException throwables) {
            LOG.error("DiscoveryServiceImpl getDiscoveryDeviceBySn  SQLException", throwables);
            return null;
        }
    }

    /**
     * Sets the status column on rows with this serial. A database error becomes UNKONOW_ERROR in
     * the returned Msg, while updating no rows still counts as success.
     */
    @Override
    public Msg changeUpgradeStatus(String sn, int status) {
        Msg msg = new Msg();
        try {
            LOG.info("changeUpgradeStatus {}, {}", sn, status);
            db1.table("discovery").whereEq("serial", sn).set("status", status).update();
        } catch (SQLException throwables) {
            LOG.debug("DiscoveryServiceImpl changeUpgradeStatus SQLException Error", throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Works like the serial lookup but matches on MAC, and the database error is not logged.
     */
    @Override
    public DiscoveryDevices getDiscoveryDeviceByMac(String mac) {
        try {
            DiscoveryDevices discoveryDevices = db1.table("discovery").whereEq("mac_address", mac).selectItem("*", DiscoveryDevices.class);
            if (discoveryDevices == null || StringUtil.isEmpty(discoveryDevices.getSerial())) {
                return null;
            }
            return discoveryDevices;
        } catch (SQLException e) {
            return null;
        }
    }

    @Override
    public void removeByMac(String mac) {
        try {
            db1.table("discovery").whereEq("mac_address", mac).delete();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Returns every row matching either the MAC or the IP, so one call may return rows of
     * different devices. Returns null on a database error.
     */
    @Override
    public List<DiscoveryDevices> getDiscoveryDeviceByIpOrMac(String macAddress, String ipAddress) {
        try {
            List<DiscoveryDevices> discoveryDevices = db1.table("discovery").whereEq("mac_address", macAddress)
                    .orEq("ip_address", ipAddress).selectList("*", DiscoveryDevices.class);
            return discoveryDevices;
        } catch (SQLException e) {
            return null;
        }
    }

    @Override
    public void removeBySeral(String serial) {
        try {
            db1.table("discovery").whereEq("serial", serial).delete();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Deletes rows found by bonjour whose status is 0 and returns the number deleted. A database
     * error also returns 0, so 0 does not distinguish a failure from nothing to delete.
     */
    @Override
    public int removeBonjourClient() {
        try {
            int delete = db1.table("discovery").whereEq("from", "bonjour").andEq("status", 0).delete();
            return delete;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            return 0;
        }
    }

    /**
     * Unlike removeBonjourClient, this deletes bonjour rows whatever their status.
     */
    @Override
    public void removeAllBonjourClient() {
        try {
            db1.table("discovery").whereEq("from", "bonjour").delete();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public void removeAllSsdpClient() {
        try {
            db1.table("discovery").whereEq("from", "ssdp").delete();
        } catch (SQLException throwables) {
            LOG.debug("DiscoveryServiceImpl removeAllSsdpClient SQLException Error", throwables);
            throwables.printStackTrace();
        }
    }

    /**
     * Deletes every row whose status is not 999; rows with that status are kept.
     */
    @Override
    public void removeAllClient() {
        try {
            db1.table("discovery").whereNeq("status", 999).delete();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }
}
