/*
 * Tracks firmware for known device families: it keeps a local cache of firmware descriptors,
 * downloads newer images on a timer, and answers whether a given device needs an upgrade. init()
 * must run first, because it builds the model-to-product tables and the port groups table, scans
 * the firmware directory into localfirmware, and then schedules check() for every product key. The
 * static lookups only read these shared maps. check() runs on the scheduler thread and writes
 * localfirmware, while getUpgrade, getUpgradeDesc and getUpgradeDescByProduct read it from
 * callers.
 */
package com.torvilor.avcontroller.upgrade;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.config.Global;
import com.torvilor.avcontroller.dto.ShureDefaultPorts;
import com.torvilor.avcontroller.dto.UpgradeInfo;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.utils.FileUtils;
import com.torvilor.avcontroller.utils.HttpRequest;
import com.torvilor.avcontroller.utils.VersionUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.Solon;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Init;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class UpgradeCheck {
	private static Logger LOG = LoggerFactory.getLogger(UpgradeCheck.class);

	/**
	 * Product key to the descriptor of the firmware stored on disk. It is a ConcurrentHashMap
	 * because the scheduler thread writes it while static lookups read it from other threads.
	 */
	private static Map<String, UpgradeDesc> localfirmware = new ConcurrentHashMap<>();

	/**
	 * JSON object whose keys are product families and whose values list the device model strings
	 * in each family; initModelMapping turns it into the three tables below.
	 */
	private static final String models = "{\"M4250L\":[\"M4250-10G2F-PoE+\",\"M4250-10G2XF-PoE+\",\"M4250-8G2XF-PoE+\",\"M4250-9G1F-PoE+\",\"M4250-10G2XF-PoE++\",\"M4250-12M2XF\",\"M4250-16XF\"],\"M4250H\":[\"M4250-26G4F-PoE+\",\"M4250-26G4XF-PoE+\",\"M4250-26G4F-PoE++\",\"M4250-40G8F-PoE+\",\"M4250-40G8XF-PoE+\",\"M4250-40G8XF-PoE++\"],\"M4300\":[\"M4300-8X8F\",\"M4300-16X\",\"M4300-12X12F\",\"M4300-24X\",\"M4300-24XF\",\"M4300-24X24F\",\"M4300-48X\",\"M4300-48XF\",\"M4300-96X\",\"M4300-28G\",\"M4300-52G\",\"M4300-28G-PoE+\",\"M4300-52G-PoE+\"],\"M4350\":[\"M4350-24G4XF\",\"M4350-48G4XF\",\"M4350-44M4X4V\",\"M4350-8X8F\",\"M4350-12X12F\",\"M4350-24X4V\",\"M4350-24F4V\",\"M4350-24X8F8V\",\"M4350-36X4V\",\"M4350-32F8V\",\"M4350-16V4C\",\"M4350-40X4C\",\"M4350-24F4X\",\"M4350-8M2V\",\"M4350-24M4X4V\",\"M4350-40F4C\"],\"M4500\":[\"M4500-48XF8C\",\"M4500-32C\"],\"WAX\":[\"WAX610\"],\"WBE718\":[\"WBE718\"],\"WBE758\":[\"WBE758\"],\"PR460X\":[\"PR460X\"]}";
	/**
	 * Uppercased model to its default port groups, filled once by initShureDefaultPorts.
	 */
	private static Map<String, ShureDefaultPorts> modelShureMapping = new HashMap<>();

	private static Map<String, List<String>> productmodels = new HashMap<>();

	private static List<String> modellist = new ArrayList<>();

	/**
	 * Reverse index from each device model string to its product key, used to turn a reported
	 * model into a firmware folder name.
	 */
	private static Map<String, String> modelmapping = new HashMap<>();

	/**
	 * A single worker thread, so successive check rounds never overlap.
	 */
	private ScheduledExecutorService upgradeCheckExecutor = Executors.newScheduledThreadPool(1);

	/**
	 * Returns the live key view of modelmapping, so it is empty until init has run.
	 */
	public static Set<String> getSupportModels() {
		return modelmapping.keySet();
	}

	private void initModelMapping() {
		// The same JSON is read twice: once as a tree to walk, and once deserialized into the
		// product-to-list map.
		ONode mm = ONode.load(models);
		productmodels = ONode.deserialize(models, new HashMap<String, List<String>>().getClass());
		// Each key becomes a product entry, and each model in its array is mapped back to that
		// key; a model listed under two keys keeps the later one.
		mm.forEach((k, v) -> {
			modellist.add(k);
			v.asArray().forEach(m -> {
				modelmapping.put(m.getString(), k);
			});
		});
		LOG.info("modellist:{}", modellist);
		LOG.info("modelmapping:{}", modelmapping);
	}

	public static List<String> getProductModels(String product) {
		return productmodels.get(product);
	}

	private void initShureDefaultPorts() {
		// Each entry gives three port-number groups per model. Keys are stored fully uppercase, so
		// lookups must uppercase mixed-case names such as those ending in PoE+.
		modelShureMapping.put("M4250-16XF", new ShureDefaultPorts("M4250-16XF", new Integer[] {},
				new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, new Integer[] {}));
		modelShureMapping.put("M4250-12M2XF", new ShureDefaultPorts("M4250-12M2XF", new Integer[] {},
				new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 }, new Integer[] {}));

		modelShureMapping.put("M4250-10G2XF-POE++", new ShureDefaultPorts("M4250-10G2XF-POE++",
				new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new Integer[] { 9, 11, 12 }, new Integer[] { 10 }));
		modelShureMapping.put("M4250-10G2F-POE+", new ShureDefaultPorts("M4250-10G2F-POE+",
				new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new Integer[] { 9, 11, 12 }, new Integer[] { 10 }));
		modelShureMapping.put("M4250-10G2XF-POE+", new ShureDefaultPorts("M4250-10G2XF-POE+",
				new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new Integer[] { 9, 11, 12 }, new Integer[] { 10 }));

		modelShureMapping.put("M4250-26G4F-POE+",
				new ShureDefaultPorts("M4250-26G4F-POE+",
						new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
								23, 24 },
						new Integer[] { 25, 27, 28, 29, 30 }, new Integer[] { 26 }));
		modelShureMapping.put("M4250-26G4XF-POE+",
				new ShureDefaultPorts("M4250-26G4XF-POE+",
						new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
								23, 24 },
						new Integer[] { 25, 27, 28, 29, 30 }, new Integer[] { 26 }));
		modelShureMapping.put("M4250-26G4F-POE++",
				new ShureDefaultPorts("M4250-26G4F-POE++",
						new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
								23, 24 },
						new Integer[] { 25, 27, 28, 29, 30 }, new Integer[] { 26 }));

		modelShureMapping.put("M4250-40G8F-POE+",
				new ShureDefaultPorts("M4250-40G8F-POE+",
						new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
								23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38 },
						new Integer[] { 39, 41, 42, 43, 44, 45, 46, 47, 48 }, new Integer[] { 40 }));
		modelShureMapping.put("M4250-40G8XF-POE+",
				new ShureDefaultPorts("M4250-40G8XF-POE+",
						new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
								23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38 },
						new Integer[] { 39, 41, 42, 43, 44, 45, 46, 47, 48 }, new Integer[] { 40 }));
		modelShureMapping.put("M4250-40G8XF-POE++",
				new ShureDefaultPorts("M4250-40G8XF-POE++",
						new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
								23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38 },
						new Integer[] { 39, 41, 42, 43, 44, 45, 46, 47, 48 }, new Integer[] { 40 }));
		modelShureMapping.put("M4250-8G2XF-POE+", new ShureDefaultPorts("M4250-8G2XF-POE+",
				new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new Integer[] { 9 }, new Integer[] { 10 }));
		modelShureMapping.put("M4250-9G1F-POE+", new ShureDefaultPorts("M4250-9G1F-POE+",
				new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new Integer[] { 9 }, new Integer[] { 10 }));

	}

	public static ShureDefaultPorts getShureDefaultPorts(String model) {
		// Names starting with GS or MS are looked up exactly as given. Any other name is
		// uppercased first, so a name ending in PoE++ matches the POE++ key.
		if (model.startsWith("GS") || model.startsWith("MS"))
			return modelShureMapping.get(model);
		return modelShureMapping.get(model.toUpperCase());
	}

	/**
	 * 翻译模型到产品名
	 */
	public static String getProduct(String modle) {
		// An unmapped or empty result falls back to the input, so a caller passing a product key
		// gets it back unchanged.
		String p = modelmapping.get(modle);
		return StringUtil.isEmpty(p) ? modle : p;
	}

	public static List<String> getProductList() {
		return modellist;
	}

	/**
	 * Both overloads return false for any device.
	 */
	public static boolean checkM4500Old(Device d) {
		return false;
	}

	public static boolean checkM4500Old(DiscoveryDevices d) {
		return false;
	}

	/**
	 *
	 * @param modle           设备型号
	 * @param version         设备当前硬件版本
	 * @param avversion       设备当前软件版本
	 * @param getfilepath     是否需要查看升级文件，
	 * @return
	 */
	public static UpgradeInfo getUpgrade(String modle, String version,String packageVersion, String avversion, boolean getfilepath) {
		LOG.debug("UpgradeInfo getUpgrade - model:{}, version:{}, avversion:{}, getfilepath:{} ", modle, version,
				avversion, getfilepath);
		// Unknown models and products without a cached descriptor both return an UpgradeInfo that
		// is left at its defaults.
		String product = modelmapping.get(modle);
		UpgradeInfo info = new UpgradeInfo();
		if (product == null) {
			return info;
		}

		UpgradeDesc onlinedesc = UpgradeCheck.getUpgradeDescByProduct(product);
		LOG.debug("UpgradeInfo getUpgrade - onlinedesc : {}" ,onlinedesc);
		if (onlinedesc == null) {
			return info;
		}
		// For WBE and PR460X models, any version containing "V" loses its first character, for
		// example "V1.0.2" becomes "1.0.2", before it is compared with the descriptor.
		if ((modle.contains("WBE") || modle.contains("PR460X")) && version.contains("V"))
			version = version.substring(1);

		LOG.debug("UpgradeInfo getUpgrade Model:{}, version:{}, avversion:{}, onlinedesc.getVersion:{}, onlinedesc.getAvuiVersion :{} ",
				modle, version, avversion, onlinedesc.getVersion(), onlinedesc.getAvuiVersion());
		boolean needUpgrade = false;
		// GS, MS, PR460X and WBE models compare the firmware version plus the package version. All
		// other models compare the firmware version plus the avui version.
		if(modle.startsWith("GS") || modle.startsWith("MS") || modle.startsWith("PR460X") || modle.startsWith("WBE")){
			needUpgrade = VersionUtils.needUpgrade(modle, version, packageVersion, onlinedesc.getVersion(), onlinedesc.getPackageVersion());
		}else{
			needUpgrade = VersionUtils.needUpgrade(modle, version, avversion, onlinedesc.getVersion(), onlinedesc.getAvuiVersion());
			// When those versions match, a non-empty package version that differs (ignoring case)
			// from the cached one still marks an upgrade.
			if(!needUpgrade){

				if(!StringUtil.isEmpty(packageVersion) && !packageVersion.equalsIgnoreCase(onlinedesc.getPackageVersion())){
					needUpgrade = true;
				}
			}
		}
		if (needUpgrade) {
			LOG.debug("UpgradeInfo getUpgrade - Need Upgrade");
			info.setUpdateAvailable(1);
			info.setVersion(onlinedesc.getVersion());
			info.setAvuiVersion(onlinedesc.getAvuiVersion());
			info.setPackageVersion(onlinedesc.getPackageVersion());
			// With getfilepath, the image must exist at
			// firmware/<product>/<versionType>/<fileName>. If it is missing, the upgrade flag,
			// version and path are cleared again, so no path is ever offered that does not exist.
			if (getfilepath) {
				LOG.debug("UpgradeInfo getUpgrade - FilePath:{} ", "firmware/" + product + "/" + Global.getVersionType() + "/"
						+ onlinedesc.getFileName());
				File f = new File("firmware/" + product + "/" + Global.getVersionType() + "/" + onlinedesc.getFileName());
				LOG.debug("UpgradeInfo getUpgrade - File:{} ", ONode.stringify(f));
				if (f.exists()) {
					info.setPath(f.getAbsolutePath());
					info.setReleseNote(onlinedesc.getReleaseNotes());
					long i = onlinedesc.getSize();
					// Converts bytes to mebibytes for display, for example 3145728 bytes gives
					// 3.00.
					float mb = i / 1024f / 1024;
					info.setSize(String.format("%.2f", mb));
					info.setUpgradeway("telnet");
				} else {
					info.setUpdateAvailable(0);
					info.setVersion("");
					info.setPath("");
				}
			}
			LOG.debug("UpgradeInfo getUpgrade info : {}", ONode.stringify(info));
			return info;
		} else {
			LOG.debug("UpgradeInfo getUpgrade info return : {}", ONode.stringify(info));
			return info;
		}

	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
		// test. The target must lie strictly below dir; the dir itself is rejected.
		Path base = dir.getCanonicalFile().toPath();
		Path target = file.getCanonicalFile().toPath();
		return target.startsWith(base) && !target.equals(base);
	}

	private void creatDir(String path) {
		File f = new File(path);
		// A plain file sitting where the directory should be is deleted so that mkdirs can create
		// the directory.
		if (f.exists() && !f.isDirectory())
			f.delete();
		if (!f.exists())
			f.mkdirs();
	}

	/**
	 * Each subdirectory of firmware is treated as a product folder, and each gets a <versionType>
	 * subfolder created if absent. A folder with at least two entries whose descriptor parses is
	 * registered under the descriptor's model. When it holds more than two entries, everything
	 * except the descriptor and its named image is deleted. A folder with fewer than two entries
	 * is emptied.
	 */
	private void initLocalFirmwareVersion() {
		File f = new File("firmware");
		if (!f.exists())
			f.mkdir();
		LOG.info("========firmware==============" + f.getAbsolutePath());
		File[] files = f.listFiles();
		if (files != null && files.length > 0) {
			for (File f1 : files) {
				if (f1.isDirectory()) {
					String s1 = f1.getAbsolutePath() + File.separator + Global.getVersionType();
					File prodor = new File(s1);
					if (!prodor.exists())
						prodor.mkdir();
					File[] proddorfiles = prodor.listFiles();
					if (proddorfiles != null)
						if (proddorfiles.length >= 2) {
							UpgradeDesc ud = null;
							for (File f2 : proddorfiles) {
								if (f2.getName().equalsIgnoreCase(Constants.FW_DESC_FILENAME)) {
									ud = UpgradeCheck.parseDesc(f2);
									if (ud != null) {
										localfirmware.put(ud.getModel(), ud);
										break;
									}
								}
							}
							// If no descriptor parsed, a folder with two or more entries is left
							// untouched.
							if ((ud != null) && (proddorfiles.length > 2))
								for (File f2 : proddorfiles) {
									if (!f2.getName().equalsIgnoreCase(ud.getFileName())
											&& !f2.getName().equalsIgnoreCase(Constants.FW_DESC_FILENAME)) {
										f2.delete();
									}
								}
						} else
							for (File f2 : proddorfiles) {
								f2.delete();
							}
				}
			}
		}
		LOG.info("after init localfirmware:{}", ONode.stringify(localfirmware));
	}


	public static UpgradeDesc parseDesc(File f) {
		Properties properties = new Properties();
		InputStream is = null;
		try {
			String s = FileUtils.readText(f.getAbsolutePath());
			s = s.replaceAll("(?m)^([^:=\\r\\n]*):", "$1=");
			is = new ByteArrayInputStream(s.getBytes());
			properties.load(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException ignored) {
			}
		}
		// Read errors are printed and the load stops, so fromDescini receives whatever keys were
		// loaded, possibly none.
		LOG.info("parseDesc properties: {}", ONode.stringify(properties));
		return UpgradeDesc.fromDescini(properties);
	}

	@Init
	public void init() {
		// The order matters: the product list must exist before the scheduled task iterates it,
		// and the local cache must exist before check compares against it.
		initModelMapping();
		initShureDefaultPorts();
		initLocalFirmwareVersion();
		// The first round starts 30 seconds after init. Each later round starts
		// UPGRADE_CHECK_INTERVAL milliseconds after the previous one finishes, and checks every
		// product key in turn.
		upgradeCheckExecutor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				LOG.info("start UpgradeCheck.....");
				modellist.forEach(m -> {
					check(m);
				});
			}
		}, 30 * 1000, Constants.UPGRADE_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
	}

	private String getUrl(String model, String filename) {
		// The base URL comes from the fw_url setting, with a fallback when it is empty, and
		// surrounding whitespace is trimmed.
		String fwurl = Solon.cfg().getProperty("fw_url");
		if (StringUtil.isEmpty(fwurl)) {
			fwurl = "https://firmware-updates.example";
		}
		fwurl = fwurl.trim();
		// WBE, PR460X, GS and MS names gain an "engage-" prefix, and the model part is lowercased.
		// For example, base B, model WBE758 and file F give B/engage-wbe758/<versionType>/F.
		if (model.contains("WBE") || model.contains("PR460X") || model.toUpperCase().startsWith("GS")
				|| model.toUpperCase().startsWith("MS")) {
			model = "engage-" + model;
		}
		return "{fw_url}/{model}/{type}/{filename}".replace("{fw_url}", fwurl)
				.replace("{model}", model.toLowerCase()).replace("{type}", Global.getVersionType())
				.replace("{filename}", filename);
	}

	/**
	 * Here model is a product key from modellist. The method returns true only when a download was
	 * attempted, whether or not the checksum then matched.
	 */
	private boolean check(String model) {
		String url = getUrl(model, Constants.FW_DESC_FILENAME);
		String s = HttpRequest.sendGet(url, null);
		LOG.info("check model firmware mode: {} \n request url: {} \n respose:{}", model, url, s);
		if (StringUtil.isEmpty(s)) {
			LOG.info("check model firmware: {}  fail . {}", model, url);
			return false;
		}
		// Renames the hyphenated avui keys to the names that fromDescini reads.
		s = s.replace("avui-min-version", "avuiminversion").replace("avui-version", "avuiVersion");
		Properties properties = new Properties();
		UpgradeDesc onlineDesc = null;
		boolean needdown = false;
		InputStream stream = null;
		try {
			stream = new ByteArrayInputStream(s.getBytes("UTF-8"));
			properties.load(stream);
			onlineDesc = UpgradeDesc.fromDescini(properties);
			LOG.info("check properties: {}", properties);
			// A descriptor that fails to parse or has lock set to "on" is never downloaded.
			if (onlineDesc == null || "on".equalsIgnoreCase(onlineDesc.getLock())) {
				needdown = false;
				LOG.info("onlineDesc parse error or lock.");
			} else if (localfirmware.containsKey(model) || localfirmware.containsKey(model.toLowerCase())) {
				UpgradeDesc localDesc = UpgradeCheck.getUpgradeDescByProduct(model);
				if(model.startsWith("GS") || model.startsWith("MS") || model.startsWith("PR460X") || model.startsWith("WBE")) {
					needdown = VersionUtils.needUpgrade(model, localDesc.getVersion(), localDesc.getPackageVersion(), onlineDesc.getVersion(), onlineDesc.getPackageVersion());
				}else if(VersionUtils.needUpgrade(model, localDesc.getVersion(), localDesc.getAvuiVersion(), onlineDesc.getVersion(), onlineDesc.getAvuiVersion())) {
						needdown = true;
				}

			} else {
				needdown = true;
			}

		} catch (IOException e) {
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		if (needdown) {
			try {
				this.creatDir("firmware/" + model + "/" + Global.getVersionType() + "/");
				String filepath = "firmware/" + model + "/" + Global.getVersionType() + "/"
						+ onlineDesc.getFileName();
				// Rejects a descriptor file name that would resolve outside the product's folder,
				// for example one containing "../", before any bytes are written.
				if (!isInsideDir(new File("firmware/" + model + "/" + Global.getVersionType()), new File(filepath))) {
					LOG.info("invalid firmware file name {}  {}", model, onlineDesc.getFileName());
					return false;
				}
				String downurl = this.getUrl(model, onlineDesc.getFileName());
				LOG.info("need download {}  {}", model, downurl);
				HttpRequest.downloadNet(downurl, filepath);
				String fileMD5 = FileUtils.getFileMD5(filepath);
				// The downloaded file's MD5 must equal the descriptor's md5sum (ignoring case).
				// Only then is the cache updated and the rewritten descriptor text saved as
				// packages.ini; otherwise the file is deleted and the cache is left as it was.
				if (fileMD5.equalsIgnoreCase(properties.getProperty("md5sum"))) {
					localfirmware.put(model, onlineDesc);
					FileUtils.writeText("firmware/" + model + "/" + Global.getVersionType() + "/packages.ini", s,
							false);
					LOG.info("down load {}  finish ,md5 is match", model);
				} else {
					FileUtils.delete(filepath);
					LOG.info("md5 is not match:{} {} delete:{}", fileMD5, properties.getProperty("md5sum"), filepath);
				}
				LOG.info("after download localfirmware:{}", ONode.stringify(localfirmware));
				return true;
			} catch (IOException e) {
				LOG.info("download  {} fail  {}", model, e.getLocalizedMessage());
			}
		} else
			LOG.info("not need download " + model);
		return false;
	}

	/**
	 * 获取升级描述
	 */
	public static UpgradeDesc getUpgradeDesc(String model) {
		// Maps a device model to its product key first, and an unmapped model is used as is.
		return getUpgradeDescByProduct(getProduct(model));
	}

	public static UpgradeDesc getUpgradeDescByProduct(String product) {
		LOG.debug("getUpgradeDescByProduct product: {}", ONode.stringify(product));
		LOG.debug("getUpgradeDescByProduct localfirmware: {}", ONode.stringify(localfirmware));
		// Tries the key as given and then lowercased, matching how check stores entries under
		// either form.
		UpgradeDesc upgradeDesc = localfirmware.get(product);
		if (upgradeDesc == null) {
			upgradeDesc = localfirmware.get(product.toLowerCase());
		}
		LOG.debug("getUpgradeDescByProduct upgradeDesc: {}", ONode.stringify(upgradeDesc));
		return upgradeDesc;
	}

	/**
	 * 获取手工上传升级描述
	 */
	public static UpgradeDesc getManualUpgradeDesc(String model) {
		return getManualUpgradeDescByProduct(getProduct(model));
	}
	public static UpgradeDesc getManualUpgradeDescByProduct(String product) {
		LOG.debug("getManualUpgradeDescByProduct product:: {}", product);
		UpgradeDesc upgradeDesc = null;

		// The manually uploaded descriptor lives at <workdir>/<product
		// lowercased>/manual/<descriptor file>. Products starting with GS or MS keep their case in
		// the path. The method returns null when that file does not exist.
		String desc = Constants.firmware_workdir + File.separator + product.toLowerCase() + File.separator + "manual" + File.separator + Constants.FW_DESC_FILENAME;
		if ( product.startsWith("GS") || product.startsWith("MS")) {
			desc = Constants.firmware_workdir + File.separator + product + File.separator + "manual" + File.separator + Constants.FW_DESC_FILENAME;
		}
		LOG.debug("getManualUpgradeDescByProduct desc {}", ONode.stringify(desc));
		File file = new File(desc);
		if (file.exists()) {


			upgradeDesc = parseDesc(file);
		}

		return upgradeDesc;
	}

}
