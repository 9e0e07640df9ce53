/*
 * Stores notifications in the message table and builds two fixed-text notices, one throttled and
 * one sent on every call. mymsg returns the newest unread message, readed marks a message read by
 * setting status 1, and createMsg stamps the creation time and inserts the row. Database errors
 * are printed and swallowed, so callers see only null or no effect.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.pojo.Message;
import com.torvilor.avcontroller.service.MessageService;

import java.sql.SQLException;

import org.noear.solon.annotation.Component;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class MessageServiceImpl implements MessageService {
    DbContext db1 = Config.db1;
    private static Logger LOG = LoggerFactory
            .getLogger(MessageServiceImpl.class);
    /**
     * Epoch milliseconds of the last AVB notice. It is static, so the throttle applies across all
     * instances of this class.
     */
    private static Long lastavbmsgtime = 0l;

    @Override
    public Message mymsg(long userId) {
        try {
            // Takes the newest status-0 row by create_time across the whole table; a result
            // without an id is returned as null, the same as no row.
            Message messages = db1.table("message").whereEq("status", 0).orderByDesc("create_time").limit(1).selectItem("*", Message.class);
            if(messages == null || messages.getId() == null){
                messages = null;
            }
            return messages;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    @Override
    public void readed(long msgId) {
        try {
            db1.table("message").whereEq("id", msgId).set("status", 1).update();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public void createMsg(Message message) {
        try {
            message.setCreateTime(System.currentTimeMillis());
            db1.table("message").setEntity(message).insert();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public synchronized void sendAvbChanageMessage(){
        LOG.info("sendAvbChanageMessage");
        long now = System.currentTimeMillis();
        // Synchronized, so the check and the update happen as one step for concurrent callers. A
        // call within AVB_MSG_INTERVAL of the last sent notice is dropped.
        if(now - lastavbmsgtime > Constants.AVB_MSG_INTERVAL) {
            lastavbmsgtime = System.currentTimeMillis();
            Message message = new Message();
            message.setMsgType(1);
            message.setMsg("\"Audio Video SMPTE\" and \"Audio Video AVB\" cannot be configured on the same site. Engage will change one of the later onboarded profiles to the \"Data\" profile. You can create separate sites for switches as an alternative option.");
            message.setStatus(0);
            message.setTaskId("");
            createMsg(message);
        }
    }

    @Override
    public synchronized void sendUpgradeFailMessage(String systemname){
        LOG.info("sendUpgradeFailMessage {}", systemname);
        Message message = new Message();
        message.setMsgType(1);
        message.setMsg("Error: Device (" + systemname + ") onboarding failed. Please retry");
        message.setStatus(0);
        message.setTaskId("");
        createMsg(message);
    }
}
