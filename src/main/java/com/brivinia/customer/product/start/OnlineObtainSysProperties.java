/*
 * Fetches system configuration from the customer centre with one GET, filling the URL template's
 * first two placeholders with the product id and the project name, in that order.
 */
package com.brivinia.customer.product.start;

import com.brivinia.customer.product.start.utils.RestTemplateUtils;

import java.util.Map;

/**
 * 从客户中心获取系统配置
 */
public class OnlineObtainSysProperties {

    private final String getConfigUrl;

    public OnlineObtainSysProperties(String getConfigUrl) {
        this.getConfigUrl = getConfigUrl;
    }

    public Map<String, String> apply(String productId, String projectEnName) {
        return RestTemplateUtils.rt.getForObject(getConfigUrl, Map.class, productId, projectEnName);
    }
}
