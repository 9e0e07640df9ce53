/*
 * Holds one access point's reported values as plain strings, with no parsing or checks, so even
 * numeric-looking values such as the channel stay text. Instances sit in the list carried by
 * GetMeshDetails.
 */
package com.torvilor.avcontroller.dto.mesh;

public class ApDetails {
    private String serialNumber;

    private String band;

    private String RSSI;

    private String channel;

    /**
     * The field name, misspelling and underscore included, is mirrored in setPreffered_band and
     * getPreffered_band, so renaming it changes the property these accessors expose.
     */
    private String preffered_band;

    private String linkState;

    public void setSerialNumber(String serialNumber){
        this.serialNumber = serialNumber;
    }
    public String getSerialNumber(){
        return this.serialNumber;
    }
    public void setBand(String band){
        this.band = band;
    }
    public String getBand(){
        return this.band;
    }
    public void setRSSI(String RSSI){
        this.RSSI = RSSI;
    }
    public String getRSSI(){
        return this.RSSI;
    }
    public void setChannel(String channel){
        this.channel = channel;
    }
    public String getChannel(){
        return this.channel;
    }
    public void setPreffered_band(String preffered_band){
        this.preffered_band = preffered_band;
    }
    public String getPreffered_band(){
        return this.preffered_band;
    }
    public void setLinkState(String linkState){
        this.linkState = linkState;
    }
    public String getLinkState(){
        return this.linkState;
    }

}
