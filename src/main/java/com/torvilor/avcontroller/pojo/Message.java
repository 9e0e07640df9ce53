package com.torvilor.avcontroller.pojo;

/**
 * A row of table message: a notice for the UI, such as an upgrade result.
 */
public class Message {
    private Long id;
    private int msgType;
    private int status;
    private String taskId;
    private String msg;
    private long userId;
    private long createTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
