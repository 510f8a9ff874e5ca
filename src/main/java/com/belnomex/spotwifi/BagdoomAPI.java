/*
 * Builds, on the first getService call, one Retrofit client whose product-list call Gson turns
 * into a GetList, and hands the same cached service to every later call.
 */
package com.belnomex.spotwifi;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * The shop API. Its address is a setting: the system property bagdoom.api, else the shop's own.
 */
public class BagdoomAPI {

    /**
     * Fixed when the class loads, so bagdoom.api must be set before that; Retrofit rejects a base
     * URL that does not end in "/".
     */
    public static final String BASE_URL = System.getProperty("bagdoom.api", "https://shop.example/shopapi/");

    private static Service service;

    public interface Service {
        @GET("spotwifi_productlist")
        Call<GetList> getProductList();
    }

    public static Service getService() {
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Service.class);
        }
        return service;
    }
}
