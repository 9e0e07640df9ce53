package com.torvilor.avcontroller.dhcp;

import com.google.common.net.InetAddresses;

import org.anarres.dhcp.common.address.NetworkAddress;
import org.apache.directory.server.dhcp.service.store.DhcpConfigSubnet;
import org.apache.directory.server.dhcp.service.store.SimpleStoreLeaseManager;

public class AvLeaseManager extends SimpleStoreLeaseManager {

    public void addSubnet(String network, String start, String end){
        subnets.add(new DhcpConfigSubnet(NetworkAddress.forString(network),InetAddresses.forString(start),InetAddresses.forString(end)));
    }
}
