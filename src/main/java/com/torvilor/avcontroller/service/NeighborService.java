package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.DhcpBindings;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.NeighborDTO;
import com.torvilor.avcontroller.dto.SiteNeighborDTO;
import com.torvilor.avcontroller.pojo.Neighbor;
import com.torvilor.avcontroller.pojo.SiteNeighbor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * (Neighbor)表服务接口
 */
public interface NeighborService {
    /*
     * 通过mac和parentMac获取Neighbor的详情
     */
    Neighbor getNeighborByMacAndSerial(String serial, String mac);

    /*
     * 通过mac删除Neighbor
     */
    int deleteNeighborByMac(String mac);

    /*
     * 删除指定mac的离线邻居
     */
    int deleteOfflineNeighborByMac(String mac, String serial, String batchnum);

    /*
     * 通过mac和parentMac删除Neighbor
     */
    int deleteNeighborByMacAndParent(String mac, String serial);

    /*
     * 储存Neighbor
     */
    long save(Neighbor neighbor);

    /*
     * 储存SiteNeighbor
     */
    long saveSiteNeighbor(Neighbor neighbor);

    /*
     * 获取拓扑图
     */
    Msg getTopology(Long siteId);

    /*
     * 获取拓扑图，isGetTerminal 指定是否包括终端设备
     */
    Msg getTopology(Long siteId, boolean isGetTerminal);

    /*
     * 获取指定mac的所有邻居
     */
    List<Neighbor> getDeviceNeighbors(List<String> serials);

    /*
     * 通过macs获取站点邻居
     */
    List<SiteNeighbor> getSiteNeighbors(List<String> serials);

    /*
     * 通过parentMac删除Neighbor
     */
    int deleteNeighborByParent(String serial);

    /*
     * 删除Ex邻居
     */
    int deleteExNeighbor(String serial);

    /*
     * 从数据库通过站点id获取Neighbor
     */
    List<NeighborDTO> getNeighborsBySiteId(Long siteId);

    /*
     * 从数据库通过站点id获取SiteNeighbor
     */
    List<SiteNeighborDTO> getSiteNeighborsBySiteId(Long siteId);

    /*
     * 根据父mac删除SiteNeighbor
     */
    void deleteSiteNeighbors(String serial);

    /*
     * 通过站点id获取每个设备父设备的端口列表
     */
    HashMap<String, HashMap<String, ArrayList<String>>> getDeviceParentPortList(Long siteId);

    /*
     * 将Neighbor的名称替换为定制名称
     */
    void replaceNeighborName(List<NeighborDTO> neighbors);

    /*
     * 将DHCP绑定的名称替换为定制名称
     */
    void replaceBindingName(List<DhcpBindings>bindings);
}
