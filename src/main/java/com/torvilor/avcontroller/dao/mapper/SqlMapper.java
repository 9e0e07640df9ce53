/*
 * Weed mapper over AppxModel with one init() statement, resolved under the same namespace as
 * DemoMapper.
 */
package com.torvilor.avcontroller.dao.mapper;

import com.torvilor.avcontroller.pojo.AppxModel;

import org.noear.weed.BaseMapper;
import org.noear.weed.xml.Namespace;

@Namespace("com.torvilor.avcontroller.dao.mapper")
public interface SqlMapper extends BaseMapper<AppxModel> {
    Integer init()  throws Exception;
}
