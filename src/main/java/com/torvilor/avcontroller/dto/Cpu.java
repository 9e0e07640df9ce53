package com.torvilor.avcontroller.dto;

/**
 * CPU参数类
 */
public class Cpu {
    /**
     * The unit is a number, while the usage is kept as text exactly as it was set.
     */
    private int unit;
    private String usage;


    /**
     * 设置单元号
     * @param unit 单元号
     */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * 获取单元号
     * @return 单元号
     */
    public int getUnit() {
        return unit;
    }

    /**
     * 设置CPU使用率
     * @param usage 使用率
     */
    public void setUsage(String usage) {
        this.usage = usage;
    }

    /**
     * 获取CPU使用率
     * @return
     */
    public String getUsage() {
        return usage;
    }
}
