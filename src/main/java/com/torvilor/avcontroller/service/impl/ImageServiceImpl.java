/*
 * Reads and updates rows of the message table: it lists a user's unread messages, marks one as
 * read and inserts new ones with a creation time. Status 0 is unread, and readed sets it to 1. SQL
 * errors are printed and swallowed rather than thrown.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.pojo.Message;
import com.torvilor.avcontroller.service.ImageService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.noear.solon.annotation.Component;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ImageServiceImpl implements ImageService {
    DbContext db1 = Config.db1;
    private static Logger LOG = LoggerFactory
            .getLogger(ImageServiceImpl.class);

    @Override
    public List<Message> mymsg(long userId) {
        try {
            // Only status-0 rows for this user are returned. A null result or a failed query both
            // yield an empty list, so callers never get null.
            List<Message> messages = db1.table("message").whereEq("user_id", userId).andEq("status", 0).selectList("*", Message.class);
            if(messages == null){
                messages = new ArrayList<>();
            }
            return messages;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return new ArrayList<>();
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
            // The creation time is stamped here, overwriting any value the caller set, before the
            // entity is inserted.
            message.setCreateTime(System.currentTimeMillis());
            db1.table("message").setEntity(message).insert();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

}
