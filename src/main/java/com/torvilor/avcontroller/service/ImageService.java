/*
 * Declares a per-user Message list query plus void calls taking a message id or a Message.
 */
package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.pojo.Message;

import java.util.List;

/**
 * (Message)表服务接口
 */
public interface ImageService{

    List<Message> mymsg(long userId);
    void readed(long msgId);
    void createMsg(Message message);

}
