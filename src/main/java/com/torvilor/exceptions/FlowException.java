package com.torvilor.exceptions;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.utils.ErrorCode;

/**
 * Checked exception that carries the answer (a Msg with its error code) for the caller to return.
 */
public class FlowException extends Exception {
    private final Msg msg = new Msg();

    public FlowException(ErrorCode errorCode) {
        super(errorCode.getEn());
        msg.setRespCode(errorCode);
    }

    public FlowException(int code) {
        super(String.valueOf(code));
        msg.setRespCode(code);
    }

    public Msg getMsg() {
        return msg;
    }
}
