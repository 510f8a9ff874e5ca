/*
 * Gson fills products from the products array of the answer.
 */
package com.belnomex.spotwifi;

import java.util.List;

public class Response {

    List<Product> products;

    public List<Product> getProducts() {
        return products;
    }
}
