/*
 * Runs SSDP discovery of Engage devices on the current site's interface and prunes the discovery
 * table. resetartDiscovery binds an SSDP client to that interface and passes results to the
 * injected DiscoveryListener. init also schedules a sweep that drops discovery rows whose device
 * is offline or already managed. Static helpers keep per-IP discovery times and temporary
 * credentials by serial or IP. They also fetch a device description over HTTP or HTTPS and parse
 * it into DiscoveryDevices.
 */
package com.torvilor.avcontroller.discovery;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.config.Global;
import com.torvilor.avcontroller.dto.TmpDevice;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.avcontroller.telnet.TelnetUtil;
import com.torvilor.avcontroller.utils.HttpRequest;
import com.torvilor.avcontroller.utils.InteAddressUtil;

import io.resourcepool.ssdp.client.SsdpClient;
import io.resourcepool.ssdp.client.SsdpParams;
import io.resourcepool.ssdp.model.DiscoveryListener;
import io.resourcepool.ssdp.model.DiscoveryOptions;
import io.resourcepool.ssdp.model.DiscoveryRequest;
import io.resourcepool.ssdp.model.SsdpClientOptions;
import io.resourcepool.ssdp.model.SsdpRequest;

import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DiscoveryUtil {

    private static Logger LOG = LoggerFactory.getLogger(DiscoveryUtil.class);

    /**
     * SSDP search target sent in each discovery request.
     */
    private static String ST = "urn:schemas-netgear-com:device:Engage:1";


    private static Map<String,TmpDevice> tmppass = new HashMap<>();

    /**
     * Last accepted discovery time in ms per IP, read and written only inside needSkip.
     */
    private static Map<String,Long> lastDiscover = new HashMap<>();

    /**
     * Returns true when the same IP was accepted less than 5000 ms ago. A skipped call does not
     * refresh the time, so the window runs from the last accepted call. Example: calls at 0 s, 3 s
     * and 6 s return false, true, false, and the stored time moves from 0 s to 6 s.
     */
    public static synchronized boolean needSkip(String ip){
        boolean res = false;
        if(lastDiscover.containsKey(ip)){
            Long aLong = lastDiscover.get(ip);
            if(System.currentTimeMillis()-aLong<5*1000){
                res = true;
            }else{
                lastDiscover.put(ip,System.currentTimeMillis());
                res = false;
            }
        }else{
            lastDiscover.put(ip,System.currentTimeMillis());
            res = false;
        }
        return res;
    }

    public static void addTmpPas(String sn,TmpDevice device){
        tmppass.put(sn,device);
    }
    /**
     * Looks up by serial, then by ip: the upgrade session stores the credentials under the IP and
     * MAC only.
     */
    public static TmpDevice getTmpPas(String sn,String ip){
        TmpDevice tmpDevice = tmppass.get(sn);
        if (tmpDevice == null && ip != null) {
            tmpDevice = tmppass.get(ip);
        }
        return tmpDevice;
    }
    /**
     * Removes only the serial key, so an entry that getTmpPas found under an IP stays in the map.
     */
    public static TmpDevice removeTmpPas(String sn){
        TmpDevice tmpDevice = tmppass.remove(sn);
        return tmpDevice;
    }

    /**
     * Single thread that runs the offline sweep scheduled by init.
     */
    private ScheduledExecutorService offlineExecutor = Executors.newScheduledThreadPool(1);

    DbContext db1 = Config.db1;


    private SsdpClient client = null;

    /**
     * Built once: searches for ST, repeats every Constants.DISCOVERY_INTERVAL and waits at most 5
     * seconds for answers.
     */
    private DiscoveryRequest engageDiscoveryRequest =
            SsdpRequest.builder()
                    .discoveryOptions(
                            DiscoveryOptions
                                    .builder()
                                    .intervalBetweenRequests(Constants.DISCOVERY_INTERVAL)
                                    .maxWaitTimeSeconds(5)
                                    .userAgent("Engage")
                                    .build()
                    )
                    .serviceType(ST)
                    .build();
    /**
     * Auto lookup and the client cache are turned off for every discovery run.
     */
    SsdpClientOptions ssdpClientOptions = SsdpClientOptions.builder().disableAutoLookup().disableCache().build();

    @Inject
    DiscoveryListener listener;

    @Inject
    DiscoveryService discoveryService;

    @Inject
    DeviceService deviceService;


    /**
     * Unlike init, it ignores Config.TASK_SWITCH and schedules no sweep; it only clears SSDP
     * clients and restarts discovery.
     */
    public void reInit(){
        discoveryService.removeAllSsdpClient();
        LOG.info("reinit DiscoveryUtil");
        LOG.debug("reinit DiscoveryUtil");
        resetartDiscovery();

    }

    /**
     * Each call adds another sweep task to offlineExecutor.
     */
    public void init() {
        if(!Config.TASK_SWITCH)
            return;

        discoveryService.removeAllSsdpClient();
        LOG.info("init DiscoveryUtil");
        resetartDiscovery();

        // Sweeps every DISCOVERY_INTERVAL-5 ms, starting at once. Fixed delay means passes never
        // overlap. Exceptions in a pass are caught and logged, so later sweeps still run.
        offlineExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rows with status 1 are never swept.
                    List<DiscoveryDevices> discovery = db1.table("discovery").whereNeq("status", "1").selectList("*", DiscoveryDevices.class);
                    if (discovery != null) {
                        discovery.forEach(ds -> {
                            boolean b = false;
                            // APs are probed by fetching their description page; every other type
                            // is probed over telnet.
                            if(ds.getDeviceType().equalsIgnoreCase("AP")) {
                                b= checkAPOnline(ds);
                            }else{
                            b = TelnetUtil.checkOnline(ds.getIpAddress());
                        }
                            // Unreachable devices are dropped from discovery.
                            if (!b) {
                                discoveryService.removeBySeral(ds.getSerial());
                                LOG.info("remove discovery device {}", ds.getSerial());
                            }else{
                                // A reachable device is also dropped when its base MAC belongs to
                                // a non-router device, looked up with 0L as the second argument;
                                // routers stay listed.
                                Device deviceByMac = deviceService.getDeviceByMac(ds.getBaseMac(), 0L);
                                if(deviceByMac!=null&&!deviceByMac.getDeviceType().equalsIgnoreCase("router")){
                                    discoveryService.removeBySeral(ds.getSerial());
                                }
                            }
                    });
                    }
                }catch (Exception throwables){
                    throwables.printStackTrace();
                }
            }
            private boolean checkAPOnline(DiscoveryDevices ds) {
                LOG.info("checkAPOnline : {} ", ds.getIpAddress());
                // The AP counts as online when a description could be fetched and parsed from this
                // URL; no MAC is passed, so the parsed one is kept.
                String url = Constants.AVUI_DESC_URL.replace("{switchip}",ds.getIpAddress()) ;
                DiscoveryDevices switchDesc = getSwitchDesc(ds.getIpAddress(), url, "");
                if (switchDesc != null) {
                    return true;
                }
                return false;
            }
        }, 0, Constants.DISCOVERY_INTERVAL-5, TimeUnit.MILLISECONDS);


    }

    public void resetartDiscovery() {
        LOG.info("resetartDiscovery ");
        // Without a current site, discovery is not started and any existing client is left as is.
        if (ComponentManager.currentSite == null) {
            LOG.info("stop ssdp discovery case by no default site ");
            return;
        }
        // The interface is found by the site's IP, else by its name. A miss records the ssdp
        // error, which is removed only after a later discoverServices call returns.
        NetworkInterface networkInterfaceByIp = InteAddressUtil.getNetworkInterfaceByIpOrName(ComponentManager.currentSite.getIpAddress(),ComponentManager.currentSite.getNetworkInterface());
        if(networkInterfaceByIp==null){
            Global.addError("ssdp", "Engage network interface error.");
            LOG.info("stop ssdp discovery case by  can not get interface");
            return;
        }
        ComponentManager.setCurrentNetworkInterface(networkInterfaceByIp);
        // Both branches create a new client on the chosen interface; an existing client has its
        // discovery stopped before it is replaced.
        if (client == null) {
            client = SsdpClient.create();
            client.appointInterface(networkInterfaceByIp);
            SsdpParams.setBindLocalPort(0);
        } else {
            client.stopDiscovery();
            client = null;
            client = SsdpClient.create();
            client.appointInterface(networkInterfaceByIp);
            SsdpParams.setBindLocalPort(0);
        }
        // discoverServices runs on its own thread; the ssdp error is cleared and the end is logged
        // only after that call returns.
        new Thread(() -> {
            client.discoverServices(engageDiscoveryRequest, ssdpClientOptions, listener);
            Global.removeError("ssdp");
            LOG.info("init DiscoveryUtil  end");
        }).start();

    }

    /**
     * Fetches the description with a GET and parses it, returning null when the response is empty.
     * The given IP always overwrites the parsed one; the MAC does so only when non-empty.
     */
    public static DiscoveryDevices getSwitchDesc(String ip, String location,String mac) {
        DiscoveryDevices device = null;
        String s = HttpRequest.sendGet(location, "");
        if (!StringUtil.isEmpty(s)) {
            device = ResponseParser.parse(s);
            device.setIpAddress(ip);
            if(!StringUtil.isEmpty(mac)){
                device.setMacAddress(mac);
            }
            LOG.info("get device desc:{}", device);
        }else{
            LOG.info("get device desc: fail {}",location);
        }
        return device;
    }
    /**
     * Same as getSwitchDesc, but the description is fetched with an HTTPS POST carrying the given
     * credentials.
     */
    public static DiscoveryDevices getAPDesc(String ip, String location,String mac,String userName,String password) {
        DiscoveryDevices device = null;
        LOG.info("inside getAPDesc..");
        String s = HttpRequest.sendHttpsPost(ip, location, "",userName,password);
        LOG.info("getAPDesc request response :{}",s);
        if (!StringUtil.isEmpty(s)) {
            device = ResponseParser.parse(s);
            device.setIpAddress(ip);
            if(!StringUtil.isEmpty(mac)){
                device.setMacAddress(mac);
            }
            LOG.info("get device desc:{}", device);
        }else{
            LOG.info("get device desc: fail {}",location);
        }
        try {
            if(device!=null) {
                // A device with no AVUI version is rejected unless its model contains WBE. If the
                // model is null, the check throws, the exception is printed and the device is
                // returned as parsed.
                if (StringUtil.isEmpty(device.getAvuiVersion()) && !device.getSwitchModel().contains("WBE")) {
                    device = null;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        LOG.info("getAPDesc :{}" , device);

        return device;
    }
    /**
     * HTTP GET variant for APs that parses with ResponseParser.apParse.
     */
    public static DiscoveryDevices getHttpAPDesc(String ip, String location,String mac) {
        DiscoveryDevices device = null;
        LOG.info("inside getAPDesc..");
        String s = HttpRequest.sendGet(location, "");
        LOG.info("getAPDesc request response :{}",s);
        if (!StringUtil.isEmpty(s)) {
            device = ResponseParser.apParse(s);
            device.setIpAddress(ip);
            if(!StringUtil.isEmpty(mac)){
                device.setMacAddress(mac);
            }
            LOG.info("get device desc:{}", device);
        }else{
            LOG.info("get device desc: fail {}",location);
        }
        try {
            if(device!=null) {
                // Same rule as getAPDesc, except that models containing PR460X are also accepted
                // without an AVUI version.
                if (StringUtil.isEmpty(device.getAvuiVersion()) && !device.getSwitchModel().contains("WBE")&& !device.getSwitchModel().contains("PR460X")) {
                    device = null;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        LOG.info("getAPDesc :{}" , device);

        return device;
    }

}
