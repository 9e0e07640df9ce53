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
	 * @param siteId siteId
	 * @param getProfileList whether to get ssid configuration
	 */
 public Msg getSsidList(Long siteId, Boolean getProfileList);
 
 public Msg validateAndCreateGlobalSSID(Site site, Wireless wireless);
 
 /**
  * delete all ssid in db of /user/currentSiteID
  * 
  * @param siteId
  */
 public void deleteSiteSSIDs(Long siteId);
 
 /**
  * serial may be null, so implementations must handle a missing serial.
  */
 public Msg addRadius(RadiusDTO radius, @Nullable String serial);
 
 public Msg getRadiusBySite(long siteId);
 
 public Msg deleteRadiusInfo(RadiusDTO radiusDto);
 
 /**
  * Returns the RadiusDTO directly, while getRadiusBySite wraps the result in a Msg. Both take a
  * primitive long site id.
  */
 RadiusDTO findRadiusBySite(long siteId);
 
 Msg createSSID(SSID ssid, List<MPSK> mpskList);
    
 Msg deleteSSID(Long id);
 
 /**
  * Unlike createSSID, an update also carries isSiteEdit, which the caller chooses.
  */
 Msg updateSSID(SSID ssid, List<MPSK> mpskList, boolean isSiteEdit);

public List<MPSK> getSiteMPSKListFromDB(Long siteId);

public Msg syncSsidMpskConfigs(Long siteId, String serial);

public Msg getSiteSSIDClientCount(Long siteId);

public Msg getMPSKList(Long siteId);

public Msg deleteMPSK(Long siteId, Long id);

public Msg validateAndEditGlobalSSID(Site site, Wireless wireless);

/**
 * Overloaded for one site or a list of sites, and both report through a Msg.
 */
public Msg isWirelessConfigured(Site site);

public Msg isWirelessConfigured(List<Site> siteList);

public List<SSID> getSiteSSIDListFromDB(Long siteId);
public List<RadiusDTO> getRadiusList(Long siteId);


public Msg saveApLocation(Long siteId, ApLocation apLocation);

public Msg deleteApLocation(Long siteId);

public Msg getLocationBySite(Long siteId);

public Msg getLocationList(List<Site> siteList);

public ApLocation getApLocation(Long siteId);

public Msg isApLocationConfigured(Site site);

public List<ApLocation> getApLocationList(Long siteId);

public Msg getApVlans(Long siteId);


}
