package com.torvilor.avcontroller.dhcp;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.anarres.dhcp.common.address.AddressUtils;
import org.anarres.dhcp.common.address.InterfaceAddress;
import org.anarres.dhcp.common.address.NetworkAddress;
import org.apache.directory.server.dhcp.DhcpException;
import org.apache.directory.server.dhcp.io.DhcpRequestContext;
import org.apache.directory.server.dhcp.messages.DhcpMessage;
import org.apache.directory.server.dhcp.messages.HardwareAddress;
import org.apache.directory.server.dhcp.service.store.DhcpConfigSubnet;
import org.apache.directory.server.dhcp.service.store.SimpleStoreLeaseManager;

/**
 * The library's SimpleStoreLeaseManager keeps its subnets private and offers whatever address a
 * client asks for, so the subnets live here and the offered address is picked from the range.
 */
public class AvLeaseManager extends SimpleStoreLeaseManager {

    private final List<DhcpConfigSubnet> subnets = new CopyOnWriteArrayList<>();

    /** Address given to each client; one client per address. */
    private final Map<HardwareAddress, InetAddress> given = new ConcurrentHashMap<>();

    public void addSubnet(String network, String start, String end){
        subnets.add(new DhcpConfigSubnet(NetworkAddress.forString(network),InetAddresses.forString(start),InetAddresses.forString(end)));
    }

    @Override
    protected DhcpConfigSubnet findSubnet(DhcpRequestContext context) {
        for (InterfaceAddress ia : context.getInterfaceAddresses())
            for (DhcpConfigSubnet s : subnets)
                if (s.contains(ia.getAddress()))
                    return s;
        return null;
    }

    /** Offers the client its earlier address, else the one it asks for, else the first free one of the range. */
    @Override
    public synchronized DhcpMessage leaseOffer(DhcpRequestContext context, DhcpMessage request, InetAddress clientRequestedAddress, long ttl) throws DhcpException {
        DhcpConfigSubnet s = findSubnet(context);
        HardwareAddress hw = request.getHardwareAddress();
        if (s == null)
            return null;
        InetAddress a = given.get(hw);
        if (a == null || !s.isInRange(a)) {
            a = isFree(s, clientRequestedAddress) ? clientRequestedAddress : null;
            for (InetAddress b = s.getRangeMin(); a == null && s.isInRange(b); b = AddressUtils.increment(b))
                a = isFree(s, b) ? b : null;
            if (a == null)
                return null;
            given.put(hw, a);
        }
        return super.leaseOffer(context, request, a, ttl);
    }

    private boolean isFree(DhcpConfigSubnet s, InetAddress a) {
        return a != null && s.isInRange(a) && !given.containsValue(a);
    }
}
