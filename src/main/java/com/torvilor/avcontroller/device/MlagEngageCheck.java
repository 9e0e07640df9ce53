/*
 * Periodically removes MLAG pair records for the current site when a member switch no longer
 * reports MLAG configuration. init starts a single-thread scheduler that runs mlagEngageCheck.
 * Each pass reads the site's mlag rows and narrows their member serials to online Switch devices
 * without failed logins. It then asks DeviceService which of those still have MLAG config and
 * deletes the pair row for each switch reported false. Any error ends the pass with a log line,
 * and the next run starts fresh.
 */
package com.torvilor.avcontroller.device;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.pojo.Mlag;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.exceptions.FlowException;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Init;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class MlagEngageCheck {

    private static Logger LOG = LoggerFactory.getLogger(MlagEngageCheck.class);

    /**
     * Taken from Config.db1 when the component is constructed.
     */
    DbContext db1 = Config.db1;

    @Inject
    DeviceService deviceService;

    private void mlagEngageCheck() {

        try {

            List<Mlag> mlagList = db1.table("mlag")
                    .whereEq("site_id", ComponentManager.currentSiteId)
                    .selectList("*", Mlag.class);

            if(mlagList == null || mlagList.isEmpty()) {
                return;
            }

            // Both member serials of every pair, used as the IN filter on the device table.
            Set<String> mlagDeviceList = new HashSet<>();
            // Partners of pairs already deleted in this pass, so a pair is removed once even when
            // both members report false.
            Set<String> noChangedeviceList = new HashSet<>();

            mlagList.forEach(mlag -> {
                mlagDeviceList.add(mlag.getDev1Serial());
                mlagDeviceList.add(mlag.getDev2Serial());
            });

            List<com.torvilor.avcontroller.pojo.Device> deviceList = db1.table("device")
                    .whereEq("site_id", ComponentManager.currentSiteId)
                    .andEq("status",1)
                    .andEq("failed_login", 0) // Any switch with failedLogin will not be used
                    .andEq("device_type", "Switch")
                    .andIn("serial", mlagDeviceList)
                    .selectList("*", com.torvilor.avcontroller.pojo.Device.class);

            if(deviceList == null || deviceList.isEmpty()) {
                return;
            }

            List<String> deviceSerials = deviceList.stream().map(com.torvilor.avcontroller.pojo.Device::getSerial).collect(Collectors.toList());
            // Only serials present as keys are checked; a serial mapped to true or null keeps its
            // pair.
            Map<String, Boolean> mlagConfigList = deviceService.getMlagConfigList(deviceSerials);

            for (String device : mlagConfigList.keySet()) {
                // Example: row id 7 pairs A and B and the map holds A=false, B=false; if A comes
                // first, row 7 is deleted and B is added to noChangedeviceList, so B is then
                // skipped.
                if (Boolean.FALSE.equals(mlagConfigList.get(device)) && !noChangedeviceList.contains(device)) {
                    //Device do not have mlag config anymore
                    Mlag mlagEntry = mlagList.stream()
                            .filter(mlag -> mlag.getDev1Serial().equals(device) || mlag.getDev2Serial().equals(device))
                            .findFirst()
                            .orElse(null);

                    // Only the first pair containing the serial is considered, and an id of 0 is
                    // treated as no stored row.
                    if (mlagEntry == null || mlagEntry.getId() == 0) {
                        continue;
                    }

                    LOG.info("mlagEngageCheck: deleting mlag entry for device: {} -> mlagEntry: {}", device, mlagEntry);
                    db1.table("mlag")
                            .whereEq("id", mlagEntry.getId())
                            .delete();

                    // Marks the other member of the deleted pair, whichever side the reporting
                    // switch was on.
                    if (device.equals(mlagEntry.getDev1Serial())) {
                        noChangedeviceList.add(mlagEntry.getDev2Serial());
                    } else {
                        noChangedeviceList.add(mlagEntry.getDev1Serial());
                    }
                    LOG.info("mlagEngageCheck: updated noChangedeviceList: {} ", noChangedeviceList);
                }
            }


        } catch (FlowException fe) {
            LOG.error("MlagEngageCheck: FlowException occurred: {}", fe.getMsg().getResp().getRespMsg());
        } catch (SQLException e) {
            LOG.error("MlagEngageCheck: SQLException occurred");
        } catch (Exception e) {
            LOG.error("MlagEngageCheck: Exception occurred");
        }

    }


    @Init
    public void init() {

        // Run mlagEngageCheck() every 15 sec, starting after 8 sec
        ScheduledExecutorService mlagScheduler = Executors.newScheduledThreadPool(1);
        // The try keeps any exception inside the task, since a scheduleAtFixedRate task that
        // throws gets no further runs.
        mlagScheduler.scheduleAtFixedRate(() -> {
            try {
                mlagEngageCheck();
            } catch (Exception ignored) {
            }
        }, 8, 15, TimeUnit.SECONDS);

    }

}
