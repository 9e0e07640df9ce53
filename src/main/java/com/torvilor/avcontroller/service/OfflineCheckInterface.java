/*
 * Declares a per-site init with a static-IP flag, a boolean check and a stop call.
 */
package com.torvilor.avcontroller.service;

public interface OfflineCheckInterface {
    public void offlineCheck(boolean b);
    
    public void init(Long siteId, boolean staticIp); 
    public void stopScheduler();
}
