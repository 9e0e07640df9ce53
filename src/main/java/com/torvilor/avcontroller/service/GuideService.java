/*
 * Declares initguide with and without an uploaded file. Both throw Exception, so callers must
 * handle any checked exception.
 */
package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.pojo.InitGuide;
import com.torvilor.exceptions.FlowException;

import org.noear.solon.core.handle.UploadedFile;

/**
 * 初始化导入表服务接口
 */
public interface GuideService {

    void initguide(UploadedFile file, InitGuide initGuide) throws FlowException, Exception;
    void initguide(InitGuide initGuide) throws FlowException, Exception;
}
