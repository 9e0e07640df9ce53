/*
 * Extends SSID with a list of profile mappings, each a profile name, color and VLAN number, and a
 * list of MPSK entries. The constructor builds the object from an existing SSID by copying
 * properties one by one through getters and setters. The two lists are then attached through their
 * setters.
 */
package com.torvilor.avcontroller.pojo;

import com.torvilor.avcontroller.dto.MPSK;
import com.torvilor.avcontroller.dto.SSID;

import java.util.List;

public class SsidMpsk extends SSID {

    /**
     * Both lists stay null until set, and the setters keep the list reference they are given.
     */
    private List<ProfileMapping> profileMappingList;
    private List<MPSK> mpskList;

    /**
     * Only the SSID properties called out below are copied; any other SSID property keeps its
     * default, so a new SSID property needs its own line here. A null ssid fails on the first
     * getter.
     */
    public SsidMpsk(SSID ssid){
        setId(ssid.getId());
        setSiteId(ssid.getSiteId());
        setSsidIndex(ssid.getSsidIndex());
        setVapIndex(ssid.getVapIndex());
        setVapStatus(ssid.getVapStatus());
        setSsidName(ssid.getSsidName());
        setIsHiddenNetworkName(ssid.getIsHiddenNetworkName());
        setAuthType(ssid.getAuthType());
        setEncryption(ssid.getEncryption());
        setIsGlobalSsid(ssid.getIsGlobalSsid());
        setIsMPSK(ssid.getIsMPSK());
        setVlan(ssid.getVlan());
        setOweMode(ssid.getOweMode());
        setStatus11r(ssid.getStatus11r());
        setMobilityId11r(ssid.getMobilityId11r());
        setAES11r(ssid.getAES11r());
        setPresharedKey(ssid.getPresharedKey());
        setStatus11kv(ssid.getStatus11kv());
        setIs_2_4_GHz(ssid.getIs_2_4_GHz());
        setIs_5_GHz(ssid.getIs_5_GHz());
        setIs_6_GHz(ssid.getIs_6_GHz());
        setIsGuestSsid(ssid.getIsGuestSsid());
    }

    public List<ProfileMapping> getProfileMappingList() {
        return profileMappingList;
    }

    public void setProfileMappingList(List<ProfileMapping> profileMappingList) {
        this.profileMappingList = profileMappingList;
    }

    public List<MPSK> getMpskList() {
        return mpskList;
    }

    public void setMpskList(List<MPSK> mpskList) {
        this.mpskList = mpskList;
    }
    public static class ProfileMapping {
        private String profileName;
        private String color;
        /**
         * Primitive int, so an unset VLAN reads 0.
         */
        private int vlan;

        public String getProfileName() {
            return profileName;
        }

        public void setProfileName(String profileName) {
            this.profileName = profileName;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public int getVlan() {
            return vlan;
        }

        public void setVlan(int vlan) {
            this.vlan = vlan;
        }

        @Override
        public String toString() {
            return "ProfileMapping [profileName=" + profileName + ", color=" + color + ", vlan=" + vlan + "]";
        }
    }

    @Override
    public String toString() {
        // Prints only the two lists, not the inherited SSID properties, so the SSID name never
        // appears in this text.
        return "SsidMpsk [profileMappingList=" + profileMappingList + ", mpskList=" + mpskList + "]";
    }

}
