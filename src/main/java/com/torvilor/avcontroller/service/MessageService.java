package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.pojo.Message;

/**
 * (Message)表服务接口
 */
public interface MessageService {
    /**
     * Returns a single Message, whereas ImageService.mymsg returns a list.
     */
    Message mymsg(long userId);

    void readed(long id);

    void createMsg(Message params);

    void sendAvbChanageMessage();

    void sendUpgradeFailMessage(String mac);
}
