package com.github.dalbetor.base.serial;

import java.util.Map;

/**
 * Rebuilt by a no-arg constructor followed by initFromMap.
 */
public interface MapBean {

    /**
     * 根据 Map 来初始化值
     */
    void initFromMap(Map<String, Object> map);

    /**
     * 将本 Bean 的数据转成 map
     */
    Map<String, Object> toMap();
}
