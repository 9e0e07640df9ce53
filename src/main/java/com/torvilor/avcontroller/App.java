/*
 * Starts the server: main applies the command-line token and the debug flag, registers static file
 * folders and MIME types, sets TLS system properties and turns off Weed value expressions, then
 * hands control to Solon. The static setup runs before Solon.start, so the mappings and the
 * firmware and image work directories in Constants are in place before the server serves requests.
 * On Windows it first copies old database files into a local data folder when that folder is
 * missing.
 */
package com.torvilor.avcontroller;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.noear.solon.Solon;
import org.noear.solon.annotation.Import;
import org.noear.solon.web.staticfiles.StaticMappings;
import org.noear.solon.web.staticfiles.StaticMimes;
import org.noear.solon.web.staticfiles.repository.FileStaticRepository;
import org.noear.weed.WeedConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Import(scanPackages = { "javax.jmdns.impl" })
public class App {
	private static final Logger LOG = LoggerFactory.getLogger(App.class);

	public static void main(String[] args) {
		// Only the first argument is used. It replaces the default token in Constants and is
		// masked in the log.
		if(args.length > 0){
			LOG.info("start with token ******");
			Constants.accesstoken = args[0];
		}
			
		initStaticConfig();
		System.setProperty("https.protocols", "TLSv1.2");
		// Diffie-Hellman key exchange, 2048 bits
		System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");

		String engdebug = System.getenv("engage_debug");
		// Any letter case of "true" turns debug on, e.g. "TRUE". A missing variable leaves debug
		// off.
		if("true".equalsIgnoreCase(engdebug)){
			Constants.DEBUG_MODE = true;
		}
		//关闭query动态条件功能
		WeedConfig.isUsingValueExpression=false;

		Solon.start(App.class, args);
	}

	private static boolean isWindow() {

		String osName = System.getProperty("os.name");

		// Matches any OS name that contains "windows" after lowercasing, e.g. "Windows 11".
		return osName.toLowerCase().contains("windows");
	}

	private static void initStaticConfig() {

		LOG.info("start engage version :{} ", Constants.VERSION);
		String root = ".";
		// 扩展文件类型
		StaticMimes.add(".template", "text/plain");
		StaticMimes.add(".csv", "text/plain");
		StaticMimes.add(".ini", "text/plain");
		StaticMimes.add(".stk", "text/plain");
		StaticMimes.add(".onie", "text/plain");
		StaticMimes.add(".bix", "text/plain");
		// 兼容1.0.1.36版本，复制已有数据库到新版本路径下
		if (isWindow()) {
			// 数据存储目录
			File f = new File("data");
			// Migration runs only while data is absent, so an existing data folder is never
			// overwritten on later starts.
			if (!f.exists()) {
				LOG.info("need recover data from version 1.0.1.36-");
				File f2 = new File("../../data/avcontroller.mv.db");
				if (f2.exists()) {
					// The folder is created only when the old main database file exists.
					f.mkdir();
					FileUtils.copy(f2.getAbsolutePath(), f.getAbsolutePath() + "/avcontroller.mv.db");
				}

				File f3 = new File("../../data/avcontroller.trace.db");
				if (f3.exists()) {
					FileUtils.copy(f3.getAbsolutePath(), f.getAbsolutePath() + "/avcontroller.trace.db");
				}
			} else {
				LOG.info("not need recover data from version 1.0.1.36-");
			}
		}
		// 页面目录
		File f = new File("dist");
		LOG.info("========dist==============" + f.getAbsolutePath());
		String distpath = f.getAbsolutePath();
		if (distpath != null) {
			String path = distpath;
			// Normalizes the path to forward slashes, e.g. C:\app\dist becomes C:/app/dist.
			path = path.replace(".\\", "").replaceAll("\\\\", "/");
			LOG.info("page path=== " + path);
			StaticMappings.add("", new FileStaticRepository(path));
		}

		// 固件目录
		File f1 = new File("firmware");
		if (!f1.exists()) {
			f1.mkdir();
		}
		String distpath1 = f1.getAbsolutePath();
		if (distpath1 != null) {
			String path = distpath1;
			path = path.replace(".\\", "").replaceAll("\\\\", "/");
			LOG.info("firmware path=== " + path);
			Constants.firmware_workdir = path;
			StaticMappings.add("", new FileStaticRepository(path));
		}

		//镜像目录
		File f2 = new File("images");
		if (!f2.exists()) {
			f2.mkdir();
		}
		String distpath2 = f2.getAbsolutePath();
		if (distpath2 != null) {
			String path = distpath2;
			path = path.replace(".\\", "").replaceAll("\\\\", "/");
			LOG.info("images path=== " + path);
			Constants.image_workdir = path;
			StaticMappings.add("", new FileStaticRepository(path));
		}


		//部分文件下载目录，每次重启清空该目录
		File f3 = new File("site");
		if (!f3.exists()) {
			f3.mkdir();
		} else{
			// Depth 1 visits the folder itself and its direct entries. Each failed delete is
			// ignored, so non-empty subfolders survive.
			try (Stream<Path> walk = Files.walk(f3.toPath(), 1)) {
				walk.forEach(path -> {
					try {
						Files.delete(path);
					} catch (IOException ex) {
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LOG.info("========site==============" + f3.getAbsolutePath());
		String distpath3 = f3.getAbsolutePath();
		if (distpath3 != null) {
			String path = distpath3;
			path = path.replace(".\\", "").replaceAll("\\\\", "/");
			LOG.info("site path=== " + path);
			StaticMappings.add("", new FileStaticRepository(path));
		}

	}

}
