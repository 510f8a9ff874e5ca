/*
 * Lets a user order the product named in the launching intent. The screen shows that product's
 * price and id from the shop's product list, collects name, phone, email, pick-up point and
 * quantity, and on confirmation sends the order to the shop API and records it in the Firebase
 * database. Spinner listeners store the chosen pick-up point and quantity in fields that the
 * confirm handler reads later. The order request runs on a plain worker thread. A successful reply
 * is written to Firebase under the shop's order id and triggers a confirmation dialog built during
 * the click.
 */
package com.belnomex.spotwifi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the item-selected listener for the pick-up spinner only; the quantity spinner gets its
 * own anonymous listener, and the item-click callback has an empty body.
 */
public class PurchaseActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    private static final String TAG = "PurchaseActivity";
    /**
     * Form inputs checked by the confirm handler; their text is read again when the request
     * parameters are built.
     */
    EditText userPhone, userEmail, userName;
    TextView priceText,productNameText,notNowButton, productIdText;
    Button confirmPurchaseButton;
    /**
     * Filled by callbacks and read later: quantity by the quantity spinner, price by the product
     * fetch, and bagdoomOrderId by the order thread before the Firebase callback uses it.
     */
    String product, quantity, price, bagdoomOrderId;
    Context context;
    Spinner spinner, spinner1;
    /**
     * Array copy of the fetched product list, filled by the product fetch.
     */
    Product[] offerBagdoom;
    /**
     * The product name comes from the intent's CurrentOffer extra, and the fetch looks it up by
     * exact name; orderResponse keeps the raw body of the order reply.
     */
    String currentlyServedOfferProduct, orderResponse;
    /**
     * Text of the selected pick-up entry, set by onItemSelected and sent as the drop-out point.
     */
    String orderDeliveryLocation;
    /**
     * Built on each valid confirm click and shown by the order thread after a reply with an order
     * id.
     */
    AlertDialog alertDialog;
    /**
     * Posted through runOnUiThread when the order request fails with an I/O or JSON error, because
     * that request runs off the main thread.
     */
    final Runnable orderFailed = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(PurchaseActivity.this, "Error Occured", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        Calendar calendar = Calendar.getInstance();
        String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
        Log.d(TAG, "Today is: " + day);




        // These date and time strings are computed once and captured by the order callbacks, so a
        // stored order records when this screen opened. For example, a screen opened at 10:15:00
        // and confirmed at 10:20 stores "10:15:00".
        SimpleDateFormat currentDate = new SimpleDateFormat("dd / MM / yyyy");
        SimpleDateFormat currentTime = new SimpleDateFormat("HH:mm:ss");


        String strDate = currentDate.format(calendar.getTime());
        String strTime = currentTime.format(calendar.getTime());
        Log.d(TAG, "Today's date is: " + strDate);
        Log.d(TAG, "Current time is: " + strTime);




        Intent intent = getIntent();
        // offerNumber defaults to 0 when absent and is only logged; the product is identified by
        // the CurrentOffer name alone.
        int offerSerial = intent.getIntExtra("offerNumber", 0);
        currentlyServedOfferProduct = intent.getStringExtra("CurrentOffer");
        Log.d(TAG, "offer serial: " + offerSerial);
        productNameText = (TextView) findViewById(R.id.txt_product_name);
        priceText = (TextView) findViewById(R.id.txt_product_price);
        productIdText = (TextView) findViewById(R.id.txt_product_id);
        userName = (EditText) findViewById(R.id.txt_purchase_name);
        userPhone = (EditText) findViewById(R.id.txt_purchase_phoneNumber);
        userEmail = (EditText) findViewById(R.id.txt_purchase_email);
        confirmPurchaseButton = (Button) findViewById(R.id.btn_confirm_booking);
        notNowButton = (TextView) findViewById(R.id.btn_not_now);
        spinner = (Spinner) findViewById(R.id.spinner);
        spinner1 = (Spinner) findViewById(R.id.spinner1);
        spinner.setOnItemSelectedListener(this);
        context = getApplicationContext();
        productNameText.setText(currentlyServedOfferProduct);
        Log.d(TAG, "product name is: " + currentlyServedOfferProduct);





        // The fetch is asynchronous, so until it answers, price is null and the id text shows
        // whatever the layout holds.
        getData();




        confirmPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {



                //the product id follows the "Product Id: " prefix (12 characters)
                String idBagdoomProduct = "";
                // Text of 12 characters or fewer yields an empty id, which the checks below
                // refuse.
                char[] chars = productIdText.getText().toString().toCharArray();
                for (int i = 12; i < chars.length; i++) {
                    idBagdoomProduct += chars[i];
                }

                Log.d(TAG, "id: " + idBagdoomProduct);


                String uN, uP, uE;
                uN = userName.getText().toString();
                uP = userPhone.getText().toString();
                uE = userEmail.getText().toString();

                // The checks run in this order and stop at the first failure, so each tap shows
                // one message; an empty name plus a bad email shows only the name message.
                if (TextUtils.isEmpty(uN)) {
                    Toast.makeText(getApplicationContext(), "Please enter your Name!!", Toast.LENGTH_LONG)
                            .show();
                } else if (TextUtils.isEmpty(uP)) {
                    Toast.makeText(getApplicationContext(), "Please enter your Phone Number!!", Toast.LENGTH_LONG)
                            .show();
                } else if (TextUtils.isEmpty(uE)) {
                    Toast.makeText(getApplicationContext(), "Please enter your Email Address!!", Toast.LENGTH_LONG)
                            .show();
                } else if (!isEmailValid(uE)) {
                    Toast.makeText(getApplicationContext(), "Please enter a valid Email Address!!", Toast.LENGTH_LONG)
                            .show();
                } else if (spinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(getApplicationContext(), "Please select your Pick-up Point!!", Toast.LENGTH_LONG)
                            .show();
                } else if (spinner1.getSelectedItemPosition() == 0) {
                    Toast.makeText(getApplicationContext(), "Please select the quantity!!", Toast.LENGTH_LONG)
                            .show();
                } else if (TextUtils.isEmpty(idBagdoomProduct)) {
                    Toast.makeText(getApplicationContext(), "Product details are not loaded yet!!", Toast.LENGTH_LONG)
                            .show();
                } else {


                    // Each pick-up point maps to a fixed delivery partner number, which is sent
                    // with the order.
                    String deliveryGuysNumber;

                    // Matching is exact string equality against the spinner labels; any other
                    // entry, such as "Home Delivery" or "Bagdoom Office", gets the final number.
                    if (orderDeliveryLocation.equals("Gulshan 1 Tamanna Pharmacy")) {
                        deliveryGuysNumber = "01000000001";
                    } else if (orderDeliveryLocation.equals("Police Plaza")) {
                        deliveryGuysNumber = "01000000002";
                    } else if (orderDeliveryLocation.equals("Opposite of Gulshan 2 DCC Market")) {
                        deliveryGuysNumber = "01000000003";
                    } else if (orderDeliveryLocation.equals("Agora")) {
                        deliveryGuysNumber = "01000000004";
                    } else if (orderDeliveryLocation.equals("Notun Bazar")) {
                        deliveryGuysNumber = "01000000005";
                    } else if (orderDeliveryLocation.equals("Gulshan 2 Landmark Tower")) {
                        deliveryGuysNumber = "01000000006";
                    } else if (orderDeliveryLocation.equals("UAE Market")) {
                        deliveryGuysNumber = "01000000007";
                    } else {
                        deliveryGuysNumber = "01000000008";
                    }


                    //bagdoom api url to send the order functions


                    String customer_phone = "customer_phone=" + Uri.encode(userPhone.getText().toString());
                    // Name, phone and email pass through Uri.encode, so spaces, & or = in user
                    // input stay inside their own query value; the other values are appended as
                    // they are.
                    String customer_name = "customer_name=" + Uri.encode(userName.getText().toString());
                    String delivery_partner_phone = "delivery_partner_phone=" + deliveryGuysNumber;
                    String product_id = "product_id=" + idBagdoomProduct;
                    String product_qty = "product_qty=" + quantity;
                    String dropout_point = "dropout_point=" + orderDeliveryLocation;
                    String customer_email = "customer_email=" + Uri.encode(userEmail.getText().toString());

                    // The reference id is drawn from 10000 to 99999, sent to the shop, and also
                    // passed into the stored BagdoomOrder.
                    int generatedRandomUniqueOrderId = getRandomNumberFrom(10000, 99999);
                    String reference_id = "reference_id=" + generatedRandomUniqueOrderId;

                    Log.d(TAG, "id order:" + reference_id);
                    Log.d(TAG, "order id: " + generatedRandomUniqueOrderId);
                    Log.d(TAG, "quantity: " + quantity);





                    // execute() blocks until the reply arrives, and Android rejects network calls
                    // on the main thread, so the request runs on a new thread that captures the
                    // local strings built above.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            OkHttpClient okHttpClient = new OkHttpClient();
                            // Query parameters are joined by hand after BASE_URL and the endpoint
                            // name.
                            Request request = new Request.Builder()
                                    .url(BagdoomAPI.BASE_URL + "spotwifi_createorder?" + customer_phone + "&" + customer_name + "&" + dropout_point + "&" + delivery_partner_phone + "&" + product_id + "&" + product_qty + "&api_secret=YOUR_API_SECRET&" + customer_email + "&" + reference_id + "&supervisor_phone_number=8801000000000")
                                    .build();
                            // Logs a copy of the URL with api_secret removed; the request itself
                            // is unchanged.
                            Log.d(TAG, "request: " + request.url().newBuilder().removeAllQueryParameters("api_secret").build());


                            try {
                                okhttp3.Response response = okHttpClient.newCall(request).execute();
                                // The body is read once. The reply must be a JSON object whose
                                // "response" object holds "order_id"; otherwise a JSONException
                                // leads to the failure toast.
                                orderResponse = response.body().string();
                                JSONObject jObject = new JSONObject(orderResponse);
                                JSONObject jObject2 = jObject.getJSONObject("response");
                                String shopOrderId = jObject2.getString("order_id");
                                // Stored in the field so the Firebase callback, which runs later,
                                // can use it as the node key.
                                bagdoomOrderId = shopOrderId;
                                Log.d(TAG, "order serial: " + shopOrderId);



                                //this is where order is saved in bagdoomOrder in our own firebase server

                                //Firebase database reference
                                final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();

                                //getting the number of child nodes to understand what order serial to give to this new order, pushed as a child under the shop's order id
                                databaseReference.child("bagdoomOrders").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        // The serial is the child count read at this moment plus
                                        // one; for example, 41 stored orders give serial "42". The
                                        // child key is the shop's order id, so no order overwrites
                                        // another.
                                        long orderSerial = dataSnapshot.getChildrenCount() + 1;

                                        //creating the new order
                                        final String orderStatus = "pending";

                                        Log.d(TAG, "bagdoom order serial: "+bagdoomOrderId);
                                        // quantity is a digit string: confirming refuses the
                                        // "Select quantity" placeholder.
                                        final BagdoomOrder bagdoomOrder = new BagdoomOrder(Long.valueOf(quantity), generatedRandomUniqueOrderId, uN, uE, uP, orderDeliveryLocation, currentlyServedOfferProduct, price, orderStatus, String.valueOf(orderSerial), bagdoomOrderId, strDate, strTime);


                                        //pushing the order in DB
                                        databaseReference.child("bagdoomOrders").child(bagdoomOrderId).setValue(bagdoomOrder);


                                    }

                                    // A cancelled read stores nothing and reports nothing. The
                                    // confirmation dialog does not wait for this callback.
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });

                                // Runs once order_id is parsed, whatever happens to the Firebase
                                // write. runOnUiThread from this worker posts to the main queue,
                                // which runs it only after the click handler has returned, by
                                // which time alertDialog has been assigned.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertDialog.show();
                                    }
                                });

                            } catch (IOException e) {
                                e.printStackTrace();
                                runOnUiThread(orderFailed);
                            } catch (final JSONException e) {
                                e.printStackTrace();
                                runOnUiThread(orderFailed);
                            }

                            // Only logged. It uses a fixed host and fewer parameters than the real
                            // request, with no reference_id or api_secret.
                            String sentURL = "https://shop.example/shopapi/spotwifi_createorder?" + customer_phone + "&" + customer_name + "&" + delivery_partner_phone + "&" + product_id + "&" + product_qty + "&" + dropout_point + "&" + customer_email;
                            Log.d(TAG, "url sent: " + sentURL);

                        }


                    }).start();


                    // Shown by the request thread once the shop has answered with an order id.
                    alertDialog = new AlertDialog.Builder(PurchaseActivity.this, R.style.Theme_AppCompat_DayNight_Dialog).create();
                    alertDialog.setTitle("Order Confirmation");
                    alertDialog.setMessage("Your order has been placed Successfully, soon you'll get a sms with your delivery details." +
                            "Thank You for using SPOT WIFI!");

                    // OK dismisses the dialog and closes the activity.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    finish();
                                }
                            });
                }
            }
        });

        notNowButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The pick-up list depends on the weekday: Friday and Saturday offer a single point after
        // the placeholder.
        List<String> categories = new ArrayList<String>();


        // day is named in English, so these names match whatever the device's locale.
        if ((day.equals("Friday")) || (day.equals("Saturday"))) {
            // Position 0 of each list is a placeholder; the selection listeners store it like any
            // other entry, and confirming refuses it.
            categories.add("Select Your Pick-up Point");
            categories.add("Bagdoom Office");
        } else {

            categories.add("Select Your Pick-up Point");
            categories.add("Agora");
            categories.add("Gulshan 1 Tamanna Pharmacy");
            categories.add("Gulshan 2 Landmark Tower");
            categories.add("Home Delivery");
            categories.add("Notun Bazar");
            categories.add("Opposite of Gulshan 2 DCC Market");
            categories.add("Police Plaza");
            categories.add("UAE Market");

        }


        List<String> qty = new ArrayList<String>();
        qty.add("Select quantity");
        qty.add("1");
        qty.add("2");
        qty.add("3");


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categories);
        ArrayAdapter<String> qtyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, qty);
        dataAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        qtyAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spinner.setAdapter(dataAdapter);
        spinner1.setAdapter(qtyAdapter);
        // Stores the label text, not the position; quantity stays null until the first selection
        // event.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                quantity = item;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }


    /**
     * Every selection, the placeholder included, overwrites orderDeliveryLocation and shows a
     * toast naming the entry.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
        String item = adapterView.getItemAtPosition(i).toString();
        orderDeliveryLocation = item;
        Toast.makeText(adapterView.getContext(), "Selected: " + item, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Uses the platform's built-in email pattern; matches() requires the whole string to fit it,
     * not just a part.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    /**
     * Requests the shop's full product list through Retrofit's async enqueue, then fills in the
     * price and id of the product named by the intent.
     */
    private void getData() {

        retrofit2.Call<GetList> call = BagdoomAPI.getService().getProductList();

        call.enqueue(new retrofit2.Callback<GetList>() {
            @Override
            public void onResponse(retrofit2.Call<GetList> call, retrofit2.Response<GetList> response) {
                GetList s = response.body();
                // A missing body, for example from a non-success HTTP status, is handled like a
                // network failure, with t passed as null.
                if (s == null) {
                    onFailure(call, null);
                    return;
                }
                List<Product> array;
                array = s.getResponse().getProducts();
                Log.d(TAG, "api response is: " + s.getResponse().getProducts().toString());
                int numberOfProducts = array.size();
                Log.d(TAG, "number of products fetched from Bagdoom's API is: " + numberOfProducts);

                offerBagdoom = new Product[numberOfProducts];
                for (int i = 0; i < offerBagdoom.length; i++) {

                    offerBagdoom[i] = array.get(i);

                }

                // Matching is by exact name. If several products share the name, the last one
                // wins; if none matches, price stays null and the id text keeps its layout value.
                for (int j = 0; j < offerBagdoom.length; j++) {
                    if (offerBagdoom[j].getName().equals(currentlyServedOfferProduct)) {


                        // The promotional price takes precedence when present. For example, price
                        // 500 with promotional 450 shows "Price: 450 (BDT)" and stores "450".
                        if (offerBagdoom[j].getPromotionalPrice() != null) {
                            priceText.setText("Price: " + offerBagdoom[j].getPromotionalPrice() +" (BDT)");
                            price = String.valueOf (offerBagdoom[j].getPromotionalPrice());
                        } else {
                            priceText.setText("Price: " + offerBagdoom[j].getPrice()+" (BDT)");
                            price = String.valueOf (offerBagdoom[j].getPrice());
                        }
                        // The confirm handler skips this "Product Id: " prefix by position, so the
                        // two must change together.
                        productIdText.setText("Product Id: " + offerBagdoom[j].getProductId().toString());
                    }
                }


            }

            @Override
            public void onFailure(retrofit2.Call<GetList> call, Throwable t) {
                Toast.makeText(PurchaseActivity.this, "Error Occured", Toast.LENGTH_SHORT).show();

            }
        });


    }




    //returns a random number in [min, max]; the duplicate check against stored orders runs asynchronously and does not change the returned value
    public static int getRandomNumberFrom (int min, int max) {
        // A new Random is made on each call. nextInt(max + 1 - min) gives 0 to max - min, then min
        // is added; for 10000 and 99999 that is nextInt(90000) + 10000, so 10000 to 99999
        // inclusive.
        final Random random = new Random();
        int randomNumber = random.nextInt((max + 1) - min) + min;
        Log.d(TAG, "randomly generated number is: "+randomNumber);

        DatabaseReference db = FirebaseDatabase.getInstance().getReference("bagdoomOrders");

        // Reads the stored orders once; the listener is not kept after that.
        db.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {



                //iterate over all stored orders
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {


                    BagdoomOrder bagdoomOrder = postSnapshot.getValue(BagdoomOrder.class);

                    if (bagdoomOrder != null && bagdoomOrder.getOrderId() == randomNumber) {
                        getRandomNumberFrom(10000,99999);
                    }




                }


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        // Returned at once, before the read above has delivered any data.
        return randomNumber;
    }
}
