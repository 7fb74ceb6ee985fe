/*
 * Receives the product id, the project name and the configuration the start used.
 */
package com.brivinia.customer.product.start;

import java.util.Map;

/**
 * 启动后调用
 */
public interface StartAfter {
    void after(String productId, String projectEnName, Map<String, String> sysConfig);
}
