package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.exceptions.ParamException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.util.StringUtils;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class NetworkMonitoringImpl implements NetworkMonitoringService {

    DbContext db1= Config.db1;

    @Inject
    SwitchInterface switchInterface;

    @Inject
    DeviceService deviceService;

    private static Logger LOG = LoggerFactory.getLogger(NetworkMonitoringImpl.class);

    /**
     * Fetches the switch configuration and fiber port statistics for the provided list of devices.
     *
     * @param deviceList List of devices to fetch listItem for.
     * @return The combined list of switch configuration and fiber port statistics.
     * @throws Exception If an error occurs during the listItem processing.
     */
    public ArrayList<HashMap> getSwcfgAndFiberPortStats(List<Device> deviceList) throws Exception {
        ArrayList<Msg> fiberPortStats = getFiberPortStatistics(deviceList);
        HashMap<String, ArrayList<HashMap>> swcfgByDevice = getSwitchPortConfigByDevice(deviceList);
        ArrayList<Msg> lagports = new ArrayList<>();
        ArrayList<HashMap> swcfgAndFiberPortStatsList = new ArrayList<>();
        try {
            fiberPortStats.forEach(eachFiberPortStats -> {

                String device = eachFiberPortStats.get("serial").toString();
                Optional<Device> optionalDeviceBySerial = deviceList.stream().filter(eachDevice -> Objects.equals(eachDevice.getSerial(), device)).findFirst();
                if (optionalDeviceBySerial.isPresent()) {
                    // The device type match ignores case. Devices of any other type, and stats
                    // whose serial matches no device, add nothing.
                    if(optionalDeviceBySerial.get().getDeviceType().equalsIgnoreCase("Smartswitch")) {
                        // Smartswitch ports are listed only when the device has at least one swcfg
                        // entry.
                        if (swcfgByDevice.containsKey(device)) {
                            ArrayList<HashMap> swcfgPerDevice = swcfgByDevice.get(device);
                            // Smartswitch rows are matched on the swcfg "portNum" against the
                            // stats "port", compared as strings.
                            Optional<HashMap> optionalSwcfgFromPortStatsMap = swcfgPerDevice.stream().filter(eachSwcfgPortPerDevice -> Objects.equals(eachSwcfgPortPerDevice.get("portNum").toString(), eachFiberPortStats.get("port").toString())).findFirst();

                            HashMap<String, Object> swcfgAndPortStats = new HashMap<>();
                            // Stats go in first and the swcfg row second, so the swcfg value wins
                            // on any shared key. A port with no swcfg row is still listed, with
                            // stats only.
                            swcfgAndPortStats.putAll(eachFiberPortStats);

                            if (optionalSwcfgFromPortStatsMap.isPresent()) {
                                swcfgAndPortStats.putAll(optionalSwcfgFromPortStatsMap.get());
                            } else {
                                LOG.error("fiberOptics portId {} missing in swcfg port resp for device {}", eachFiberPortStats.get("port").toString(), device);
                            }

                            swcfgAndFiberPortStatsList.add(swcfgAndPortStats);
                        }
                    } else if(optionalDeviceBySerial.get().getDeviceType().equalsIgnoreCase("switch")) {

                        // On a "switch", a port whose name has no "/" is also kept unmerged and
                        // appended after all merged rows, so it can appear twice.
                        if(!eachFiberPortStats.get("portName").toString().contains("/")){
                            lagports.add(eachFiberPortStats);
                        }

                    HashMap swcfgAndPortStats = new HashMap<>();
                    if(swcfgByDevice.containsKey(device)){
                        for(HashMap eachSwcfg : swcfgByDevice.get(device)){
                            if(eachSwcfg.containsKey("portName")&& eachFiberPortStats.containsKey("portName")){
                                if(eachSwcfg.get("portName").toString().equals(eachFiberPortStats.get("portName").toString())) {
                                    // Here the order is reversed: swcfg first, then stats, so the
                                    // stats value wins on shared keys. Only ports with a portName
                                    // match in swcfg are listed.
                                    swcfgAndPortStats.putAll(eachSwcfg);
                                    swcfgAndPortStats.putAll(eachFiberPortStats);
                                    swcfgAndFiberPortStatsList.add(swcfgAndPortStats);
                                    break;
                                }
                            }
                        }
                    }
                    }
                }
            });
            if (!lagports.isEmpty()) {
                swcfgAndFiberPortStatsList.addAll(lagports);
            }
            return swcfgAndFiberPortStatsList;
        } catch (Exception e) {
            LOG.info("getSwcfgAndFiberPortStats : ", e);
            // Callers get a plain Exception without the cause; the details are only in the
            // info-level log.
            throw new Exception();
        }

    }


    /**
     * Fetches network details for a given device.
     *
     * @param d The device to fetch network details for.
     * @return The network details in the form of a Msg object.
     */

    public Msg networkdetails(Device d) {
        Msg deviceMsg = new Msg();
        String message = "";

        try {
            // Constructing the API URL using the device's IP address
            URL url = new URL("https://" + d.getIpAddress() + ":" + 4443 + "/api/v1/bufferedLog?numOfEntries=1");
            // Opening a connection to the API
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            // Setting the request method to GET
            conn.setRequestMethod("GET");
            // Allowing input and output to and from the connection
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Disabling caching
            conn.setUseCaches(false);
            // Setting request properties such as content type, session token, and timeouts
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", d.getToken());
            // Connecting gives up after 1 s and reading after 30 s. Either timeout lands in the
            // catch, and the result keeps only the fields set so far.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(30000);
            // Connecting to the API
            conn.connect();

            // Reading data from the API
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[20480];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            // Parsing the API response
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            // Status true is set only when a non-empty message parses fully. An empty message
            // yields just switchName and serial. A device type other than exactly "Switch" or
            // "Smartswitch" gets no fields, since these comparisons are case-sensitive.
            if (message != null && !message.isEmpty()) {
                // Further processing for switches
                if (d.getDeviceType().equals("Switch")) {
                    // Extracting the timestamp from the message
                    int firstClosingBracketIndex = message.indexOf(">");
                    boolean spaceCharCheck=false;
                    // A tag directly followed by text, as in "<14>Mar 12 10:15:30 ...", becomes
                    // "<14 Mar 12 10:15:30 ...". The split below then puts the month in its own
                    // token.
                    if (firstClosingBracketIndex != -1 && firstClosingBracketIndex + 1 < message.length()) {
                        char charAfterGreaterThan = message.charAt(firstClosingBracketIndex + 1);

                        // Check if the character is not a space
                        spaceCharCheck = charAfterGreaterThan != ' ';
                        if (spaceCharCheck) {
                            // Replace the first occurrence of ">" with a space
                            message = message.replaceFirst(">", " ");
                        }

                    }
                    String[] splitingMessage = message.split(" ");
                    String[] entmessage = message.split("%%");
                    // Splitting on single spaces leaves empty tokens where spaces repeat. Dropping
                    // them keeps the token positions used below fixed.
                    splitingMessage= Arrays.stream(splitingMessage)
                            .filter(str -> !str.replaceAll(" ", "").isEmpty())
                            .toArray(String[]::new);
                    LOG.info("NetworkMonitoringImpl  networkdetails message {} res:{},{}", d.getIpAddress(), message,entmessage);

                    deviceMsg.put("switchName", d.getSystemName());
                    String day = "";
                    String month = "";
                    String time = "";
                    // With a leading "<" token, the fields are month, an optional numeric day,
                    // then time. For the example above, month is "Mar", day is "12" and time is
                    // "10:15:30".
                    if(splitingMessage[0].contains("<")){
                        day = "";
                        month = splitingMessage[1];
                        time = "";
                        if (StringUtils.isNumber(splitingMessage[2])){
                            day = splitingMessage[2];
                            time = splitingMessage[3];

                        }else {
                            day = "";
                            time = splitingMessage[2];

                        }
                    }else {
                        // Without the tag, the first two characters of the first token are
                        // dropped, and the last character of the time token is cut off.
                        month = splitingMessage[0].substring(2);
                        if (StringUtils.isNumber(splitingMessage[1])) {
                            day = splitingMessage[1];
                            time = splitingMessage[2].substring(0, splitingMessage[2].length() - 1);
                        } else {
                            day = "";
                            time = splitingMessage[2].substring(0, splitingMessage[2].length() - 1);

                        }

                    }

                    deviceMsg.put("dateTime", day + " " + month + " " + time);
                    // The event is the text after the first "%%" with its last two characters
                    // removed. A message without "%%" throws here, and the catch returns only
                    // switchName, with no status.
                    deviceMsg.put("event", entmessage[1].substring(0,entmessage[1].length()-2));
                    deviceMsg.put("status", true);
                    deviceMsg.put("serial", d.getSerial());

                    // Further processing for Smart Switches
                } else if (d.getDeviceType().equals("Smartswitch")) {
                    // Extracting the timestamp from the message
                    String[] splitingMessage = message.split(" ");
                    // This splits on a single "%", so the event comes from the text between the
                    // first and second "%".
                    String[] entmessage = message.split("%");
                    LOG.info("NetworkMonitoringImpl  networkdetails message {} res:{},{}", d.getIpAddress(), message,entmessage);
                    // The second space-separated token must be an ISO date-time with an offset,
                    // optionally ending in a colon. Anything else makes parse throw, and no field
                    // from this branch is set.
                    String dateString=splitingMessage[1];
                    if (dateString.endsWith(":")) {
                        // Removes the last character if it's a colon
                         dateString = dateString.substring(0, dateString.length() - 1);
                    }
                    // Parsing the date string into an OffsetDateTime
                    OffsetDateTime offsetDateTime = OffsetDateTime.parse(dateString);
                    // Converting OffsetDateTime to ZonedDateTime
                    ZonedDateTime zonedDateTime = offsetDateTime.atZoneSameInstant(ZoneId.of("UTC"));
                    // Defining the desired format
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM HH:mm:ss", Locale.ENGLISH);
                    // Formatting the date into the desired format
                    String formattedDate = zonedDateTime.format(formatter);

                    deviceMsg.put("dateTime", formattedDate);
                    deviceMsg.put("event", entmessage[1].substring(0,entmessage[1].length()-2));
                    deviceMsg.put("status", true);
                    deviceMsg.put("serial", d.getSerial());
                    deviceMsg.put("switchName", d.getSystemName());
                }
            } else {
                // No processing if the received message is empty
                deviceMsg.put("switchName", d.getSystemName());
                deviceMsg.put("serial", d.getSerial());
            }
            LOG.info("NetworkMonitoringImpl  networkdetails ip address {},message {}", d.getIpAddress(), message);
            // Closing the input stream and disconnecting the connection
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("networkdetails Exception Error", e);
        }
        // This runs on every path, including after an exception.
        deviceMsg.remove("resp");
        return deviceMsg;
    }

    
     /**
     * Retrieves and processes network logs for the specified device.
     * Sends a GET request to the device's API endpoint to fetch the device log and extracts relevant information such as timestamp, event, and status.
     *
     * @param d The device for which network logs are retrieved.
     * @return Msg Object containing the processed network log information.
     */
    
    public Msg routerNetworkdetails(Device d) {
        Msg deviceMsg = new Msg();
        String message = "";

        try {
            URL url = new URL("https://" + d.getIpAddress() + ":" + 4443 + "/api/v2/getDeviceLog");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Cookie", "lhttpdsid=" + d.getSessionID());
            conn.setRequestProperty("Security", d.getToken());
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(30000);
            conn.connect();

            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[20480];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());

            if (message != null && !message.isEmpty()) {
                String day = "";
                String month = "";
                String time = "";
                String event = "";
                String[] lines = message.split("\n");
                
                if (lines.length >= 1) {
                    String lastLine = lines[lines.length - 1].trim();
                    // The limit of 4 keeps everything after the third space in one field, so the
                    // event text keeps its own spaces.
                    String[] splitingMessageData = lastLine.split(" ", 4);
                    String[] temp = splitingMessageData;
                    
                    // A double space in the line, as in "Mar  5 10:00:00 link up", splits with
                    // limit 4 into ["Mar", "", "5", "10:00:00 link up"]. This reshapes it into
                    // ["Mar", "5", "10:00:00", "link up"]. A fourth field with no space in it
                    // throws here, and the whole call ends in the catch.
                    if (temp != null && temp.length > 3 && temp[1].trim().isEmpty()) {
                        String[] timeAndEvent = temp[3].split(" ", 2);
                        
                        splitingMessageData[1] = temp[2];
                        splitingMessageData[2] = timeAndEvent[0];
                        splitingMessageData[3] = timeAndEvent[1];
                    }
                    if (splitingMessageData.length > 3) {
                        month = splitingMessageData[0];

                        if (StringUtils.isNumber(splitingMessageData[1])) {
                            day = splitingMessageData[1];
                            time = splitingMessageData[2];
                        } else {
                            time = splitingMessageData[1];
                        }

                        if (lastLine.contains("%%")) {
                            String[] splitingMessageList = lastLine.split("%%");
                            event = splitingMessageList[1];
                        } else {
                            event = splitingMessageData[3];
                        }
                        
                    } else if (lines.length >= 2) {
                        // When the last line has three fields or fewer, the line before it is
                        // parsed instead. With only one line, dateTime ends up as two spaces and
                        // event stays empty.
                        String lastBeforeLine = lines[lines.length - 2].trim();
                        String[] beforeLineData = lastBeforeLine.split(" ", 4);
                        
                        // If the previous line is also too short, "-" placeholders are returned at
                        // once with status true.
                        if(beforeLineData.length <=3) {
                
                            deviceMsg.put("dateTime", "-");
                            deviceMsg.put("event", "-");
                            deviceMsg.put("status", true);
                            deviceMsg.put("serial", d.getSerial());
                            deviceMsg.put("switchName", d.getSystemName());
                            deviceMsg.remove("resp");
                            return deviceMsg;
                        }
                        month = beforeLineData[0];
                        if (org.h2.util.StringUtils.isNumber(beforeLineData[1])) {
                            day = beforeLineData[1];
                            time = beforeLineData[2];
                        } else {
                            time = beforeLineData[1];
                        }

                        if (lastLine.contains("%%")) {
                            String[] splitingMessageList = lastBeforeLine.split("%%");
                            event = splitingMessageList[1];
                        } else {
                            event = beforeLineData[3];
                        }
                        
                    }
                }
                
                deviceMsg.put("dateTime", day + " " + month + " " + time);
                deviceMsg.put("event", event);
                deviceMsg.put("status", true);
                deviceMsg.put("serial", d.getSerial());
                deviceMsg.put("switchName", d.getSystemName());
            } else {
                deviceMsg.put("switchName", d.getSystemName());
                deviceMsg.put("serial", d.getSerial());
            }
            
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("networkdetails Exception Error", e);
        }
        deviceMsg.remove("resp");
        return deviceMsg;
    }



    /**
     * Retrieves network logs for devices associated with the specified siteId.
     *
     * @param siteId The site ID for which network logs are retrieved.
     * @return Msg object containing network log details.
     * @throws ParamException If a parameter-related exception occurs.
     */
    @Override
    public Msg networkLogs(Long siteId) throws ParamException {
        Msg msg = new Msg();
        List<Device> deviceDetails = null;
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> networkLogsList = new ArrayList<>();
        ArrayList<Msg> finalnetworkLogs = new ArrayList<>();
        ArrayList<Msg> errorNetworkLogs = new ArrayList<>();
        try {
            // Fetch device details from the database for the specified siteId, excluding devices with a deviceType of "AP".
            deviceDetails = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .andNeq("device_type", "AP").selectList("*", Device.class);
            // Devices with an upgrade in progress are taken out of the polled list and reported in
            // errorNetworkLogs instead.
            HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
            deviceDetails = upgradeCheckDevices.get("onlineDevices");
            errorNetworkLogs.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));
            for (Device e : deviceDetails) {
                // Create a callable for each device to fetch network details asynchronously.
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        // Routers use the v2 log endpoint with a session cookie and a Security
                        // header. Every other type goes through networkdetails.
                        Msg deviceMsg = new Msg();
                        // If the device is not of type 'Router', fetch its network details.
                        if (!e.getDeviceType().equals("Router")) {
                            deviceMsg = networkdetails(e);
                        } else if (e.getDeviceType().equals("Router")){
                            deviceMsg = routerNetworkdetails(e);
                        }
                        return deviceMsg;
                    }
                };

                networkLogsList.add(callable);
            }
            LOG.debug("NetworkMonitoringImpl: MultiThreadImpl networkLogsList {}", networkLogsList);
            // Execute tasks concurrently and collect results.
            Msg msgMultiThread = multiThread.createFutureTask(networkLogsList);
            ArrayList<Msg> networkLogsMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
            networkLogsMsgArrayList.forEach(successMsg -> {
                // Empty results are dropped, so a device that yielded no fields is missing from
                // networkLogsDetails rather than listed blank.
                if (!successMsg.isEmpty())
                    finalnetworkLogs.add(successMsg);

                LOG.debug("NetworkMonitoringImpl: MultiThreadImpl networkLogssuccessMsg {}", successMsg);
            });
        } catch (Exception throwable) {
            // On failure, the lists gathered so far are still returned alongside the error code.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl networkLogs Exception Error", throwable);
        }
        msg.put("networkLogsDetails", finalnetworkLogs);
        msg.put("errorNetworkLogs", errorNetworkLogs);

        // Return the final msg containing network log details.
        return msg;
    }

    

    /**
     * Fetches and categorizes the port types (Fiber or Copper) for a given device model name, unit number, and device serial number.
     *
     * @param deviceModelName The model name of the device.
     * @param unitnum The unit number of the device.
     * @param deviceSerialNumber The serial number of the device.
     * @return HashMap containing lists of Fiber and Copper ports.
     */
    @Override
    public HashMap<String, ArrayList<String>> getPortType(String deviceModelName, String unitnum, String deviceSerialNumber) {
        ArrayList<HashMap<String, String>> fiberOpticsList = new ArrayList<>();
        try {
            // API call to fetch fiber optics details.
            ProxyRequest proxyRequest = new ProxyRequest("GET", deviceSerialNumber);
            proxyRequest.setPath("/api/v1/fiber_optics");
            Msg call = switchInterface.call(proxyRequest);
            // A failed call leaves the list empty. A response without fiberOptics makes it null,
            // which the check further down allows for.
            fiberOpticsList = (ArrayList<HashMap<String, String>>) call.get("fiberOptics");
        } catch (Exception e) {
            LOG.error("getPortType fiberoptics ", e);
        }
        deviceModelName = deviceModelName.toUpperCase();
        String deviceNamePortDataString = deviceModelName;

        // Taking the port data part of the model name (after the first hyphen, plus the next part if it names port types).
        String[] deviceNameArrByHifen = deviceModelName.split("-");
        // For example, "abc-8g2f" gives "8G2F". A third part is appended only if it holds one of
        // the port letters.
        if(deviceModelName.contains("-")) {
            if(deviceNameArrByHifen.length==2) {
                deviceNamePortDataString = deviceNameArrByHifen[1];
            } else if(deviceNameArrByHifen.length>=3) {
                deviceNamePortDataString = deviceNameArrByHifen[1];
                if (deviceNameArrByHifen[2].contains("V") || deviceNameArrByHifen[2].contains("F") || deviceNameArrByHifen[2].contains("C") || deviceNameArrByHifen[2].contains("G") || deviceNameArrByHifen[2].contains("M") || deviceNameArrByHifen[2].contains("X")) {
                    deviceNamePortDataString += deviceNameArrByHifen[2];
                }
            }
        }

        HashMap<String, ArrayList<String>> returnData = new HashMap<>();

        ArrayList<String> segmentedData = new ArrayList<>();
        // "8G2F" is split into [8, G, 2, F]. Counts must come in number-then-letters pairs; a part
        // starting with letters makes Integer.valueOf throw out of this method.
        Pattern pattern = Pattern.compile("[0-9]+|[A-Z]+");
        Matcher matcher = pattern.matcher(deviceNamePortDataString);

        // Extracting numbers and alphabets from the device name.
        while (matcher.find()) {
            segmentedData.add(matcher.group());
        }

        ArrayList<String> copperList = new ArrayList<>();
        ArrayList<String> fiberList = new ArrayList<>();

        // Determining port types based on the device model.
        if (segmentedData.size() == 2) {

            // Only 2, 4 or 6 segments produce ports. Any other count leaves both lists empty
            // before the fiber optics overrides.
            portsTypeByRule(Integer.valueOf(segmentedData.get(0)), segmentedData.get(1), copperList, fiberList, unitnum);
        } else if (segmentedData.size() == 4) {

            portsTypeByRule(Integer.valueOf(segmentedData.get(0)), segmentedData.get(1), copperList, fiberList, unitnum);
            portsTypeByRule(Integer.valueOf(segmentedData.get(2)), segmentedData.get(3), copperList, fiberList, unitnum);
        } else if (segmentedData.size() == 6) {
            portsTypeByRule(Integer.valueOf(segmentedData.get(0)), segmentedData.get(1), copperList, fiberList, unitnum);
            portsTypeByRule(Integer.valueOf(segmentedData.get(2)), segmentedData.get(3), copperList, fiberList, unitnum);
            portsTypeByRule(Integer.valueOf(segmentedData.get(4)), segmentedData.get(5), copperList, fiberList, unitnum);
        }

        // Updating port types based on compliance details.
        if (fiberOpticsList != null) {
            fiberOpticsList.forEach(fiberOptics -> {
                String portName = fiberOptics.get("portName").toString();
                if(portName.contains("/")) {
                    if (portName.split("/").length == 2) {
                        // Two-part names such as "0/49" become "1/0/49" to match the three-part
                        // form built from the model name.
                        portName = "1/" + portName;
                    }
                }

                // A compliance value containing "-T" moves the port to copper, and anything else
                // moves it to fiber. The contains checks keep each port in a list only once.
                if (fiberOptics.get("compliance").toUpperCase().contains("-T")) {
                    fiberList.remove(portName);
                    if (!copperList.contains(portName)) {
                        copperList.add(portName);
                    }
                } else {
                    copperList.remove(portName);
                    if (!fiberList.contains(portName)) {
                        fiberList.add(portName);
                    }
                }
            });
        }

        returnData.put("Fiber", fiberList);
        returnData.put("Copper", copperList);

        return returnData;
    }

    /**
     * Determines the port types and updates the respective Copper and Fiber lists.
     *
     * @param endPortNum The ending port number.
     * @param portTypeString The type of port (F, V, C, G, M, X).
     * @param copperList List to store Copper port numbers.
     * @param fiberList List to store Fiber port numbers.
     * @param unitnum The unit number of the device.
     */
    private void portsTypeByRule(int endPortNum, String portTypeString, ArrayList<String> copperList, ArrayList<String> fiberList, String unitnum) {
        // Check if the port type string contains specific characters, and then update port lists accordingly.
        if (portTypeString.contains("V") || portTypeString.contains("F") || portTypeString.contains("C")) {
            // Numbering continues after every port already in either list. With unitnum "1", "8G"
            // then "2F" gives copper 1/0/1 to 1/0/8 and fiber 1/0/9 and 1/0/10. The fiber letters
            // are tested first, so a letter group holding both kinds, like "FG", counts as fiber.
            int prevSizeFiber = fiberList.size();
            for (int i = 1; i <= endPortNum; i++) {
                fiberList.add(unitnum + "/0/" + (i + copperList.size() + prevSizeFiber));
            }
        } else if (portTypeString.contains("G") || portTypeString.contains("M") || portTypeString.contains("X")) {
            int prevSizeCopper = copperList.size();
            for (int i = 1; i <= endPortNum; i++) {
                copperList.add(unitnum + "/0/" + (i + fiberList.size() + prevSizeCopper));
            }
        }
    }




}
