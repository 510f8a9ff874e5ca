/*
 * Holds one order's fields as written to the database; callers fill it through the all-arguments
 * constructor and read the package-private fields directly, with only the order id exposed by a
 * getter.
 */
package com.belnomex.spotwifi;

/**
 * An order as saved under bagdoomOrders in the Firebase Realtime Database.
 */
public class BagdoomOrder {

    /**
     * quantity and orderId are numbers, while price and orderSerial are kept as strings; the test
     * expects orderId to match the shop request's reference_id, and bagdoomOrderId to hold the
     * shop's returned order id.
     */
    long quantity, orderId;
    String name, email, phone, deliveryLocation, product, price, orderStatus, orderSerial, bagdoomOrderId, date, time;

    public BagdoomOrder(long quantity, long orderId, String name, String email, String phone, String deliveryLocation,
                        String product, String price, String orderStatus, String orderSerial, String bagdoomOrderId,
                        String date, String time) {
        this.quantity = quantity;
        this.orderId = orderId;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.deliveryLocation = deliveryLocation;
        this.product = product;
        this.price = price;
        this.orderStatus = orderStatus;
        this.orderSerial = orderSerial;
        this.bagdoomOrderId = bagdoomOrderId;
        this.date = date;
        this.time = time;
    }

    public long getOrderId() {
        return orderId;
    }
}
