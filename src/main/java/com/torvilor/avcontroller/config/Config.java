/*
 * Creates and upgrades the application's embedded H2 database and settles its startup settings,
 * all from a static initializer that runs when the class is first loaded. That block merges
 * key-value overrides from a server.cfg file into the Solon configuration and derives the proxy
 * settings. It then searches for a free HTTP port, opens a pooled and usually encrypted
 * connection, and probes whether the core tables exist. A missing table sends control to a full
 * creation script; otherwise an upgrade script runs, and stored upgrade passwords are re-encrypted
 * through the shared db1 context. Both scripts are SQL text constants that are concatenated, split
 * on semicolons and run one statement at a time, with each failure logged and skipped, so the
 * order of statements in the text and the textual order of the static fields both matter.
 */
package com.torvilor.avcontroller.config;

import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;
import com.torvilor.avcontroller.proxy.ProxyServer;
import com.torvilor.avcontroller.utils.FileUtils;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.Solon;
import org.noear.solon.annotation.Configuration;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Configuration
public class Config {
    private static final Logger LOG =  LoggerFactory.getLogger(Config.class);

    public static final Boolean TASK_SWITCH = true;

    private static final String UPDATE_ACCOUNTS_ENTITY =
            "ALTER TABLE `account` ADD COLUMN IF NOT EXISTS `email_address` VARCHAR(50) NOT NULL DEFAULT '';" +
            "ALTER TABLE `account` ADD COLUMN IF NOT EXISTS `phone_number` VARCHAR(30) NOT NULL DEFAULT '';" +
            "ALTER TABLE `account` ADD COLUMN IF NOT EXISTS `is_current_user` BOOLEAN NOT NULL DEFAULT false COMMENT 'This refers to the current user logged-in';" +
            "ALTER TABLE `account` ADD CONSTRAINT `unique_user_name` UNIQUE(`user_name`);" +
            "UPDATE `account` SET `privilege`=0 WHERE `user_name`='admin' AND `privilege`=-1;";

    private static final String USER_SITE_MAPPER_ENTITY =
            "CREATE TABLE IF NOT EXISTS `user_site_mapper` (\n" +
            "   `id` BIGINT(20) NOT NULL AUTO_INCREMENT,\n" +
            "   `user_id` INT(11) NOT NULL COMMENT 'foreign key from user table, INT(11) used similar to account entity id',\n" +
            "   `site_id` INT(11) NOT NULL COMMENT 'foreign key from site table, INT(11) used similar to site entity id',\n" +
            "   `privilege` INT(2) NOT NULL COMMENT 'privilege of user per site',\n" +
            "   `is_default` BOOLEAN NOT NULL DEFAULT false COMMENT 'if the site is default for the user',\n" +
            "   `is_site_locked` BOOLEAN NOT NULL DEFAULT false COMMENT 'is site locked for user per site',\n" +
            "    PRIMARY KEY (`id`) USING BTREE,\n" +
            "    CONSTRAINT user_site_mapper_id UNIQUE(user_id, site_id)\n" +
            ");";

    /**
     * Per-site login tokens, one row per switch serial and user name. The unique (serial,
     * user_name) pair means a second insert for the same pair fails instead of adding a duplicate
     * row. The table is created with IF NOT EXISTS, so running this on every start through
     * dbupdate leaves an existing table and its rows untouched. session_id and token default to an
     * empty string rather than NULL.
     */
    private static final String SITE_USER_TOKENS_ENTITY =
            "CREATE TABLE IF NOT EXISTS `site_user_tokens` (\n" +
            "   `id` BIGINT(20) NOT NULL AUTO_INCREMENT,\n" +
            "   `site_id` INT(11) NOT NULL COMMENT 'foreign key from site table, INT(11) used similar to site entity id',\n" +
            "   `serial` VARCHAR(50) NOT NULL,\n" +
            "   `user_name` VARCHAR(50) NOT NULL,\n" +
            "  \t`session_id` varchar(200) DEFAULT '' ,\n" +
            "  \t`token` varchar(200) DEFAULT '' ,\n" +
            "   `is_admin_override` BOOLEAN NOT NULL DEFAULT false COMMENT 'if the site is default for the user',\n" +
            "   PRIMARY KEY (`id`) USING BTREE,\n" +
            "   CONSTRAINT serial_user_id UNIQUE(serial,user_name)\n" +
            ");";

    /**
     * The ADD COLUMN IF NOT EXISTS form makes this a silent no-op once the column exists. It is
     * spliced into both v13 scripts right after the CREATE TABLE upgrade_task_detail statement. On
     * a fresh database it has to come after that CREATE, or the ALTER fails for lack of a table
     * and is only logged.
     */
    private static final String ALTER_TABLE_UPGRADE_TASK_DETAIL =
            "ALTER TABLE `upgrade_task_detail` ADD COLUMN IF NOT EXISTS `is_downgrade_triggered` BOOLEAN NOT NULL DEFAULT false;";

    /**
     * Same guarded form as the previous constant. The empty-string default gives rows that already
     * exist a model value of '' instead of NULL, which is what allows the NOT NULL constraint to
     * be added to a table that already holds data.
     */
    private static final String ALTER_TABLE_UPGRADE_TASK_DETAILS =
            "ALTER TABLE `upgrade_task_detail` ADD COLUMN IF NOT EXISTS `model` varchar(100) NOT NULL DEFAULT '';";


    /**
     * Upgrade block that dbupdate runs on every start of an existing database. Its CREATE TABLE
     * statements have no IF NOT EXISTS and its plain add-column ALTERs have no guard, so once
     * applied they fail on each later run and the loop only logs them. The profiletemplate INSERTs
     * are positional with 13 values, which matches the table before db_update_v20 adds two
     * columns. The closing updates first reset default_name, default_color and both modify flags
     * on every row, then override them for single ids, so statements that set per-id values have
     * to come after this reset.
     */
    private static String db_update_v13 = "CREATE TABLE message  (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `msg_type` int(10) NOT NULL,\n" +
            "  `status` int(10) NOT NULL,\n" +
            "  `task_id` varchar(200) ,\n" +
            "  `msg`  varchar(400) NOT NULL,\n" +
            "  `user_id`  bigint(20) NOT NULL,\n" +
            "  `create_time`  bigint(20) NOT NULL,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");" +
            "CREATE TABLE upgrade_task  (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `task_type` int(10) NOT NULL,\n" +
            "  `reboot_type` int(10) NOT NULL,\n" +
            "  `image_type` int(10) NOT NULL,\n" +
            "  `model` varchar(200) NOT NULL,\n" +
            "  `status` int(10) NOT NULL,\n" +
            "  `desc` varchar(200) ,\n" +
            "  `create_time`  bigint(20) NOT NULL,\n" +
            "  `update_time`  bigint(20) NOT NULL,\n" +
            "  `site_id`  bigint(20) ,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");" +
            "CREATE TABLE upgrade_task_detail  (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `task_id` int(10) NOT NULL,\n" +
            "  `serial` varchar(200) NOT NULL,\n" +
            "  `ip` varchar(200) NOT NULL,\n" +
            "  `res` varchar(200) ,\n" +
            "  `origin_version` varchar(200) NOT NULL,\n" +
            "  `image_path` varchar(500) NOT NULL,\n" +
            "  `origin_avui_version` varchar(200) NOT NULL,\n" +
            "  `new_version` varchar(200) NOT NULL,\n" +
            "  `new_avui_version` varchar(200) NOT NULL,\n" +
            "  `user` varchar(200) NOT NULL,\n" +
            "  `psd` varchar(200) NOT NULL,\n" +
            "  `status` int(10) NOT NULL,\n" +
            "  `step` int(10) NOT NULL,\n" +
            "  `rate` int(10) NOT NULL,\n" +
            "  `create_time`  bigint(20) NOT NULL,\n" +
            "  `update_time`  bigint(20) NOT NULL,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");"+ ALTER_TABLE_UPGRADE_TASK_DETAIL
            +  ALTER_TABLE_UPGRADE_TASK_DETAILS
            +"alter table `device` add `image` varchar(200);" +
            "alter table `Site` add `image` varchar(200);" +
            "alter table `Site` add `abstract_background` varchar(200);" +
            "alter table `upgrade_task_detail` add `device_type` varchar(100);" +
            "alter table `upgrade_task_detail` add `origin_package_version` varchar(200);" +
            "alter table `upgrade_task_detail` add `new_package_version` varchar(200);" +
            "alter table `upgrade_task_detail` MODIFY COLUMN new_avui_version  varchar(200) ;" +
            "CREATE TABLE upgrade_group  (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `product` varchar(20) NOT NULL,\n" +
            "  `active` int(10) NOT NULL,\n" +
            "  `task_id` bigint(20) ,\n" +
            "  `site_id` bigint(20) ,\n" +
            "  `schedule` bigint(20) ,\n" +
            "  `schedule_firmware` int(10) ,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");" +
            "CREATE TABLE device_pos  (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `serial` varchar(20) NOT NULL,\n" +
            "  `site_id` bigint(20) NOT NULL,\n" +
            "  `x` int(10) NOT NULL,\n" +
            "  `y` int(10) NOT NULL,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");" +
            "CREATE TABLE site_location (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `site_id` bigint(20) NOT NULL,\n" +
            "  `name` varchar(100) NOT NULL,\n" +
            "  `image` varchar(200) NOT NULL,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");" +
            "CREATE TABLE location_device (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `location_id` bigint(20) NOT NULL,\n" +
            "  `serial` varchar(100) NOT NULL,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");" +
            "alter table `Device` add `core_switch` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1 true';" +
            "alter table `site` add `ptp_cfg` int(10) DEFAULT -1;" +"" +
            "INSERT INTO `profiletemplate` VALUES (11, 'Audio A&H', 'Audio A&H', 'Audio A&H', 'To connect IP Audio devices from Allen & Heath in a Layer 2 VLAN only, across one or multiple switches. Supported devices include gigaACE and Digital Snake.', '', 0, NULL,0,'','#fff',1,1);\n" +
            "INSERT INTO `profiletemplate` VALUES (131, 'NUCLEUS Converged AV Network', 'NUCLEUS Converged AV Network', 'NUCLEUS Converged AV Network', 'To connect EvertzAV NUCLEUS Session Manager and UXP gateways on a single converged network.', '', 0, NULL,0,'','#fff',1,1);\n" +
            "update `profiletemplate` set profile_category='Waves Soundgrid',profile_alias='Waves Soundgrid',profile_type='Waves Soundgrid' where id=301;"+
            "update `profiletemplate` set profile_desc='To connect PCs and other Control network devices. CobraNet is supported in a VLAN other than" +"VLAN 1.' where id=101;"+
            "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio Q-SYS supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, LibAV, Wyrestorm, Extron NAV, Dante AV, SDVoE & etc.'   where profile_category='Video with Q-SYS audio';" +
            "INSERT INTO `profiletemplate` VALUES (85, 'Audio Video SMPTE', 'Audio Video SMPTE', 'Audio Video SMPTE', 'To connect AES67 Audio and ST 2110 Video devices and their controller. The PTPv2 BC/GM settings and the PTP \u201cprofile\u201d (AES67, or SMPTE-2059-2, or AES-R16-2016) are configured globally under Network Profiles, for the entire switch (M4350-16V4C VSM4320C, or M4350-40X4C XSM4344C only).', '', 0, NULL,0,'','#fff',1,1);\n" +
            "INSERT INTO `profiletemplate` VALUES (291, 'Visionary AV Network', 'Visionary AV Network', 'Visionary AV Network',  'To connect Visionary AV systems.  For quick auto detection and for ease of configuration.','', 0, NULL,0,'','#fff',1,1);\n" +
            "INSERT INTO `profiletemplate` VALUES (95, 'Crestron DigitalMedia AV Network', 'Crestron DigitalMedia AV Network', 'Crestron DigitalMedia AV Network',  'To connect Crestron DM NVX (video), Crestron DM NAX (audio), Crestron 1 Beyond cameras (NDI), PCs, and other Crestron Control network devices.','', 0, NULL,0,'','#fff',1,1);\n" +
            "alter table `profiletemplate` add `default_name` varchar(100);" +
            "alter table `profiletemplate` add `default_color` varchar(100);" +
            "alter table `profiletemplate` add `default_color_canbe_modify` int(2);" +
            "alter table `profiletemplate` add `default_name_canbe_modify` int(2);" +
            "update profiletemplate set default_name='';" +
            "update profiletemplate set default_color='#fff';" +
            "update profiletemplate set default_color_canbe_modify=1;" +
            "update profiletemplate set default_name_canbe_modify=1;" +
            "update profiletemplate set default_color='#0099DB' where id=95;" +
            "update profiletemplate set default_color='#4381CF' where id=291;" +
            "update profiletemplate set default_color='#055071' where id=131;" +
            "update profiletemplate set default_color='#B2FF33' where id=161;" +
            "update profiletemplate set default_color_canbe_modify=0 where id=161;" +
            "update profiletemplate set default_name_canbe_modify=0 where id=161;" +
            "update profiletemplate set default_name='Shure Profile' where id=161;" +
            "update profiletemplate set status=1 where id=11;" +
            "update profiletemplate set profile_desc='To connect sACN, Art-Net, and MA-Net3 network devices, for controlling lighting equipment.' where id=121;" +
            "delete from siteprofile where profile_name='' or profile_name is null ;" +
            "update profiletemplate set status=0 where id=85;" +
            "update profiletemplate set default_name='NUCLEUS' where id=131;" +
            "";

    /**
     * Creation-path twin of db_update_v13, appended after the base tables in init. On a fresh
     * database profiletemplate is already created with default_name, default_color and the two
     * canbe_modify columns, so the four add-column ALTERs here fail and are logged, while the
     * blanket updates still apply. Every row first gets default_name '', default_color #fff and
     * both flags set to 1. Ids 95, 291, 131 and 161 then receive their own colours, 161 also gets
     * both modify flags set to 0 and its own name, and 131 gets its own name.
     */
    private static String db_init_v13 =
    "CREATE TABLE message  (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `msg_type` int(10) NOT NULL,\n" +
            "  `status` int(10) NOT NULL,\n" +
            "  `task_id` varchar(200) ,\n" +
            "  `msg`  varchar(400) NOT NULL,\n" +
            "  `user_id`  bigint(20) NOT NULL,\n" +
            "  `create_time`  bigint(20) NOT NULL,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");" +
            // upgrade tasks
            "CREATE TABLE upgrade_task  (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `task_type` int(10) NOT NULL,\n" +
            "  `reboot_type` int(10) NOT NULL,\n" +
            "  `image_type` int(10) NOT NULL,\n" +
            "  `model` varchar(200) NOT NULL,\n" +
            "  `status` int(10) NOT NULL,\n" +
            "  `desc` varchar(200) ,\n" +
            "  `create_time`  bigint(20) NOT NULL,\n" +
            "  `update_time`  bigint(20) NOT NULL,\n" +
            "  `site_id`  bigint(20) ,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");" +
            // upgrade task details
            "CREATE TABLE upgrade_task_detail  (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `task_id` int(10) NOT NULL,\n" +
            "  `serial` varchar(200) NOT NULL,\n" +
            "  `ip` varchar(200) NOT NULL,\n" +
            "  `res` varchar(200) ,\n" +
            "  `origin_version` varchar(200) NOT NULL,\n" +
            "  `image_path` varchar(500) NOT NULL,\n" +
            "  `origin_avui_version` varchar(200) NOT NULL,\n" +
            "  `new_version` varchar(200) NOT NULL,\n" +
            "  `new_avui_version` varchar(200) NOT NULL,\n" +
            "  `user` varchar(200) NOT NULL,\n" +
            "  `psd` varchar(200) NOT NULL,\n" +
            "  `status` int(10) NOT NULL,\n" +
            "  `step` int(10) NOT NULL,\n" +
            "  `rate` int(10) NOT NULL,\n" +
            "  `create_time`  bigint(20) NOT NULL,\n" +
            "  `update_time`  bigint(20) NOT NULL,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");" + ALTER_TABLE_UPGRADE_TASK_DETAIL
            +  ALTER_TABLE_UPGRADE_TASK_DETAILS
            +"alter table `upgrade_task_detail` add `device_type` varchar(100);" +
            "alter table `upgrade_task_detail` add `origin_package_version` varchar(200);" +
            "alter table `upgrade_task_detail` add `new_package_version` varchar(200);" +
            "alter table `upgrade_task_detail` MODIFY COLUMN new_avui_version  varchar(200) ;" +
            "alter table `device` add `image` varchar(200);"+
            "alter table `Site` add `image` varchar(200);"+
            "alter table `Site` add `abstract_background` varchar(200);" +
            "CREATE TABLE upgrade_group  (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `product` varchar(20) NOT NULL,\n" +
            "  `active` int(10) NOT NULL,\n" +
            "  `task_id` bigint(20) ,\n" +
            "  `site_id` bigint(20) ,\n" +
            "  `schedule` bigint(20) ,\n" +
            "  `schedule_firmware` int(10) ,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");" +
            "CREATE TABLE device_pos  (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `serial` varchar(20) NOT NULL,\n" +
            "  `site_id` bigint(20) NOT NULL,\n" +
            "  `x` int(10) NOT NULL,\n" +
            "  `y` int(10) NOT NULL,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");" +
            "CREATE TABLE site_location (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `site_id` bigint(20) NOT NULL,\n" +
            "  `name` varchar(100) NOT NULL,\n" +
            "  `image` varchar(200) NOT NULL,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");" +
            "CREATE TABLE location_device (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "  `location_id` bigint(20) NOT NULL,\n" +
            "  `serial` varchar(100) NOT NULL,\n" +
            "   PRIMARY KEY (`id`) USING BTREE\n" +
            ");" +
            "alter table `Device` add `core_switch` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1 true';" +
            "alter table `site` add `ptp_cfg` int(10) DEFAULT -1;" +
            "INSERT INTO `profiletemplate` VALUES (11, 'Audio A&H', 'Audio A&H', 'Audio A&H', 'To connect IP Audio devices from Allen & Heath in a Layer 2 VLAN only, across one or multiple switches. Supported devices include gigaACE and Digital Snake.', '', 0, NULL,0,'','#fff',1,1);\n" +
            "INSERT INTO `profiletemplate` VALUES (131, 'NUCLEUS Converged AV Network', 'NUCLEUS Converged AV Network', 'NUCLEUS Converged AV Network', 'To connect EvertzAV NUCLEUS Session Manager and UXP gateways on a single converged network.', '', 0, NULL,0,'','#fff',1,1);\n" +
            "update `profiletemplate` set profile_category='Waves Soundgrid',profile_alias='Waves Soundgrid',profile_type='Waves Soundgrid' where id=301;"+
            "update `profiletemplate` set profile_desc='To connect PCs and other Control network devices. CobraNet is supported in a VLAN other than" +"VLAN 1.' where id=101;"+
            "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio Q-SYS supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, LibAV, Wyrestorm, Extron NAV, Dante AV, SDVoE & etc.'   where profile_category='Video with Q-SYS audio';" +
            "INSERT INTO `profiletemplate` VALUES (85, 'Audio Video SMPTE', 'Audio Video SMPTE', 'Audio Video SMPTE', 'To connect AES67 Audio and ST 2110 Video devices and their controller. The PTPv2 BC/GM settings and the PTP \u201cprofile\u201d (AES67, or SMPTE-2059-2, or AES-R16-2016) are configured globally under Network Profiles, for the entire switch (M4350-16V4C VSM4320C, or M4350-40X4C XSM4344C only).', '', 0, NULL,0,'','#fff',1,1);\n" +
            "INSERT INTO `profiletemplate` VALUES (291, 'Visionary AV Network', 'Visionary AV Network', 'Visionary AV Network',  'To connect Visionary AV systems.  For quick auto detection and for ease of configuration.','', 0, NULL,0,'','#fff',1,1);\n" +
            "INSERT INTO `profiletemplate` VALUES (95, 'Crestron DigitalMedia AV Network', 'Crestron DigitalMedia AV Network', 'Crestron DigitalMedia AV Network',  'To connect Crestron DM NVX (video), Crestron DM NAX (audio), Crestron 1 Beyond cameras (NDI), PCs, and other Crestron Control network devices.','', 0, NULL,0,'','#fff',1,1);\n" +
            "alter table `profiletemplate` add `default_name` varchar(100);" +
            "alter table `profiletemplate` add `default_color` varchar(100);" +
            "alter table `profiletemplate` add `default_color_canbe_modify` int(2);" +
            "alter table `profiletemplate` add `default_name_canbe_modify` int(2);" +
            "update profiletemplate set default_name='';" +
            "update profiletemplate set default_color='#fff';" +
            "update profiletemplate set default_color_canbe_modify=1;" +
            "update profiletemplate set default_name_canbe_modify=1;" +
            "update profiletemplate set default_color='#0099DB' where id=95;" +
            "update profiletemplate set default_color='#4381CF' where id=291;" +
            "update profiletemplate set default_color='#055071' where id=131;" +
            "update profiletemplate set default_color='#B2FF33' where id=161;" +
            "update profiletemplate set default_color_canbe_modify=0 where id=161;" +
            "update profiletemplate set default_name_canbe_modify=0 where id=161;" +
            "update profiletemplate set default_name='Shure Profile' where id=161;" +
            "update profiletemplate set status=1 where id=11;" +
            "update profiletemplate set profile_desc='To connect sACN, Art-Net, and MA-Net3 network devices, for controlling lighting equipment.' where id=121;" +
            "delete from siteprofile where profile_name='' or profile_name is null ;" +
            "update profiletemplate set status=0 where id=85;" +
            "update profiletemplate set default_name='NUCLEUS' where id=131;" +

                    "";



    /**
     * Adds the time_setting and siteprofile_vlan tables, five more 13-value profiletemplate rows,
     * MLAG columns on device and STP mode columns on both neighbor tables. It runs after the v13
     * block on both paths, and that order is what lets its colour updates survive. On every start
     * row 321 is first set to #fff by the v13 reset and then to #000001 here. siteprofile_vlan
     * gains profile_type and three boolean columns through plain ALTERs that must stay after its
     * CREATE on a fresh database.
     */
    private static String db_init_v15 =
            "CREATE TABLE time_setting (\n" +
                    "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                    "  `site_id` bigint(20) NOT NULL,\n" +
                    "  `type` int(2) NOT NULL,\n" +
                    "  `time` varchar(100) ,\n" +
                    "  `timezone` varchar(100) ,\n" +
                    "  `timezone_daylight` int(2) ,\n" +
                    "  `utc` varchar(100) ,\n" +
                    "  `sntpstr` varchar(2000) ,\n" +
                    "  `daylight` int(2) not null default 0,\n" +
                    "   PRIMARY KEY (`id`) USING BTREE\n" +
                    ");" +
                    "CREATE TABLE IF NOT EXISTS `siteprofile_vlan`  (\n" +
                    "  `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                    "  `profile_id` int(11) NOT NULL COMMENT 'profile id',\n" +
                    "  `vlan_type` int(10)  NOT NULL DEFAULT 0 COMMENT 'vlantype 1 normal,2 control ,3  audio ,4 video',\n" +
                    "  `vlan_id` int(10) NOT NULL COMMENT 'vlan id',\n" +
                    "  PRIMARY KEY (`id`) USING BTREE\n" +
                    ");" +

                    "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio can be sent and received using another VLAN tag in another profile simultaneously. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, CYP,\u00a0Liberty, Visionary, Wyrestorm, Extron NAV, Dante AV, IPMX, SDVoE & etc.'   where profile_category='Video';\n" +
                    "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio AES67 supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, CYP,\u00a0Liberty, Visionary, Wyrestorm, Extron NAV, Dante AV, IPMX, SDVoE & etc.'   where profile_category='Video with AES67 audio';\n" +
                    "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio Dante supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, CYP,\u00a0Liberty, Visionary, Wyrestorm, Extron NAV, Vaddio EasyIP, Dante AV, IPMX, SDVoE & etc.'   where profile_category='Video with Dante audio';\n" +
                    "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio Q-SYS supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN,\u00a0Liberty, Wyrestorm, Extron NAV, Dante AV, IPMX, SDVoE & etc.'   where profile_category='Video with Q-SYS audio';\n" +
                    "update profiletemplate  set profile_desc='To connect Crestron DM NVX (video), Crestron DM NAX (audio), Crestron cameras (NDI), PCs, and other Crestron Control network devices.'   where profile_category='Crestron DigitalMedia AV Network';\n" +
                    "INSERT INTO `profiletemplate` VALUES (321, 'Audio Audio-Technica', 'Audio Audio-Technica', 'Audio Audio-Technica', 'For connecting Audio-Technica Commercial Audio microphones, speakers, digital mixers, and wireless systems.', '', 0, NULL,0,'','#000000',1,1);\n" +
                    "INSERT INTO `profiletemplate` VALUES (341, 'Audio Basalte Multiroom', 'Audio Basalte Multiroom', 'Audio Basalte Multiroom', 'For connecting IP Basalte Plano, Aalto and Ceilo Speaker systems and controller.', '', 0, NULL,0,'','#fff',1,1);\n" +
                    "INSERT INTO `profiletemplate` VALUES (361, 'BirdDog AV Network', 'BirdDog AV Network', 'BirdDog AV Network', 'To connect BirdDog AV systems. For quick auto detection and for ease of configuration.', '', 0, NULL,0,'BirdDog','#22B24C',1,1);\n" +
                    "INSERT INTO `profiletemplate` VALUES (381, 'HARMAN Professional AV Network', 'HARMAN Professional AV Network', 'HARMAN Professional AV Network', 'To connect HARMAN devices requiring separation of video, audio, and control traffic into different VLANS. Compatible with Dante, AES67, BSS, Crown, QSYS, and Biamp Dante devices.', '', 0, NULL,0,'AMX/SVSI','#0073AE',1,1);\n" +
                    "INSERT INTO `profiletemplate` VALUES (401, 'Kramer AV', 'Kramer AV', 'Kramer AV', 'To connect Kramer AV over IP solutions for audio and video distribution over up to 4 different VLANs (video, control, audio, and aux).', '', 0, NULL,0,'','#fff',1,1);\n" +
                    "alter table `siteprofile_vlan` add `profile_type` varchar(100);" +
                    "ALTER TABLE device add `mlag_role` int(2) NOT NULL DEFAULT 99 COMMENT '1=Primary,  2=Secondary';" +
                    "ALTER TABLE device add `mlag_mac` varchar(100);" +
                    "ALTER TABLE neighbor add `stp_mode` int(2) NOT NULL DEFAULT 0;" +
                    "ALTER TABLE siteneighbor add `stp_mode` int(2) NOT NULL DEFAULT 0;" +
                    "ALTER TABLE siteprofile_vlan add `tag_mode` BOOLEAN NOT NULL DEFAULT false;" +
                    "ALTER TABLE siteprofile_vlan add `is_vrp_detail` BOOLEAN NOT NULL DEFAULT false;" +
                    "ALTER TABLE siteprofile_vlan add `is_vlan_route_enabled` BOOLEAN NOT NULL DEFAULT false;" +
                    "update profiletemplate set status=1 where id=381;" +
                    "update profiletemplate  set profile_desc='To connect NDI Version 5 and Version 6 (RUDP) video devices and cameras. Audio Dante, Q-SYS or AES67 is supported at the same time in the same VLAN.'   where profile_category='Video NDI5 with Dante,Q-Sys or AES67 audio';\n" +
                    "update profiletemplate  set profile_desc='To connect IP Audio AES67 InterComm devices and their controller. This profile enables PTP TC. This IEEE 1588 (section 10 and 11.5) PTPv2 Transparent Clock (TC) 1-Step End-to-End feature is updating the residence time of the PTPv2 packets from ingress to egress in the switch using the \"Sync\" & \"Delay_Req\" fields. PTP TC is required by the Intercomm AES67 applications'   where profile_category='Audio AES67';\n" +
                    "update profiletemplate set status=0 where id=401;" +
                    "update profiletemplate set default_color='#000001' where id=321;" +
                    "update profiletemplate set default_color_canbe_modify=0 where id=321;" +
                    "update profiletemplate set default_color='#8205B4' where id=401;" +
                    "update profiletemplate set default_color_canbe_modify=0 where id=401;" +
                    "update profiletemplate set default_color='#22B24C' where id=361;" +

                    "";

    /**
     * Same text as db_init_v15. This is the copy that dbupdate concatenates, so fresh and upgraded
     * databases end in the same state only while the two copies stay equal.
     */
    private static String db_update_v15 =
            "CREATE TABLE time_setting (\n" +
                    "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                    "  `site_id` bigint(20) NOT NULL,\n" +
                    "  `type` int(2) NOT NULL,\n" +
                    "  `time` varchar(100) ,\n" +
                    "  `timezone` varchar(100) ,\n" +
                    "  `timezone_daylight` int(2) ,\n" +
                    "  `utc` varchar(100) ,\n" +
                    "  `sntpstr` varchar(2000) ,\n" +
                    "  `daylight` int(2) not null default 0,\n" +
                    "   PRIMARY KEY (`id`) USING BTREE\n" +
                    ");" +
                    "CREATE TABLE IF NOT EXISTS `siteprofile_vlan`  (\n" +
                    "  `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                    "  `profile_id` int(11) NOT NULL COMMENT 'profile id',\n" +
                    "  `vlan_type` int(10)  NOT NULL DEFAULT 0 COMMENT 'vlantype 1 normal,2 control ,3  audio ,4 video',\n" +
                    "  `vlan_id` int(10) NOT NULL COMMENT 'vlan id',\n" +
                    "  PRIMARY KEY (`id`) USING BTREE\n" +
                    ");" +

                    "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio can be sent and received using another VLAN tag in another profile simultaneously. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, CYP,\u00a0Liberty, Visionary, Wyrestorm, Extron NAV, Dante AV, IPMX, SDVoE & etc.'   where profile_category='Video';\n" +
                    "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio AES67 supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, CYP,\u00a0Liberty, Visionary, Wyrestorm, Extron NAV, Dante AV, IPMX, SDVoE & etc.'   where profile_category='Video with AES67 audio';\n" +
                    "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio Dante supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, CYP,\u00a0Liberty, Visionary, Wyrestorm, Extron NAV, Vaddio EasyIP, Dante AV, IPMX, SDVoE & etc.'   where profile_category='Video with Dante audio';\n" +
                    "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio Q-SYS supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN,\u00a0Liberty, Wyrestorm, Extron NAV, Dante AV, IPMX, SDVoE & etc.'   where profile_category='Video with Q-SYS audio';\n" +
                    "update profiletemplate  set profile_desc='To connect Crestron DM NVX (video), Crestron DM NAX (audio), Crestron cameras (NDI), PCs, and other Crestron Control network devices.'   where profile_category='Crestron DigitalMedia AV Network';\n" +
                    "INSERT INTO `profiletemplate` VALUES (321, 'Audio Audio-Technica', 'Audio Audio-Technica', 'Audio Audio-Technica', 'For connecting Audio-Technica Commercial Audio microphones, speakers, digital mixers, and wireless systems.', '', 0, NULL,0,'','#000000',1,1);\n" +
                    "INSERT INTO `profiletemplate` VALUES (341, 'Audio Basalte Multiroom', 'Audio Basalte Multiroom', 'Audio Basalte Multiroom', 'For connecting IP Basalte Plano, Aalto and Ceilo Speaker systems and controller.', '', 0, NULL,0,'','#fff',1,1);\n" +
                    "INSERT INTO `profiletemplate` VALUES (361, 'BirdDog AV Network', 'BirdDog AV Network', 'BirdDog AV Network', 'To connect BirdDog AV systems. For quick auto detection and for ease of configuration.', '', 0, NULL,0,'BirdDog','#22B24C',1,1);\n" +
                    "INSERT INTO `profiletemplate` VALUES (381, 'HARMAN Professional AV Network', 'HARMAN Professional AV Network', 'HARMAN Professional AV Network', 'To connect HARMAN devices requiring separation of video, audio, and control traffic into different VLANS. Compatible with Dante, AES67, BSS, Crown, QSYS, and Biamp Dante devices.', '', 0, NULL,0,'AMX/SVSI','#0073AE',1,1);\n" +
                    "INSERT INTO `profiletemplate` VALUES (401, 'Kramer AV', 'Kramer AV', 'Kramer AV', 'To connect Kramer AV over IP solutions for audio and video distribution over up to 4 different VLANs (video, control, audio, and aux).', '', 0, NULL,0,'','#fff',1,1);\n" +
                    "alter table `siteprofile_vlan` add `profile_type` varchar(100);" +
                    "ALTER TABLE device add `mlag_role` int(2) NOT NULL DEFAULT 99 COMMENT '1=Primary,  2=Secondary';" +
                    "ALTER TABLE device add `mlag_mac` varchar(100);" +
                    "ALTER TABLE neighbor add `stp_mode` int(2) NOT NULL DEFAULT 0;" +
                    "ALTER TABLE siteneighbor add `stp_mode` int(2) NOT NULL DEFAULT 0;" +
                    "ALTER TABLE siteprofile_vlan add `tag_mode` BOOLEAN NOT NULL DEFAULT false;" +
                    "ALTER TABLE siteprofile_vlan add `is_vrp_detail` BOOLEAN NOT NULL DEFAULT false;" +
                    "ALTER TABLE siteprofile_vlan add `is_vlan_route_enabled` BOOLEAN NOT NULL DEFAULT false;" +
                    "update profiletemplate set status=1 where id=381;" +
                    "update profiletemplate  set profile_desc='To connect NDI Version 5 and Version 6 (RUDP) video devices and cameras. Audio Dante, Q-SYS or AES67 is supported at the same time in the same VLAN.'   where profile_category='Video NDI5 with Dante,Q-Sys or AES67 audio';\n" +
                    "update profiletemplate  set profile_desc='To connect IP Audio AES67 InterComm devices and their controller. This profile enables PTP TC. This IEEE 1588 (section 10 and 11.5) PTPv2 Transparent Clock (TC) 1-Step End-to-End feature is updating the residence time of the PTPv2 packets from ingress to egress in the switch using the \"Sync\" & \"Delay_Req\" fields. PTP TC is required by the Intercomm AES67 applications'   where profile_category='Audio AES67';\n" +
                    "update profiletemplate set status=0 where id=401;" +
                    "update profiletemplate set default_color='#000001' where id=321;" +
                    "update profiletemplate set default_color_canbe_modify=0 where id=321;" +
                    "update profiletemplate set default_color='#8205B4' where id=401;" +
                    "update profiletemplate set default_color_canbe_modify=0 where id=401;" +
                    "update profiletemplate set default_color='#22B24C' where id=361;" +

                    "";

    /**
     * Shared by both paths and placed after the v15 block. The two profiletemplate ALTERs add
     * default_ptp_on and default_ptp_canbe_modify, which widens the table from 13 to 15 columns.
     * That is why every 13-value positional INSERT must run before this block, and why the rows in
     * db_update_v22 carry 15 values. siteprofile.ptp starts at 99, which its column comment marks
     * as not initialised, distinct from 1 and 0. Each id-specific update touches at most one
     * template row, and an id that is absent simply matches nothing.
     */
    private static String db_update_v20 =
            "ALTER TABLE upgrade_task_detail add `mesh_mode` int(2) NOT NULL DEFAULT 1 COMMENT '';" +
               "ALTER TABLE upgrade_task_detail add `mesh_root` varchar(100) COMMENT '';" +
        "update profiletemplate  set profile_desc='To connect NDI Version 4 (mTCP) video devices and cameras. Supported devices include AVer, Avonic, BirdDog, Bolin, Canon, JVC, Kiloview, Lumens, Magewell, Ross, Panasonic, PTZOptics, Sony, Vizrt, etc.'   where id=201;\n" +
            "update profiletemplate  set profile_desc='To connect NDI Version 5 and Version 6 (RUDP) video devices and cameras. Audio Dante, Q-SYS or AES67 is supported at the same time in the same VLAN. Supported devices include AVer, Avonic, BirdDog, Bolin, Canon, JVC, Kiloview, Lumens, Magewell, Ross, Panasonic, PTZOptics, Sony, Vizrt, etc.'   where id=221;\n" +
            "ALTER TABLE siteprofile add `ptp` int(2) NOT NULL DEFAULT 99 COMMENT '99 not init 1=true,  0=false';" +
            "ALTER TABLE profiletemplate add `default_ptp_on` int(2) NOT NULL DEFAULT 0 COMMENT ' 1=true,  0=false';" +
            "ALTER TABLE profiletemplate add `default_ptp_canbe_modify` int(2) NOT NULL DEFAULT 1 COMMENT ' 1=true,  0=false';" +
            "update profiletemplate set default_ptp_on=1 where id=21;" +
            "update profiletemplate set default_ptp_on=1 where id=41;" +
            "update profiletemplate set default_ptp_on=1 where id=361;" +
            "update profiletemplate set default_ptp_on=1 where id=141;" +
            "update profiletemplate set default_ptp_on=1 where id=241;" +

            "update profiletemplate set default_ptp_canbe_modify=0 where id=81;" +
            "update profiletemplate set default_ptp_canbe_modify=0 where id=85;" +
            "update profiletemplate set default_ptp_canbe_modify=0 where id=101;" +
            "update profiletemplate set default_ptp_canbe_modify=0 where id=131;" +
            "update profiletemplate set default_ptp_canbe_modify=0 where id=171;" +
            "update profiletemplate set default_ptp_canbe_modify=0 where id=201;" +
            "update profiletemplate set default_ptp_canbe_modify=0 where id=291;" +
            "update profiletemplate set default_ptp_canbe_modify=0 where id=181;" +
            "update profiletemplate set default_ptp_canbe_modify=0 where id=121;" +
            "update profiletemplate set default_ptp_canbe_modify=0 where id=121;" +
            "ALTER TABLE device add `sync_status` int(2) NOT NULL DEFAULT 1 COMMENT ' 1=success, 3=fail  ,2=syncing';" +
           ""
            ;

    /**
     * Per-port traffic and error counters of a switch. The unique (switch_serial, port_id,
     * site_id) constraint allows one row per port of a switch within a site, so a second insert
     * for the same port fails. The trailing guarded ALTER gives root_port_num to a ports_watch
     * table that exists without it; right after this CREATE it finds the column and does nothing.
     * This constant opens the creation script and is also part of dbupdate.
     */
    private static String createPortMonitoringTable =
            "CREATE TABLE IF NOT EXISTS `ports_watch` (\n" +
            "  `id` BIGINT(20) NOT NULL AUTO_INCREMENT,\n" +
                    "  `site_id` INT NOT NULL,\n" +
                    "  `switch_name` VARCHAR(200) DEFAULT '',\n" +
                    "  `switch_serial` VARCHAR(50) NOT NULL,\n" +
                    "  `vlan_id_list` TEXT DEFAULT '',\n" +
                    "  `root_port_num` INT DEFAULT 0 COMMENT 'root port number (id) of master-interface (-1 means missing rootPortNum)',\n" +
                    "  `port_id` VARCHAR(20) NOT NULL,\n" +
                    "  `port_name` VARCHAR(20)  DEFAULT '',\n" +
                    "  `tx_bitrate` DOUBLE,\n" +
                    "  `tx_bitrate_percent` INT,\n" +
                    "  `rx_bitrate` DOUBLE,\n" +
                    "  `rx_bitrate_percent` INT,\n" +
                    "  `tx_packet_drop` BIGINT(20),\n" +
                    "  `rx_packet_drop` BIGINT(20),\n" +
                    "  `tx_error` BIGINT(20),\n" +
                    "  `rx_error` BIGINT(20),\n" +
                    "  `power_usage` DOUBLE  DEFAULT 0,\n" +
                    "  `link_speed` VARCHAR(50)  DEFAULT '',\n" +
                    "  `link_status` VARCHAR(5)  DEFAULT '',\n" +
                    "  `update_time` varchar(100) NOT NULL,\n" +
                    "  `error_code` int DEFAULT 0,\n" +
                    "   PRIMARY KEY (`id`) USING BTREE,\n" +
                    "   CONSTRAINT port_device_id UNIQUE(switch_serial,port_id,site_id)\n" +
                    ");" +
                    "ALTER TABLE `ports_watch` ADD COLUMN IF NOT EXISTS `root_port_num` INT DEFAULT 0 COMMENT 'root port number (id) of master-interface';";

    /**
     * Wireless SSID and multi-PSK key tables, both created with IF NOT EXISTS, so rerunning them
     * is silent. An mpsk row refers to its SSID through ssid_id and repeats ssid_name and vlan; no
     * foreign key or uniqueness is declared between them. The final guarded ALTER adds
     * is_guest_ssid to an ssid table that was created without it, with 0 as the default for rows
     * already present.
     */
    private static String db_update_SSID_MPSK =
        "CREATE TABLE IF NOT EXISTS `ssid`  (\n"+
        "\t`id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification',\n" +
        "\t`site_id` int(11) NOT NULL COMMENT 'site id',\n" +
        "\t`ssid_index` int(11) NOT NULL COMMENT 'ssid index',\n" +
        "\t`vap_index` int(11) NOT NULL COMMENT 'vap index',\n" +
        "\t`vap_status` int(2) DEFAULT 0 COMMENT 'vap profile status:enable = 1, disable = 0',\n" +
        " \t`ssid_name` varchar(100) NOT NULL COMMENT 'ssid name',\n"+
        "\t`is_hidden_network_name` int(2) DEFAULT 0 COMMENT 'true = 1, false = 0',\n"+
        "\t`auth_type` int(11) NOT NULL COMMENT 'Authentication Type',\n"+
        "\t`encryption` int(11) NOT NULL COMMENT 'Encryption type',\n"+
        "\t`is_global_ssid` int(2) DEFAULT 0 COMMENT 'true = 1, false = 0',\n"+
        "\t`is_mpsk` int(11) NOT NULL COMMENT 'MPSK status: true = 1, false = 0',\n"+
        "\t`vlan` int(10) NOT NULL COMMENT 'vlan',\n"+
        "\t`owe_mode` int(2) DEFAULT 0 COMMENT 'owe mode',\n"+
        "\t`status11r` int(2) DEFAULT 0 COMMENT 'true = 1, false 0',\n"+
        "\t`mobility_id11r` varchar(100) DEFAULT NULL COMMENT '11rMobilityID',\n" +
        "\t`aes11r` varchar(100) DEFAULT NULL COMMENT '11rAES',\n" +
        "\t`preshared_key` varchar(100) DEFAULT NULL COMMENT 'presharedKey',\n" +
        "\t`status11kv` int(2) DEFAULT 0 COMMENT 'true = 1, false 0',\n" +
        "\t`is_2_4_ghz` int(2) DEFAULT 0 COMMENT 'true = 1, false 0',\n" +
        "\t`is_5_ghz` int(2) DEFAULT 0 COMMENT 'true = 1, false 0',\n" +
        "\t`is_6_ghz` int(2) DEFAULT 0 COMMENT 'true = 1, false 0',\n" +
        "\tPRIMARY KEY (`id`) USING BTREE \n" +
        ");" +
        "CREATE TABLE IF NOT EXISTS `mpsk` (\n" +
        "\t`id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification',\n" +
        "\t`mpsk_key_id` int(11) NOT NULL COMMENT 'mpsk_key_id must be between 1 to 32',\n" +
        "\t`site_id` int(11) NOT NULL COMMENT 'site id',\n" +
        "\t`ssid_id` int(11) NOT NULL COMMENT 'ssid id',\n" +
        "\t`vlan` int(10) NOT NULL COMMENT 'vlan',\n" +
        "\t`ssid_name` varchar(100) NOT NULL COMMENT 'SSID name',\n" +
        "\t`key_name` varchar(100) NOT NULL COMMENT 'key name',\n" +
        "\t`passphrase` varchar(100) NOT NULL COMMENT 'passphrase',\n" +
        "\t`isolation_type` int(2) NOT NULL COMMENT 'Disabled = 0, isolation within the group = 1, isolation across the group = 2',\n" +
        "\t`no_of_users` int(11) NOT NULL COMMENT 'No of users per MPSK',\n" +
        "\t`is_global` int(11) NOT NULL COMMENT 'Is Global MPSK status: true = 1, false = 0',\n"+
        "\tPRIMARY KEY (`id`) USING BTREE\n" +
            ");" +
            "ALTER TABLE `ssid` ADD COLUMN IF NOT EXISTS `is_guest_ssid` INT(2) DEFAULT 0 COMMENT 'true = 1, false = 0';";

    /**
     * RADIUS settings, with a primary and a secondary server per row, each holding an address, a
     * port and a secret key. Ports are stored as varchar text, and site_id carries no uniqueness,
     * so this DDL allows more than one row per site.
     */
    private static String db_init_radius =
        "CREATE TABLE IF NOT EXISTS `radius`  (\n"+
        "\t`id` bigint(20) NOT NULL AUTO_INCREMENT COMMENT 'unique identification',\n" +
        "\t`site_id` int(10) NOT NULL COMMENT 'site id',\n" +
        "\t`is_radius_auth` int(2) DEFAULT 0 COMMENT 'true = 1, false = 0',\n" +
        " \t`pri_ip_addr` varchar(100) NOT NULL COMMENT 'primary address',\n"+
        " \t`pri_port` varchar(100) NOT NULL COMMENT 'primary port number',\n"+
        " \t`pri_secret_key` varchar(200) NOT NULL COMMENT 'primary secret key',\n"+
        " \t`snd_ip_addr` varchar(100) NOT NULL COMMENT 'secondary address',\n"+
        " \t`snd_port` varchar(100) NOT NULL COMMENT 'secondary port number',\n"+
        " \t`snd_secret_key` varchar(200) NOT NULL COMMENT 'secondary secret key',\n"+
        "\tPRIMARY KEY (`id`) USING BTREE \n" +
            ");";


    /**
     * Per-device wireless details keyed by site and serial. The IP address and the three WLAN MAC
     * columns may be NULL, and nothing declared here limits a serial to a single row.
     */
    private static String db_init_wifiSettings =
        "CREATE TABLE IF NOT EXISTS `wireless_settings`  (\n"+
        "\t`id` bigint(20) NOT NULL AUTO_INCREMENT COMMENT 'unique identification',\n" +
        "\t`site_id` int(10) NOT NULL COMMENT 'site id',\n" +
        "   `serial` varchar(100) NOT NULL,\n" +
        "   `ip_address` varchar(100) DEFAULT NULL ,\n" +
        "   `wlan_one_mac_address` varchar(100) DEFAULT NULL ,\n" +
        "   `wlan_two_mac_address` varchar(100) DEFAULT NULL ,\n" +
        "   `wlan_three_mac_address` varchar(100) DEFAULT NULL ,\n" +
        "\tPRIMARY KEY (`id`) USING BTREE \n" +
            ");";

    /**
     * One instant-mesh identifier per row, tied to a site. It is created with IF NOT EXISTS and so
     * can be rerun on every start.
     */
    private static String db_init_mesh =
        "CREATE TABLE IF NOT EXISTS `mesh`  (\n"+
        "\t`id` bigint(20) NOT NULL AUTO_INCREMENT COMMENT 'unique identification',\n" +
        "\t`site_id` int(10) NOT NULL COMMENT 'site id',\n" +
        "\t`instant_mesh_id` varchar(100) NOT NULL COMMENT 'instant mesh id',\n"+
        "\tPRIMARY KEY (`id`) USING BTREE \n" +
            ");";
    /**
     * Access-point regulatory location per site: region, country and country code, all nullable
     * text.
     */
    private static String db_init_ap_location =
        "CREATE TABLE IF NOT EXISTS `ap_location`  (\n"+
        "\t`id` bigint(20) NOT NULL AUTO_INCREMENT COMMENT 'unique identification',\n" +
        "\t`site_id` int(10) NOT NULL COMMENT 'site id',\n" +
        "\t`ap_region` varchar(100) DEFAULT NULL ,\n" +
        "\t`ap_country` varchar(100) DEFAULT NULL ,\n" +
        "\t`ap_country_code` varchar(100) DEFAULT NULL ,\n" +
        "\tPRIMARY KEY (`id`) USING BTREE \n" +
            ");";
    /**
     * Holds the mobility id used for OKC roaming per site. It is guarded with IF NOT EXISTS like
     * the other wireless tables, so it can be rerun safely.
     */
    private static String db_init_okc_roaming =
        "CREATE TABLE IF NOT EXISTS `okc_roaming`  (\n"+
        "\t`id` bigint(20) NOT NULL AUTO_INCREMENT COMMENT 'unique identification',\n" +
        "\t`site_id` int(10) NOT NULL COMMENT 'site id',\n" +
        "\t`mobility_id` varchar(100) NOT NULL COMMENT 'mobility id',\n"+
        "\tPRIMARY KEY (`id`) USING BTREE \n" +
            ");";

    /**
     * Adds profiletemplate rows 504 to 510 with 15 positional values each, matching the layout
     * after db_update_v20 and before db_update_v21 adds multicast, which is why both scripts
     * append this block before db_update_v21. On later starts the INSERTs fail and are logged
     * while the updates apply again, so row 508 ends every start with default_color #EB3C00 and
     * default_color_canbe_modify 0. site_profile_ext stores, per site profile and switch serial,
     * the actual and selected template ids, with can_select as a comma-separated list according to
     * its column comment.
     */
    private static String db_update_v22 =
            "INSERT INTO `profiletemplate` VALUES (504, 'Blustream Multicast', 'Blustream Multicast', 'Blustream Multicast', 'Works with all Blustream Multicast Video over IP product, including those that feature Dante / AES67', '', 0, NULL,0,'default_name','',1,1,1,1);\n" +
            "INSERT INTO `profiletemplate` VALUES (505, 'Audio Genelec Smart IP', 'Audio Genelec Smart IP', 'Audio Genelec Smart IP', 'To connect Genelec Smart IP active PoE+ loudspeakers and various control systems.', '', 0, NULL,0,'Audio Genelec Smart IP','#00865B',1,1,1,1);\n" +
            "INSERT INTO `profiletemplate` VALUES (506, 'Allen & Heath gigaACEGX', 'Allen & Heath gigaACEGX', 'Allen & Heath gigaACEGX', 'To connect two audio devices from Allen & Heath in a Layer 2 VLAN only, across one or multiple switches. Supported protocols include gigaACE and GX.', '', 0, NULL,0,'A&H','#FFFFFF',1,1,0,0);\n" +
            "INSERT INTO `profiletemplate` VALUES (507, 'AVoIP Lightware AV network', 'AVoIP Lightware AV network', 'AVoIP Lightware AV network', 'To connect Lightware AVoIP endpoints and their control devices from the UBEX product family.', '', 0, NULL,0,'AVoIP Lightware AV network','#C4161C',1,1,1,1);\n" +
            "INSERT INTO `profiletemplate` VALUES (508, 'Poly StudioNet Modular Room switch', 'Poly StudioNet Modular Room switch', 'Poly StudioNet Modular Room switch', 'To connect HP Poly StudioNet Modular Room peripherals. This is a one switch solutiononly on the M4250-9G1F-POE+(CSM4210PD)', '', 0, NULL,0,'HP-Poly AV','#EB3C00',0,0,1,1);\n" +
            "INSERT INTO `profiletemplate` VALUES (509, 'Unite Audio', 'Unite Audio', 'Unite Audio', 'Glidenet audio streaming. PCM, multichannel, ultra high definition, and compressed bit-perfect audio over networks.', '', 0, NULL,0,'Unite Audio','#FFFFFF',1,1,0,1);\n" +
            "INSERT INTO `profiletemplate` VALUES (510, 'Hybrid SMPTE AES67 Core and Audio AES67 Edge', 'Hybrid SMPTE AES67 Core and Audio AES67 Edge', 'Hybrid SMPTE AES67 Core and Audio AES67 Edge', 'Mixed SMPTE BC/GM core and TC AES67 Audio edge profile to be able to select which switch(es) do BC/GM and which other switch(es) do TC across a VLAN in the network with Engage.', '', 0, NULL,0,'','#fff',1,1,0,0);\n" +
            "CREATE TABLE IF NOT EXISTS `site_profile_ext`  (\n" +
            "\t`id` bigint(20) NOT NULL AUTO_INCREMENT COMMENT 'unique identification',\n" +
            "   `site_profile_id` int(11) NOT NULL COMMENT 'site profile id',\n" +
            "\t`site_id` int(10) NOT NULL COMMENT 'site id',\n" +
            "\t`actual_template_id` int(11) NOT NULL COMMENT 'actual template  id',\n" +
            "\t`selected` int(11) NOT NULL COMMENT 'default template  id',\n" +
            "\t`serial` varchar(100) NOT NULL COMMENT 'serial number',\n" +
            "\t`can_select` varchar(100) NOT NULL COMMENT 'can select split by ,',\n" +
            "\tPRIMARY KEY (`id`) USING BTREE \n" +
            ");" +

            "update profiletemplate  set profile_desc='To connect HP Poly StudioNet Modular Room peripherals. This is a one switch solution only on the M4250-9G1F-PoE+ (GSM4210PD).'   where id=508;\n" +
            "update profiletemplate  set profile_category='Poly StudioNet Modular Room Switch',profile_alias='Poly StudioNet Modular Room Switch',profile_type='Poly StudioNet Modular Room Switch'   where id=508;\n" +
            "update profiletemplate  set default_color='#00865B'   where id=505;\n" +
            "update profiletemplate  set default_color='#EB3C00'   where id=508;\n" +
            "update profiletemplate  set default_color_canbe_modify=0   where id=508;\n" +
            "update profiletemplate  set default_name='A&H'   where id=506;\n" +
            "update profiletemplate  set default_name='Unite Audio'   where id=509;\n" +
            "update profiletemplate  set default_name='AVoIP Lightware AV network'   where id=507;\n" +
            "update profiletemplate  set default_color='#c4161c'   where id=507;\n" +
            "update profiletemplate  set default_name='Audio Genelec Smart IP'   where id=505;\n" +
            "update profiletemplate  set default_name='HP-Poly AV'   where id=508;\n" +
            "update profiletemplate  set default_name='Blustream Multicast'   where id=504;\n" +
            "update profiletemplate  set default_color='#2F7EC2'   where id=504;\n" +
            "update profiletemplate  set default_color_canbe_modify=0   where id=504;\n" +
            "update profiletemplate  set default_name_canbe_modify=0   where id=504;\n" +
            "update profiletemplate  set default_ptp_on=1   where id=510;\n" +
            "update profiletemplate  set default_ptp_on=1   where id=85;\n" +
            "update profiletemplate  set default_ptp_canbe_modify=0   where id=510;\n" +
           "ALTER TABLE account add `pass_hint` varchar(100) COMMENT '';" +
            "";
    /**
     * Runs last in both scripts. Its new rows 600 to 604 still use 15 values and come before the
     * ALTER that adds the sixteenth column, multicast. Row 381 is then deleted and inserted again
     * with 16 values, so on each start it is rebuilt with status 0, undoing the status=1 set by
     * the v15 block. Multicast updates run in order and the later one wins: 381 and 507 are set to
     * 1 in the first list and back to 0 by the third. The last statement moves siteprofile_vlan
     * rows with the default vlan_type 0 to 1.
     */
    private static String db_update_v21 =
        "update profiletemplate  set profile_desc='To connect IP Audio Dante devices and their controller. Supported devices include Audinate, AED, Biamp, Bose, Genelec, Harman, RTS, Sennheiser, Shure, Trinnov Audio, Waves, etc.' where   id=41;" +
        "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio can be sent and received using another VLAN tag in another profile simultaneously. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, CYP, Liberty, Visionary, Wyrestorm,Extron NAV,Dante AV,Muxlab,Netvio,VuWall,IPMX,SDVoE & etc.'   where profile_category='Video';\n" +
        "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio AES67 supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, CYP, Liberty, Visionary, Wyrestorm, Extron NAV, Dante AV,Muxlab,Netvio, VuWall, IPMX, SDVoE & etc.'   where profile_category='Video with AES67 audio';\n" +
        "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio Dante supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, CYP, Liberty, Visionary, Wyrestorm, Extron NAV, Vaddio EasyIP, Dante AV,Muxlab,Netvio, VuWall, IPMX, SDVoE & etc.'   where profile_category='Video with Dante audio';\n" +
        "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio Q-SYS supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, Liberty, Wyrestorm, Extron NAV, Dante AV,Muxlab,Netvio, VuWall, IPMX, SDVoE & etc.'   where profile_category='Video with Q-SYS audio';" +
        "INSERT INTO `profiletemplate` VALUES (600, 'Sennheiser TeamConnect Bar S - Single Domain Mode', 'Sennheiser TeamConnect Bar S - Single Domain Mode', 'Sennheiser TeamConnect Bar S - Single Domain Mode', 'To connect Sennheiser TeamConnect Bar S in Single Domain Mode', '', 0, NULL,0,'','#037CC2',0,1,1,1);\n" +
        "INSERT INTO `profiletemplate` VALUES (601, 'Nice Home Management', 'Nice Home Management', 'Nice Home Management', 'To connect Nice Home Management systems, including IPD Dante with either Unicast or Multicast configurations. For quick auto detection and ease of configuration.', '', 0, NULL,0,'Nice AV Network','#081855',0,0,1,0);\n" +
        "INSERT INTO `profiletemplate` VALUES (602, 'Pharos Lighting Control', 'Pharos Lighting Control', 'Pharos Lighting Control', 'To connect Pharos Control Devices (management)', '', 0, NULL,0,'','#0080ff',0,1,0,0);\n" +
        "INSERT INTO `profiletemplate` VALUES (603, 'Pharos Lighting Data', 'Pharos Lighting Data', 'Pharos Lighting Data', 'To connect Pharos Lighting Devices (data - lighting)', '', 0, NULL,0,'','#004080',0,1,0,0);\n" +
        "INSERT INTO `profiletemplate` VALUES (604, 'ETC Lighting', 'ETC Lighting', 'ETC Lighting', 'To connect ETC lighting and control devices', '', 0, NULL,0,'ETC Lighting','#00aeef',0,0,0,0);\n" +
        "ALTER TABLE profiletemplate add `multicast` int(2) NOT NULL DEFAULT 0 COMMENT ' 1=true,  0=false';" +
        "alter table `siteprofile` add `multicast`  int(2) DEFAULT 0;" +
        "delete from profiletemplate where id=381;" +
        "INSERT INTO `profiletemplate` VALUES (381, 'HARMAN Professional AV Network', 'HARMAN Professional AV Network', 'HARMAN Professional AV Network', 'To connect HARMAN devices requiring separation of video, audio, and control traffic into different VLANS. Compatible with Dante, AES67, BSS, Crown, QSYS, and Biamp Dante devices.', '', 0, NULL,0,'HARMAN Professional AV Network','#0073AE',0,1,0,0,1);\n" +
        "update profiletemplate set multicast=1 where id in (507,21,321,341,41,505,61,301,85,361,504,95,381,121,131,141,181,201,221,241,261,281,291,381);" +
        "update profiletemplate set multicast=1 where id in (604,601,603,171,509,600,510);" +
        "update profiletemplate set multicast=0 where id in (381,507);" +
        "update profiletemplate set default_color='#037CC2' where id =600;" +
        "update profiletemplate set default_color='#081855' where id =601;" +
        "update profiletemplate set default_color='#0080ff' where id =602;" +
        "update profiletemplate set default_color='#004080' where id =603;" +
        "update profiletemplate set default_color='#00aeef' where id =604;" +
        "update profiletemplate  set profile_desc='To connect AES67 Audio and ST 2110 Video devices and their controller. The PTPv2 BC/GM settings and the PTP ''profile'' (AES67, or SMPTE-2059-2, or AES-R16-2016) are configured globally under Network Profiles, for the entire switch (M4350-16V4C VSM4320C, M4350-40X4C XSM4344C, M4350-24F4X MSM4328F, M4350-8M2V MSM4310, M4350-24M4X4V MSM4332, or M4350-40F4C XSM4344FC only'   where id= 85;" +
        "update siteprofile_vlan set vlan_type=1 where vlan_type=0;"+

    ""
         ;

    /**
     * Backfills a NULL device_type with 'Switch' in four tables. It only touches NULL rows, so
     * repeating it on every start is harmless. It must run after the statements that add
     * device_type to each table, and in both scripts it is concatenated after them. For
     * upgrade_task_detail that column comes from the v13 block.
     */
    private static final String SET_DEFAULT_FOR_DEVICE_TYPE =
            "UPDATE `device` SET `device_type`='Switch' WHERE `device_type` IS NULL;" +
                    "UPDATE `guidedevice` SET `device_type`='Switch' WHERE `device_type` IS NULL;" +
                    "UPDATE `discovery` SET `device_type`='Switch' WHERE `device_type` IS NULL;" +
                     "UPDATE `upgrade_task_detail` SET `device_type`='Switch' WHERE `device_type` IS NULL;";
    /**
     * Adds lan_id to device and creates router_history keyed by site_id, which holds one router
     * entry per site. The unique (serial, lan_id) pair stops one router LAN from being recorded
     * under two sites. Both lan_id columns default to -1. The guarded ALTER adds onboarded_status
     * to a router_history table that existed without it.
     */
    private static final String SUPPORT_FOR_MULTIPLE_ROUTER = "ALTER TABLE `device` ADD COLUMN IF NOT EXISTS `lan_id` INT(10) DEFAULT -1 COMMENT 'LAN id for router device';" +
            "CREATE TABLE IF NOT EXISTS `router_history` (\n" +
            "     `site_id` INT NOT NULL COMMENT 'each site can have only 1 router',\n" +
            "     `serial` VARCHAR(50) NOT NULL,\n" +
            "     `lan_id` INT(10) DEFAULT -1 COMMENT 'history of LAN id for router device',\n" +
            "     `token` varchar(200) DEFAULT '',\n" +
            "     `session_id` varchar(100) DEFAULT '',\n" +
            "     PRIMARY KEY (`site_id`) USING BTREE,\n" +
            "     CONSTRAINT router_lan UNIQUE(serial, lan_id)\n" +
            ");" +
            "ALTER TABLE `router_history` ADD COLUMN IF NOT EXISTS `onboarded_status` INT(2) DEFAULT 1 COMMENT 'onboarded status 0 false 1 true';";

    /**
     * One LAN choice per router serial, because serial is the primary key. Inserting a second row
     * for the same serial fails instead of replacing the first.
     */
    private static final String LAN_SELECTION =
            "CREATE TABLE IF NOT EXISTS `lan_selection` (\n" +
                    "     `serial` VARCHAR(50) NOT NULL,\n" +
                    "     `lan_id` INT(10) DEFAULT -1 COMMENT 'selection of LAN id for router device',\n" +
                    "     PRIMARY KEY (`serial`) USING BTREE\n" +
                    ");";

    /**
     * Unlike lan_selection, this table is keyed by site_id, so it keeps one selected router LAN
     * per site, while the same serial may appear under several sites.
     */
    private static final String SELECTED_LAN =
            "CREATE TABLE IF NOT EXISTS `selected_lan` (\n" +
                    "     `serial` VARCHAR(50) NOT NULL,\n" +
                    "     `lan_id` INT(10) DEFAULT -1 COMMENT 'selection of LAN id for router device',\n" +
                    "     `site_id` INT NOT NULL COMMENT 'each site can have only 1 router',\n" +
                    "     PRIMARY KEY (`site_id`) USING BTREE\n" +
                    ");";

    /**
     * Holds per-device login details keyed by serial, with one row per device. user_name,
     * password, switch_model and device_type default to an empty string rather than NULL.
     */
    private static final String TEMP_DEVICE_FOR_PASSWORD =
            "CREATE TABLE IF NOT EXISTS `temp_device` (\n" +
                    "     `serial` VARCHAR(50) NOT NULL,\n" +
                    "     `ip_address` VARCHAR(50) NOT NULL,\n" +
                    "     `user_name` VARCHAR(50) DEFAULT '',\n" +
                    "     `password` VARCHAR(100) DEFAULT '',\n" +
                    "     `switch_model` VARCHAR(50) DEFAULT '',\n" +
                    "     `device_type` VARCHAR(50) DEFAULT '',\n" +
                    "     PRIMARY KEY (`serial`) USING BTREE\n" +
                    ");";

    /**
     * Guarded ALTERs, so dbupdate can repeat them. Existing devices get onboarded_status 1 and an
     * empty last-sync timestamp.
     */
    private static final String DEVICE_ENTITY_ALTER_ADD_COLUMNS =
            "ALTER TABLE `device` ADD COLUMN IF NOT EXISTS `onboarded_status` INT(2) DEFAULT 1 COMMENT 'onboarded status 0 false 1 true';" +
                    "ALTER TABLE `device` ADD COLUMN IF NOT EXISTS `last_sync_provision_updated` VARCHAR(50) DEFAULT '' COMMENT 'last sync timestamp';";

    /**
     * The guarded form with NOT NULL DEFAULT false lets the column be added to a site table that
     * already has rows, and makes every existing site start unlocked.
     */
    private static final String ALTER_SITE_ADD_IS_LOCKED =
            "ALTER TABLE `site` ADD COLUMN IF NOT EXISTS `is_site_locked` BOOLEAN NOT NULL DEFAULT false;";

    /**
     * The topology view each account chose (topology/topologyPreference).
     */
    private static final String ALTER_ACCOUNT_ADD_TOPOLOGY_PREFERENCE =
            "ALTER TABLE `account` ADD COLUMN IF NOT EXISTS `topology_view_type` INT(10) NOT NULL DEFAULT 0;" +
            "ALTER TABLE `account` ADD COLUMN IF NOT EXISTS `show_clients_in_topology` BOOLEAN NOT NULL DEFAULT false;";

    /**
     * Gives each site an empty topology_preference string by default; the guarded form can be
     * repeated.
     */
    private static final String ALTER_SITE_ADD_TOPOLOGY_PREFERENCE =
            "ALTER TABLE `site` ADD COLUMN IF NOT EXISTS `topology_preference` varchar(100) NOT NULL DEFAULT '';";

    /**
     * Adds the guest password and its hint to site; both are NOT NULL with '' as the default, so
     * existing rows receive an empty string.
     */
    private static final String ALTER_SITE_GUEST_PASS =
            "ALTER TABLE `site` ADD COLUMN IF NOT EXISTS `site_guest_password` varchar(100) NOT NULL DEFAULT '';"
            + "ALTER TABLE `site` ADD COLUMN IF NOT EXISTS `guest_pass_hint` varchar(100) NOT NULL DEFAULT '';";

    /**
     * The same pattern for the site password hint.
     */
    private static final String ALTER_SITE_PASS_HINT =
            "ALTER TABLE `site` ADD COLUMN IF NOT EXISTS `site_password_hint` varchar(100) NOT NULL DEFAULT '';";

    /**
     * Per-site user accounts. The unique (site_id, site_user_name) pair allows the same user name
     * in different sites but only once within a site.
     */
    private static final String SITE_USERS_DETAILS =
        "CREATE TABLE IF NOT EXISTS `site_users` (\n" +
                "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                "     `site_user_name` VARCHAR(50) NOT NULL DEFAULT '',\n" +
                "     `site_user_password` VARCHAR(50) NOT NULL DEFAULT '',\n" +
                "     `access_mode` VARCHAR(50) NOT NULL DEFAULT '',\n" +
                "     `site_id` int(11) NOT NULL,\n" +
                "     PRIMARY KEY (`id`) USING BTREE,\n" +
                "     CONSTRAINT site_id_username UNIQUE(site_id, site_user_name)\n" +
                ");";


    private static final String ENGAGE_PRDATA = "CREATE TABLE IF NOT EXISTS `pr_data` (\n" +
            "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
            "     `user` VARCHAR(255) NOT NULL,\n" +
            "     `data` VARCHAR(255) NOT NULL,\n" +
            "     `date` DATE NOT NULL,\n" +
            "     PRIMARY KEY (`id`) USING BTREE\n" +
            ");";


    /**
     * Brings an existing database up to the current schema by joining every upgrade statement into
     * one text, running the pieces in order, and then repairing stored passwords. Instead of
     * tracking a schema version, it is called on every start. Guarded statements do nothing there,
     * and the others fail once applied and are logged. Order inside the text matters: for example,
     * the device_type backfill in SET_DEFAULT_FOR_DEVICE_TYPE sits after the v13 block that adds
     * that column to upgrade_task_detail.
     */
    private static void dbupdate(DbContext dbContext) {
        // The account statements come first. ADD CONSTRAINT for unique user names has no guard, so
        // after its first success it fails on each start and is logged; it also fails while the
        // table holds two accounts with the same user_name. The admin update only matches a row
        // whose privilege is -1 and sets it to 0, so it is repeatable. Most of the remaining text
        // reuses the constants above and ends with the versioned blocks in the order v13, v15,
        // wireless, v20, backfill, v22, v21.
        String dbupdate =
                "ALTER TABLE `account` ADD COLUMN IF NOT EXISTS `email_address` VARCHAR(50) NOT NULL DEFAULT '';" +
                "ALTER TABLE `account` ADD COLUMN IF NOT EXISTS `phone_number` VARCHAR(30) NOT NULL DEFAULT '';" +
                "ALTER TABLE `account` ADD COLUMN IF NOT EXISTS `is_current_user` BOOLEAN NOT NULL DEFAULT false COMMENT 'This refers to the current user logged-in';" +
                ALTER_ACCOUNT_ADD_TOPOLOGY_PREFERENCE +
                "ALTER TABLE `account` ADD CONSTRAINT `unique_user_name` UNIQUE(`user_name`);" +
                "UPDATE `account` SET `privilege`=0 WHERE `user_name`='admin' AND `privilege`=-1;" +
                "CREATE TABLE IF NOT EXISTS `user_site_mapper` (\n" +
                "   `id` BIGINT(20) NOT NULL AUTO_INCREMENT,\n" +
                "   `user_id` INT(11) NOT NULL COMMENT 'foreign key from user table, INT(11) used similar to account entity id',\n" +
                "   `site_id` INT(11) NOT NULL COMMENT 'foreign key from site table, INT(11) used similar to site entity id',\n" +
                "   `privilege` INT(2) NOT NULL COMMENT 'privilege of user per site',\n" +
                "   `is_default` BOOLEAN NOT NULL DEFAULT false COMMENT 'if the site is default for the user',\n" +
                "   `is_site_locked` BOOLEAN NOT NULL DEFAULT false COMMENT 'is site locked for user per site',\n" +
                "    PRIMARY KEY (`id`) USING BTREE,\n" +
                "    CONSTRAINT user_site_mapper_id UNIQUE(user_id, site_id)\n" +
                ");" +
                 "CREATE TABLE IF NOT EXISTS `pr_data` (\n" +
                 "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                 "     `user` VARCHAR(255) NOT NULL,\n" +
                 "     `data` VARCHAR(255) NOT NULL,\n" +
                 "     `date` DATE NOT NULL,\n" +
                 "     PRIMARY KEY (`id`) USING BTREE\n" +
                 ");" +
                ALTER_SITE_GUEST_PASS +
                ALTER_SITE_PASS_HINT +
                ALTER_SITE_ADD_IS_LOCKED +
                ALTER_SITE_ADD_TOPOLOGY_PREFERENCE +
                createPortMonitoringTable +
                DEVICE_ENTITY_ALTER_ADD_COLUMNS +
                SITE_USER_TOKENS_ENTITY +
                TEMP_DEVICE_FOR_PASSWORD +
                LAN_SELECTION +
                SELECTED_LAN +
                SITE_USERS_DETAILS +
                "ALTER TABLE `device` ADD COLUMN IF NOT EXISTS `config_warning` INT(2) NOT NULL DEFAULT 0;" +
                "CREATE TABLE IF NOT EXISTS  `guidedevice`  (\n" +
                "                                          `serial` varchar(100) NOT NULL,\n" +
                "                                          `switch_model` varchar(100) NOT NULL ,\n" +
                "                                          `system_name` varchar(300) DEFAULT NULL ,\n" +
                "                                          `mac_address` varchar(100) DEFAULT NULL ,\n" +
                "                                          `ip_address` varchar(100) DEFAULT NULL ,\n" +
                "                                          `fw_version` varchar(100) DEFAULT NULL ,\n" +
                "                                          `need_upgrade` int(2) default 0,\n" +
                "                                          `need_input_psd` int(2) default 0,\n" +
                "                                          `password` varchar(100) default NULL,\n" +
                "                                          `default_password` int(2) default 0,\n" +
                "                                          `site_password` int(2) default 0,\n" +
                "                                          `av_version` varchar(100) ,\n" +
                "                                          PRIMARY KEY (`serial`) USING BTREE\n" +
                ");" +
                "CREATE TABLE IF NOT EXISTS link_monitoring_thresold (\n" +
                "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                "  `site_id` int(10) NOT NULL,\n" +
                "  `max_bandwidth` bigint(20) NOT NULL,\n" +
                "  `max_packet` bigint(20) NOT NULL,\n" +
                "  `max_physical` bigint(20) NOT NULL,\n" +
                "   PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +
                "CREATE TABLE IF NOT EXISTS  `connected_clients`  (\n" +
                " `id` bigint(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                " `wlantype` varchar(100) DEFAULT NULL,\n" +
                "   `ip` varchar(100) DEFAULT NULL,\n" +
                "  `mac` varchar(100) DEFAULT NULL ,\n" +
                "  `hname` varchar(100) DEFAULT NULL ,\n" +
                "  `ssid` varchar(100) DEFAULT NULL ,\n" +
                " `d0s` varchar(100) DEFAULT NULL ,\n" +
                "  `mode` varchar(100) DEFAULT NULL ,\n" +
                "   `mol` varchar(100) DEFAULT NULL ,\n" +
                "  `vlan_id` varchar(10) NOT NULL ,\n" +
                " `username` varchar(100) default NULL ,\n" +
                "  `site_id` int(10) NOT NULL,\n" +
                "  `status` int(10) NOT NULL,\n" +
                " PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +
                "CREATE TABLE IF NOT EXISTS  `static_route`  (\n" +
                " `id` bigint(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                " `route_id` int(10) NOT NULL,\n" +
                " `route_name` varchar(100) DEFAULT NULL,\n" +
                "  `Interface` varchar(100) DEFAULT NULL,\n" +
                "`network` varchar(100) DEFAULT NULL ,\n" +
                " `netmask` varchar(100) DEFAULT NULL ,\n" +
                " `gateway` varchar(100) DEFAULT NULL ,\n" +
                "  `metric` int(10) NOT NULL,\n" +
                " `active` int(10) NOT NULL,\n" +
                " `vlan_id` int(10) NOT NULL,\n" +
                "  `site_id` int(10) NOT NULL,\n" +
                "   PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +
                "CREATE TABLE thresold_crossed_ports (\n" +
                "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                "  `site_id` int(10) NOT NULL,\n" +
                "  `serial` varchar(200) NOT NULL,\n" +
                "  `in_drop_pkts` varchar(200) NOT NULL,\n" +
                "  `out_drop_pkts` varchar(200) NOT NULL,\n" +
                "  `in_drop_pkts_crossed` int(1) DEFAULT 0,\n" +
                "  `out_drop_pkts_crossed` int(1) DEFAULT 0,\n" +
                "  `rx_error` varchar(200) NOT NULL,\n" +
                "  `tx_error` varchar(200) NOT NULL,\n" +
                "  `rx_error_crossed` int(1) DEFAULT 0,\n" +
                "  `tx_error_crossed` int(1) DEFAULT 0,\n" +
                "  `rx_bw_util` varchar(200) NOT NULL,\n" +
                "  `tx_bw_util` varchar(200) NOT NULL,\n" +
                "  `rx_bw_util_crossed` int(1) DEFAULT 0,\n" +
                "  `tx_bw_util_crossed` int(1) DEFAULT 0,\n" +
                "  `threshold_crossed` int(1) DEFAULT 0,\n" +
                "  `port` int(10) NOT NULL,\n" +
                "  `port_usp` varchar(200) NOT NULL,\n" +
                "  `vlans` TEXT  DEFAULT '',\n" +
                "   PRIMARY KEY (`id`) USING BTREE\n" +
                ");"+
                "alter table `guidedevice` add `av_version` varchar(100);"+
                "alter table `guidedevice` add `package_version` varchar(100);" +
                "alter table `guidedevice` add `device_type` varchar(100);" +
                "alter table `discovery` add `avui_version` varchar(100);"+
                "alter table `discovery` add `package_version` varchar(100);"+
                "alter table `device` add `avui_version` varchar(100);"+
                "alter table `device` add `package_version` varchar(100);"+
                "alter table `device` add `base_mac` varchar(100);"+
                "alter table `discovery` add `base_mac` varchar(100);"+
                "alter table `site` add `network_interface` varchar(100);" +
                "alter table `ports_watch` modify `link_speed` varchar(50);"+
                "alter table `site` add `networkmask` varchar(10);" +
                "alter table `neighbor` add `source` varchar(100);" +
                "alter table `neighbor` add `status` int(2);" +
                "alter table `device` add `stack_inprogress` int(2) DEFAULT 0;" +
                "alter table `device` add `stack_progress_devices` TEXT DEFAULT '';" +
                "alter table `device` add `device_type` varchar(100);" +
                "alter table `device` add `session_id` varchar(100);" +
                "alter table `discovery` add `device_type` varchar(100);" +
                "alter table `device` add `stack_progress_ports` TEXT DEFAULT '';" +
                "update profiletemplate set status=0 where id=141;"+
                "update profiletemplate set status=0 where id=161;"+
                "update profiletemplate set status=0 where id=81;"+
                "alter table vlanroutingplanner add igmp_querier int(2) ;" +
                "alter table `device` add `index_val` int(100) ;" +
                "alter table `siteprofile` add `vlan_type`  int(10) DEFAULT 0;" +
                "alter table `siteprofile` add `control_vlan_id`  int(10) DEFAULT 0;" +
                "alter table `siteprofile` add `audio_vlan_id`  int(10) DEFAULT 0;"+
                "INSERT INTO `profiletemplate` VALUES (171, 'Sonos', 'Sonos', 'Sonos', 'To connect the Sonos smart home sound system.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (91, 'Bosch Security OMNEO', 'Bosch Security OMNEO', 'Bosch Security OMNEO', 'To connect IP Audio Dante/AES70 OMNEO systems from Bosch Security, RTS, Telex, Electro-Voice, Dynacord & etc.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "update profiletemplate set status=1 where id=91;" +
                "update discovery set base_mac=mac_address where base_mac is null or base_mac='';"+
                "update device set base_mac=mac_address where base_mac is null or base_mac='';" +
                 "ALTER TABLE guidedevice MODIFY COLUMN system_name  varchar(300) ;" +
                "ALTER TABLE device MODIFY COLUMN system_name  varchar(300) ;" +
                "ALTER TABLE discovery MODIFY COLUMN system_name  varchar(300) ;" +

                "CREATE TABLE IF NOT EXISTS `vlanroutingplanner`  (\n" +
                "`id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                "`site_id` int(11) NOT NULL COMMENT 'site id',\n" +
                "`site_profile_id` int(11) NOT NULL COMMENT 'site profile id',\n" +
                "`serial` varchar(100) NOT NULL,\n" +
                "`system_name` varchar(100) DEFAULT NULL ,\n" +
                "`switch_model` varchar(100) NOT NULL ,\n" +
                "`core_switch` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1true',\n" +
                "`enable_routing` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1true',\n" +
                "`dhcp_server` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1true',\n" +
                "`igmp_querier` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1 true',\n" +
                "PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +
                "alter table vlanroutingplanner add igmp_querier int(2) ;"+
                "alter table `vlanroutingplanner` add `control_vlan_enable_routing` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1 true';" +
                "alter table `vlanroutingplanner` add `audio_vlan_enable_routing` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1 true';"+
                "alter table `vlanroutingplanner` add `vlans` TEXT DEFAULT '' COMMENT 'JSON data to store VLAN ID and State';" +
                "CREATE TABLE  IF NOT EXISTS `stacking`  (\n" +
                "     `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                "     `master` varchar(100) NOT NULL COMMENT 'master serial',\n" +
                "     `unit` int(2) NOT NULL COMMENT '',\n" +
                "     `sn` varchar(100)  NOT NULL COMMENT 'member serial',\n" +
                "     `model` varchar(100)  NOT NULL COMMENT 'member model',\n" +
                "     `fw_ver` varchar(100)  NOT NULL COMMENT 'member fwVer',\n" +
                "     `boot_ver` varchar(100)  NOT NULL COMMENT 'member bootVer',\n" +
                "     `up_time` varchar(100)  NOT NULL COMMENT 'member upTime',\n" +
                "     `management` int(2)  NOT NULL COMMENT '0 no, 1 yes',\n" +
                "      PRIMARY KEY (`id`) USING BTREE\n" +
                ") ;"+

                "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio can be sent and received using another VLAN tag in another profile simultaneously. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, LibAV, Visionary, Wyrestorm, Extron NAV, Dante AV, SDVoE & etc.'   where profile_category='Video';\n" +
                "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio AES67 supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, LibAV, Visionary, Wyrestorm, Extron NAV, Dante AV, SDVoE & etc.'   where profile_category='Video with AES67 audio';\n" +
                "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio Dante supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, LibAV, Visionary, Wyrestorm, Extron NAV, Vaddio EasyIP, Dante AV, SDVoE & etc.'   where profile_category='Video with Dante audio';\n" +
                "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio Q-SYS supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, LibAV, Visionary, Wyrestorm, Extron NAV, Dante AV, SDVoE & etc.'   where profile_category='Video with Q-SYS audio';" +
                "alter table `site` add `auto_trunk` int(10) DEFAULT -1;" +
                "alter table `site` add `auto_lag_switch` int(10) DEFAULT -1;" +
                "alter table `site` add `auto_lag_mode` int(10) DEFAULT 0;" +
                "alter table `site` add `topology_view` int(10) DEFAULT 0;" +
                "alter table `site` add `topology_show_client` int(10) DEFAULT 0;"+
                "alter table `neighbor` add `vlan_id` int(10) DEFAULT 0;"+
                "alter table `neighbor` add `in_bit_rate` int(10) DEFAULT 0;"+
                "alter table `neighbor` add `out_bit_rate` int(10) DEFAULT 0;"+
                "alter table `neighbor` add `unit` int(10) DEFAULT 0;"+
                "alter table `neighbor` add `slot` int(10) DEFAULT 0;"+
                "alter table `neighbor` add `port` int(10) DEFAULT 0;"+
                "alter table `neighbor` add `port_str` varchar(20) DEFAULT '///';"+
                "alter table `neighbor` MODIFY COLUMN `in_bit_rate` varchar(20) DEFAULT '0';"+
                "alter table `neighbor` MODIFY COLUMN `out_bit_rate`  varchar(20) DEFAULT '0';"+
                "INSERT INTO `profiletemplate` VALUES (301, 'Waves Soundgrid', 'Waves Soundgrid', 'Waves Soundgrid', 'To connect SoundGrid-enabled devices - I/Os, servers, and computers running SoundGrid host applications or driver.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "CREATE TABLE  IF NOT EXISTS `siteneighbor`  (\n" +
                "                                            `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                "                                            `port_id` int(8) NOT NULL,\n" +
                "                                            `host_name` varchar(200)  DEFAULT NULL,\n" +
                "                                            `host_ip_address` varchar(100)  DEFAULT NULL,\n" +
                "                                            `host_mac_address` varchar(100)  DEFAULT NULL,\n" +
                "                                            `remote_port_id` varchar(100)  DEFAULT NULL,\n" +
                "                                            `client_type` int(2) NOT NULL DEFAULT 0 COMMENT '0 normal  1 switch',\n" +
                "                                            `client_serial` varchar(100)  DEFAULT NULL COMMENT 'if  switch\uff0cstore switch  serial',\n" +
                "                                            `serial` varchar(100)  NOT NULL COMMENT 'which switch for the neighbor',\n" +
                "                                            `connection_type` int(2) NOT NULL DEFAULT 0 COMMENT '0 wired[default],1 LACP 2,powiderd connection',\n" +
                "                                            `source`  varchar(100) COMMENT 'lldp or  arp',\n" +
                "                                            `status`  int(2) COMMENT '',\n" +
                "                                            `vlan_id` int(10) DEFAULT 0,\n" +
                "                                            `in_bit_rate` varchar(20) DEFAULT '0',\n" +
                "                                            `out_bit_rate`  varchar(20) DEFAULT '0',\n" +
                "                                            `unit` int(10) DEFAULT 0,\n" +
                "                                            `slot` int(10) DEFAULT 0,\n" +
                "                                            `port` int(10) DEFAULT 0,\n" +
                "                                             PRIMARY KEY (`id`) USING BTREE\n" +
                ") ;"+
                "alter table `siteneighbor` add `port_str` varchar(20) DEFAULT '///';"+
                "alter table `siteneighbor` add `model` varchar(20) DEFAULT '///';"+
                "alter table `neighbor` add `model` varchar(20) DEFAULT '///';"+
                "alter table `siteneighbor` add `fw_version` varchar(20) DEFAULT '///';"+
                "alter table `neighbor` add `fw_version` varchar(20) DEFAULT '///';"+
                "alter table `siteneighbor` add `device_Type` varchar(20) DEFAULT '///';"+
                "alter table `neighbor` add `device_Type` varchar(20) DEFAULT '///';"+
                "alter table `siteneighbor` add `ext_Serial` varchar(20) DEFAULT '///';"+
                "alter table neighbor add `capabilities` int(2) NOT NULL DEFAULT 1;"+
                "alter table `siteneighbor` add `capabilities` int(2) NOT NULL DEFAULT 1;"+
                "alter table `neighbor` add `ext_Serial` varchar(20) DEFAULT '///';"+
                "alter table `neighbor` add `batch_num` varchar(40) DEFAULT '';"+
                "alter table `siteneighbor` add `batch_num` varchar(40) DEFAULT '';"+
                "alter table `device` add `all_mac` varchar(200);"+
                "update `site`  set   auto_lag_mode =0 where auto_lag_mode=-1;" +
                "CREATE TABLE expecting_querier  (\n" +
                "  `vlanid` int(10) NOT NULL,\n" +
                "  `serial` varchar(255),\n" +
                "  `site_id` int(10) NOT NULL\n" +
                ");" +
                "CREATE TABLE dhcp_address_reservation  (\n" +
                "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                "  `vlanid` int(10) NOT NULL,\n" +
                "  `site_id` int(10) NOT NULL,\n" +
                "  `host` varchar(255) NOT NULL,\n" +
                "  `mac_address` varchar(255) NOT NULL,\n" +
                "  `ip_address` varchar(255) NOT NULL,\n" +
                "   PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +
                "CREATE TABLE vlan_routing_config  (\n" +
                "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                "  `site_id` int(10) NOT NULL,\n" +
                "  `source_vlan` int(10) NOT NULL,\n" +
                "  `destination_vlan`  int(10) NOT NULL,\n" +
                "   PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +
                "CREATE TABLE IF NOT EXISTS `config_management`  (\n" +
                "   `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                "   `site_id` int(11) NOT NULL COMMENT 'site id',\n" +
                "   `name` varchar(16) NOT NULL COMMENT 'ConfigManagement backup entry name',\n" +
                "   `description` varchar(32) NOT NULL COMMENT 'ConfigManagement backup entry description',\n" +
                "   `create_time` bigint(20) NOT NULL COMMENT 'create time (time stamp)',\n" +
                "   `last_updated` bigint(20) NOT NULL COMMENT 'last updated time (time stamp)',\n" +
                "   `last_restored` bigint(20) NOT NULL COMMENT 'last restored time (time stamp)',\n" +
                "    PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +

                "CREATE TABLE IF NOT EXISTS `config_management_device`  (\n" +
                "   `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                "   `site_id` int(11) NOT NULL COMMENT 'site id',\n" +
                "   `config_management_name` varchar(16) NOT NULL COMMENT 'ConfigManagement backup entry name',\n" +
                "   `serial` varchar(100) NOT NULL COMMENT 'device serial number',\n" +
                "   `device_name` varchar(100) NOT NULL COMMENT 'device name',\n" +
                "   `file_path` varchar(255) NOT NULL COMMENT 'ConfigManagement backup entry device filePath',\n" +
                "   `checksum` varchar(255) NOT NULL COMMENT 'ConfigManagement backup entry device checksum',\n" +
                "    PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +
                "CREATE TABLE IF NOT EXISTS `restore_report`  (\n" +
                "   `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                "   `site_id` int(11) NOT NULL COMMENT 'site id',\n" +
                "   `config_management_name` varchar(16) NOT NULL COMMENT 'ConfigManagement backup entry name',\n" +
                "   `serial` varchar(100) NOT NULL COMMENT 'device serial number',\n" +
                "   `status` varchar(100) NOT NULL COMMENT 'restore status',\n" +
                "   `status_code` int(11) NOT NULL COMMENT 'restore status code',\n" +
                "   `last_restored` bigint(20) NOT NULL COMMENT 'last restored time (time stamp)',\n" +
                "   PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +
                "CREATE TABLE IF NOT EXISTS `link_port_monitor`  (\n" +
                "   `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                "   `site_id` int(11) NOT NULL COMMENT 'site id',\n" +
                "   `device_name` varchar(100) NOT NULL COMMENT 'device name',\n" +
                "   `device_model` varchar(100) DEFAULT '' COMMENT 'device model',\n" +
                "   `serial` varchar(100) NOT NULL COMMENT 'device serial number',\n" +
                "   `port_name` varchar(100) NOT NULL COMMENT 'device port name',\n" +
                "   `port_id` int(11) NOT NULL COMMENT 'port id',\n" +
                "   `root_port_num` INT DEFAULT 0 COMMENT 'root port number (id) of master-interface (-1 means missing rootPortNum)',\n" +
                "   `tx_bitrate` DOUBLE PRECISION DEFAULT NULL COMMENT 'txBitrate value',\n" +
                "   `tx_bw_util` int(11) DEFAULT 0 COMMENT 'txBwUtil percentage',\n" +
                "   `tx_errors` bigint(20) DEFAULT 0 COMMENT 'txErrors count',\n" +
                "   `tx_dropped_packets` bigint(20) DEFAULT 0 COMMENT 'txDroppedPackets count',\n" +
                "   `rx_bitrate` DOUBLE PRECISION DEFAULT NULL COMMENT 'rxBitrate value',\n" +
                "   `rx_bw_util` int(11) DEFAULT 0 COMMENT 'rxBwUtil percentage',\n" +
                "   `rx_errors` bigint(20) DEFAULT 0 COMMENT 'rxErrors count',\n" +
                "   `rx_dropped_packets` bigint(20) DEFAULT 0 COMMENT 'rxDroppedPackets count',\n" +
                "   `is_error_occurred` int(2) DEFAULT 0 COMMENT 'true = 1, false 0',\n" +
                "   PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +

                "ALTER TABLE `link_port_monitor` ADD COLUMN IF NOT EXISTS `device_model` VARCHAR(100) DEFAULT '' COMMENT 'device model';" +
                "ALTER TABLE `link_port_monitor` ADD COLUMN IF NOT EXISTS `root_port_num` INT DEFAULT 0 COMMENT 'root port number (id) of master-interface';" +
                "CREATE TABLE IF NOT EXISTS `mlag`  (\n" +
                "   `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                "   `site_id` int(11) NOT NULL COMMENT 'site id',\n" +
                "   `domain_id` int(11) NOT NULL COMMENT 'domain id',\n" +
                "   `dev1_serial` varchar(100) NOT NULL COMMENT 'device1 serial number',\n" +
                "   `dev2_serial` varchar(100) NOT NULL COMMENT 'device2 serial number',\n" +
                "   `dev1_peer_link_list` varchar(100) NOT NULL COMMENT 'MLAG Peer Link List for this device',\n" +
                "   `dev2_peer_link_list` varchar(100) NOT NULL COMMENT 'MLAG Peer Link List for this device',\n" +
                "   `mlag_type` int(2) NOT NULL COMMENT 'singleTierMlag = 1, doubleTierMlag = 2',\n" +
                "   `secondary_serial` varchar(100) NOT NULL COMMENT 'device serial to be hidden',\n" +
                "   PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +
                SUPPORT_FOR_MULTIPLE_ROUTER +
                db_update_v13 + db_update_v15 + db_update_SSID_MPSK + db_init_radius
                + db_init_mesh + db_init_wifiSettings + db_init_ap_location + db_init_okc_roaming
                + db_update_v20 + SET_DEFAULT_FOR_DEVICE_TYPE + db_update_v22 + db_update_v21;
        // statements are run one by one; failures (e.g. already applied changes) are only logged
        String[] split = dbupdate.split(";");
        // String.split(";") cuts the text at every semicolon and drops trailing empty pieces, so
        // no statement may contain a semicolon inside a quoted literal or a column comment; one
        // there would split the statement into two broken halves. Newlines after a semicolon end
        // up at the start of the next piece, where the database ignores them as whitespace.
        for (String sql : split) {
            // The try sits inside the loop, so a failing statement, such as an ALTER adding a
            // column that already exists, is logged and the next one still runs. Statements that
            // depend on a failed one then fail too and are logged the same way.
            try {
                // Skips leftovers of the split that are too short to be SQL. For example, text
                // ending in ");\n" leaves a final piece of just a newline, and a piece of "\n\n"
                // between two semicolons has length 2; both are dropped instead of being sent to
                // the database.
                if (sql != null && sql.length() > 4) {
                    dbContext.exe(sql);
                }
            } catch (Exception e) {
                // Failures are logged at info level with the database message only. Nothing is
                // rethrown, so this method returns normally even when every statement fails.
                LOG.info("db conn init fail {}", e.getLocalizedMessage());
            }
        }
        // Runs after the whole script, so upgrade_task_detail and its psd column exist by the time
        // it reads them. It is reached only on the upgrade path; a freshly created database skips
        // it.
        cleanPsd();
    }

    // re-encrypts stored upgrade passwords that cannot be decrypted with the current key
    private static void cleanPsd() {
        // A SQLException from reading the table is printed and swallowed, so a failure here never
        // stops startup.
        try {
            // Reads every row through the shared db1 rather than a parameter, mapping each row
            // into an UpgradeTaskDetail whose psd holds the stored password text.
            List<UpgradeTaskDetail> upgrade_task_detail =
                    db1.table("upgrade_task_detail").selectList("*", UpgradeTaskDetail.class);
            // Guards against a null result list, in which case there is nothing to check.
            if (upgrade_task_detail != null) {
                for (UpgradeTaskDetail upgradeTaskDetail : upgrade_task_detail) {
                    // The key is Constants.getVerionUiMd5(), which is not the getVerionMd5() key
                    // that build uses for the database password.
                    String p = SymmetricEncoder.AESDncode(Constants.getVerionUiMd5(),upgradeTaskDetail.getPsd());
                    // An empty decryption result marks the stored value as not readable with the
                    // current key. Rows that decrypt to a non-empty string are left alone.
                    if (StringUtil.isEmpty(p)) {
                        try {
                            // Encrypts the stored text exactly as it is and writes it back to the
                            // same id. A row holding a raw value such as pw is therefore replaced
                            // by AESEncode(key, pw), and on the next start it decrypts to a
                            // non-empty string and is skipped. The empty inner catch drops a
                            // failed update for one row so that the remaining rows are still
                            // processed.
                            db1.table("upgrade_task_detail").set("psd", SymmetricEncoder.AESEncode(Constants.getVerionUiMd5(),upgradeTaskDetail.getPsd()))
                                    .whereEq("id", upgradeTaskDetail.getId()).update();
                        } catch (Exception e) {
                        }
                    }

                }
            }
        } catch (SQLException throwables) {
            // Only the outer SQLException reaches this print; failures of single rows were already
            // swallowed above.
            throwables.printStackTrace();
        }
    }

    /**
     * Chooses between creating the schema and upgrading it by probing for existing tables, then
     * logs completion. Any exception from the probe selects full creation. Failures inside the
     * upgrade are handled separately, so a broken upgrade never falls through into re-creation.
     */
    private static void init(DbContext dbContext) {

        // Any exception in this try, including a NullPointerException when build returned null,
        // leads to the creation branch below.
        try {
            // Fails when the account table does not exist, which marks a database that was never
            // initialised.
            dbContext.exe("select 1 from account");
            // Also requires the site table to be queryable. The returned row is not used; only the
            // absence of an exception matters here.
            Site site = dbContext.table("site").selectItem("*", Site.class);
            // Reaching this line means both probes succeeded.
            LOG.info("check db inited true,no need init");
            // dbupdate gets its own try, so an exception escaping it is logged here and cannot
            // trigger the creation branch on an existing database.
            try {
                dbupdate(dbContext);

            } catch (Exception e) {
                // Logs the failure and continues; "init table done" is still logged afterwards.
                LOG.info("db conn init fail {}", e.getLocalizedMessage());
            }

        } catch (Exception e) {
            // Logged with the probe's error message. For a new file this is typically the missing
            // account table; with a null context every statement below fails as well and is
            // logged.
            LOG.info("check db inited false,need init {}", e.getLocalizedMessage());



            // Replaced by the full script just below; only the concatenated text is used.
            String initsql = "";



            // Full creation script. The account table is created first, and the admin row is
            // inserted with exactly 7 positional values, matching its 7 columns, before the ALTERs
            // add email, phone and the other columns. Base tables come before their ALTERs, and
            // the 13-value profiletemplate INSERTs come before db_update_v20 widens the table. The
            // versioned blocks then follow in the same order as in dbupdate, using the init
            // variants of v13 and v15.
            initsql = createPortMonitoringTable +
                    TEMP_DEVICE_FOR_PASSWORD +
                    LAN_SELECTION +
                    SELECTED_LAN +
                    SITE_USERS_DETAILS +
                    "CREATE TABLE IF NOT EXISTS   `account`  (\n" +
                "                            `id` int(11) NOT NULL AUTO_INCREMENT ,\n" +
                "`user_name` varchar(255) NOT NULL ,\n" +
                "`password` varchar(255) NOT NULL ,\n" +
                "`create_time` bigint(20) DEFAULT NULL ,\n" +
                "`privilege` int(2) NOT NULL DEFAULT 0 ,\n" +
                "`valid` int(2) NOT NULL DEFAULT 1 ,\n" +
                "`onboarding` int(2) NOT NULL ,\n" +
                "PRIMARY KEY (`id`) USING BTREE\n" +
                ") ;\n" +
                "INSERT INTO `account` VALUES (1, 'admin', '', 0, 0, 0, 0);\n" +
                "ALTER TABLE `account` ADD COLUMN IF NOT EXISTS `email_address` VARCHAR(50) NOT NULL DEFAULT '';" +
                "ALTER TABLE `account` ADD COLUMN IF NOT EXISTS `phone_number` VARCHAR(30) NOT NULL DEFAULT '';" +
                "ALTER TABLE `account` ADD COLUMN IF NOT EXISTS `is_current_user` BOOLEAN NOT NULL DEFAULT false COMMENT 'This refers to the current user logged-in';" +
                ALTER_ACCOUNT_ADD_TOPOLOGY_PREFERENCE +
                "ALTER TABLE `account` ADD CONSTRAINT `unique_user_name` UNIQUE(`user_name`);" +
                "UPDATE `account` SET `privilege`=0 WHERE `user_name`='admin' AND `privilege`=-1;" +
                "CREATE TABLE IF NOT EXISTS `user_site_mapper` (\n" +
                "   `id` BIGINT(20) NOT NULL AUTO_INCREMENT,\n" +
                "   `user_id` INT(11) NOT NULL COMMENT 'foreign key from user table, INT(11) used similar to account entity id',\n" +
                "   `site_id` INT(11) NOT NULL COMMENT 'foreign key from site table, INT(11) used similar to site entity id',\n" +
                "   `privilege` INT(2) NOT NULL COMMENT 'privilege of user per site',\n" +
                "   `is_default` BOOLEAN NOT NULL DEFAULT false COMMENT 'if the site is default for the user',\n" +
                "   `is_site_locked` BOOLEAN NOT NULL DEFAULT false COMMENT 'is site locked for user per site',\n" +
                "    PRIMARY KEY (`id`) USING BTREE,\n" +
                "    CONSTRAINT user_site_mapper_id UNIQUE(user_id, site_id)\n" +
                ");" +
                  "CREATE TABLE IF NOT EXISTS `pr_data` (\n" +
                  "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                  "     `user` VARCHAR(255) NOT NULL,\n" +
                  "     `data` VARCHAR(255) NOT NULL,\n" +
                  "     `date` DATE NOT NULL,\n" +
                  "     PRIMARY KEY (`id`) USING BTREE\n" +
                  ");" +

                "CREATE TABLE IF NOT EXISTS  `device`  (\n" +
                "                           `serial` varchar(100) NOT NULL,\n" +
                "                           `switch_model` varchar(100) NOT NULL ,\n" +
                "`system_name` varchar(300) DEFAULT NULL ,\n" +
                "`mac_address` varchar(100) DEFAULT NULL ,\n" +
                "`base_mac` varchar(100) DEFAULT NULL ,\n" +
                "`ip_address` varchar(100) DEFAULT NULL ,\n" +
                        "`index_val` int(100) NOT NULL DEFAULT 0 ,\n" +
                        "`fw_version` varchar(100) DEFAULT NULL ,\n" +
                "`status` int(100) NOT NULL DEFAULT 0 ,\n" +
                "`site_id` int(11) DEFAULT NULL ,\n" +
                "`token` varchar(200) DEFAULT NULL ,\n" +
                "`update_available` int(11) NOT NULL DEFAULT 0 ,\n" +
                "`failed_login` int(11) NOT NULL DEFAULT 1 ,\n" +
                "`temp_warning` int(2) NOT NULL DEFAULT 0 ,\n" +
                "`stacking` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1true',\n" +
                "`ext` text  COMMENT 'stacking ext  ( json string)',"+
                        "`avui_version` varchar(100)  COMMENT '',"+
                        "PRIMARY KEY (`serial`) USING BTREE\n"+
                ");\n" +
                        "ALTER TABLE `device` ADD COLUMN IF NOT EXISTS `config_warning` INT(2) NOT NULL DEFAULT 0;" +
                "ALTER TABLE `device` ADD COLUMN IF NOT EXISTS `onboarded_status` INT(2) DEFAULT 1 COMMENT 'onboarded status 0 false 1 true';" +
                "ALTER TABLE `device` ADD COLUMN IF NOT EXISTS `last_sync_provision_updated` VARCHAR(50) DEFAULT '' COMMENT 'last sync timestamp';" +
                SITE_USER_TOKENS_ENTITY +
                "CREATE TABLE IF NOT EXISTS link_monitoring_thresold (\n" +
                "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                "  `site_id` int(10) NOT NULL,\n" +
                "  `max_bandwidth` bigint(20) NOT NULL,\n" +
                "  `max_packet` bigint(20) NOT NULL,\n" +
                "  `max_physical` bigint(20) NOT NULL,\n" +
                "   PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +
                "CREATE TABLE thresold_crossed_ports (\n" +
                "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                "  `site_id` int(10) NOT NULL,\n" +
                "  `serial` varchar(200) NOT NULL,\n" +
                "  `in_drop_pkts` varchar(200) NOT NULL,\n" +
                "  `out_drop_pkts` varchar(200) NOT NULL,\n" +
                "  `in_drop_pkts_crossed` int(1) DEFAULT 0,\n" +
                "  `out_drop_pkts_crossed` int(1) DEFAULT 0,\n" +
                "  `rx_error` varchar(200) NOT NULL,\n" +
                "  `tx_error` varchar(200) NOT NULL,\n" +
                "  `rx_error_crossed` int(1) DEFAULT 0,\n" +
                "  `tx_error_crossed` int(1) DEFAULT 0,\n" +
                "  `rx_bw_util` varchar(200) NOT NULL,\n" +
                "  `tx_bw_util` varchar(200) NOT NULL,\n" +
                "  `rx_bw_util_crossed` int(1) DEFAULT 0,\n" +
                "  `tx_bw_util_crossed` int(1) DEFAULT 0,\n" +
                "  `threshold_crossed` int(1) DEFAULT 0,\n" +
                "  `port` int(10) NOT NULL,\n" +
                "  `port_usp` varchar(200) NOT NULL,\n" +
                "  `vlans` TEXT  DEFAULT '',\n" +
                "   PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +
                "CREATE TABLE IF NOT EXISTS  `guidedevice`  (\n" +
                "                                          `serial` varchar(100) NOT NULL,\n" +
                "                                          `switch_model` varchar(100) NOT NULL ,\n" +
                "                                          `system_name` varchar(300) DEFAULT NULL ,\n" +
                "                                          `mac_address` varchar(100) DEFAULT NULL ,\n" +
                "                                          `ip_address` varchar(100) DEFAULT NULL ,\n" +
                "                                          `fw_version` varchar(100) DEFAULT NULL ,\n" +
                "                                          `need_upgrade` int(2) default 0,\n" +
                "                                          `need_input_psd` int(2) default 0,\n" +
                "                                          `password` varchar(100) default NULL,\n" +
                "                                          `default_password` int(2) default 0,\n" +
                "                                          `site_password` int(2) default 0,\n" +
                "                                          `av_version` varchar(100) ,\n" +
                "                                          PRIMARY KEY (`serial`) USING BTREE\n" +
                ");" +
                "CREATE TABLE IF NOT EXISTS   `discovery`  (\n" +
                "                              `serial` varchar(20) NOT NULL ,\n" +
                "`system_name` varchar(300) DEFAULT NULL ,\n" +
                "`switch_model` varchar(100) DEFAULT NULL ,\n" +
                "`mac_address` varchar(17) DEFAULT NULL ,\n" +
                "`base_mac` varchar(17) DEFAULT NULL ,\n" +
                "`ip_address` varchar(16) DEFAULT NULL ,\n" +
                "`fw_version` varchar(20) DEFAULT NULL ,\n" +
                "`create_time` bigint(20) DEFAULT NULL ,\n" +
                "`update_time` bigint(20) DEFAULT NULL ,\n" +
                "`stacking` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1true',\n" +
                "`from` varchar(10)  COMMENT 'ssdp bonjour',\n" +
                "`avui_version` varchar(100)  COMMENT 'avuiversion',\n" +
                "`status` int(2) NOT NULL DEFAULT 0 COMMENT '0 normal 1 upgrading  2 upgrade done',\n" +
                "PRIMARY KEY (`serial`) USING BTREE\n"+
                ");\n" +
                "CREATE TABLE IF NOT EXISTS   `site`  (\n" +
                "                         `id` int(11) NOT NULL AUTO_INCREMENT ,\n" +
                "`site_name` varchar(100) NOT NULL ,\n" +
                "`site_desc` varchar(140) DEFAULT NULL ,\n" +
                "`site_password` varchar(128) DEFAULT NULL ,\n" +
                "`is_default` int(2) NOT NULL DEFAULT 0 COMMENT 'is default ,0 no  1 yes ',\n" +
                "`network_type` int(2) COMMENT 'type ,  1 dynamic  2   static 3 static and dhcp'," +
                        "`ip_address` varchar(100) ," +
                        "`ip_start` varchar(100)," +
                        "`ip_end` varchar(100)," +
                        "`network_interface` varchar(100)," +
                        "`networkmask` varchar(10)," +
                        "PRIMARY KEY (`id`) USING BTREE,\n" +
                "UNIQUE INDEX `site_name_uk`(`site_name`) USING BTREE\n" +
                ") ;\n" +
                "\n" +
                "ALTER TABLE `site` ADD COLUMN IF NOT EXISTS `site_guest_password` varchar(100) NOT NULL DEFAULT '';" +
                "ALTER TABLE `site` ADD COLUMN IF NOT EXISTS `guest_pass_hint` varchar(100) NOT NULL DEFAULT '';" +
                "ALTER TABLE `site` ADD COLUMN IF NOT EXISTS `site_password_hint` varchar(100) NOT NULL DEFAULT '';" +
                "ALTER TABLE `site` ADD COLUMN IF NOT EXISTS `is_site_locked` BOOLEAN NOT NULL DEFAULT false;" +
                "ALTER TABLE `site` ADD COLUMN IF NOT EXISTS `topology_preference` varchar(100) NOT NULL DEFAULT '';" +
                "CREATE TABLE IF NOT EXISTS  `profiletemplate`  (\n" +
                "                                                   `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                "                                                   `profile_category` varchar(255)  DEFAULT NULL,\n" +
                "                                                   `profile_alias` varchar(255)  DEFAULT NULL,\n" +
                "                                                   `profile_type` varchar(255)  NOT NULL COMMENT 'profile name',\n" +
                "                                                   `profile_desc` text DEFAULT NULL COMMENT 'profile description',\n" +
                "                                                   `profile_content` text  NOT NULL COMMENT 'profile content  ( json string)',\n" +
                "                                                   `is_share` int(2) NOT NULL DEFAULT 0 COMMENT 'is share,0 share,1 private,The shared template cannot be modify',\n" +
                "                                                   `site_id` int(11) DEFAULT NULL COMMENT 'null or siteid,if is_share=1, should not be null',\n" +
                "                                                   `status` int(2) DEFAULT 0 COMMENT '0 enable  1 disable',\n" +
                "                                                   `default_name`  varchar(100) ,\n" +
                "                                                   `default_color`  varchar(100),\n" +
                "                                                   `default_color_canbe_modify` int(2)  ,\n" +
                "                                                   `default_name_canbe_modify` int(2) ,\n" +
                "                                                   PRIMARY KEY (`id`) USING BTREE\n" +
                ") ;\n" +
                "\n" +
                "INSERT INTO `profiletemplate` VALUES (21, 'Audio AES67', 'Audio AES67', 'Audio AES67', 'To connect IP Audio AES67 devices and their controller', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (41, 'Audio Dante', 'Audio Dante', 'Audio Dante', 'To connect IP Audio Dante devices and their controller', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (61, 'Audio Q-SYS', 'Audio Q-SYS', 'Audio Q-SYS', 'To connect IP Audio Q-SYS devices and their controller', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (81, 'Audio Video AVB', 'Audio Video AVB', 'Audio Video AVB', 'To connect IP Audio Video AVB devices and their controller.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (91, 'Bosch Security OMNEO', 'Bosch Security OMNEO', 'Bosch Security OMNEO', 'To connect IP Audio Dante/AES70 OMNEO systems from Bosch Security, RTS, Telex, Electro-Voice, Dynacord & etc.', '', 0, NULL,1,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (101, 'Data', 'Data', 'Data', 'To connect PCs and other Control network devices.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (121, 'Lighting', 'Lighting', 'Lighting', 'To connect sACN, Art-Net, and MANet lighting devices.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (141, 'Shure Converged Audio and Control Network', 'Shure Converged Audio and Control Network', 'Shure Converged Audio and Control Network', 'To connect Shure devices requiring audio and control traffic on a single VLAN. Compatible with Dante, AES67, QSYS, and Biamp Dante devices.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (161, 'Shure Split Audio and Control Network', 'Shure Split Audio and Control Network', 'Shure Split Audio and Control Network', 'To connect Shure devices requiring separation of audio and control traffic into different VLANs. Compatible with Dante, AES67, QSYS, and Biamp Dante devices.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (171, 'Sonos', 'Sonos', 'Sonos', 'To connect the Sonos smart home sound system.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (181, 'Video', 'Video', 'Video', 'To connect IP Video devices and their controller. Audio can be sent and received using another VLAN tag in another profile simultaneously. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, LibAV, Visionary, Wyrestorm, Extron NAV, Dante Video, SDVoE & etc.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (201, 'Video NDI4', 'Video NDI4', 'Video NDI4', 'To connect NDI Version 4 (mTCP) video devices and cameras.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (221, 'Video NDI5 with Dante,Q-Sys or AES67 audio', 'Video NDI5 with Dante,Q-Sys or AES67 audio', 'Video NDI5 with Dante,Q-Sys or AES67 audio', 'To connect NDI Version 5 (RUDP) video devices and cameras. Audio Dante, Q-SYS or AES67 is supported at the same time in the same VLAN.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (241, 'Video with AES67 audio', 'Video with AES67 audio', 'Video with AES67 audio', 'To connect IP Video devices and their controller. Audio AES67 supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, LibAV, Visionary, Wyrestorm, Extron NAV, Dante Video, SDVoE & etc.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (261, 'Video with Dante audio', 'Video with Dante audio', 'Video with Dante audio', 'To connect IP Video devices and their controller. Audio Dante supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, LibAV, Visionary, Wyrestorm, Extron NAV, Dante Video, SDVoE & etc.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "INSERT INTO `profiletemplate` VALUES (281, 'Video with Q-SYS audio', 'Video with Q-SYS audio', 'Video with Q-SYS audio', 'To connect IP Video devices and their controller. Audio Q-SYS supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, LibAV, Visionary, Wyrestorm, Extron NAV, Dante Video, SDVoE & etc.', '', 0, NULL,0,'','#fff',1,1);\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `siteprofile`  (\n" +
                "  `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                "  `site_id` int(11) NOT NULL COMMENT 'site id',\n" +
                "  `profile_template_id` int(11) NOT NULL COMMENT 'templateid',\n" +
                "  `profile_name` varchar(255)  NOT NULL COMMENT 'custom name',\n" +
                        "  `vlan_type` int(10)  NOT NULL DEFAULT 0 COMMENT 'vlantype 1 normal,2 shure',\n" +
                        "  `control_vlan_id` int(10)  NOT NULL DEFAULT 0 COMMENT 'control vlan id',\n" +
                        "  `audio_vlan_id` int(10)  NOT NULL DEFAULT 0 COMMENT 'audio vlan id',\n" +
                        "  `vlan_id` int(10) NOT NULL COMMENT 'vlan id',\n" +
                "  `color` varchar(10)  NOT NULL COMMENT 'color  save as Hex RGB(#FFB6C1)',\n" +
                "  `create_time` bigint(20) NOT NULL COMMENT 'create time (time stamp)\\r',\n" +
                "  `status` int(2) NOT NULL COMMENT '0 created 1 send succsess 2 partial failure ',\n" +
                "  `source` varchar(20)  DEFAULT '' COMMENT 'null/empty string,create by avcontroller,else sync from device',\n" +
                        "  PRIMARY KEY (`id`) USING BTREE\n" +
                ");\n" +
                "CREATE TABLE  IF NOT EXISTS`siteprofilesendtask`  (\n" +
                "                                                      `id` int(11) NOT NULL AUTO_INCREMENT,\n" +
                "                                                      `site_profile_id` int(11) NOT NULL COMMENT 'site profile id',\n" +
                "                                                      `send_result` int(10) DEFAULT NULL COMMENT '0,send success,else errorcode',\n" +
                "                                                      `serial` varchar(255)  NOT NULL COMMENT 'device serial number',\n" +
                "                                                      `send_time` bigint(20) NOT NULL COMMENT 'send time',\n" +
                "                                                      `cost_time` int(10) DEFAULT NULL COMMENT 'cost time',\n" +
                "                                                      PRIMARY KEY (`id`) USING BTREE\n" +
                ");\n" +
                "CREATE TABLE  IF NOT EXISTS `neighbor`  (\n" +
                "                                            `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                "                                            `port_id` int(8) NOT NULL,\n" +
                "                                            `host_name` varchar(200)  DEFAULT NULL,\n" +
                "                                            `host_ip_address` varchar(100)  DEFAULT NULL,\n" +
                "                                            `host_mac_address` varchar(100)  DEFAULT NULL,\n" +
                "                                            `remote_port_id` varchar(100)  DEFAULT NULL,\n" +
                "                                            `client_type` int(2) NOT NULL DEFAULT 0 COMMENT '0 normal  1 switch',\n" +
                "                                            `client_serial` varchar(100)  DEFAULT NULL COMMENT ' switch serial',\n" +
                "                                            `serial` varchar(100)  NOT NULL COMMENT 'neighbor',\n" +
                "                                            `connection_type` int(2) NOT NULL DEFAULT 0 COMMENT '0 wired[default],1 LACP 2,powiderd connection',\n" +
                "                                            `source`  varchar(100) COMMENT 'lldp or  arp',\n" +
                "                                            `status`  int(2) COMMENT '',\n" +
                "                                            PRIMARY KEY (`id`) USING BTREE\n" +
                ") ;" +
                        "CREATE TABLE  IF NOT EXISTS `stacking`  (\n" +
                        "     `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                        "     `master` varchar(100) NOT NULL COMMENT 'master serial',\n" +
                        "     `unit` int(2) NOT NULL COMMENT '',\n" +
                        "     `sn` varchar(100)  NOT NULL COMMENT 'member serial',\n" +
                        "     `model` varchar(100)  NOT NULL COMMENT 'member model',\n" +
                        "     `fw_ver` varchar(100)  NOT NULL COMMENT 'member fwVer',\n" +
                        "     `boot_ver` varchar(100)  NOT NULL COMMENT 'member bootVer',\n" +
                        "     `up_time` varchar(100)  NOT NULL COMMENT 'member upTime',\n" +
                        "     `management` int(2)  NOT NULL COMMENT '0 no, 1 yes',\n" +
                        "      PRIMARY KEY (`id`) USING BTREE\n" +
                        ") ;"+
                "CREATE TABLE IF NOT EXISTS  `connected_clients`  (\n" +
                " `id` bigint(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                " `wlantype` varchar(100) DEFAULT NULL,\n" +
                "  `ip` varchar(100) DEFAULT NULL,\n" +
                "`mac` varchar(100) DEFAULT NULL ,\n" +
                " `hname` varchar(100) DEFAULT NULL ,\n" +
                " `ssid` varchar(100) DEFAULT NULL ,\n" +
                "  `d0s` varchar(100) DEFAULT NULL ,\n" +
                " `mode` varchar(100) DEFAULT NULL ,\n" +
                " `mol` varchar(100) DEFAULT NULL ,\n" +
                " `vlan_id` varchar(10) NOT NULL,\n" +
                        " `username` varchar(100) default NULL ,\n" +
                        "  `site_id` int(10) NOT NULL,\n" +
                        "  `status` int(10) NOT NULL,\n" +
                "   PRIMARY KEY (`id`) USING BTREE\n" +
                ");" +
                "CREATE TABLE IF NOT EXISTS  `static_route`  (\n" +
                " `id` bigint(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                " `route_id` int(10) NOT NULL,\n" +
                " `route_name` varchar(100) DEFAULT NULL,\n" +
                "  `Interface` varchar(100) DEFAULT NULL,\n" +
                "`network` varchar(100) DEFAULT NULL ,\n" +
                " `netmask` varchar(100) DEFAULT NULL ,\n" +
                " `gateway` varchar(100) DEFAULT NULL ,\n" +
                "  `metric` int(10) NOT NULL,\n" +
                " `active` int(10) NOT NULL,\n" +
                " `vlan_id` int(10) NOT NULL,\n" +
                "  `site_id` int(10) NOT NULL,\n" +
                "   PRIMARY KEY (`id`) USING BTREE\n" +
                ");"+
                "alter table `site` add `auto_trunk` int(10) DEFAULT -1;" +
                "alter table `site` add `auto_lag_switch` int(10) DEFAULT -1;" +
                "alter table `site` add `auto_lag_mode` int(10) DEFAULT 0;" +
                "alter table `guidedevice` add `package_version` varchar(100);"+
                "alter table `discovery` add `package_version` varchar(100);"+
                "alter table `device` add `package_version` varchar(100);"+
                        "alter table `device` add `stack_inprogress` int(2) DEFAULT 0;" +
                        "alter table `device` add `stack_progress_devices` TEXT DEFAULT '';" +
                        "alter table `device` add `device_type` varchar(100);" +
                        "alter table `device` add `session_id` varchar(100);" +
                        "alter table `discovery` add `device_type` varchar(100);" +
                        "alter table `device` add `stack_progress_ports` TEXT DEFAULT '';" +
                        "alter table `guidedevice` add `device_type` varchar(100);" +
                        "alter table `site` add `topology_view` int(10) DEFAULT 0;" +
                        "alter table `site` add `topology_show_client` int(10) DEFAULT 0;"+
                        "alter table `neighbor` add `vlan_id` int(10) DEFAULT 0;"+
                        "alter table `neighbor` add `in_bit_rate` int(10) DEFAULT 0;"+
                        "alter table `neighbor` add `out_bit_rate` int(10) DEFAULT 0;"+
                        "alter table `neighbor` add `unit` int(10) DEFAULT 0;"+
                        "alter table `neighbor` add `slot` int(10) DEFAULT 0;"+
                        "alter table `neighbor` add `port` int(10) DEFAULT 0;"+
                        "alter table `neighbor` add `port_str` varchar(20) DEFAULT '///';"+
                        "alter table `neighbor` MODIFY COLUMN `in_bit_rate` varchar(20) DEFAULT '0';"+
                        "alter table `neighbor` MODIFY COLUMN `out_bit_rate`  varchar(20) DEFAULT '0';"+
                        "INSERT INTO `profiletemplate` VALUES (301, 'Waves Soundgrid', 'Waves Soundgrid', 'Waves Soundgrid', 'To connect SoundGrid-enabled devices - I/Os, servers, and computers running SoundGrid host applications or driver.', '', 0, NULL,0,'','#fff',1,1);\n" +
                        "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio can be sent and received using another VLAN tag in another profile simultaneously. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, LibAV, Visionary, Wyrestorm, Extron NAV, Dante AV, SDVoE & etc.'   where profile_category='Video';\n" +
                        "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio AES67 supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, LibAV, Visionary, Wyrestorm, Extron NAV, Dante AV, SDVoE & etc.'   where profile_category='Video with AES67 audio';\n" +
                        "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio Dante supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, LibAV, Visionary, Wyrestorm, Extron NAV, Vaddio EasyIP, Dante AV, SDVoE & etc.'   where profile_category='Video with Dante audio';\n" +
                        "update profiletemplate  set profile_desc='To connect IP Video devices and their controller. Audio Q-SYS supported at the same time in the same VLAN. Supported devices include NVX, AMX, ZeeVee, Aurora, Kramer, Atlona, ATEN, LibAV, Visionary, Wyrestorm, Extron NAV, Dante AV, SDVoE & etc.'   where profile_category='Video with Q-SYS audio';" +
                        "CREATE TABLE IF NOT EXISTS `vlanroutingplanner`  (\n" +
                        "`id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                        "`site_id` int(11) NOT NULL COMMENT 'site id',\n" +
                        "`site_profile_id` int(11) NOT NULL COMMENT 'site profile id',\n" +
                        "`serial` varchar(100) NOT NULL,\n" +
                        "`system_name` varchar(100) DEFAULT NULL ,\n" +
                        "`switch_model` varchar(100) NOT NULL ,\n" +
                        "`core_switch` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1 true',\n" +
                        "`enable_routing` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1 true',\n" +
                        "`dhcp_server` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1 true',\n" +
                        "`igmp_querier` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1 true',\n" +
                        "PRIMARY KEY (`id`) USING BTREE\n" +
                        ");" +
                        "alter table `vlanroutingplanner` add `control_vlan_enable_routing` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1 true';" +
                        "alter table `vlanroutingplanner` add `audio_vlan_enable_routing` int(2) NOT NULL DEFAULT 0 COMMENT '0 false 1 true';" +
                        "alter table `vlanroutingplanner` add `vlans` TEXT DEFAULT '' COMMENT 'JSON data to store VLAN ID and State';" +

                        "CREATE TABLE  IF NOT EXISTS `siteneighbor`  (\n" +
                        "                                            `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                        "                                            `port_id` int(8) NOT NULL,\n" +
                        "                                            `host_name` varchar(200)  DEFAULT NULL,\n" +
                        "                                            `host_ip_address` varchar(100)  DEFAULT NULL,\n" +
                        "                                            `host_mac_address` varchar(100)  DEFAULT NULL,\n" +
                        "                                            `remote_port_id` varchar(100)  DEFAULT NULL,\n" +
                        "                                            `client_type` int(2) NOT NULL DEFAULT 0 COMMENT '0 normal  1 switch',\n" +
                        "                                            `client_serial` varchar(100)  DEFAULT NULL COMMENT '  switch  serial',\n" +
                        "                                            `serial` varchar(100)  NOT NULL COMMENT 'serial',\n" +
                        "                                            `connection_type` int(2) NOT NULL DEFAULT 0 COMMENT '0 wired[default],1 LACP 2,powiderd connection',\n" +
                        "                                            `source`  varchar(100) COMMENT 'lldp or  arp',\n" +
                        "                                            `status`  int(2) COMMENT '',\n" +
                        "                                            `vlan_id` int(10) DEFAULT 0,\n" +
                        "                                            `in_bit_rate` varchar(20) DEFAULT '0',\n" +
                        "                                            `out_bit_rate`  varchar(20) DEFAULT '0',\n" +
                        "                                            `unit` int(10) DEFAULT 0,\n" +
                        "                                            `slot` int(10) DEFAULT 0,\n" +
                        "                                            `port` int(10) DEFAULT 0,\n" +
                        "                                            PRIMARY KEY (`id`) USING BTREE\n" +
                        ") ;"+
                         "alter table `siteneighbor` add `port_str` varchar(20) DEFAULT '///';"+
                         "alter table `siteneighbor` add `model` varchar(20) DEFAULT '///';"+
                         "alter table `neighbor` add `model` varchar(20) DEFAULT '///';"+
                         "alter table `siteneighbor` add `fw_version` varchar(20) DEFAULT '///';"+
                         "alter table `neighbor` add `fw_version` varchar(20) DEFAULT '///';"+
                         "alter table `siteneighbor` add `device_Type` varchar(20) DEFAULT '///';"+
                         "alter table `neighbor` add `device_Type` varchar(20) DEFAULT '///';"+
                         "alter table `siteneighbor` add `ext_Serial` varchar(20) DEFAULT '///';"+
                         "alter table `neighbor` add `ext_Serial` varchar(20) DEFAULT '///';"+
                         "alter table neighbor add `capabilities` int(2) NOT NULL DEFAULT 0;"+
                         "alter table `siteneighbor` add `capabilities` int(2) NOT NULL DEFAULT 0;"+
                         "alter table `neighbor` add `batch_num` varchar(40) DEFAULT '';"+
                         "alter table `siteneighbor` add `batch_num` varchar(40) DEFAULT '';"+
                         "alter table `device` add `all_mac` varchar(200);"+
                         "CREATE TABLE expecting_querier  (\n" +
                         "  `vlanid` int(10) NOT NULL,\n" +
                         "  `serial` varchar(255),\n" +
                         "  `site_id` int(10) NOT NULL\n" +
                         ");" +
                         "CREATE TABLE dhcp_address_reservation  (\n" +
                         "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                         "  `vlanid` int(10) NOT NULL,\n" +
                         "  `site_id` int(10) NOT NULL,\n" +
                         "  `host` varchar(255) NOT NULL,\n" +
                         "  `mac_address` varchar(255) NOT NULL,\n" +
                         "  `ip_address` varchar(255) NOT NULL,\n" +
                         "   PRIMARY KEY (`id`) USING BTREE\n" +
                         ");" +
                         "CREATE TABLE vlan_routing_config  (\n" +
                         "  `id` bigint(20) NOT NULL AUTO_INCREMENT,\n" +
                         "  `site_id` int(10) NOT NULL,\n" +
                         "  `source_vlan` int(10) NOT NULL,\n" +
                         "  `destination_vlan`  int(10) NOT NULL,\n" +
                         "   PRIMARY KEY (`id`) USING BTREE\n" +
                         ");" +
                         "CREATE TABLE IF NOT EXISTS `config_management`  (\n" +
                         "   `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                         "   `site_id` int(11) NOT NULL COMMENT 'site id',\n" +
                         "   `name` varchar(16) NOT NULL COMMENT 'ConfigManagement backup entry name',\n" +
                         "   `description` varchar(32) NOT NULL COMMENT 'ConfigManagement backup entry description',\n" +
                         "   `create_time` bigint(20) NOT NULL COMMENT 'create time (time stamp)',\n" +
                         "   `last_updated` bigint(20) NOT NULL COMMENT 'last updated time (time stamp)',\n" +
                         "   `last_restored` bigint(20) NOT NULL COMMENT 'last restored time (time stamp)',\n" +
                         "    PRIMARY KEY (`id`) USING BTREE\n" +
                         ");" +

                         "CREATE TABLE IF NOT EXISTS `config_management_device`  (\n" +
                         "   `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                         "   `site_id` int(11) NOT NULL COMMENT 'site id',\n" +
                         "   `config_management_name` varchar(16) NOT NULL COMMENT 'ConfigManagement backup entry name',\n" +
                         "   `serial` varchar(100) NOT NULL COMMENT 'device serial number',\n" +
                         "   `device_name` varchar(100) NOT NULL COMMENT 'device name',\n" +
                         "   `file_path` varchar(255) NOT NULL COMMENT 'ConfigManagement backup entry device filePath',\n" +
                         "   `checksum` varchar(255) NOT NULL COMMENT 'ConfigManagement backup entry device checksum',\n" +
                         "    PRIMARY KEY (`id`) USING BTREE\n" +
                         ");" +
                         "CREATE TABLE IF NOT EXISTS `restore_report`  (\n" +
                         "   `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                         "   `site_id` int(11) NOT NULL COMMENT 'site id',\n" +
                         "   `config_management_name` varchar(16) NOT NULL COMMENT 'ConfigManagement backup entry name',\n" +
                         "   `serial` varchar(100) NOT NULL COMMENT 'device serial number',\n" +
                         "   `status` varchar(100) NOT NULL COMMENT 'restore status',\n" +
                         "   `status_code` int(11) NOT NULL COMMENT 'restore status code',\n" +
                         "   `last_restored` bigint(20) NOT NULL COMMENT 'last restored time (time stamp)',\n" +
                         "   PRIMARY KEY (`id`) USING BTREE\n" +
                         ");" +
                         "CREATE TABLE IF NOT EXISTS `link_port_monitor`  (\n" +
                         "   `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                         "   `site_id` int(11) NOT NULL COMMENT 'site id',\n" +
                         "   `device_name` varchar(100) NOT NULL COMMENT 'device name',\n" +
                         "   `device_model` varchar(100) DEFAULT '' COMMENT 'device model',\n" +
                         "   `serial` varchar(100) NOT NULL COMMENT 'device serial number',\n" +
                         "   `port_name` varchar(100) NOT NULL COMMENT 'device port name',\n" +
                         "   `port_id` int(11) NOT NULL COMMENT 'port id',\n" +
                         "   `root_port_num` INT DEFAULT 0 COMMENT 'root port number (id) of master-interface (-1 means missing rootPortNum)',\n" +
                         "   `tx_bitrate` DOUBLE PRECISION DEFAULT NULL COMMENT 'txBitrate value',\n" +
                         "   `tx_bw_util` int(11) DEFAULT 0 COMMENT 'txBwUtil percentage',\n" +
                         "   `tx_errors` bigint(20) DEFAULT 0 COMMENT 'txErrors count',\n" +
                         "   `tx_dropped_packets` bigint(20) DEFAULT 0 COMMENT 'txDroppedPackets count',\n" +
                         "   `rx_bitrate` DOUBLE PRECISION DEFAULT NULL COMMENT 'rxBitrate value',\n" +
                         "   `rx_bw_util` int(11) DEFAULT 0 COMMENT 'rxBwUtil percentage',\n" +
                         "   `rx_errors` bigint(20) DEFAULT 0 COMMENT 'rxErrors count',\n" +
                         "   `rx_dropped_packets` bigint(20) DEFAULT 0 COMMENT 'rxDroppedPackets count',\n" +
                         "   `is_error_occurred` int(2) DEFAULT 0 COMMENT 'true = 1, false 0',\n" +
                         "   PRIMARY KEY (`id`) USING BTREE\n" +
                         ");" +
                         "ALTER TABLE `link_port_monitor` ADD COLUMN IF NOT EXISTS `device_model` VARCHAR(100) DEFAULT '' COMMENT 'device model';" +
                         "ALTER TABLE `link_port_monitor` ADD COLUMN IF NOT EXISTS `root_port_num` INT DEFAULT 0 COMMENT 'root port number (id) of master-interface';" +
                         "CREATE TABLE IF NOT EXISTS `mlag`  (\n" +
                         "   `id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'unique identification ',\n" +
                         "   `site_id` int(11) NOT NULL COMMENT 'site id',\n" +
                         "   `domain_id` int(11) NOT NULL COMMENT 'domain id',\n" +
                         "   `dev1_serial` varchar(100) NOT NULL COMMENT 'device1 serial number',\n" +
                         "   `dev2_serial` varchar(100) NOT NULL COMMENT 'device2 serial number',\n" +
                         "   `dev1_peer_link_list` varchar(100) NOT NULL COMMENT 'MLAG Peer Link List for this device',\n" +
                         "   `dev2_peer_link_list` varchar(100) NOT NULL COMMENT 'MLAG Peer Link List for this device',\n" +
                         "   `mlag_type` int(2) NOT NULL COMMENT 'singleTierMlag = 1, doubleTierMlag = 2',\n" +
                         "   `secondary_serial` varchar(100) NOT NULL COMMENT 'device serial to be hidden',\n" +
                         "   PRIMARY KEY (`id`) USING BTREE\n" +
                         ");" +
                         SUPPORT_FOR_MULTIPLE_ROUTER +
                        db_init_v13+db_init_v15+db_update_SSID_MPSK+db_init_radius+db_init_mesh+db_init_wifiSettings+db_init_ap_location+db_init_okc_roaming+db_update_v20+SET_DEFAULT_FOR_DEVICE_TYPE+db_update_v22+db_update_v21;
            // Marks the start of the statement loop on the creation path.
            LOG.info("init table.....");
            // The same semicolon split as in dbupdate, with the same rule: no statement in the
            // creation script may contain a semicolon inside a literal.
            String[] split = initsql.split(";");
            // Statements run strictly in text order. A later ALTER or UPDATE that depends on an
            // earlier CREATE therefore has to stay below it.
            for (String sql : split) {
                try {
                    // Drops pieces of at most four characters, such as the lone newlines left
                    // after ";\n" and the empty end of the text.
                    if (sql != null  && sql.length() > 4) {
                        dbContext.exe(sql);
                    }
                } catch (Exception e2) {
                    // Each failure is logged and the loop goes on, so a partly failed creation
                    // still runs every later statement.
                    LOG.info("db conn init fail {}", e2.getLocalizedMessage());

                }
            }

        }

        // Logged on both paths, whether or not the statements succeeded.
        LOG.info("init table done");
    }

    // a server.cfg in the working directory overrides the loaded configuration
    private static void initProxyServerConfig(){
        // The working directory of the process, not the user's home, is where server.cfg is looked
        // for.
        String root = ".";
        // Files.walk with depth 1 yields the directory itself and its direct entries only, so a
        // server.cfg in a subfolder is ignored. The try-with-resources closes the directory
        // stream. An IOException from opening the walk is printed by the outer handler, and the
        // proxy fields are still set below.
        try (Stream<Path> paths = Files.walk(Paths.get(root), 1)) {
             // Keeps regular files only, which leaves out the start directory and its subfolders.
             paths.filter(path -> Files.isRegularFile(path))
                  .forEach(configPath -> {
                      // The File is only used for opening the stream once the name matches.
                      File f=configPath.toFile();
                      // An exact, case-sensitive comparison of the bare file name, so Server.cfg
                      // or server.cfg.bak is not read. Within one directory at most one entry can
                      // match.
                      if("server.cfg".equals(configPath.getFileName().toString())){
                          // Both handles start as null so the finally block closes only what was
                          // opened before any failure.
                          BufferedReader reader = null;
                          FileInputStream inputStream = null;
                          try {
                              // Throws FileNotFoundException if the file vanishes or cannot be
                              // read after the walk listed it; the handler below prints it and
                              // moves on.
                              inputStream = new FileInputStream(f);
                              // InputStreamReader without a charset decodes with the platform
                              // default encoding, so non-ASCII values depend on the host.
                              reader = new BufferedReader(new InputStreamReader(inputStream));
                              Properties properties = new Properties();
                              // Properties.load parses key=value and key:value lines and skips
                              // lines starting with # or !; a key that appears twice keeps its
                              // last value.
                              properties.load(reader);
                              LOG.info("*"+"overwrite  roperties ");
                              // Every loaded entry replaces whatever the Solon configuration held
                              // under that key. The log line shows the value found before the
                              // overwrite next to the new one.
                              for(Map.Entry<Object, Object> entry:properties.entrySet()){
                                  LOG.info(" *"+"overwrite "+entry.getKey()+" from "+Solon.cfg().get((String)entry.getKey())+"  to " +entry.getValue());
                                  // Values are stored as the strings Properties produced, so
                                  // proxy.port and server.port become numbers only when getInt and
                                  // parseInt read them later.
                                  Solon.cfg().put((String)entry.getKey(),entry.getValue());
                              }
                          } catch (FileNotFoundException e) {
                              // A read failure is printed and skipped, leaving the configuration
                              // as it was before this file.
                              e.printStackTrace();
                          } catch (IOException e) {
                              // An IOException during load may leave the earlier entries already
                              // applied, since each one was put as soon as it was read.
                              e.printStackTrace();
                          } finally {
                              // The reader and the stream are closed separately, and each close
                              // failure is ignored so the other close still runs.
                              try {
                                  // Closing the BufferedReader also closes the wrapped
                                  // InputStreamReader and FileInputStream, so the next close finds
                                  // the stream already closed and does nothing.
                                  if (reader != null) reader.close();
                              } catch (IOException e) {
                              }
                              try {
                                  if (inputStream != null) inputStream.close();
                              } catch (IOException e) {
                              }

                          }
                      }
                  });
        } catch (IOException e) {
            // Only a failure to list the directory lands here; the fields below are still derived
            // from whatever configuration is loaded.
            e.printStackTrace();
        }

        // The default, the local loopback address, applies only when the key is absent. A key that
        // is present with an empty value stays empty and skips the trim.
        Config.proxyserver = Solon.cfg().getProperty("proxy.server", "127.0.0.1");
        if(!StringUtil.isEmpty(proxyserver)){
            // Trimming removes stray spaces that Properties keeps at the end of a value line.
            proxyserver = proxyserver.trim();
        }
        // proxy.port falls back to server.port, then to 8080. This runs before the static block's
        // port scan rewrites server.port, so the fallback sees the configured value. For example,
        // with server.port 8080 and 8080 busy, proxyport stays 8080 while the server moves to
        // 8081.
        Config.proxyport = Solon.cfg().getInt("proxy.port", Solon.cfg().getInt("server.port", 8080));
        // The local listening port for the proxy started by startProxy; it is 9999 when
        // proxy.localport is not set.
        Config.localport = Solon.cfg().getInt("proxy.localport", 9999);
    }
    /**
     * Java runs static field initializers and static blocks in textual order, so these defaults
     * are assigned before the static block below calls initProxyServerConfig, which then
     * overwrites them. If these declarations were moved below that block, their initializers would
     * run afterwards and reset the configured values to "", 80 and 9999.
     */
    public static String proxyserver= "" ;
    public static int proxyport=80;
    public static int localport=9999;

    /**
     * The shared database context, assigned by the static block from build() and left null when
     * build fails. cleanPsd reads this field rather than a parameter, so it must be set before
     * init runs.
     */
    public static DbContext db1 = null;

    static {
        // Runs first so that a server.cfg in the working directory can change server.port before
        // the next line reads it, and so the proxy fields are set before anything else here.
        initProxyServerConfig();
        // This is null when server.port is not configured. The non-debug branch then keeps its
        // 8090 fallback, and the debug branch writes the value through string concatenation.
        final String s = Solon.cfg().get("server.port");
        // The user's home directory, used as the root for the port file below.
        String userdir = System.getProperty("user.home");
        // Only outside debug mode is the port searched for and replaced. In debug mode the
        // configured value is kept and only recorded in the port file.
        if(!Constants.DEBUG_MODE){
            // take the first free port starting from the configured one
            int port=8090;
            try {
                // The configured port is where the upward scan starts.
                port= Integer.parseInt(s);
                boolean portFound=false;
                // Checks one port at a time, moving upward. With server.port 8080 and both 8080
                // and 8081 bound by other programs, the probes return true, true, false, and the
                // loop settles on 8082.
                while (!portFound){
                    boolean portInUse = isPortInUse(port);
                    LOG.info("isPortInUse  {}   {}",port,portInUse);
                    // A busy port moves the candidate up by one; a free port ends the loop on the
                    // next check of portFound.
                    if(portInUse){
                        port=port+1;
                    }else{
                        portFound=true;
                    }
                }
            } catch (Exception e) {
              // Only the parse can throw here, since isPortInUse turns every failure into a
              // boolean. The empty handler keeps the 8090 fallback.
              ;
            }
            // Writes the chosen port back into the configuration, so later reads of server.port,
            // including the log line below, see the scanned value rather than the configured one.
            Solon.cfg().setProperty("server.port",""+port);
            // Creates the tmp folder under the user's Documents directory, if needed, before the
            // port file is written into it.
            FileUtils.mkdirs(userdir+"/Documents/Engage/tmp");
            // Stores the chosen port as plain text in a file named p. The false append flag
            // replaces any earlier content, so only the current port remains in the file.
            FileUtils.writeText(userdir+"/Documents/Engage/tmp/p",""+port,false);
        }else{
            // Debug mode skips both the scan and the mkdirs call, so the file receives the
            // configured value unchanged.
            FileUtils.writeText(userdir+"/Documents/Engage/tmp/p",""+s,false);
        }
        // Logs the port now held in the configuration, which is the scanned port outside debug
        // mode.
        LOG.info("start engage use port {}",Solon.cfg().get("server.port"));
        // Opens the pool. build returns null instead of throwing, so startup goes on either way.
        db1 = build();
        // Must come after the assignment above: init receives db1 as a parameter, but cleanPsd,
        // reached through dbupdate, reads the static field directly.
        init(db1);

    }

    /**
     * Starts the proxy listener on its own thread so the caller is not blocked. It uses localport,
     * which initProxyServerConfig has already set during static initialization.
     */
    private static void startProxy()  {
        new Thread(()->{
            LOG.info("start proxy server: localport:"+Config.localport+"  proxy:"+Config.proxyserver+" "+Config.proxyport);
            try {
                // Any exception from the proxy is printed and ends only this thread, not the
                // application.
                ProxyServer.start(Config.localport);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
    /**
     * Picks the command for opening a URL from the os.name prefix. Failures from exec are not
     * caught here and propagate to the caller through the declared throws.
     */
    private static void openBrower(String url)throws Exception{
        // An empty default means a missing os.name falls through to the last branch instead of
        // throwing.
        String osName = System.getProperty("os.name", "");
        // The prefix test is case-sensitive, unlike isWindow, which lowercases before checking.
        if (osName.startsWith("Mac OS")) {
            Runtime.getRuntime().exec("open " + url);
        } else if (osName.startsWith("Windows")) {
           // Uses the Windows shell's start command, run through cmd /c.
           Runtime.getRuntime().exec("cmd /c start "+url);
        } else {
            // Every system that is not Mac or Windows gets the x-www-browser command.
            Runtime.getRuntime().exec("x-www-browser "  + url);
        }
    }
    /**
     * Builds the H2 connection pool from the dbconfig.db1 settings. It chooses the file location
     * by OS, decrypts the configured password when needed, and decides whether to open the store
     * with a cipher. Any exception, including a missing property, is logged and turned into a null
     * return.
     */
    private  static  final DbContext build() {

        try {
            LOG.info("init db......");
            // The properties grouped under dbconfig.db1, read below as jdbcUrl, password and
            // username.
            Properties prop = Solon.cfg().getProp("dbconfig.db1");
            String schema=prop.getProperty("schema");
            // The H2 URL prefix, glued directly onto a file path to make an embedded file-mode
            // URL.
            String prefix="jdbc:h2:";
            String jdbcurl =prop.getProperty("jdbcUrl");
            // dbFile is the store file checked below. H2 names an MVStore database file by
            // appending .mv.db to the URL path, so this check sees the right file only when
            // jdbcUrl names data/avcontroller.
            String dbFile="data/avcontroller.mv.db";
            if(isWindow()){
                // On Windows the database sits relative to the working directory: a jdbcUrl of
                // data/avcontroller gives jdbc:h2:./data/avcontroller, and dbFile stays the
                // matching relative path.
                jdbcurl =prefix+ "./"+jdbcurl;
            }else{
                String userdir = System.getProperty("user.home");
                // On other systems both the URL and dbFile move under the application's folder
                // inside Documents in the user's home, so the same relative jdbcUrl always
                // resolves to one fixed place whatever the working directory.
                jdbcurl =prefix+ userdir+"/Documents/Engage/"+jdbcurl;
                dbFile=userdir+"/Documents/Engage/"+dbFile;
            }

            // A missing password property gives null here; the startsWith call below then throws,
            // and the catch turns that into a null return.
            String psd = prop.getProperty("password");
            // A value starting with the fixed four-character prefix is used as written. Any other
            // value is passed through AESDncode keyed by Constants.getVerionMd5() before use.
            if(!psd.startsWith("Za72")){
                psd=  SymmetricEncoder.AESDncode(Constants.getVerionMd5(),psd);
            }

            // new databases are created encrypted; existing ones only use the cipher if their header says so
            boolean exists = FileUtils.isExists(dbFile);
            // A file that already exists keeps its current format: the cipher is added only when
            // its header shows it was written encrypted.
            if(exists){
                String header = FileUtils.readHeader(dbFile);
                // The text from FileUtils.readHeader is checked for the H2encrypt marker; without
                // it, the file is opened with no cipher setting, exactly as it was written.
                if(header.startsWith("H2encrypt")){
                    // The cipher setting is appended to the URL, and H2 reads it from there when
                    // opening the store.
                    jdbcurl=jdbcurl+";cipher=AES|XTEA";
                    // With a cipher in the URL, H2 expects the password as the file password, a
                    // space, and then the user password. Doubling the value uses the same secret
                    // for both, so pw becomes "pw pw".
                    psd=  psd+" "+ psd;
                }
            }else{
                // A new database file is always created with the cipher, using the same doubled
                // password format as above.
                jdbcurl=jdbcurl+";cipher=AES|XTEA";
                psd=  psd+" "+ psd;
            }

            HikariConfig hikariConfig=new HikariConfig();
            hikariConfig.setJdbcUrl(jdbcurl);
            // Allows at most ten pooled connections to the embedded database. The pool name only
            // labels the pool's threads and log lines.
            hikariConfig.setMaximumPoolSize(10);
            hikariConfig.setPoolName("h2c");
            // The user name comes from the same dbconfig.db1 group. Only the password gets the
            // decrypt and cipher handling above.
            hikariConfig.setUsername(prop.getProperty("username"));
            hikariConfig.setPassword(psd);
            // Building the data source from a config starts the pool right away, so a wrong
            // password or unreadable file shows up here as an exception and ends in the null
            // return.
            DataSource dataSource=new HikariDataSource(hikariConfig);
            DbContext dbContext =
                    new DbContext("user", dataSource);

            // The DbContext wraps the pool, and every statement in this class runs through it.
            return dbContext;
        } catch (Exception e) {
            // Logs only the exception message. The null return then makes init's probe throw, so
            // the creation branch logs one failure per statement and db1 stays null.
            LOG.info("db conn init fail {}", e.getLocalizedMessage());

            return null;
        }
    }

    /**
     * Case-insensitive test used by build to choose the database location: any os.name containing
     * "windows" counts.
     */
    private static boolean isWindow()
    {
        String osName = System.getProperty("os.name");
        return osName.toLowerCase().contains("windows");
    }

    /**
     * Reports a port as busy when a ServerSocket cannot be bound to it on all local addresses.
     */
    public static boolean isPortInUse(int port) {
        try {
            // Binding succeeds only when no other socket holds the port; the socket is closed
            // immediately, so this check never keeps the port.
            ServerSocket serverSocket = new ServerSocket(port);
            serverSocket.close();
            return false;
        } catch (Exception e) {
            // Every exception counts as busy, not just a bind conflict, so the caller's loop
            // simply moves on to the next port.
            return true;
        }
    }

}
