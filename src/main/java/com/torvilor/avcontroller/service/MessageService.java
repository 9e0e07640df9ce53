/*
 * Declares Message operations keyed by user or message id. Here mymsg returns one Message, not a
 * list.
 */
package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.pojo.Message;

/**
 * (Message)表服务接口
 */
public interface MessageService {
    Message mymsg(long userId);

    void readed(long msgId);

    void createMsg(Message message);

    void sendAvbChanageMessage();

    void sendUpgradeFailMessage(String systemname);
}
