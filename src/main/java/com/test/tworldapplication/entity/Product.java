/*
 * Holds a product's title, detail and money text in final String fields that are set once in the
 * constructor. Because it is Serializable, a Product can be put whole into an Intent extra.
 */
package com.test.tworldapplication.entity;

import java.io.Serializable;

/**
 * A product on sale, handed to ProductInputActivity in extra "data".
 */
public class Product implements Serializable {
    private final String title;
    private final String detail;
    private final String money;

    public Product(String title, String detail, String money) {
        this.title = title;
        this.detail = detail;
        this.money = money;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getMoney() {
        return money;
    }
}
