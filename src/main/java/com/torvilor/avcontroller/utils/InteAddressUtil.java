/*
 * Looks up the host's own network interfaces and IPv4 addresses, and does MAC address arithmetic.
 * Several lookups walk NetworkInterface.getNetworkInterfaces and return the first IPv4 address or
 * interface that matches an IP string or display name; they give null or an empty result when an
 * IOException is caught. getMulticastInetAddress fills a static list of usable multicast-capable
 * IPv4 addresses, which isMyIp reads and loads on first use. getMacAdd treats a MAC as a 48-bit
 * hex number, and the getMacsBy methods build lists of neighbouring addresses from it.
 */
package com.torvilor.avcontroller.utils;

import com.torvilor.avcontroller.dto.LocalInterface;

import io.resourcepool.ssdp.client.util.Utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.noear.snack.core.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteAddressUtil {
    private static Logger LOG = LoggerFactory.getLogger(InteAddressUtil.class);
    /**
     * Cache written by getMulticastInetAddress and read by isMyIp; null means it has not been
     * loaded yet.
     */
    private static List<InetAddress> multicastInetAddress = null;

    /**
     * Finds the local IPv4 address that can reach remoteip. It binds a socket to each non-loopback
     * IPv4 address in turn and tries a TCP connect to port 23 with a 2000 ms limit. The first
     * address that connects is returned; if none connects, or listing the interfaces fails, the
     * result is an empty string. Each failed attempt can take up to the timeout, so many addresses
     * mean a long wait.
     */
    public static String getMyIp(String remoteip){
        String ip = "";
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()){
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()){
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        Socket soc = new Socket();
                        soc.setSoTimeout(2000);
                        try {
                            // Port 0 lets the system pick the local port, and binding before
                            // connecting makes the connection go out from this address.
                            soc.bind(new InetSocketAddress(inetAddress, 0));
                            soc.connect(new InetSocketAddress(remoteip, 23), 2000);
                            LOG.info("getMyIp {}", inetAddress.getHostAddress() + "  success");
                            ip = inetAddress.getHostAddress();
                            return ip;
                        } catch (Exception e) {
                            LOG.error("getMyIp {}", inetAddress.getHostAddress() + "  error", e);
                        } finally {
                            // Closed after each attempt, whether it succeeded or failed, before
                            // the next address is tried.
                            soc.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ip;
    }


    public static NetworkInterface getNetworkInterfaceByIp(String ip){
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()){
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()){
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address && ip.equalsIgnoreCase(inetAddress.getHostAddress())) {
                        return networkInterface;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static NetworkInterface getNetworkInterfaceByIpOrName(String ip,String name){
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()){
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                // The name test runs before this interface's addresses are scanned, but interfaces
                // are visited in enumeration order, so an earlier interface that matches ip wins
                // over a later one that matches name. Neither argument may be null, because only
                // IOException is caught.
                if(name.equalsIgnoreCase(networkInterface.getDisplayName())){
                    return networkInterface;
                }
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()){
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address && ip.equalsIgnoreCase(inetAddress.getHostAddress())) {
                        return networkInterface;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static NetworkInterface getNetworkInterfaceByName(String name){
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()){
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if(name.equalsIgnoreCase(networkInterface.getDisplayName())){
                    return networkInterface;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the same search as getNetworkInterfaceByIp but returns the matching address itself.
     */
    public static InetAddress getInetAddressesByIp(String ip){
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()){
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()){
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address && ip.equalsIgnoreCase(inetAddress.getHostAddress())) {
                        return inetAddress;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static InetAddress getInetAddressesByIpOrName (String ip,String name) {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                // When the display name matches, the first IPv4 address of that interface is
                // returned whatever the ip argument is (a loopback one too, for the site on lo).
                boolean definite = false;
                if (name.equalsIgnoreCase(networkInterface.getDisplayName())) {
                    definite = true;
                }
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    // && binds tighter than ||, so the loopback exclusion applies only to the ip
                    // match and not to the display-name match.
                    if (inetAddress instanceof Inet4Address && (definite || !inetAddress.isLoopbackAddress() && ip.equalsIgnoreCase(inetAddress.getHostAddress()))) {
                        return inetAddress;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Collects the non-loopback, non-multicast IPv4 addresses of interfaces that the SSDP library
     * reports as multicast-capable and that are up now. It stores them in the static cache and
     * returns them. The HashSet drops duplicates, so the list order does not follow interface
     * order.
     */
    public static List<InetAddress> getMulticastInetAddress() throws SocketException {

        List<NetworkInterface> multicastInterfaces = Utils.getMulticastInterfaces();
        Set<InetAddress> viableInterfaces = new HashSet<InetAddress>();

        if (multicastInterfaces != null)
        {
            for (NetworkInterface n : multicastInterfaces)
            {
                if (n.supportsMulticast() && n.isUp())
                {
                    Enumeration ee = n.getInetAddresses();
                    while (ee.hasMoreElements())
                    {
                        InetAddress i = (InetAddress) ee.nextElement();
                        if (i instanceof Inet4Address && !i.isLoopbackAddress())
                        {
                            if(!i.isLoopbackAddress() && !i.isMulticastAddress()) {
                                viableInterfaces.add(i);
                            }
                        }
                    }
                }
            }
        }

        List<InetAddress> interfaces = new ArrayList<InetAddress>();
        viableInterfaces.forEach(interfaces::add);
        LOG.info("InteAddressUtil: getMulticastInetAddress: interfaces: {}", interfaces);
        multicastInetAddress = interfaces;
        return interfaces;
    }

    /**
     * Loads the cache on first use, and later calls reuse it until getMulticastInetAddress is
     * called again, so addresses added afterwards are not seen. If loading throws, the cache stays
     * null, false is returned and the next call tries again.
     */
    public static boolean isMyIp(InetAddress address) {
        if(multicastInetAddress==null) {
            try {
                getMulticastInetAddress();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        // contains relies on InetAddress.equals, which compares addresses rather than host names.
        return multicastInetAddress != null && multicastInetAddress.contains(address);
    }

    /**
     * Unlike getInetAddressesByIp, it searches only interfaces that are up and support multicast,
     * does not exclude loopback addresses, and passes a SocketException on to the caller instead
     * of catching it.
     */
    public static InetAddress getInetAddress(String ip) throws SocketException {

        Enumeration e = NetworkInterface.getNetworkInterfaces();
        while (e.hasMoreElements())
        {
            NetworkInterface n = (NetworkInterface) e.nextElement();
            if (n.supportsMulticast() && n.isUp())
            {
                Enumeration ee = n.getInetAddresses();
                while (ee.hasMoreElements())
                {
                    InetAddress i = (InetAddress) ee.nextElement();
                    if (i instanceof Inet4Address && i.getHostAddress().equalsIgnoreCase(ip))
                    {
                        return i;
                    }
                }
            }
        }
        return null;
    }

    static String pattern= "((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})(\\.((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})){3}";
    static Pattern r = Pattern.compile(pattern);
    public static boolean isIpv4Address(String ip){
        // matches needs the whole string to fit, so trailing text fails; a null ip throws.
        Matcher m = r.matcher(ip);
        return m.matches();
    }

    /**
     * Each part is parsed as decimal and narrowed to a byte, so 200 becomes -56 in two's
     * complement. Fewer than four parts leave zero bytes at the end, more than four throw
     * ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
     */
    public static byte[] ipToByteArray(String ip){
        if(StringUtil.isEmpty(ip))
            return null;
        String[] split = ip.split("\\.");
        byte[] bs = new byte[4];
        for (int i = 0; i < split.length; i++) {
            bs[i] = (byte) Integer.parseInt(split[i]);
        }
        return bs;
    }

    /**
     * Returns one LocalInterface per non-loopback IPv4 address, each made with getCopy from a
     * per-interface object that holds the names, so an interface with no IPv4 address adds
     * nothing. IPv6 addresses are stored on the per-interface object, and each one replaces the
     * one before it.
     */
    public static List<LocalInterface> getMyInterfaces(){
        List<LocalInterface> interfaces = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                LocalInterface net = new LocalInterface();
                net.setDisplayName(networkInterface.getDisplayName());
                net.setName(networkInterface.getName());
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()){
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress.isLoopbackAddress())
                        continue;

                    if (inetAddress instanceof Inet4Address) {
                        LocalInterface net2 = net.getCopy();
                        net2.setIp(inetAddress.getHostAddress());
                        interfaces.add(net2);
                    }
                    if (inetAddress instanceof Inet6Address) {
                        net.setIpv6(inetAddress.getHostAddress());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return interfaces;
    }

    /**
     * Returns five entries: the base as given, then base+1 to base+4 in getMacAdd's format.
     */
    public static List<String> getMacsBybaseMac(String basemac){
        List<String> macs = new ArrayList<>();
        macs.add(basemac);
        for (int i = 1; i <= 4; i++) {
            macs.add(getMacAdd(basemac,i));
        }
        return macs;
    }

    /**
     * A num of 0 or less returns only the base.
     */
    public static List<String> getMacsBybaseMac(String basemac , int num){
        List<String> macs = new ArrayList<>();
        macs.add(basemac);
        for (int i = 1; i <= num; i++) {
            macs.add(getMacAdd(basemac,i));
        }
        return macs;
    }

   /**
    * Returns nine entries for offsets -4 to +4; the middle one is the input itself, reformatted
    * and uppercased by getMacAdd.
    */
   public static List<String> getMacsByAnyMac(String anymac){
        List<String> macs = new ArrayList<>();
        for (int i = -4; i <= 4; i++) {
            macs.add(getMacAdd(anymac,i));
        }
        return macs;
   }

    /**
     * Adds add to the MAC read as a hex number and formats the result with the input's separator,
     * or with a colon when the input has none. Example: 94:18:65:6F:81:AC with add 1 gives
     * 94:18:65:6F:81:AD, and an address ending 81:FF plus 1 carries to 82:00. Any parse failure
     * returns an empty string.
     */
    public static String getMacAdd(String mac , int add){
        //11:22:33:aa:bb:cc
        //11-22-33-aa-bb-cc
        try{
            //判断分隔符是- 还是：
            String split = ":";
            if(mac.contains("-")) {
                split = "-";
            } else {
                split = ":";
            }

            mac = mac.replaceAll("[:\\-]","");
            // A result longer than 12 hex digits keeps only its first 12. FF:FF:FF:FF:FF:FF plus 1
            // gives 1000000000000 and so 10:00:00:00:00:00. 00:00:00:00:00:00 minus 1 gives the
            // 16-digit FFFFFFFFFFFFFFFF and so FF:FF:FF:FF:FF:FF.
            String s = Long.toHexString(Long.parseLong(mac, 16) + add).toUpperCase(Locale.getDefault());
            // Left-pads the digits so leading zero octets survive, e.g. 0x1 becomes 000000000001.
            while (s.length()<12){
                s="0" + s;
            }

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < 12; i++) {
                char c = s.charAt(i);
                sb.append(c);
                // A separator follows characters 1, 3, 5, 7 and 9, which gives five separators and
                // none at the end.
                if((i&1)==1 &&i<=9) {
                    sb.append(split);
                }
            }
            return sb.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The list holds the base first, then base-4 up to base-1.
     */
    public static List<String> getMacsByVlanMac(String basemac){
        List<String> macs = new ArrayList<>();
        macs.add(basemac);
        for (int i = -4; i <= -1; i++) {
            macs.add(getMacAdd(basemac,i));
        }
        return macs;
    }

    /**
     * Prints 94:18:65:6F:81:AC followed by 94:18:65:6F:81:A8 through 94:18:65:6F:81:AB.
     */
    public static void main(String[] args) {
        List<String> macsBybaseMac = getMacsByVlanMac("94:18:65:6F:81:AC");
        for (String m:macsBybaseMac){
            System.out.println(m);
        }
    }

}
