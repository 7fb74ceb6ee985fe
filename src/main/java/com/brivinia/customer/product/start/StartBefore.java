/*
 * Runs after configuration is loaded; system properties it sets, such as server.port, still take
 * effect.
 */
package com.brivinia.customer.product.start;

import java.util.Map;

/**
 * 启动前调用，返回false则不启动
 */
public interface StartBefore {
    boolean before(String productId, String projectEnName, Map<String, String> sysConfig);
}
