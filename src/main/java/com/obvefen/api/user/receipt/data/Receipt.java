package com.obvefen.api.user.receipt.data;

import android.util.Log;

import com.obvefen.api.ObveFen;
import com.obvefen.api.message.feed.data.FeedMessageData;
import com.obvefen.api.user.order.data.Order;
import com.obvefen.b.a;
import com.obvefen.core.Session;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The Receipt class represents a receipt activity's state and metadata.
 *
 */
public class Receipt {

    /**
     * The status type for a receipt.
     */
    public enum ReceiptStatusType {APPROVED, PENDING, REJECTED}

    /**
     * These are the action names passed to logAction. Each notify call logs a count of 1 with this
     * receipt's id.
     */
    private static final String TRACKING_EVENT_RECEIPT_PRESENT = "present_receipt";
    private static final String TRACKING_EVENT_RECEIPT_SEEN = "seen_receipt";
    private static final String TRACKING_EVENT_RECEIPT_CLICK = "click_receipt";

    private String id;
    private String name;
    private String campaignID;
    private String messageID;
    private String detailsURL;
    private ReceiptStatusType status;
    private String imageURL;
    private String createdTime;
    private String updatedTime;
    private String error;
    private String reason;
    /**
     * order and promotion are never read from JSON. They stay null until setOrder or setPromotion
     * is called.
     */
    private Order order;
    private FeedMessageData promotion;
    private a payloads;

    /**
     * Constructs a new receipt object from JSON data.
     *
     * @param jsonData The JSON data.
     */
    public Receipt(a jsonData) {
        // Extracts the receipt data.
        if (jsonData != null) {
            // This runs only for non-null jsonData. Otherwise every field stays null, including
            // status, which is then null rather than PENDING.
            this.id = jsonData.getString("id");
            this.name = jsonData.getString("name");
            this.campaignID = jsonData.getString("campaign_id");
            this.messageID = jsonData.getString("group_id");

            // The details URL comes from "show_url", the image from "image" and the message ID
            // from "group_id".
            this.detailsURL = jsonData.getString("show_url");

            this.status = convertStringToReceiptStatusType(jsonData.getString("state"));
            this.imageURL = jsonData.getString("image");

            this.createdTime = jsonData.getString("created_at");
            this.updatedTime = jsonData.getString("updated_at");

            this.reason = jsonData.getString("reason");
            // Kept unconverted, so getPayloads converts it on every call.
            this.payloads = jsonData.D("event_meta_data");
        }
    }

    /**
     * Converts a statusString to a <code>ReceiptStatusType</code>.
     *
     * @return Receipt status type.
     */
    protected ReceiptStatusType convertStringToReceiptStatusType(String receiptStatusString) {
        ReceiptStatusType receiptStatus;

        // Matching is exact and case-sensitive. "new", "valid" and "invalid" are aliases for
        // PENDING, APPROVED and REJECTED. Null or any other string becomes PENDING, and an error
        // is logged only when the "ObveFen.Receipt" tag is loggable at ERROR level.
        if (receiptStatusString != null) {
            switch (receiptStatusString) {
                case "pending":
                case "new":
                    receiptStatus = ReceiptStatusType.PENDING;
                    break;
                case "approved":
                case "valid":
                    receiptStatus = ReceiptStatusType.APPROVED;
                    break;
                case "rejected":
                case "invalid":
                    receiptStatus = ReceiptStatusType.REJECTED;
                    break;
                default:
                    if (Log.isLoggable("ObveFen.Receipt", Log.ERROR)) {
                        // Locale.US keeps the formatted message independent of the device locale.
                        Log.e("ObveFen.Receipt", String.format(Locale.US,"Invalid receipt status: %s! Set to PENDING.", receiptStatusString));
                    }
                    receiptStatus = ReceiptStatusType.PENDING;
            }
        } else {
            if (Log.isLoggable("ObveFen.Receipt", Log.ERROR)) {
                Log.e("ObveFen.Receipt", "Receipt status is null! Set to PENDING.");
            }
            receiptStatus = ReceiptStatusType.PENDING;
        }

        return receiptStatus;
    }

    /**
     * Gets the campaign ID.
     */
    public String getCampaignID() {
        return this.campaignID;
    }

    /**
     * Gets the receipt's created time.
     */
    public String getCreatedTime() {
        return this.createdTime;
    }

    /**
     * Gets the receipt's details URL.
     *
     * @return The receipt's URL, or null if not available.
     */
    public String getDetailsURL() {
        return this.detailsURL;
    }

    /**
     * Gets the receipt's ID.
     */
    public String getID() {
        return this.id;
    }

    /**
     * Gets the receipt's associated image URL.
     *
     * @return URL to the receipt's image, or null if not available.
     */
    public String getImageURL() {
        return this.imageURL;
    }

    /**
     * @return The receipt's message ID.
     */
    public String getMessageID() {
        return this.messageID;
    }

    /**
     * @return The receipt's name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets the order related to the receipt activity (if one is available).
     *
     * @return The receipt's Order object, or null if none has been set.
     */
    public Order getOrder() {
        return this.order;
    }

    /**
     * @return The receipt's payloads.
     */
    public JSONObject getPayloads() {
        // Null when the receipt had no "event_meta_data".
        return this.payloads != null ? this.payloads.bh() : null;
    }

    /**
     * @return The promotion associated with the receipt's campaign, or null if none has been set.
     */
    public FeedMessageData getPromotion() {
        return this.promotion;
    }

    /**
     * @return The receipt's rejection reason, if applicable. This would most likely be available if the receipt's status
     * is <code>ReceiptStatusType.REJECTED</code>.
     */
    public String getReason() {
        return this.reason;
    }

    /**
     * @return The receipt's approval status.
     */
    public ReceiptStatusType getStatus() {
        return this.status;
    }

    /**
     * @return The receipt's updated time.
     */
    public String getUpdatedTime() {
        return this.updatedTime;
    }

    /**
     * Notifies that the receipt result has been presented to the user.
     */
    public void notifyPresented() {
        // id is null if the receipt was built from null JSON.
        Session.A().logAction(TRACKING_EVENT_RECEIPT_PRESENT, 1, this.id);
    }

    /**
     * Notifies that the user has seen the receipt results.
     */
    public void notifySeen() {
        Session.A().logAction(TRACKING_EVENT_RECEIPT_SEEN, 1, this.id);
    }

    /**
     * Notifies that the receipt item has been tapped on.
     */
    public void notifyTapped() {
        Session.A().logAction(TRACKING_EVENT_RECEIPT_CLICK, 1, this.id);
    }

    /**
     * Presents a receipt's details URL.
     *
     * @return Whether the activity was properly presented.
     */
    public boolean presentDetailsPage() {
        // A null or empty details URL returns false without calling presentActivity. Otherwise
        // presentActivity's result is returned.
        if (this.detailsURL != null && !this.detailsURL.isEmpty()) {
            return ObveFen.getInstance()
                    .presentActivity(ObveFen.ActivityType.PORTAL, this.detailsURL);
        }
        return false;
    }

    /**
     * Sets the receipt's associated order.
     *
     * @param order The receipt's order.
     */
    public void setOrder(Order order) {
        this.order = order;
    }

    /**
     * Sets the associated promotion of this Receipt.
     *
     * @param promotion The promotion associated with the receipt's campaign.
     */
    public void setPromotion(FeedMessageData promotion) {
        this.promotion = promotion;
    }
}
