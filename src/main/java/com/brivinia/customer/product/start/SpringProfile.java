/*
 * Starting with dev is refused, as StartTest checks.
 */
package com.brivinia.customer.product.start;

public enum SpringProfile {
    dev, test, prod
}
