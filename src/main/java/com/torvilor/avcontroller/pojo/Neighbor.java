/*
 * Describes one link between a device and a neighbor seen on one of its ports. It records the
 * local port by id, unit, slot, number and port string, and the remote host's name, addresses,
 * remote port, serials, model, type and firmware, plus VLAN, status, source, bitrates, batch tag
 * and STP mode. Identity is the link itself, not the id: equals and hashCode look only at serial,
 * clientSerial, portStr and remotePortId. They treat the record taken from the far end, with those
 * pairs swapped, as the same link, so a hash-based set that is given both sightings keeps one
 * entry.
 */
package com.torvilor.avcontroller.pojo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class Neighbor {
    Long id;
    /**
     * Boxed but starting at 0 rather than null; the full constructor can still set it to null.
     */
    Integer portId = 0;
    int unit;
    int slot;
    int port;
    String portStr;
    String hostName;
    String hostIpAddress;
    String hostMacAddress;
    String remotePortId;
    String clientSerial;
    String serial;
    String model;
    String deviceType;
    String extSerial;
    String fwVersion;
    int clientType;
    int connectionType;
    int vlanId;
    /**
     * status starts true, stpMode 0 and capabilities 1, so a neighbor built with either
     * constructor carries these values until a setter changes them.
     */
    boolean status = true;
    String source;
    String inBitRate;
    String outBitRate;
    String batchNum;
    int stpMode=0;
    int capabilities=1;
    public int getStpMode() {
        return stpMode;
    }
    public void setStpMode(int stpMode) {
        this.stpMode = stpMode;
    }
    /**
     * The getter and setter spell the name as getCapablities and setCapablities while the field is
     * capabilities, so bean-style tools that derive property names from accessors see the property
     * under that spelling.
     */
    public int getCapablities() {
        return capabilities;
    }
    public void setCapablities(int capabilities) {
        this.capabilities = capabilities;
    }
    public String getBatchNum() {
        return batchNum;
    }
    public void setBatchNum(String batchNum) {
        this.batchNum = batchNum;
    }
    public int getUnit() {
        return unit;
    }
    public void setUnit(int unit) {
        this.unit = unit;
    }
    public int getSlot() {
        return slot;
    }
    public void setSlot(int slot) {
        this.slot = slot;
    }
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public void setPortStr(String ps) {
        this.portStr = ps;
    }
    public String getPortStr() {
        return portStr;
    }
    public String getInBitRate() {
        return inBitRate;
    }
    public void setInBitRate(String inBitRate) {
        this.inBitRate = inBitRate;
    }
    public String getOutBitRate() {
        return outBitRate;
    }
    public void setOutBitRate(String outBitRate) {
        this.outBitRate = outBitRate;
    }
    public int getVlanId() {
        return vlanId;
    }
    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }
    public boolean isStatus() {
        return status;
    }
    public void setStatus(boolean status) {
        this.status = status;
    }
    public String getSource() {
        return source;
    }
    public void setSource(String source) {
        this.source = source;
    }

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public Integer getPortId() {
        return portId;
    }
    public void setPortId(Integer portId) {
        this.portId = portId;
    }
    public String getHostName() {
        return hostName;
    }
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
    public String getHostIpAddress() {
        return hostIpAddress;
    }
    public void setHostIpAddress(String hostIpAddress) {
        this.hostIpAddress = hostIpAddress;
    }
    public String getHostMacAddress() {
        return hostMacAddress;
    }
    public void setHostMacAddress(String hostMacAddress) {
        this.hostMacAddress = hostMacAddress;
    }
    public String getRemotePortId() {
        return remotePortId;
    }
    public void setRemotePortId(String remotePortId) {
        this.remotePortId = remotePortId;
    }
    public String getClientSerial() {
        return clientSerial;
    }
    public void setClientSerial(String clientSerial) {
        this.clientSerial = clientSerial;
    }
    public String getSerial() {
        return serial;
    }
    public void setSerial(String serial) {
        this.serial = serial;
    }
    public String getModel() {
        return model;
    }
    public void setModel(String model) {
        this.model = model;
    }
    public String getDeviceType() {
        return deviceType;
    }
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
    public String getExtSerial() {
        return extSerial;
    }
    public void setExtSerial(String extSerial) {
        this.extSerial = extSerial;
    }

    public String getFirmwareVersion() {
        return fwVersion;
    }
    public void setFirmwareVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }
    public int getClientType() {
        return clientType;
    }
    public void setClientType(int clientType) {
        this.clientType = clientType;
    }
    public int getConnectionType() {
        return connectionType;
    }
    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }
    /**
     * Sets the device and host details but not unit, slot, port, portStr, vlanId, source or the
     * bitrates, so portStr stays null until setPortStr is called, and equality then compares null
     * port strings.
     */
    public Neighbor(Long id, Integer portId, String hostName, String hostIpAddress, String hostMacAddress,
            String remotePortId, String clientSerial, String serial, String model, String deviceType, String extSerial,
            String fwVersion, int clientType, int connectionType) {
        this.id = id;
        this.portId = portId;
        this.hostName = hostName;
        this.hostIpAddress = hostIpAddress;
        this.hostMacAddress = hostMacAddress;
        this.remotePortId = remotePortId;
        this.clientSerial = clientSerial;
        this.serial = serial;
        this.model=model;
        this.deviceType = deviceType;
        this.extSerial = extSerial;
        this.fwVersion = fwVersion;
        this.clientType = clientType;
        this.connectionType = connectionType;
    }

    /**
     * Leaves every field at its declared default: portId 0, status true, capabilities 1, and
     * everything else null or 0.
     */
    public Neighbor() {
    }

    @Override
    public String toString() {
        return "Neighbor{" +
                "id=" + id +
                ", portId=" + portId +
                ", unit=" + unit +
                ", slot=" + slot +
                ", port=" + port +
                ", portStr='" + portStr + '\'' +
                ", hostName='" + hostName + '\'' +
                ", hostIpAddress='" + hostIpAddress + '\'' +
                ", hostMacAddress='" + hostMacAddress + '\'' +
                ", remotePortId='" + remotePortId + '\'' +
                ", clientSerial='" + clientSerial + '\'' +
                ", serial='" + serial + '\'' +
                ", model='" + model + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", extSerial='" + extSerial + '\'' +
                ", fwVersion='" + fwVersion + '\'' +
                ", clientType=" + clientType +
                ", connectionType=" + connectionType +
                ", vlanId=" + vlanId +
                ", status=" + status +
                ", source='" + source + '\'' +
                ", inBitRate='" + inBitRate + '\'' +
                ", outBitRate='" + outBitRate + '\'' +
                ", stpMode=" + stpMode +
                ", capabilities=" + capabilities +
                '}';
    }

    // A link seen from either end is the same neighbor, so the swapped pair also counts as equal
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a plain Neighbor, which keeps
        // the relation symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Neighbor neighbor = (Neighbor) o;
        // Example: a record with serial A, clientSerial B, portStr 1 and remotePortId 2 equals one
        // with serial B, clientSerial A, portStr 2 and remotePortId 1 through the second clause.
        // Every other field, including id, portId, hostName and status, is ignored, and
        // Objects.equals lets two nulls match.
        return (Objects.equals(portStr, neighbor.portStr) &&
                Objects.equals(remotePortId, neighbor.remotePortId) &&
                Objects.equals(clientSerial, neighbor.clientSerial) &&
                Objects.equals(serial, neighbor.serial)) ||
                (Objects.equals(portStr, neighbor.remotePortId) &&
                        Objects.equals(remotePortId, neighbor.portStr) &&
                        Objects.equals(clientSerial, neighbor.serial) &&
                        Objects.equals(serial, neighbor.clientSerial));
    }

    // Sorted so that both ends of the same link hash alike
    @Override
    public int hashCode() {
        // Arrays.asList is backed by s, so the sort reorders s itself, and toArray(s) hands back
        // that same array because it is already the right length.
        String s[] = {serial, clientSerial, portStr, remotePortId};
        List<String> l = Arrays.asList(s);
        // nullsFirst keeps the sort from throwing on unset fields. For the example in equals, both
        // records sort to 1, 2, A, B and so hash the same, which keeps hashCode consistent with
        // the swapped match.
        Collections.sort(l, Comparator.nullsFirst(Comparator.naturalOrder()));
        String [] strings = l.toArray(s);
        // Records whose four strings are the same set but arranged differently, such as serial and
        // portStr exchanged, also hash alike without being equal; that only costs a bucket
        // collision.
        return Objects.hash((Object[]) strings);
    }
}
