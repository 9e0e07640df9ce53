/*
 * Listens for multicast DNS traffic on one network interface and sends PTR queries for the two
 * service types held by BonjourServiceDiscovery. start resolves the mDNS group address, closes any
 * socket already open, joins the group on the given interface and submits a receive loop to a
 * one-thread executor. That loop parses each datagram and passes only responses to the injected
 * HxJmDNSImpl. The socket and group live in static volatile fields, so every instance and the loop
 * thread share one socket, and send has effect only after start has opened it.
 */
package com.torvilor.avcontroller.discovery.bonjour;


import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.impl.DNSIncoming;
import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.DNSQuestion;
import javax.jmdns.impl.HxJmDNSImpl;
import javax.jmdns.impl.constants.DNSConstants;
import javax.jmdns.impl.constants.DNSRecordClass;
import javax.jmdns.impl.constants.DNSRecordType;

import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class BonjourMonitor {

    private static Logger LOG = LoggerFactory.getLogger(BonjourMonitor.class);


    /**
     * Volatile so the receive thread sees the replacement or nulling done by start and
     * closeMulticastSocket; the loop re-reads it on every pass and stops once it reads null.
     */
    private static volatile MulticastSocket _socket = null;

    /**
     * Resolved once in start and kept for the life of the process; closeMulticastSocket also uses
     * it to leave the group.
     */
    private static volatile InetAddress _group = null;

    @Inject
    HxJmDNSImpl hxJmDNS;

    /**
     * One thread only, so submitted loops run one after another. A loop that re-reads _socket
     * after a later start installed a new socket carries on with that socket, and the loop
     * submitted by that start waits in the queue until the running one ends.
     */
    private static ExecutorService bonjourmonitor = Executors.newFixedThreadPool(1);


    public void start(NetworkInterface networkInterface) throws IOException{
        // If resolution fails, the stack trace is printed, _group stays null and the next start
        // tries to resolve it again.
        if(_group==null){
            try {
                _group = InetAddress.getByName(DNSConstants.MDNS_GROUP);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        // Closing first keeps a single joined socket in play and drops the reference the running
        // loop reads.
        if(_socket!=null){
            closeMulticastSocket();
        }

        _socket = new MulticastSocket(DNSConstants.MDNS_PORT);
        SocketAddress multicastAddr = new InetSocketAddress(_group, DNSConstants.MDNS_PORT);
        // The outgoing interface is fixed here for send, and the group is joined on the same
        // interface for receiving.
        _socket.setNetworkInterface(networkInterface);
        _socket.joinGroup(multicastAddr,networkInterface);
        // Outgoing multicast packets leave with the maximum TTL of 255.
        _socket.setTimeToLive(255);
        // Started only after the socket is bound and joined, because the loop exits at once when
        // _socket is null or unbound.
        startMonitor();
    }


    private void startMonitor() {

        bonjourmonitor.submit(()->{
            LOG.info("bonjour start monitor");

            DatagramPacket packet = null;
            // One buffer is reused for every datagram; receive overwrites it, and any datagram
            // longer than 8972 bytes is truncated to the buffer size.
            byte buf[] = new byte[8972];
            while (_socket!=null&&_socket.isBound()){
                try {
                    // A fresh packet each pass restores the full buffer length, since receive
                    // shrinks a packet's length to the size of the datagram it last read.
                    packet = new DatagramPacket(buf, buf.length);
                    _socket.receive(packet);
                    DNSIncoming msg = new DNSIncoming(packet);
                    // Queries from other hosts are dropped here; only responses reach hxJmDNS.
                    if(msg.isResponse()){
                        hxJmDNS.handleResponse(msg);
                    }

                }catch (Exception e){
                }
            }

            LOG.info("bonjour socket is disconnected ");

        });
    }


    private static void stopMonitor(){
        try {
            bonjourmonitor.shutdownNow();
        }catch (Exception e){}
        closeMulticastSocket();
    }







    //关闭一个bonjour网卡的MulticastSocket
    private static void closeMulticastSocket(){
        // A failed leaveGroup is swallowed on its own so close still runs, and any other failure
        // is ignored as well.
        LOG.info("closeMulticastSocket for bonjour");
        if(_socket!=null){
            try {
                try{
                    _socket.leaveGroup(_group);
                }catch (SocketException e){}
                _socket.close();

            }catch (Exception e){} // NOSONAR


        }

        // Cleared even when leaving or closing failed; this null is what ends the receive loop.
        _socket = null;
    }


    public void send() throws IOException{

        // Flags of 0 leave the response bit clear, so the message goes out as a query.
        DNSOutgoing out = new DNSOutgoing(0);


        // Asks for PTR records in class IN for each service type; the answers come back through
        // the receive loop into hxJmDNS.handleResponse.
        DNSQuestion dnsQuestion = DNSQuestion.newQuestion(BonjourServiceDiscovery.type,DNSRecordType.TYPE_PTR,DNSRecordClass.CLASS_IN,false);
        out.addQuestion(dnsQuestion);

        DNSQuestion dnsQuestion2 = DNSQuestion.newQuestion(BonjourServiceDiscovery.type2,DNSRecordType.TYPE_PTR,DNSRecordClass.CLASS_IN,false);
        out.addQuestion(dnsQuestion2);

        if (!out.isEmpty()) {

            InetAddress addr;
            int port;
            // An explicit destination on the message wins; otherwise the packet goes to the mDNS
            // group and port.
            if (out.getDestination() != null) {
                addr = out.getDestination().getAddress();
                port = out.getDestination().getPort();
            }
            else {
                addr = _group;
                port = DNSConstants.MDNS_PORT;
            }

            byte[] message = out.data();

            DatagramPacket packet = new DatagramPacket(message, message.length, addr, port);

            // parse the outgoing packet once; parse errors are ignored
            try {
                new DNSIncoming(packet);
            }catch (IOException e){}

            // The volatile field is read once so the check and the send use the same socket; with
            // no socket the query is silently not sent, and a socket closed by another thread in
            // between makes send throw IOException to the caller.
            MulticastSocket ms = _socket;
            if (ms != null && !ms.isClosed()) {
                ms.send(packet);
            }

        }

    }

}
