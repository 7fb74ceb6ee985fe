/*
 * Minimal Spring Boot application with no request mappings, used by the tests; main hands startup
 * to Start, passing its own class.
 */
package com.brivinia.customer.product.start.example;

import com.brivinia.customer.product.start.Start;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例产品：以-DstartType和-Dspring.profiles.active选择启动方式
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        Start.startWithSpringBoot(ExampleApplication.class, args);
    }
}
