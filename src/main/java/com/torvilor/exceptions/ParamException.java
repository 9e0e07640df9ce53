package com.torvilor.exceptions;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.utils.ErrorCode;

/**
 * Checked exception that carries the answer (a Msg with its error code) for the caller to return.
 */
public class ParamException extends Exception {
    private final Msg msg = new Msg();

    public ParamException(ErrorCode errorCode) {
        super(errorCode.getEn());
        msg.setRespCode(errorCode);
    }

    public Msg getMsg() {
        return msg;
    }
}
