/*
 * Loads the named classpath properties file as system configuration; the raw cast reads the
 * Properties entries as strings, and an IOException, such as a missing file, is rethrown
 * unchecked.
 */
package com.brivinia.customer.product.start;

import java.io.IOException;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * 从classpath的配置文件获取系统配置
 */
public class LocalObtainSysProperties {

    public Map<String, String> apply(String name) {
        try {
            return (Map) PropertiesLoaderUtils.loadProperties(new ClassPathResource(name));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
