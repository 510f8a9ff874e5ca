package com.belnomex.spotwifi;

/**
 * The product list answer of the shop API: {"response": {"products": [...]}}.
 */
public class GetList {

    Response response;

    public Response getResponse() {
        return response;
    }
}
