/*
 * Runs operating-system commands and parses their text output to support discovery and interface
 * setup. It finds the MAC for an IP in the ARP table, lists hardware network interfaces on Linux
 * and macOS, decides for each local interface whether DHCP is on, and adds Windows firewall rules.
 * The two run overloads start a process, read its standard output line by line into one string
 * with each line ending in "\n", and return "" if starting or reading fails. Each OS branch is
 * chosen from the os.name system property.
 */
package com.torvilor.avcontroller.discovery.bonjour;

import com.torvilor.avcontroller.dto.LocalInterface;
import com.torvilor.avcontroller.utils.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.noear.snack.core.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemProgramAgent {

	private static Logger LOG = LoggerFactory.getLogger(SystemProgramAgent.class);

	/**
	 * 启动一个cmd命令，并返回其标准输出
	 */
	public static String run(String command) {
		// Runtime.exec(String) splits the command on whitespace and starts it without a shell, so
		// shell syntax only works when the command itself launches cmd /c. Standard error is never
		// read. If exec throws, br and exec stay null and the close and destroy calls below throw
		// into their empty catches.
		String res = "";
		Runtime runtime = Runtime.getRuntime();
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader br = null;
		Process exec = null;
		try {
			exec = runtime.exec(command);
			inputStream = exec.getInputStream();
			inputStreamReader = new InputStreamReader(inputStream);
			br = new BufferedReader(inputStreamReader);

			String line = null;

			StringBuilder b = new StringBuilder();
			while ((line = br.readLine()) != null) {
				b.append(line).append("\n");
			}
			res = b.toString();
			exec.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (Exception e1) {
			}
			try {
				if (inputStreamReader != null)
					inputStreamReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				exec.destroy();
			} catch (Exception e1) {
			}
		}
		// Only the length of the output is logged, not its text.
		LOG.info("run command   {} ,res: {}", command, res == null ? "" : res.length());
		return res;
	}

	/**
	 * Each array element reaches the program as one argument with no splitting, so a value
	 * containing spaces stays whole. The finally block also closes the process's error and input
	 * streams before destroying it.
	 */
	public static String run(String[] command) {
		String res = "";
		Runtime runtime = Runtime.getRuntime();
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader br = null;
		Process exec = null;
		try {
			exec = runtime.exec(command);
			inputStream = exec.getInputStream();
			inputStreamReader = new InputStreamReader(inputStream);
			br = new BufferedReader(inputStreamReader);

			String line = null;

			StringBuffer b = new StringBuffer();
			while ((line = br.readLine()) != null) {
				b.append(line).append("\n");
			}
			res = b.toString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (Exception e1) {
			}
			try {
				if (inputStreamReader != null)
					inputStreamReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (exec != null) {
					exec.getErrorStream().close();
					exec.getOutputStream().close();
					exec.destroy();
				}
			} catch (Exception e1) {
			}
		}
		LOG.info("run command   {} ,res: {}", command, res == null ? "" : res.length());

		return res;
	}

	private static boolean isWindow() {
		String osName = System.getProperty("os.name");
		return osName.toLowerCase().contains("windows");
	}

	public static String arp_a() {
		String command = "arp -a ";
		if (isWindow()) {
			command = "arp -a ";
		} else {
			command = "arp -an ";
		}

		String res = run(command);
		return res;
	}
	public static String network() {
		String command = "ipconfig /all";
		if(isWindow()) {
			// chcp.com 437 switches the console code page first so ipconfig prints English labels
			// such as "Description" and "DHCP Enabled", which interfaceDhcp matches on; cmd /c
			// interprets the &.
			command="cmd /c chcp.com 437 & ipconfig /all";
		}else {
			command="ifconfig -a ";
		}
		String res = run(command);
		return res;
	}


	public static String execWindowCmd() {

		ProcessBuilder pb = new ProcessBuilder();
		Map<String, String> env = pb.environment();

		System.out.println(env);
		env.put("MY_NAME", "KING");

		pb.redirectErrorStream(true);
		try {
			pb.directory(new File("C:\\Windows\\System32"));
			pb.command("cmd", "/c", "chcp.com 437 & ipconfig /all");
			Process process1 = pb.start();

			BufferedReader br1 = new BufferedReader(
					new InputStreamReader(process1.getInputStream(), "UTF-8"));
			// Read command standard output
			String line1 = null;
			while ((line1 = br1.readLine()) != null) {
				System.out.println(line1);
			}
			br1.close();
			process1.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The output is checked in interfaceDhcp for the text "DHCP Configuration".
	 */
	public static String macosgetinfo(String portname) {
		String p1 = portname;
		// 端口名作为单独参数传入，不经过 shell 解析
		String[] cmd = { "networksetup", "-getinfo", p1 };
		String res = run(cmd);
		return res;
	}

	/**
	 * Returns a map from device name to its details. Windows gets an empty map. Linux entries hold
	 * only a "device" key, and macOS entries hold port, device and address.
	 */
	public static Map<String, Map<String, String>> hardwares() {
		if (isWindow()) {
			return new HashMap<>();
		}
		if (isLinux()) {
			// Entries in /sys/class/net whose symlink target matches *virtual* are pruned and the
			// rest have their names printed one per line, so only physical interfaces remain.
			String[] command = { "find", "/sys/class/net", "-mindepth", "1", "-maxdepth", "1", "-lname", "*virtual*",
					"-prune", "-o", "-printf", "%f\\n" };
			String res = SystemProgramAgent.run(command);
			LOG.info("Linux ethernet hardware interface information: {}", res);
			Map<String, Map<String, String>> r = new HashMap<>();
			res = res.replaceAll("\\r", "");
			String[] split = res.split("\\n");
			for (String s : split) {
				if (s.trim().isEmpty()) {
					continue;
				}
				r.put(s, Map.of("device", s));
			}
			return r;
		}

		String command = "networksetup -listallhardwareports";

		String res = run(command);

		LOG.info("macos listallhardwareports  {}", res);
		Map<String, Map<String, String>> r = new HashMap<>();
		res = res.replaceAll("\r", "");

		String[] split = res.split("\n");
		String port = "";
		String device = "";
		String address = "";
		// The output comes in blocks of Hardware Port, Device and Ethernet Address lines; an entry
		// is stored only when the address line arrives, using the latest port and device seen, and
		// a block without an address line is not recorded.
		for (String s : split) {
			if (s.contains("Hardware Port:")) {
				port = s.replace("Hardware Port:", "").trim();
			} else if (s.contains("Device:")) {
				device = s.replace("Device:", "").trim();
			} else if (s.contains("Ethernet Address:")) {
				address = s.replace("Ethernet Address:", "").trim();
				Map<String, String> m = new HashMap<>();
				m.put("port", port);
				m.put("device", device);
				m.put("address", address);
				r.put(device, m);
			}
		}
		return r;
	}

	/**
	 * An empty result causes an HTTP connection attempt to the IP, but this call still returns "".
	 * A found MAC is returned in upper case with colon separators.
	 */
	public static String getMacFromIp(String ip) {
		String mac = "";
		mac = tryGetMacFromIp(ip);
		if (StringUtil.isEmpty(mac)) {
			HttpRequest.connectionOnly("http://" + ip); // try ping
		}

		return mac.toUpperCase();
	}

	/**
	 * Six groups of one or two hex digits separated by '-' or ':'; single-digit groups are
	 * accepted here and padded later in tryGetMacFromIp.
	 */
	private static String patternMac = "^[a-fA-F0-9]{1,2}([-:][a-fA-F0-9]{1,2}){5}$";

	private static boolean isMac(String m) {
		boolean b1 = Pattern.compile(patternMac).matcher(m).find();
		return b1;
	}

	/**
	 * Exceptions while parsing, such as a matching line with no " at " part, are swallowed, and
	 * the method keeps whatever MAC it had so far.
	 */
	private static String tryGetMacFromIp(String ip) {
		String mac = "";
		String s = "";
		try {
			s = ArpTableCache.getArptable();
			String[] split = s.split("\n");
			for (String s1 : split) {
				if (!isWindow()) {
					if (s1.contains(ip + ")")) {
						// Splitting "? (ip) at mac on iface" on " at " or " on " leaves the MAC as
						// the first token of the second piece.
						String[] split1 = s1.split(" at | on ");
						String m1 = split1[1].trim().split("\\s+")[0];
						if (isMac(m1)) {
							mac = m1;
							break;
						}
					}
				} else {
					if (s1.contains(ip + " ") && !s1.contains("Interface:")) {
						s1 = s1.replaceAll(" {1,100}", " ");
						String[] s2 = s1.split(" ");
						// ip mac type
						if (s2.length > 2 && ip.equalsIgnoreCase(s2[1]) && isMac(s2[2])) {
							mac = s2[2];
							break;
						}
					}
				}

			}
			mac = mac.replaceAll("-", ":");
		} catch (Exception e) {
		}
		if (!StringUtil.isEmpty(mac)) {// 将单个字符的段补零，如 0:8 换成 00:08 格式
			String[] split = mac.split(":");
			List<String> f = new ArrayList<>();
			for (String s1 : split) {
				String s11 = s1;
				if (s1.length() == 1) {
					s11 = "0" + s1;
				}
				f.add(s11);
			}
			mac = String.join(":", f);
		}
		return mac;
	}

	/**
	 * The delete runs first so that repeated calls do not pile up duplicate "Engage" rules; it
	 * removes every rule of that name, including an earlier program rule.
	 */
	private static String[] commands = { "netsh advfirewall firewall delete rule name=\"Engage\"",
			"netsh advfirewall firewall add rule name=\"Engage\" dir=in action=allow protocol=UDP localport=69" };

	/**
	 * 用于在windows 下 firewall 增加本地端口 69 的 允许规则
	 */
	public static void tryFirewallRull(String path) {

		if (isWindow()) {
			for (String command : commands) {
				try {
					String run = run(command);
					LOG.info("run command:{} ", command);
					LOG.info("res:{}", run);
				} catch (Exception e) {
				}
			}
			// The program rule is added after the port rules because the delete above also removes
			// the program rule from a previous call.
			if (!StringUtil.isEmpty(path)) {

				String command = "netsh advfirewall firewall add rule name=\"Engage\" dir=in program=\"" + path
						+ "\" action=allow";

				try {
					String run = run(command);
					LOG.info("run command:{} ", command);
					LOG.info("res:{}", run);
				} catch (Exception e) {
				}
			}

		}
	}

	/**
	 * Fills in each interface's name and DHCP flag and returns the same list; a null or empty list
	 * is returned unchanged. Both hardwares and network run on every OS, but the ipconfig text is
	 * only scanned on Windows.
	 */
	public static List<LocalInterface> interfaceDhcp(List<LocalInterface> myInterfaces, String type) {
		if (myInterfaces == null || myInterfaces.size() == 0) {
			return myInterfaces;
		}

		Map<String, Map<String, String>> hardwares = hardwares();
		String network = network();
		network = network.replaceAll("\r", "");
		String[] networkm=network.split("\n");
		

		for (LocalInterface i : myInterfaces) {
			if (isWindow()) {
				i.setName(i.getDisplayName());
				//0.获取adapter
				//1.if Description 以 displayName 结尾
				//2.substring DHCP Enabled
				//3.find yes or no
				boolean flag=false;
				// After a Description line ending with the display name, the first following DHCP
				// Enabled line decides the flag. If no Description line matches, the flag is left
				// as it was.
				for(String r:networkm) {
					if(r.contains("Description")&&r.endsWith(i.getDisplayName()))
						flag=true;
					if(flag) {
						if(r.contains("DHCP Enabled")) {
							if(r.contains("Yes")) {
								i.setDhcp(true);
								break;
							}else {
								i.setDhcp(false);
								break;
							}
							
						}
					}
				}
			} else {
				try {
					LOG.info("macos dhcp  {}", i.getDisplayName());
					// device -> port, device, address
					Map<String, String> map = hardwares.get(i.getDisplayName());
					// An interface not found among the hardware devices is marked virtual and gets
					// no DHCP value.
					if (map == null) {
						// not a hardware port on this system
						i.setVirtual(true);
						continue;
					}
					String port = map.get("port");
					if (!StringUtil.isEmpty(port)) {
						i.setName(port);
					}
					// On Linux the map has no "port" key, so the name is kept and the port passed
					// here is null.
					String info = macosgetinfo(port);
					if (StringUtil.isEmpty(info)) {
						i.setDhcp(null);
					} else if (info.contains("DHCP Configuration")) {
						i.setDhcp(true);
					} else {
						i.setDhcp(false);
					}
					LOG.info("macos {}, {}, {} ,{}", i.getName(), i.getIp(), i.getDisplayName(), i.isDhcp());
				} catch (Exception e) {
					i.setDhcp(null);
					LOG.error("", e);
				}
			}
		}
		return myInterfaces;
	}

	private static boolean isLinux() {
		String osName = System.getProperty("os.name");
		return osName.toLowerCase().contains("linux");
	}

}
