/*
 * Weed mapper over AppxModel that declares a single init() statement, resolved under the annotated
 * namespace.
 */
package com.torvilor.avcontroller.dao.mapper;

import com.torvilor.avcontroller.pojo.AppxModel;

import org.noear.weed.BaseMapper;
import org.noear.weed.xml.Namespace;

@Namespace("com.torvilor.avcontroller.dao.mapper")
public interface DemoMapper extends BaseMapper<AppxModel> {
    Integer init()  throws Exception;
}
