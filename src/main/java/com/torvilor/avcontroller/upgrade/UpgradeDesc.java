/*
 * Holds the metadata of one firmware or installer package and turns it into file names, a storage
 * path and a text descriptor. fromDescini and fromEngagePackagesIni build an instance from a
 * loaded Properties set. They normalise values through the setters and return null when a required
 * key is missing, empty or unparsable. getFileName and getFilePath then derive the package name
 * from the model, type and version fields, and toFile writes the descriptor back out as key: value
 * lines. The model field must be set before getFileName, getFilePath, getModel or toFile is
 * called, because each of them lowercases it.
 */
package com.torvilor.avcontroller.upgrade;

import com.torvilor.avcontroller.utils.StringUtils;

import java.io.File;
import java.util.Properties;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeDesc {
    private static Logger LOG = LoggerFactory.getLogger(UpgradeDesc.class);

    private String model;
    private String version;
    private String avuiVersion;
    private String type;
    private String md5sum;
    private long size;
    private String minimumVersion;
    /**
     * Default minimum avui version, which lasts only until setAvuiminversion is called.
     */
    private String avuiminversion = "0.0.0.0";
    private String lock;
    private String fileName;

    private String releaseNotes;

    /**
     * Extension for models outside the WBE, GS/MS and PR families in the non-manual case;
     * fromDescini replaces it when the filetype key is present.
     */
    private String filetype = "stk";

    /**
     * Extensions used only by getFileName's non-manual branch, for WBE, PR and GS/MS models; the
     * manual branch writes fixed names, so changing these has no effect on manual files.
     */
    private String ApFileType = "tar";
    private String PrFileType = "bin";
    private String smartSwitchType ="bix";

    private String packageVersion;

    /**
     * Derives the name from the model family and also writes it to the fileName field, so a value
     * from setFileName is replaced and toString shows the last derived name. Manual packages get a
     * fixed name; others become model-vversion_second version.extension, e.g. model GS1900,
     * version 2.0, packageVersion 1.1 gives GS1900-v2.0_1.1.bix.
     */
    public String getFileName() {

        if ("manual".equalsIgnoreCase(type)) {
            fileName = "manualFirmware.stk";
            // The checks run in order and the first match wins; here pr is a contains test, while
            // the non-manual branch uses a prefix test.
            if(model.toLowerCase().contains("wbe")){
                fileName= "manualFirmware.tar";
            } else if(model.toLowerCase().contains("pr")){
                fileName="manualFirmware.bin";
            } else if(model.toLowerCase().startsWith("gs") || model.toLowerCase().startsWith("ms")){
                fileName = "manualFirmware.bix";
            }

        } else {

            // WBE and default models use avuiVersion as the second part, while GS/MS and PR models
            // use packageVersion.
            if (model.toLowerCase().contains("wbe")) {
                fileName = model + "-v" + version + "_" + avuiVersion + "." + ApFileType;
            } else if(model.toLowerCase().startsWith("gs") || model.toLowerCase().startsWith("ms")) {
                fileName = model + "-v" + version + "_" + packageVersion + "." +smartSwitchType;
            } else if (model.toLowerCase().startsWith("pr")) {
                fileName = model + "-v" + version + "_" + packageVersion + "."+ PrFileType;
            } else {
                fileName = model + "-v" + version + "_" + avuiVersion + "." + filetype;
            }
        }
        LOG.debug("UpgradeDesc - fileName : {}",fileName);
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = StringUtils.trim(fileName);
    }

    public String getFilePath () {
        // Uses the raw model rather than getModel, so case is kept: model WBE750, type dev,
        // version 1.0, avuiVersion 2.0 gives /WBE750/dev/WBE750-v1.0_2.0.tar where the separator
        // is a slash.
        return File.separator + model + File.separator + type + File.separator + getFileName();
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = StringUtils.trim(filetype);
    }

    public String getAvuiminversion() {
        return avuiminversion;
    }

    public void setAvuiminversion(String avuiminversion) {
        this.avuiminversion = StringUtils.trim(avuiminversion);
    }

    public String getModel() {
        // GS and MS models keep their case and every other model is returned lowercased; the
        // stored field itself is not changed.
        if(model.toLowerCase().startsWith("gs") || model.toLowerCase().startsWith("ms")) {
            return model;
        } else {
            return model.toLowerCase();
        }
    }

    public void setModel(String model) {
        this.model = StringUtils.trim(model);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        // Lowercases first and then removes every v, not only a leading one, so V1.2.3 becomes
        // 1.2.3; toFile adds the v back on output.
        if (version != null)
            version = version.toLowerCase().replace("v", "").trim();
        this.version = version;
    }

    public String getAvuiVersion() {
        return avuiVersion;
    }

    public void setAvuiVersion(String avuiVersion) {
        this.avuiVersion = StringUtils.trim(avuiVersion);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = StringUtils.trim(type);
    }

    public String getMd5sum() {
        return md5sum;
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = StringUtils.trim(md5sum);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMinimumVersion() {
        return minimumVersion;
    }

    public void setMinimumVersion(String minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    /**
     * @return the releaseNotes
     */
    public String getReleaseNotes() {
        return releaseNotes;
    }

    /**
     * @param releaseNotes the releaseNotes to set
     */
    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public String getApFileType() {
        return ApFileType;
    }

    public void setApFileType(String apFileType) {
        ApFileType = apFileType;
    }

    public String getSmartSwitchType() {
        return smartSwitchType;
    }

    public void setSmartSwitchType(String smartSwitchType) {
        this.smartSwitchType = smartSwitchType;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    @Override
    public String toString() {
        return "UpgradeDesc{" +
                "model='" + model + '\'' +
                ", version='" + version + '\'' +
                ", avuiVersion='" + avuiVersion + '\'' +
                ", type='" + type + '\'' +
                ", md5sum='" + md5sum + '\'' +
                ", size=" + size +
                ", minimumVersion='" + minimumVersion + '\'' +
                ", avuiminversion='" + avuiminversion + '\'' +
                ", lock='" + lock + '\'' +
                ", fileName='" + fileName + '\'' +
                ", releaseNotes='" + releaseNotes + '\'' +
                ", filetype='" + filetype + '\'' +
                ", ApFileType='" + ApFileType + '\'' +
                ", smartSwitchType='" + smartSwitchType + '\'' +
                ", packageVersion='" + packageVersion + '\'' +
                '}';
    }

    /**
     * Builds a newline-separated descriptor with no trailing newline. GS/MS models use the
     * agentVersion and agentminversion keys plus a filetype line, which match the keys fromDescini
     * reads for those models; others use the avuiVersion keys. packageVersion, minimumVersion and
     * releaseNotes are not written.
     */
    public String toFile() {
        String s = "";
        if(model.toLowerCase().startsWith("gs") || model.toLowerCase().startsWith("ms")){
            s = "model: "+getModel()+"\n" +
                    "version: v"+getVersion()+"\n" +
                    "agentVersion: "+getAvuiVersion()+"\n" +
                    "filetype: "+smartSwitchType+"\n" +
                    "type: "+getType()+"\n" +
                    "md5sum: "+getMd5sum()+"\n" +
                    "size: "+getSize()+"\n" +
                    "agentminversion: "+getAvuiminversion()+"\n" +
                    "lock: "+getLock();
        } else {
            s = "model: "+getModel()+"\n" +
                    "version: v"+getVersion()+"\n" +
                    "avuiVersion: "+getAvuiVersion()+"\n" +
                    "type: "+getType()+"\n" +
                    "md5sum: "+getMd5sum()+"\n" +
                    "size: "+getSize()+"\n" +
                    "avuiminversion: "+getAvuiminversion()+"\n" +
                    "lock: "+getLock();
        }
        return s;
    }

    /**
     * Returns null when properties is null, when a required value is empty or when any step
     * throws. The model key is read raw, so a missing model throws at the prefix test and ends in
     * the catch; a missing or non-numeric size fails in Long.parseLong the same way.
     */
    public static UpgradeDesc fromDescini(Properties properties) {
        LOG.info("UpgradeDesc fromDescini properties : {}", ONode.stringify(properties));

        if (properties == null)
            return null;

        try {
            UpgradeDesc desc = new UpgradeDesc();
            desc.setModel(properties.getProperty("model"));
            desc.setVersion(properties.getProperty("version"));
            // These prefix tests are case-sensitive, unlike those in getFileName, so a model of
            // gs1900 takes the else branch and reads the packageVersion and avuiVersion keys. For
            // GS, MS and WBE models, and models containing PR460X, agentVersion fills both
            // packageVersion and avuiVersion.
            if (properties.getProperty("model").startsWith("GS") || properties.getProperty("model").startsWith("MS")
                    || properties.getProperty("model").contains("PR460X") || properties.getProperty("model").startsWith("WBE")) {
                desc.setPackageVersion(properties.getProperty("agentVersion"));
                desc.setAvuiVersion(properties.getProperty("agentVersion"));
                desc.setAvuiminversion(properties.getProperty("agentminversion"));
            } else {
                desc.setPackageVersion(properties.getProperty("packageVersion"));
                desc.setAvuiVersion(properties.getProperty("avuiVersion"));
                desc.setAvuiminversion(properties.getProperty("avuiminversion"));
            }
            // A missing type defaults to dev, which becomes the middle segment of getFilePath.
            desc.setType(properties.getProperty("type", "dev"));
            desc.setMd5sum(properties.getProperty("md5sum"));
            String s = properties.getProperty("size");
            desc.setSize(Long.parseLong(s));
            desc.setMinimumVersion(properties.getProperty("minimumVersion"));
            desc.setLock(properties.getProperty("lock"));

            // add release notes
            desc.setReleaseNotes(properties.getProperty("releaseNotes"));

            // Passing the current value as the default keeps stk when the filetype key is absent.
            desc.setFiletype(properties.getProperty("filetype", desc.getFiletype()));
            if (StringUtil.isEmpty(desc.getModel())) {
                LOG.info("parse ini fail {} can not be null", "model");
                return null;
            }
            if (StringUtil.isEmpty(desc.getVersion())) {
                LOG.info("parse ini fail {} can not be null", "version");
                return null;
            }
            // GS and MS models skip the avuiVersion check and are checked on packageVersion below;
            // every other model needs an avuiVersion.
            if (properties.getProperty("model").startsWith("GS") || properties.getProperty("model").startsWith("MS")) {

            } else if (StringUtil.isEmpty(desc.getAvuiVersion())) {
                LOG.info("parse ini fail {} can not be null", "avui-version");
                return null;
            }

            if(properties.getProperty("model").startsWith("GS") || properties.getProperty("model").startsWith("MS")) {
                if(StringUtil.isEmpty(desc.getPackageVersion())) {
                    LOG.info("parse ini fail {} can not be null", "package-version");
                    return null;
                }
            }
            LOG.info("UpgradeDesc fromDescini: {}", ONode.stringify(desc));
            return desc;
        } catch (Exception e) {
            LOG.error("parse ini fail", e);
        }
        return null;
    }

    /**
     * Builds a reduced instance with no version pair, checksum defaults or release notes. Each
     * value is trimmed directly, so a missing model, version, md5sum, size or lock key throws, is
     * logged and yields null; only type has a default, dev.
     */
    public static UpgradeDesc fromEngagePackagesIni(Properties properties) {
        LOG.debug("UpgradeDesc fromEngagePackagesIni properties : {}", ONode.stringify(properties));

        if (properties == null) {
            return null;
        }
        try {
            UpgradeDesc desc = new UpgradeDesc();
            desc.setModel(properties.getProperty("model").trim());
            desc.setVersion(properties.getProperty("version").trim());
            desc.setType(properties.getProperty("type", "dev").trim());
            desc.setMd5sum(properties.getProperty("md5sum").trim());
            String fileSize  = properties.getProperty("size").trim();
            desc.setSize(Long.parseLong(fileSize));
            desc.setLock(properties.getProperty("lock").trim());

            if (StringUtil.isEmpty(desc.getModel())) {
                LOG.info("UpgradeDesc: fromEngagePackagesIni parse ini fail {} can not be null", "model");
                return null;
            }
            if (StringUtil.isEmpty(desc.getVersion())) {
                LOG.info("UpgradeDesc: fromEngagePackagesIni parse ini fail {} can not be null", "version");
                return null;
            }

            return desc;
        } catch (Exception e) {
            LOG.error("UpgradeDesc: fromEngagePackagesIni parse ini fail", e);
        }
        return null;
    }

    /**
     * Builds modelName-version plus .exe or .dmg, e.g. App with version 1.2 on Windows gives
     * App-1.2.exe. Like getFileName, it overwrites the fileName field.
     */
    public String getEngageFileName(String modelName,boolean isWindowsOS) {
        String engageFileSuffix = isWindowsOS ? ".exe" : ".dmg";
        fileName =  modelName  + "-" + version + engageFileSuffix;
        return fileName;
    }
}
