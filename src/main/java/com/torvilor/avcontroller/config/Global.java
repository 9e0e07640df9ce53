/*
 * Holds process-wide state as static members: a per-component error map and a TFTP-started flag.
 * It also has lookups that read a version channel from Solon configuration and fall back to "dev".
 */
package com.torvilor.avcontroller.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.Solon;

public class Global {

	/**
	 * Keyed by component (bonjour, ssdp, dhcp). getErrors returns this live map, so callers' changes affect it directly.
	 */
	static Map<String, String> errors = new HashMap<>();
	
	public static boolean tftpstarted = false; 

	public static void addError(String component, String msg) {
		errors.put(component, msg);
	}

	public static void removeError(String component) {
		errors.remove(component);
	}

	public static Map<String, String> getErrors() {
		return errors;
	}

	public static String getError(String component) {
		return errors.get(component);
	}

	static String DEFAULT_VERSION_TYPE="dev";

	static List<String> VERSION_TYPES_RANGE = Arrays.asList("qa","beta","release");
	public static String getVersionType(){
		// Returns the configured value only when it is exactly qa, beta or release. The contains
		// check is case-sensitive, so "Beta" or a missing key yields "dev".
		String  type = Solon.cfg().get("directory");
		if(StringUtil.isEmpty(type)){
			return DEFAULT_VERSION_TYPE;
		}  
		if(VERSION_TYPES_RANGE.contains(type)){
			return type;
		}
		return DEFAULT_VERSION_TYPE;
	}

	public static String getEngageUpgradeVersionType(){
		String type = Solon.cfg().get("engage_upgrade_version_type");
		if(StringUtil.isEmpty(type)){
			return DEFAULT_VERSION_TYPE;
		}
		if(VERSION_TYPES_RANGE.contains(type)){
			return type;
		}
		return DEFAULT_VERSION_TYPE;
	}


}
