/*
 * Reply envelope built on a raw HashMap whose "response" entry mirrors the Resp field, so
 * serializing the map carries the status set through setResponseCode or setResponse.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.utils.ErrorCode;

import java.util.HashMap;

/**
 * 返回参数类
 */
public class AgentMsg extends HashMap {

    private Resp response = new Resp();

    /**
     * 设置状态码，ErrorCode枚举
     * @param e
     */
    public void setResponseCode(ErrorCode e){
        response.setRespCode(e);
    }

    public void setResponseCode(int e){
        response.setRespCode(e);
    }

    public AgentMsg() {
        // The shared Resp is stored under "response" at construction, so later setResponseCode
        // calls show up in the map without another put.
        super.put("response",response);
    }

    /**
     * 设置返回参数
     * @param resp
     */
    public void setResponse(Resp resp){
        this.response=resp;
        super.put("response",response);
    }

    /**
     * 获取返回参数
     * @return
     */
    public Resp getResponse(){
        // Falls back to the map entry when the field is null; a value of another type fails the
        // cast, which is swallowed and leaves null.
        if(this.response==null){
            try {
                this.response = (Resp) super.get("response");
            }catch (Exception e){

            }
        }

        return response;
    }



}
