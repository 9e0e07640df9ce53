/*
 * Response envelope with a status string, a numeric code and a message, starting as "success", 0
 * and "success". Setting the code from an ErrorCode also sets the message to that code's getEn
 * text, and sets the status to failure for any nonzero code and to success for 0.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.utils.ErrorCode;

/**
 * @Description 响应
 */

public class Resp {
    private String status="success";
    private int respCode = 0;
    private String respMsg = "success";

    public void setStatus(String status){
        this.status = status;
    }

    public String getStatus(){

        return this.status;
    }
    public void setRespCode(ErrorCode e) {
        this.respCode = e.getCode();
        this.setRespMsg(e.getEn());
        if(e.getCode()!=0){
            setStatus("failure");
        }else{
            setStatus("success");
        }
    }

    public void setRespCode(int respcode) {
        // If the lookup, or applying its result, throws, only the raw number is stored; status and
        // message keep their earlier values.
        try {
            ErrorCode bycode = ErrorCode.getBycode(respcode);

            this.setRespCode(bycode);
        }catch (Exception e){
            this.respCode = respcode;
        }

    }

    public int getRespCode() {
        return this.respCode;
    }

    public void setRespMsg(String respMsg) {
        this.respMsg = respMsg;
    }

    public String getRespMsg() {return this.respMsg;}

	@Override
	public String toString() {
		return "Resp{" +
				"status='" + status + '\'' +
				", respCode=" + respCode +
				", respMsg='" + respMsg + '\'' +
				'}';
	}

}
