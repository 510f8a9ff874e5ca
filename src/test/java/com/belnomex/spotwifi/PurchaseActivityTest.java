package com.belnomex.spotwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    private static ShopServer shop;

    @BeforeClass
    public static void startShop() throws Exception {
        // Port 0 lets the system pick a free port, which port() then reads back for the property.
        shop = new ShopServer(0, Paths.get("stubs/shop/catalogue.json"));
        System.setProperty("bagdoom.api", "http://127.0.0.1:" + shop.port() + "/");
    }

    @Test
    public void showsThePromotionalPriceOrElseThePriceOfTheOffer() {
        // Per the test name, this offer shows its promotional price and USB Modem its plain price;
        // the figures come from the catalogue file.
        PurchaseActivity promoted = open("Pocket WiFi Router");
        assertEquals("Pocket WiFi Router", text(promoted, R.id.txt_product_name));
        assertEquals("Price: 1999 (BDT)", text(promoted, R.id.txt_product_price));
        assertEquals("Product Id: 101", text(promoted, R.id.txt_product_id));

        assertEquals("Price: 1200 (BDT)", text(open("USB Modem"), R.id.txt_product_price));
    }

    @Test
    public void toastsAnErrorWhenTheShopIsDownOrAnswersAnError() throws Exception {
        PurchaseActivity activity = open("Pocket WiFi Router");
        type(activity, "Rahim Uddin", "+8801711000000", "rahim@example.com");
        // Fills valid input while the shop is still up, so the later confirm gets past every check
        // and reaches the network.
        pick(activity, 1, 1);
        // Kept because BASE_URL is already fixed to this port, so the failing server and the
        // restarted shop must both use it.
        int port = shop.port();
        shop.stop();
        HttpServer failing = null;
        try {
            // Nothing listens on the port now, so the product-list request fails to connect.
            Robolectric.buildActivity(PurchaseActivity.class, offer("USB Modem")).setup();
            waitFor(() -> ShadowToast.showedToast("Error Occured"));

            // With no context, the JDK's server answers every request with 404.
            failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            failing.start();
            // Cleared so the wait below cannot pass on the toast left by the connection failure.
            ShadowToast.reset();
            // This time the server answers, but with 404, so an error reply must toast the same as
            // a failed connection.
            Robolectric.buildActivity(PurchaseActivity.class, offer("USB Modem")).setup();
            waitFor(() -> ShadowToast.showedToast("Error Occured"));

            ShadowToast.reset();
            // This activity loaded its details before the shop stopped, so confirm passes
            // validation and its order request meets the 404; no confirmation dialog may follow.
            activity.findViewById(R.id.btn_confirm_booking).performClick();
            waitFor(() -> ShadowToast.showedToast("Error Occured"));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            if (failing != null) {
                failing.stop(0);
            }
            // Restarts a real shop on the same port for the later tests; its order list starts
            // empty.
            shop = new ShopServer(port, Paths.get("stubs/shop/catalogue.json"));
        }
    }

    @Test
    @Config(qualifiers = "de")
    public void offersTheWeekdaysPickUpPointsInAnyLocaleAndToastsAPick() {
        PurchaseActivity activity = open("USB Modem");
        Spinner points = activity.findViewById(R.id.spinner);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Index 0 of the spinner stands for no choice, so the list holds 2 entries on Friday or
        // Saturday and 9 on other days, and the German locale must not change that.
        assertEquals(today == Calendar.FRIDAY || today == Calendar.SATURDAY ? 2 : 9, points.getCount());
        points.setSelection(1);
        // The selection listener runs from a posted message, so the looper is idled before the
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Selected: " + points.getItemAtPosition(1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmSendsTheOrderAndSavesItUnderTheNextSerial() {
        PurchaseActivity activity = open("Pocket WiFi Router");
        type(activity, "Rahim Uddin", "+8801711000000", "rahim@example.com");
        Spinner points = activity.findViewById(R.id.spinner);
        // The last pick-up point is used, and it also decides the delivery partner phone checked
        // below.
        String point = (String) points.getItemAtPosition(points.getCount() - 1);
        pick(activity, points.getCount() - 1, 2);
        // The shop numbers orders 1000 plus its count after adding, so with sent = 0 this order
        // gets id 1001.
        int sent = shop.orders.size();
        // An earlier order stands under the key that the order count alone would give next.
        BagdoomOrder earlier = new BagdoomOrder(1, 12345, "Karim", "karim@example.com", "017", point,
                "USB Modem", "1200", "pending", "2", "999", "01 / 12 / 2026", "10:00:00");
        FirebaseDatabase.getInstance().getReference("bagdoomOrders").child("2").setValue(earlier);
        // The app stores the order under the shop's returned order id, not under its serial.
        String key = String.valueOf(1001 + sent);

        activity.findViewById(R.id.btn_confirm_booking).performClick();
        // The dialog appears only after the shop has answered and the order has been saved.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Order Confirmation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertSame(earlier, stored("2"));

        Map<String, String> order = shop.orders.get(sent);
        assertEquals("+8801711000000", order.get("customer_phone"));
        assertEquals("Rahim Uddin", order.get("customer_name"));
        assertEquals("rahim@example.com", order.get("customer_email"));
        assertEquals("101", order.get("product_id"));
        assertEquals("2", order.get("product_qty"));
        assertEquals(point, order.get("dropout_point"));
        // UAE Market maps to one partner number and the other last-listed point to another.
        assertEquals(point.equals("UAE Market") ? "01000000007" : "01000000008", order.get("delivery_partner_phone"));
        // The reference id is a five-digit random number; the saved order must carry the same
        // value as its orderId.
        assertTrue(order.get("reference_id").matches("\\d{5}"));

        BagdoomOrder saved = stored(key);
        assertEquals(Long.parseLong(order.get("reference_id")), saved.getOrderId());
        assertEquals(2, saved.quantity);
        assertEquals("Rahim Uddin", saved.name);
        assertEquals(point, saved.deliveryLocation);
        assertEquals("1999", saved.price);
        assertEquals("pending", saved.orderStatus);
        // One order already sits under bagdoomOrders, and this one gets serial "2", the count plus
        // one.
        assertEquals("2", saved.orderSerial);
        assertEquals(key, saved.bagdoomOrderId);

        // A second confirm adds a third child, so it gets serial "3" under the next shop id, while
        // the first order keeps "2".
        activity.findViewById(R.id.btn_confirm_booking).performClick();
        waitFor(() -> stored(String.valueOf(1002 + sent)) != null);
        assertEquals("3", stored(String.valueOf(1002 + sent)).orderSerial);
        assertEquals("2", stored(key).orderSerial);

        // The dialog's positive button closes the screen once the looper runs its click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmRefusesMissingOrBadInputAndSendsNothing() {
        PurchaseActivity activity = open("Pocket WiFi Router");
        int sent = shop.orders.size();
        // The checks run in a fixed order: name, phone, email, email format, pick-up point,
        // quantity, then product details, and each click toasts only the first one that fails.
        assertEquals("Please enter your Name!!", confirm(activity, "", "", ""));
        assertEquals("Please enter your Phone Number!!", confirm(activity, "Rahim", "", ""));
        assertEquals("Please enter your Email Address!!", confirm(activity, "Rahim", "017", ""));
        assertEquals("Please enter a valid Email Address!!", confirm(activity, "Rahim", "017", "rahim@"));
        assertEquals("Please select your Pick-up Point!!", confirm(activity, "Rahim", "017", "rahim@example.com"));
        pick(activity, 1, 0);
        // Pick-up point 1 is now chosen but quantity index 0 means no quantity.
        assertEquals("Please select the quantity!!", confirm(activity, "Rahim", "017", "rahim@example.com"));

        // The product list has no such offer, so its id and price never arrive.
        PurchaseActivity unknown = Robolectric.buildActivity(PurchaseActivity.class, offer("No Such Offer")).setup().get();
        pick(unknown, 1, 1);
        assertEquals("Product details are not loaded yet!!", confirm(unknown, "Rahim", "017", "rahim@example.com"));
        // No dialog and no new shop order prove that every refusal stopped before sending.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(sent, shop.orders.size());
    }

    @Test
    public void notNowClosesTheScreen() {
        PurchaseActivity activity = open("USB Modem");
        activity.findViewById(R.id.btn_not_now).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orderReferenceNumbersStayWithinTheirBounds() {
        Set<Integer> drawn = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            // With 200 draws, the chance of missing one of three values is about 3 × (2/3)^200, so
            // the set must be exactly {1, 2, 3}; both bounds are inclusive.
            drawn.add(PurchaseActivity.getRandomNumberFrom(1, 3));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(1, 2, 3)), drawn);
    }

    private static Intent offer(String product) {
        return new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class).putExtra("CurrentOffer", product);
    }

    /** Opens the screen for the offer and waits for the shop's product list to fill it in. */
    private static PurchaseActivity open(String product) {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, offer(product)).setup().get();
        // An empty product id field means the product list has not arrived yet.
        waitFor(() -> text(activity, R.id.txt_product_id).length() > 0);
        return activity;
    }

    private static String text(PurchaseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(PurchaseActivity activity, String name, String phone, String email) {
        ((EditText) activity.findViewById(R.id.txt_purchase_name)).setText(name);
        ((EditText) activity.findViewById(R.id.txt_purchase_phoneNumber)).setText(phone);
        ((EditText) activity.findViewById(R.id.txt_purchase_email)).setText(email);
    }

    private static void pick(PurchaseActivity activity, int point, int quantity) {
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(point);
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(quantity);
        // Spinner selection callbacks are posted to the main looper, so it is idled before
        // validation reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String confirm(PurchaseActivity activity, String name, String phone, String email) {
        type(activity, name, phone, email);
        activity.findViewById(R.id.btn_confirm_booking).performClick();
        // Returns the latest toast, which may be one left from an earlier step if this click
        // showed none.
        return ShadowToast.getTextOfLatestToast();
    }

    private static BagdoomOrder stored(String serial) {
        BagdoomOrder[] order = new BagdoomOrder[1];
        FirebaseDatabase.getInstance().getReference("bagdoomOrders").child(serial)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        order[0] = dataSnapshot.getValue(BagdoomOrder.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
        return order[0];
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of 10 ms sleep, about ten seconds plus idling time; each idle runs
        // the callbacks that Retrofit has posted back to the main thread.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails the test if the condition still does not hold once the rounds run out.
        assertTrue(condition.getAsBoolean());
    }
}
