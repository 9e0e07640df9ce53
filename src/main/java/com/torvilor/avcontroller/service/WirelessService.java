package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.MPSK;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.RadiusDTO;
import com.torvilor.avcontroller.dto.SSID;
import com.torvilor.avcontroller.pojo.ApLocation;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.Wireless;

import java.util.List;

import javax.annotation.Nullable;

/**
 *
 * @description: Service API for wifi module.
 */
public interface WirelessService {
	
	/**
	 *  
	 *  get the ssid list by siteid
	 * 
	 * @param userId siteId
	 * @param needSsidConfig whether to get ssid configuration
	 */
 public Msg getSsidList(Long userId, Boolean needSsidConfig);
 
 public Msg validateAndCreateGlobalSSID(Site site, Wireless wireless);
 
 /**
  * delete all ssid in db of /user/currentSiteID
  * 
  * @param currentSiteID
  */
 public void deleteSiteSSIDs(Long currentSiteID);
 
 /**
  * userId may be null, so implementations must handle a missing user.
  */
 public Msg addRadius(RadiusDTO radiusConfig, @Nullable String userId);
 
 public Msg getRadiusBySite(long siteId);
 
 public Msg deleteRadiusInfo(RadiusDTO radiusConfig);
 
 /**
  * Returns the RadiusDTO directly, while getRadiusBySite wraps the result in a Msg. Both take a
  * primitive long site id.
  */
 RadiusDTO findRadiusBySite(long siteId);
 
 Msg createSSID(SSID ssidInfo, List<MPSK> mpskList);
    
 Msg deleteSSID(Long ssid_id);
 
 /**
  * Unlike createSSID, an update also carries isDeleteVLAN, which the caller chooses.
  */
 Msg updateSSID(SSID ssidInfo, List<MPSK> mpskList, boolean isDeleteVLAN);

public List<MPSK> getSiteMPSKListFromDB(Long ssidId);

public Msg syncSsidMpskConfigs(Long lid, String ssid_name);

public Msg getSiteSSIDClientCount(Long siteId);

public Msg getMPSKList(Long siteId);

public Msg deleteMPSK(Long siteId, Long ssidId);

public Msg validateAndEditGlobalSSID(Site site, Wireless wireless);

/**
 * Overloaded for one site or a list of sites, and both report through a Msg.
 */
public Msg isWirelessConfigured(Site s1);

public Msg isWirelessConfigured(List<Site> dbsitelist);

public List<SSID> getSiteSSIDListFromDB(Long siteId);
public List<RadiusDTO> getRadiusList(Long siteId);


public Msg saveApLocation(Long siteId, ApLocation apLocation);

public Msg deleteApLocation(Long locatitonId);

public Msg getLocationBySite(Long siteId);

public Msg getLocationList(List<Site> sitelist);

public ApLocation getApLocation(Long location_id);

public Msg isApLocationConfigured(Site site);

public List<ApLocation> getApLocationList(Long siteId);

public Msg getApVlans(Long siteId);


}
