package com.obvefen.api.user;

import android.app.Activity;

import com.obvefen.api.user.order.data.Order;
import com.obvefen.api.user.receipt.data.Receipt;
import com.obvefen.api.user.receipt.ui.ReceiptActivity;
import com.obvefen.core.Session;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A class to manage the user's activities, such as receipts and orders.
 *
 */
public class UserActivitiesManager {
    //利用する　アトリビュートキー
    /**
     * for receipt
     * <b>"title"</b>Receipt's title.
     * <b>"description"</b>Receipt's description.
     */
    public static final String RECEIPT_ATTRIBUTE_TITLE = "title";
    /**
     * These are the keys for the attributes map passed to startUploadReceiptActivity.
     */
    public static final String RECEIPT_ATTRIBUTE_DESCRIPTION = "description";

    /**
     * @return The user's orders.
     */
    public List<Order> getOrders() {
        // Every call goes to the session, and this manager keeps no state of its own.
        return Session.A().getOrders();
    }

    /**
     * @return The user's receipts.
     */
    public List<Receipt> getReceipts() {
        return Session.A().getReceipts();
    }

    /**
     * Gets the user's activities.
     *
     * @return The user's activities in a JSON object.
     */
    public JSONObject getUserActivities() {
        // Returns whatever Session.A().ay().bh() yields at call time, with no caching here.
        return Session.A().ay().bh();
    }

    /**
     * Refreshes the user's activities.
     *
     * @return Whether the refresh was started.
     */
    public boolean refreshUserActivities() {
        // Returns the session's result unchanged.
        return Session.A().refreshUserActivities();
    }

    /**
     * Set color for receipt upload activity
     *
     * @param titleTextColor The color of the title text.
     * @param navigationTintColor The color of the navigation bar.
     * @param titleTintColor The color tint of the title.
     * @param itemTintColor The color tint of the items of the receipt upload activity.
     * @param backgroundColor The color of the receipt upload activity.
     */
    public void setUploadReceiptActivityColors(String titleTextColor, String navigationTintColor, String titleTintColor, String itemTintColor, String backgroundColor) {
        // This goes through a static setter on ReceiptActivity, so the colors apply to every later
        // upload activity, not only to this manager.
        ReceiptActivity.setUploadReceiptActivityColors(titleTextColor, navigationTintColor, titleTintColor, itemTintColor, backgroundColor);
    }

    /**
     * Starts the receipt upload flow.
     *
     * @param context The activity representing the current context.
     * @param attributes Optional attributes to help identify the receipt later.
     */
    public void startUploadReceiptActivity(Activity context, Map<String, String> attributes) {
        // The third argument is always true from this entry point.
        Session.A().a(context, attributes, true);
    }
}
