package com.torvilor.avcontroller.pojo;

import com.torvilor.avcontroller.dto.Details;

/**
 * One member unit of a switch stack (table stacking). master is the serial of the stack's main
 * switch; management is 1 for the management unit, else 0.
 */
public class Stacking {
    private Long id;
    private String master;
    private int unit;
    private String sn;
    private String model;
    private String fwVer;
    private String bootVer;
    private String upTime;
    private int management;

    public Stacking() {
    }

    public Stacking(Details detail, String master) {
        this.master = master;
        this.unit = detail.getUnit();
        this.sn = detail.getSn();
        this.model = detail.getModel();
        this.fwVer = detail.getFwVer();
        this.bootVer = detail.getBootVer();
        this.upTime = detail.getUpTime();
        this.management = detail.getManagement() ? 1 : 0;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMaster() {
        return master;
    }
}
