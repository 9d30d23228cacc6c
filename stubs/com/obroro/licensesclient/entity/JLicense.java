/*
 * Stand-in for the licence client library com.obroro.licensesclient, which is not available here.
 * A licence: the number of users it allows.
 */
package com.obroro.licensesclient.entity;

public class JLicense {

    private Integer quantity;

    public JLicense(Integer quantity) {
        this.quantity = quantity;
    }

    public Integer getQuantity() {
        return quantity;
    }
}
