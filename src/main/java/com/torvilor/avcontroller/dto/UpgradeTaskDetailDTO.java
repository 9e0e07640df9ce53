/*
 * Adds a display name to an upgrade task detail, built from the detail and an optional device
 * record.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;

import org.noear.snack.core.utils.StringUtil;

public class UpgradeTaskDetailDTO extends UpgradeTaskDetail {
    private String showName;

    public UpgradeTaskDetailDTO() {}

    /**
     * Picks showName in this order: the device's system name, then the device's serial, then the
     * detail's serial. The device may be null, but the detail may not. For example, with no
     * device, or with a device whose system name and serial are both empty, showName ends up as
     * detail.getSerial(). The other eighteen fields are copied one by one.
     */
    public UpgradeTaskDetailDTO(UpgradeTaskDetail detail, Device device) {
        if(device != null) {
            if(StringUtil.isEmpty(device.getSystemName())) {
                setShowName(device.getSerial());
            } else {
                setShowName(device.getSystemName());
            }
        }

        setStatus(detail.getStatus());
        setRes(detail.getRes());
        setRate(detail.getRate());
        setUpdateTime(detail.getUpdateTime());
        setCreateTime(detail.getCreateTime());
        setId(detail.getId());
        setImagePath(detail.getImagePath());
        setIp(detail.getIp());
        setNewAvuiVersion(detail.getNewAvuiVersion());
        setNewVersion(detail.getNewVersion());
        setOriginAvuiVersion(detail.getOriginAvuiVersion());
        setOriginVersion(detail.getOriginVersion());
        setSerial(detail.getSerial());
        setStep(detail.getStep());
        setTaskId(detail.getTaskId());
        setUser(detail.getUser());
        setOriginPackageVersion(detail.getOriginPackageVersion());
        setNewPackageVersion(detail.getNewPackageVersion());

        // Runs after the copy, so it also covers a device whose name fields were both empty.
        if(StringUtil.isEmpty(showName)) {
            setShowName(detail.getSerial());
        }
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }
}
