/*
 * Holds one VLAN's settings for a switch: identity and display fields, IP settings, and port and
 * LAG lists split into untagged and tagged groups, with parallel sets for a control VLAN and an
 * audio VLAN. allPorts merges most of those lists into one raw list. allPortsString and
 * allPortsStr walk that merged list to build text; allPortsStr maps each number to a port name
 * through a supplied list of SwitchPortStatus. Getters return the stored lists themselves, so a
 * caller that changes a returned list changes this object.
 */
package com.torvilor.avcontroller.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SwitchConfigVlan {

    private int vlanId;
    private String name;
    private String color;
    private String profileType;
    private String profileName;
    private int vlanType;
    /**
     * The port and LAG lists start empty rather than null, so allPorts can addAll them directly;
     * storing null through a setter would make that addAll throw a NullPointerException.
     */
    private List<Integer> assignedUntagPort = new ArrayList<>();
    private List<Integer> assignedtagPort = new ArrayList<>();
    private List<Integer> assignedUnTagLag = new ArrayList<>();
    private List<Integer> assignedTagLag = new ArrayList<>();
    /**
     * assignedPort is not read by allPorts, so ports kept only here never appear in allPortsString
     * or allPortsStr.
     */
    private List<Integer> assignedPort = new ArrayList<>();
    private int ipConfig;
    private String ipAddr;
    private String ipMask;
    private boolean management;

    public List<Integer> getAssignedPort() {
        return assignedPort;
    }

    public void setAssignedPort(List<Integer> assignedPort) {
        this.assignedPort = assignedPort;
    }

    public List<Integer> getControlVlanAssignedUntagPort() {
        return controlVlanAssignedUntagPort;
    }

    public void setControlVlanAssignedUntagPort(List<Integer> controlVlanAssignedUntagPort) {
        this.controlVlanAssignedUntagPort = controlVlanAssignedUntagPort;
    }

    public List<Integer> getControlVlanAssignedtagPort() {
        return controlVlanAssignedtagPort;
    }

    public void setControlVlanAssignedtagPort(List<Integer> controlVlanAssignedtagPort) {
        this.controlVlanAssignedtagPort = controlVlanAssignedtagPort;
    }

    public List<Integer> getControlVlanAssignedUnTagLag() {
        return controlVlanAssignedUnTagLag;
    }

    public void setControlVlanAssignedUnTagLag(List<Integer> controlVlanAssignedUnTagLag) {
        this.controlVlanAssignedUnTagLag = controlVlanAssignedUnTagLag;
    }

    public List<Integer> getControlVlanAssignedTagLag() {
        return controlVlanAssignedTagLag;
    }

    public void setControlVlanAssignedTagLag(List<Integer> controlVlanAssignedTagLag) {
        this.controlVlanAssignedTagLag = controlVlanAssignedTagLag;
    }

    public List<Integer> getAudioVlanAssignedUntagPort() {
        return audioVlanAssignedUntagPort;
    }

    public void setAudioVlanAssignedUntagPort(List<Integer> audioVlanAssignedUntagPort) {
        this.audioVlanAssignedUntagPort = audioVlanAssignedUntagPort;
    }

    public List<Integer> getAudioVlanAssignedtagPort() {
        return audioVlanAssignedtagPort;
    }

    public void setAudioVlanAssignedtagPort(List<Integer> audioVlanAssignedtagPort) {
        this.audioVlanAssignedtagPort = audioVlanAssignedtagPort;
    }

    public List<Integer> getAudioVlanAssignedUnTagLag() {
        return audioVlanAssignedUnTagLag;
    }

    public void setAudioVlanAssignedUnTagLag(List<Integer> audioVlanAssignedUnTagLag) {
        this.audioVlanAssignedUnTagLag = audioVlanAssignedUnTagLag;
    }

    public List<Integer> getAudioVlanAssignedTagLag() {
        return audioVlanAssignedTagLag;
    }

    public void setAudioVlanAssignedTagLag(List<Integer> audioVlanAssignedTagLag) {
        this.audioVlanAssignedTagLag = audioVlanAssignedTagLag;
    }

    /**
     * dynamicallyPort has no initial value and stays null until set; allPorts does not read it
     * either.
     */
    private List<Integer> dynamicallyPort;
    /**
     * Both ids start at 0, the same value an int field gets by default.
     */
    private int controlVlanId=0;
    private int audioVlanId=0;
    /**
     * This device-port list goes into allPorts right after the four main port and LAG lists.
     */
    private List<Integer> shureDevicePort=new ArrayList<>();

    private List<Integer> controlVlanAssignedUntagPort=new ArrayList<>();
    private List<Integer> controlVlanAssignedtagPort=new ArrayList<>();
    private List<Integer> controlVlanAssignedUnTagLag=new ArrayList<>();
    private List<Integer> controlVlanAssignedTagLag=new ArrayList<>();

    private List<Integer> audioVlanAssignedUntagPort=new ArrayList<>();
    private List<Integer> audioVlanAssignedtagPort=new ArrayList<>();
    private List<Integer> audioVlanAssignedUnTagLag=new ArrayList<>();
    private List<Integer> audioVlanAssignedTagLag=new ArrayList<>();


    public List<Integer> getShureDevicePort() {
        return shureDevicePort;
    }

    public void setShureDevicePort(List<Integer> shureDevicePort) {
        this.shureDevicePort = shureDevicePort;
    }

    public int getControlVlanId() {
        return controlVlanId;
    }

    public void setControlVlanId(int controlVlanId) {
        this.controlVlanId = controlVlanId;
    }

    public int getAudioVlanId() {
        return audioVlanId;
    }

    public void setAudioVlanId(int audioVlanId) {
        this.audioVlanId = audioVlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    public String getProfileType() {
        return profileType;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setVlanType(int vlanType) {
        this.vlanType = vlanType;
    }

    public int getVlanType() {
        return vlanType;
    }

    public void setAssignedUntagPort(List<Integer> assignedUntagPort) {
        this.assignedUntagPort = assignedUntagPort;
    }

    public List<Integer> getAssignedUntagPort() {
        return assignedUntagPort;
    }

    public void setAssignedtagPort(List<Integer> assignedtagPort) {
        this.assignedtagPort = assignedtagPort;
    }

    public List<Integer> getAssignedtagPort() {
        return assignedtagPort;
    }

    public void setAssignedUnTagLag(List<Integer> assignedUnTagLag) {
        this.assignedUnTagLag = assignedUnTagLag;
    }

    public List<Integer> getAssignedUnTagLag() {
        return assignedUnTagLag;
    }

    public void setAssignedTagLag(List<Integer> assignedTagLag) {
        this.assignedTagLag = assignedTagLag;
    }

    public List<Integer> getAssignedTagLag() {
        return assignedTagLag;
    }

    public void setIpConfig(int ipConfig) {
        this.ipConfig = ipConfig;
    }

    public int getIpConfig() {
        return ipConfig;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpMask(String ipMask) {
        this.ipMask = ipMask;
    }

    public String getIpMask() {
        return ipMask;
    }

    public void setManagement(boolean management) {
        this.management = management;
    }

    public boolean getManagement() {
        return management;
    }

    public void setDynamicallyPort(List<Integer> dynamicallyPort) {
        this.dynamicallyPort = dynamicallyPort;
    }

    public List<Integer> getDynamicallyPort() {
        return dynamicallyPort;
    }

    /**
     * Builds a new raw list on every call by appending the four main lists, the device-port list,
     * the four control-VLAN lists and the four audio-VLAN lists, with the audio tagged-port list
     * last. Duplicates are kept, so untagged [1, 2] plus control tagged [2] gives [1, 2, 2]. Port
     * and LAG numbers share one list with nothing to tell them apart.
     */
    public List allPorts(){
        List l=new ArrayList();
        l.addAll(assignedUntagPort);
        l.addAll(assignedtagPort);
        l.addAll(assignedUnTagLag);
        l.addAll(assignedTagLag);
        l.addAll(this.shureDevicePort);
        l.addAll(this.controlVlanAssignedUntagPort);
        l.addAll(this.controlVlanAssignedtagPort);
        l.addAll(this.controlVlanAssignedUnTagLag);
        l.addAll(this.controlVlanAssignedTagLag);
        l.addAll(this.audioVlanAssignedUntagPort);
        l.addAll(this.audioVlanAssignedUnTagLag);
        l.addAll(this.audioVlanAssignedTagLag);
        l.addAll(this.audioVlanAssignedtagPort);
        return l;
    }
    /**
     * Appends a space after every entry, so [1, 2, 2] gives "1 2 2 " with a trailing space, and an
     * empty list gives the empty string.
     */
    public String allPortsString(){
        String ports="";
        for(Object p:allPorts()){
            ports+=p+" ";
        }
        return ports;
    }
    /**
     * allPorts runs once for the size check and again for the loop, and each run builds a fresh
     * list. Every entry is turned into text, parsed as an int and replaced by its port name. Names
     * are appended with no separator, so ports 1 and 2 named "A" and "B" give "AB".
     */
    public String allPortsStr(List<Map> stacking,String switchModel,List<SwitchPortStatus> portStatuses){
        String ports="";
        if(allPorts().size()>0) {
            for (Object p : allPorts()) {
                try{
                    // Going through p+"" lets an element of any type be parsed. A null or
                    // non-numeric entry throws here, and the empty catch below skips it silently.
                    int portnum= Integer.parseInt(p+"");
                    // A null portStatuses makes the lookup throw, and the catch swallows it, so
                    // every port is skipped and the result is the empty string.
                    ports+=getPortStrByPortnum(portnum,portStatuses);
                }catch (Exception e){

                }
            }
        }
        return ports;
    }

    /**
     * Searches linearly and returns the portName of the first status whose portNum matches. When
     * no status matches, it returns the number as text, so port 7 with no status gives "7".
     */
    private String getPortStrByPortnum(int portnum,List<SwitchPortStatus> portStatuses) {
        for(SwitchPortStatus p:portStatuses){
            if(p.getPortNum()==portnum){
               return p.getPortName();
            }
        }
        return ""+portnum;
    }


}
