package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.CommonDhcpServerReservation;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.VlanRoutingReq;
import com.torvilor.avcontroller.pojo.Device;

import java.util.List;

import org.noear.solon.core.handle.UploadedFile;

/**
 * DHCP Reservation Service
 */
public interface DhcpReservationService {
    /*
     * 获取站点中指定vlan id的dhcp服务器设备
     */
    Device getVlanDhcpServer(Long siteId, int vlanid);


    /*
     * 列出站点指定vlan的dhcp保留。
     */
    Msg list(Long siteId, final int vlanId);


    /*
     * 添加dhcp预留。
     */
    Msg addReservations(final String serial, final List<CommonDhcpServerReservation> reservations);

    /*
     * 删除dhcp预留。
     */
    Msg delReservations(final String serial, final List<CommonDhcpServerReservation> reservations);

    /*
     * 导入dhcp预订记录。
     */
    Msg importReservation(final String serial, final int vlanId, UploadedFile file);

    /*
     * 得到dhcp绑定。
     */
    Msg bindings(Long siteId, int vlanid);

    /*
     * 设置VLAN路由。
     */
    Msg setVlanrouting(VlanRoutingReq req);

    /*
     * 获取VLAN路由。
     */
    Msg getVlanrouting(Long siteId);

    /*
     * 清除dhcp绑定。
     */
    Msg clearbindings(Long siteId, final int vlanId);

    /*
     * 删除VLAN路由。
     */
    Msg delVlanrouting(Long id);


    /**
     * vlan is a primitive int while siteId is a boxed Long, so only siteId can be null.
     */
    boolean checkVlanrouting(Long siteId, int vlan);
}
