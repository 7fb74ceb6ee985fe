/*
 * Static, so one MockRestServiceServer bound to it intercepts the centre calls.
 */
package com.brivinia.customer.product.start.utils;

import org.springframework.web.client.RestTemplate;

public class RestTemplateUtils {

    //访问客户中心的唯一客户端
    public static final RestTemplate rt = new RestTemplate();
}
