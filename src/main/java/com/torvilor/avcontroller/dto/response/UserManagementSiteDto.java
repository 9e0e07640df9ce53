/*
 * Extends a site description with the names of its managers and guests. The constructor copies the
 * given SiteDto's properties one at a time through the superclass setters, then attaches the two
 * name sets, which only getters expose afterwards.
 */
package com.torvilor.avcontroller.dto.response;

import com.torvilor.avcontroller.dto.SiteDto;

import java.util.Set;

public class UserManagementSiteDto extends SiteDto {

    private final Set<String> managerList;
    private final Set<String> guestList;

    /**
     * The copy is done field by field, so a property added to SiteDto stays unset here until a
     * matching setter call is added. The manager and guest sets are kept exactly as passed,
     * without copying.
     */
    public UserManagementSiteDto(final SiteDto site, final Set<String> managerList, final Set<String> guestList) {
        super.setAutoTrunk(site.getAutoTrunk());
        super.setPtpCfg(site.getPtpCfg());
        super.setPtp(site.getPtp());
        super.setImage(site.getImage());
        super.setAbstractBackground(site.getAbstractBackground());
        super.setAutoLagSwitch(site.getAutoLagSwitch());
        super.setAutoLagMode(site.getAutoLagMode());
        super.setTopologyView(site.getTopologyView());
        super.setNetworkType(site.getNetworkType());
        super.setTopologyShowClient(site.getTopologyShowClient());
        super.setIpAddress(site.getIpAddress());
        super.setIpStart(site.getIpStart());
        super.setNetworkInterface(site.getNetworkInterface());
        super.setIpEnd(site.getIpEnd());
        super.setId(site.getId());
        super.setIsDefault(site.getIsDefault());
        super.setIsSiteLocked(site.getIsSiteLocked());
        super.setSitePassword(site.getSitePassword());
        super.setApLocation(site.getApLocation());
        super.setDeviceNum(site.getDeviceNum());
        super.setWireless(site.getWireless());
        super.setProfileNum(site.getProfileNum());
        super.setSiteDesc(site.getSiteDesc());
        super.setSiteName(site.getSiteName());
        super.setSiteGuestPassword(site.getSiteGuestPassword());
        super.setGuestPassHint(site.getGuestPassHint());
        super.setUserCurrentRole(site.getUserCurrentRole());
        this.managerList = managerList;
        this.guestList = guestList;
    }

    public Set<String> getManagerList() {
        return managerList;
    }

    public Set<String> getGuestList() {
        return guestList;
    }
}
