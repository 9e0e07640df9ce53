/*
 * Holds the outcome of a device upgrade: the error code, the firmware version found before
 * upgrading, the last step reached and whether another upgrade pass is needed. It is a plain
 * mutable holder with no checks in its setters.
 */
package com.torvilor.avcontroller.telnet;

import com.torvilor.avcontroller.utils.ErrorCode;

public class UpgradeResult {
    /**
     * Starts as ErrorCode.UNKONOW_ERROR, so a result whose code is never set reports that value,
     * not null.
     */
    private ErrorCode errorCode = ErrorCode.UNKONOW_ERROR;
    private String originVersion = "";

    private int laststep = 0;
    private boolean needUpgradeAgain = false;

    public boolean isNeedUpgradeAgain() {
        return needUpgradeAgain;
    }

    public void setNeedUpgradeAgain(boolean needUpgradeAgain) {
        this.needUpgradeAgain = needUpgradeAgain;
    }

    public int getLaststep() {
        return laststep;
    }

    public void setLaststep(int laststep) {
        this.laststep = laststep;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getOriginVersion() {
        return originVersion;
    }

    public void setOriginVersion(String originVersion) {
        this.originVersion = originVersion;
    }
}
