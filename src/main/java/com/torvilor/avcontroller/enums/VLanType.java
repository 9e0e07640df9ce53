/*
 * VLAN kinds, each mapped to an integer type id running 2 through 9 in declaration order.
 */
package com.torvilor.avcontroller.enums;

public enum VLanType {

    CONTROL(2),
    AUDIO(3),
    VIDEO(4),
    EXP(5),
    KRAMER_STREAM(6),
    KRAMER_CONTROL(7),
    KRAMER_AUDIO(8),
    KRAMER_AUX(9);

    /**
     * Differs from ordinal(): CONTROL has ordinal 0 but id 2.
     */
    private final int vLanTypeId;

    VLanType(int vLanTypeId) {
        this.vLanTypeId = vLanTypeId;
    }

    public int getvLanTypeId() {
        return vLanTypeId;
    }
}
