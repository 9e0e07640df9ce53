/*
 * Endpoints for the current user's messages. mymsg fetches a Message through MessageService for
 * the login id that Sa-Token's StpUtil holds for this request. readed passes a message id to
 * MessageService.readed and returns an empty Msg.
 */
package com.torvilor.avcontroller.controller;

import cn.dev33.satoken.stp.StpUtil;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.Message;
import com.torvilor.avcontroller.service.MessageService;

import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;

@Controller
@Mapping("/ac/api/v1/msg")
public class MessageController {
    @Inject
    MessageService messageService;

    @Get
    @Mapping(value = "/mymsg")
    public Msg mymsg() {
        Msg m = new Msg();
        Message mymsg = messageService.mymsg(StpUtil.getLoginIdAsLong());
        m.put("msg", mymsg);
        return m;
    }

    @Post
    @Mapping(value = "/readed")
    public Msg readed(long msgId) {
        Msg m = new Msg();
        messageService.readed(msgId);
        return m;
    }


}
