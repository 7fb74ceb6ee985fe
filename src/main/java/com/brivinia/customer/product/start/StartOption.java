/*
 * Options record passed to Start; the get-prefixed methods return the same components as the
 * record's own accessors.
 */
package com.brivinia.customer.product.start;

/**
 * 启动选项，默认以prod、ONLINE、HTTP启动
 */
public record StartOption(SpringProfile springProfile, StartType startType, StartProtocol protocol) {

    public StartOption() {
        this(SpringProfile.prod, StartType.ONLINE, StartProtocol.HTTP);
    }

    public SpringProfile getSpringProfile() {
        return springProfile;
    }

    public StartType getStartType() {
        return startType;
    }

    public StartProtocol getProtocol() {
        return protocol;
    }
}
