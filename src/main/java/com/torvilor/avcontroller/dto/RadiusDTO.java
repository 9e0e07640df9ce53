/*
 * Holds one site's RADIUS settings: an id, the site id, an on/off switch, and two address, port
 * and secret groups named pri and snd. It has only accessors plus a toString that hides the
 * secrets.
 */
package com.torvilor.avcontroller.dto;

public class RadiusDTO {
    /**
     * id is a boxed Long and may be null, while siteId is a primitive long that reads 0 until set.
     */
    private Long id;
    private long siteId;
    /**
     * Under bean naming, the accessors isRadiusAuth and setRadiusAuth expose this field as the
     * property radiusAuth, not isRadiusAuth.
     */
    private boolean isRadiusAuth;
    private String priIpAddr;
    /**
     * Ports are kept as strings, so nothing here checks that they are numeric or in range.
     */
    private String priPort;
    private String priSecretKey;
    private String sndIpAddr;
    private String sndPort;
    private String sndSecretKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public boolean isRadiusAuth() {
        return isRadiusAuth;
    }

    public void setRadiusAuth(boolean radiusAuth) {
        isRadiusAuth = radiusAuth;
    }

    public String getPriIpAddr() {
        return priIpAddr;
    }

    public void setPriIpAddr(String priIpAddr) {
        this.priIpAddr = priIpAddr;
    }

    public String getPriPort() {
        return priPort;
    }

    public void setPriPort(String priPort) {
        this.priPort = priPort;
    }

    public String getPriSecretKey() {
        return priSecretKey;
    }

    public void setPriSecretKey(String priSecretKey) {
        this.priSecretKey = priSecretKey;
    }

    public String getSndIpAddr() {
        return sndIpAddr;
    }

    public void setSndIpAddr(String sndIpAddr) {
        this.sndIpAddr = sndIpAddr;
    }

    public String getSndPort() {
        return sndPort;
    }

    public void setSndPort(String sndPort) {
        this.sndPort = sndPort;
    }

    public String getSndSecretKey() {
        return sndSecretKey;
    }

    public void setSndSecretKey(String sndSecretKey) {
        this.sndSecretKey = sndSecretKey;
    }

	@Override
	public String toString() {
		// Each secret key prints as null when unset and as '****' otherwise, so the key text never
		// reaches the output.
		return "RadiusDTO{" +
				"id=" + id +
				", siteId=" + siteId +
				", isRadiusAuth=" + isRadiusAuth +
				", priIpAddr='" + priIpAddr + '\'' +
				", priPort='" + priPort + '\'' +
				", priSecretKey=" + (priSecretKey == null ? null : "'****'") +
				", sndIpAddr='" + sndIpAddr + '\'' +
				", sndPort='" + sndPort + '\'' +
				", sndSecretKey=" + (sndSecretKey == null ? null : "'****'") +
				'}';
	}
}
