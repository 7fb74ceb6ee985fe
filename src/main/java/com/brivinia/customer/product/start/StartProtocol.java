/*
 * HTTPS also needs the server.ssl.key-store and key-store-password system properties.
 */
package com.brivinia.customer.product.start;

public enum StartProtocol {
    HTTP, HTTPS
}
