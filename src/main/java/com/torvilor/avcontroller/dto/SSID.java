/*
 * Describes one SSID entry of a site: indexes, name, authentication and encryption settings, VLAN,
 * 11r and 11kv values, per-band switches and a guest flag. Apart from accessors it defines value
 * equality. equals and hashCode both cover all 22 fields, including id, so instances can be
 * compared or kept in hash-based collections.
 */
package com.torvilor.avcontroller.dto;

import java.util.Objects;

/**
 * @Description SSID
 */

public class SSID {

    /**
     * id is a boxed Long and may be null; siteId and all the int fields are primitives that read 0
     * unless a default or a setter gives another value.
     */
    private Long id;
    private long siteId;
    private int ssidIndex;
    private int vapIndex;
    private int vapStatus;
    private String ssidName;
    /**
     * Several settings with is-style names are ints, not booleans, so any int value can be stored;
     * nothing in this class restricts the range.
     */
    private int isHiddenNetworkName;
    private int authType;
    /**
     * This default of 4, like the defaults of 1 and the empty strings below, is part of a fresh
     * instance's state and so takes part in equals and hashCode.
     */
    private int encryption = 4;
    private int isGlobalSsid;
    private int isMPSK;
    private int vlan;
    private int oweMode;
    
    private int status11r = 1;
    /**
     * Because these two start non-null, their getters return a String even if no setter ran;
     * presharedKey has no default and can be null.
     */
    private String mobilityId11r = "";
    private String AES11r = "";
    private String presharedKey;
    private int status11kv = 1;
    
    /**
     * Each band has its own int field, so an entry may mark any combination of the three.
     */
    private int is_2_4_GHz;
    private int is_5_GHz;
    private int is_6_GHz;
    
    private int isGuestSsid;

    public void setId(Long id) {
        this.id = id;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public int getSsidIndex() {
        return ssidIndex;
    }

    public void setSsidIndex(int ssidIndex) {
        this.ssidIndex = ssidIndex;
    }

    public int getVapIndex() {
        return vapIndex;
    }

    public void setVapIndex(int vapIndex) {
        this.vapIndex = vapIndex;
    }

    public int getVapStatus() {
        return vapStatus;
    }

    public void setVapStatus(int vapStatus) {
        this.vapStatus = vapStatus;
    }

    public String getSsidName() {
        return ssidName;
    }

    public void setSsidName(String ssidName) {
        this.ssidName = ssidName;
    }

    public int getIsHiddenNetworkName() {
        return isHiddenNetworkName;
    }

    public void setIsHiddenNetworkName(int isHiddenNetworkName) {
        this.isHiddenNetworkName = isHiddenNetworkName;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public int getEncryption() {
        return encryption;
    }

    public void setEncryption(int encryption) {
        this.encryption = encryption;
    }

    public int getIsGlobalSsid() {
        return isGlobalSsid;
    }

    public void setIsGlobalSsid(int isGlobalSsid) {
        this.isGlobalSsid = isGlobalSsid;
    }

    public int getIsMPSK() {
        return isMPSK;
    }

    public void setIsMPSK(int isMPSK) {
        this.isMPSK = isMPSK;
    }

    public int getVlan() {
        return vlan;
    }

    public void setVlan(int vlan) {
        this.vlan = vlan;
    }

    public int getOweMode() {
        return oweMode;
    }

    public void setOweMode(int oweMode) {
        this.oweMode = oweMode;
    }

    public int getStatus11r() {
        return status11r;
    }

    public void setStatus11r(int status11r) {
        this.status11r = status11r;
    }

    public String getMobilityId11r() {
        return mobilityId11r;
    }

    public void setMobilityId11r(String mobilityId11r) {
        this.mobilityId11r = mobilityId11r;
    }

    public String getAES11r() {
        return AES11r;
    }

    public void setAES11r(String aES11r) {
        AES11r = aES11r;
    }

	public String getPresharedKey() {
		return presharedKey;
	}

	public void setPresharedKey(String presharedKey) {
		this.presharedKey = presharedKey;
	}

	public int getStatus11kv() {
		return status11kv;
	}

	public void setStatus11kv(int status11kv) {
		this.status11kv = status11kv;
	}

	public Long getId() {
		return id;
	}

	public int getIs_2_4_GHz() {
		return is_2_4_GHz;
	}

	public void setIs_2_4_GHz(int is_2_4_GHz) {
		this.is_2_4_GHz = is_2_4_GHz;
	}

	public int getIs_5_GHz() {
		return is_5_GHz;
	}

	public void setIs_5_GHz(int is_5_GHz) {
		this.is_5_GHz = is_5_GHz;
	}

	public int getIs_6_GHz() {
		return is_6_GHz;
	}

	public void setIs_6_GHz(int is_6_GHz) {
		this.is_6_GHz = is_6_GHz;
	}
	
	public int getIsGuestSsid() {
		return isGuestSsid;
	}

	public void setIsGuestSsid(int isGuestSSID) {
		this.isGuestSsid = isGuestSSID;
	}

	@Override
	public int hashCode() {
		// Uses the same field set as equals, so equal objects hash alike. Every field is mutable,
		// so changing one after the object is placed in a HashSet, or used as a HashMap key,
		// leaves it in the wrong bucket.
		return Objects.hash(AES11r, authType, encryption, id, isGlobalSsid, isGuestSsid, isHiddenNetworkName, isMPSK,
				is_2_4_GHz, is_5_GHz, is_6_GHz, mobilityId11r, oweMode, presharedKey, siteId, ssidIndex, ssidName,
				status11kv, status11r, vapIndex, vapStatus, vlan);
	}

	@Override
	public boolean equals(Object obj) {
		// Checks identity first, then null, then an exact class match, so a subclass instance
		// never equals a plain SSID even when all fields match.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SSID other = (SSID) obj;
		// Strings and id use Objects.equals, so two nulls match. For example, two entries that
		// differ only in id, 5 versus 6, are not equal, and neither are two otherwise identical
		// ones with ids null and 5.
		return Objects.equals(AES11r, other.AES11r) && authType == other.authType && encryption == other.encryption
				&& Objects.equals(id, other.id)&& isGlobalSsid == other.isGlobalSsid && isGuestSsid == other.isGuestSsid
				&& isHiddenNetworkName == other.isHiddenNetworkName && isMPSK == other.isMPSK && is_2_4_GHz == other.is_2_4_GHz
				&& is_5_GHz == other.is_5_GHz && is_6_GHz == other.is_6_GHz && Objects.equals(mobilityId11r, other.mobilityId11r)
				&& oweMode == other.oweMode && Objects.equals(presharedKey, other.presharedKey) && siteId == other.siteId
				&& ssidIndex == other.ssidIndex && Objects.equals(ssidName, other.ssidName)
				&& status11kv == other.status11kv && status11r == other.status11r && vapIndex == other.vapIndex
				&& vapStatus == other.vapStatus && vlan == other.vlan;
	}

	@Override
	public String toString() {
		// Prints all 22 fields in declaration order; string values are not quoted.
		return "SSID [id=" + id + ", siteId=" + siteId + ", ssidIndex=" + ssidIndex + ", vapIndex=" + vapIndex
				+ ", vapStatus=" + vapStatus + ", ssidName=" + ssidName + ", isHiddenNetworkName=" + isHiddenNetworkName
				+ ", authType=" + authType + ", encryption=" + encryption + ", isGlobalSsid=" + isGlobalSsid
				+ ", isMPSK=" + isMPSK + ", vlan=" + vlan + ", oweMode=" + oweMode + ", status11r=" + status11r
				+ ", mobilityId11r=" + mobilityId11r + ", AES11r=" + AES11r + ", presharedKey=" + presharedKey
				+ ", status11kv=" + status11kv + ", is_2_4_GHz=" + is_2_4_GHz + ", is_5_GHz=" + is_5_GHz + ", is_6_GHz="
				+ is_6_GHz + ", isGuestSsid=" + isGuestSsid + "]";
	}
}
