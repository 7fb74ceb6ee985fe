/*
 * Chooses configuration from the classpath or the centre, and serving by a Tomcat webapp or by
 * Spring Boot.
 */
package com.brivinia.customer.product.start;

public enum StartType {
    LOCAL, ONLINE, SPRING_BOOT, LOCAL_SPRING_BOOT
}
