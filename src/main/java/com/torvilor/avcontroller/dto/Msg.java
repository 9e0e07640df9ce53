/*
 * Map-based response body whose "resp" entry and resp field point to one Resp; setRespCode edits
 * that shared object, and setResp replaces both together.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.utils.ErrorCode;

import java.util.HashMap;

/** 这个消息体包括了1个Resp */
public class Msg extends HashMap {
  private Resp resp = new Resp();

  public void setRespCode(ErrorCode e) {
    resp.setRespCode(e);
  }

  public void setRespCode(int e) {
    resp.setRespCode(e);
  }

  public Msg() {
    put("resp", resp);
  }

  public void setResp(Resp resp) {
    this.resp = resp;
    put("resp", this.resp);
  }


  /** The value under key, typed as the caller's variable. */
  @SuppressWarnings("unchecked")
  public <T> T get(String key) {
    return (T) super.get(key);
  }

  public Resp getResp() {
    // Falls back to the map entry when the field is null; a failed cast is swallowed and null is
    // returned.
    if (resp == null)
      try {
        resp = (Resp) super.get("resp");
      } catch (Exception e) {
      }
    return resp;
  }
}
