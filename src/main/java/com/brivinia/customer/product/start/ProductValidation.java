/*
 * Decides whether this machine may run the application: getPublicNetIP picks a local address, and
 * checkIPisValid sends it to the centre's check URL, which allows the start only on a "true"
 * reply.
 */
package com.brivinia.customer.product.start;

import com.brivinia.customer.product.start.utils.RestTemplateUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 应用校验
 */
public class ProductValidation {

    //客户中心回答true时，本机才可运行该应用
    public static boolean checkIPisValid(String appCheckUrl, String ip) {
        // parseBoolean ignores case and gives false for null or any other text, so an empty or
        // malformed reply refuses.
        return Boolean.parseBoolean(RestTemplateUtils.rt.getForObject(appCheckUrl, String.class, ip));
    }

    //本机第一个非回环的IPv4地址
    public static String getPublicNetIP() {
        try {
            // Which address comes first follows the order in which the OS lists interfaces; if
            // none has one, the result is null.
            return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                    .flatMap(networkInterface -> Collections.list(networkInterface.getInetAddresses()).stream())
                    .filter(address -> address instanceof Inet4Address && !address.isLoopbackAddress())
                    .map(InetAddress::getHostAddress).findFirst().orElse(null);
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
    }
}
