package com.belnomex.spotwifi;

import com.google.gson.annotations.SerializedName;

/**
 * A product of the shop API; the promotional price is null when there is no promotion.
 */
public class Product {

    @SerializedName("product_id")
    Integer productId;
    String name;
    Integer price;
    @SerializedName("promotional_price")
    Integer promotionalPrice;

    public Integer getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public Integer getPrice() {
        return price;
    }

    public Integer getPromotionalPrice() {
        return promotionalPrice;
    }
}
