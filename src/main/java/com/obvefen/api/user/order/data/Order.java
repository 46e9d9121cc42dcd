package com.obvefen.api.user.order.data;

import com.obvefen.b.a;
import com.obvefen.core.Session;

import org.json.JSONObject;

/**
 * The Order class represents a user's reward activity, including available, pending, and completed.
 *
 */
public class Order {
    /**
     * These are the JSON keys. The message ID is read from "group_id" and the status from "state".
     */
    private static final String ORDER_ID = "id";
    private static final String CAMPAIGN_ID = "campaign_id";
    private static final String MESSAGE_ID = "group_id";
    private static final String ORDER_TYPE = "type";
    private static final String ORDER_HEADER = "header";
    private static final String ORDER_SUBHEADER = "subheader";
    private static final String ORDER_DESCRIPTION = "description";
    private static final String ORDER_ICON_URL = "icon_url";
    private static final String ORDER_IMAGE_URL = "image_url";
    private static final String ORDER_STATUS = "state";
    private static final String ORDER_CREATED_AT = "created_at";
    private static final String ORDER_UPDATED_AT = "updated_at";
    private static final String ORDER_LEGAL = "legal";
    private static final String ORDER_VALID_UNTIL = "valid_until";
    private static final String ORDER_DATA = "data";

    private String id;
    private String campaignID;
    private String messageID;
    private String type;
    private String header;
    private String subheader;
    private String description;
    private String iconURL;
    private String imageURL;
    private OrderStatus status;
    private String createdTime;
    private String updatedTime;
    private String legal;
    private String validUntil;
    private JSONObject data;

    /**
     * <b>PENDING</b> The order is created only
     * <b>AVAILABLE</b> The order is exists for redeming.
     * <b>REDEEMED</b> The order is created and redeemed.
     * <b>RECONCILED</b> The order is redeemed and completed.
     * <b>REJECTED</b> The order is cancelled.
     * <b>REDEMPTION_ERROR</b> The order is created, but redemption with the reward provider was not sucessful.
     * <b>EXPIRED</b> The order is expired.
     */
    public enum OrderStatus {
        /**
         * PENDING is also the fallback for a missing or unknown status string, so it does not
         * prove the server sent "pending".
         */
        AVAILABLE, REDEEMED, RECONCILED, REJECTED, PENDING, REDEMPTION_ERROR, EXPIRED;
    }

    /**
     * Constructs a new order object from JSON data.
     *
     * @param jsonData The JSON data.
     */
    public Order(a jsonData) {
        // Extracts the order data.
        if (jsonData != null) {
            // This runs only for non-null jsonData. Otherwise every field stays null, including
            // status, which is then null rather than PENDING.
            this.id = jsonData.getString(ORDER_ID);
            this.campaignID = jsonData.getString(CAMPAIGN_ID);
            this.messageID = jsonData.getString(MESSAGE_ID);

            this.type = jsonData.getString(ORDER_TYPE);
            this.header = jsonData.getString(ORDER_HEADER);
            this.subheader = jsonData.getString(ORDER_SUBHEADER);
            this.description = jsonData.getString(ORDER_DESCRIPTION);

            this.iconURL = jsonData.getString(ORDER_ICON_URL);
            this.imageURL = jsonData.getString(ORDER_IMAGE_URL);

            this.status = convertStringToOrderStatusType(jsonData.getString(ORDER_STATUS));
            this.createdTime = jsonData.getString(ORDER_CREATED_AT);
            this.updatedTime = jsonData.getString(ORDER_UPDATED_AT);

            this.legal = jsonData.getString(ORDER_LEGAL);
            this.validUntil = jsonData.getString(ORDER_VALID_UNTIL);

            // data stays null when there is no "data" object.
            if (jsonData.D(ORDER_DATA) != null) {
                this.data = jsonData.D(ORDER_DATA).bh();
            }
        }
    }

    /**
     * Converts an orderStatusString to a <code>OrderStatus</code>.
     *
     * @return Order status type.
     */
    protected OrderStatus convertStringToOrderStatusType(String orderStatusString) {
        OrderStatus orderStatus;

        // Matching is exact and case-sensitive. "used" and "redeemed" both map to REDEEMED. Null
        // or any other string, such as "Available", maps to PENDING without logging.
        if (orderStatusString != null) {
            switch (orderStatusString) {
                case "available":
                    orderStatus = OrderStatus.AVAILABLE;
                    break;
                case "used":
                case "redeemed":
                    orderStatus = OrderStatus.REDEEMED;
                    break;
                case "reconciled":
                    orderStatus = OrderStatus.RECONCILED;
                    break;
                case "rejected":
                    orderStatus = OrderStatus.REJECTED;
                    break;
                case "pending":
                    orderStatus = OrderStatus.PENDING;
                    break;
                case "redemption_error":
                    orderStatus = OrderStatus.REDEMPTION_ERROR;
                    break;
                case "expired":
                    orderStatus = OrderStatus.EXPIRED;
                    break;
                default:
                    orderStatus = OrderStatus.PENDING;
            }
        } else {
            orderStatus = OrderStatus.PENDING;
        }

        return orderStatus;
    }

    /**
     * Gets the campaign ID.
     */
    public String getCampaignID() {
        return this.campaignID;
    }

    /**
     * Gets the order's created time.
     */
    public String getCreatedTime() {
        return this.createdTime;
    }

    /**
     * Get detailed order info data.
     *
     * @return JSONObject Detailed Order Info.
     */
    public JSONObject getData() {
        // Null when the JSON had no "data" object.
        return this.data;
    }

    /**
     * Gets the order's description.
     *
     * @return The order's description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Gets the order's header.
     *
     * @return The order's header.
     */
    public String getHeader() {
        return this.header;
    }

    /**
     * Gets the order's ID.
     */
    public String getID() {
        return this.id;
    }

    /**
     * Gets the order's associated icon URL.
     */
    public String getIconURL() {
        return this.iconURL;
    }

    /**
     * Gets the order's associated image URL.
     */
    public String getImageURL() {
        return this.imageURL;
    }

    /**
     * Gets the order's legal text, such as a sweepstakes disclaimer.
     */
    public String getLegal() {
        return this.legal;
    }

    /**
     * Gets the order's message ID.
     */
    public String getMessageID() {
        return this.messageID;
    }

    /**
     * Gets the current's status of the order.
     */
    public OrderStatus getStatus() {
        return this.status;
    }

    /**
     * Gets the order's subheader.
     *
     * @return The order's subheader.
     */
    public String getSubheader() {
        return this.subheader;
    }

    /**
     * Gets the order's type.
     */
    public String getType() {
        return this.type;
    }

    /**
     * Gets the order's updated time.
     */
    public String getUpdatedTime() {
        return this.updatedTime;
    }

    /**
     * Gets the order's valid until time.
     */
    public String getValidUntil() {
        return this.validUntil;
    }

    /**
     * Updates the status of the order and passes it on to the session.
     *
     * @param newStatus  The new status.
     * @param statusData The JSON with the redemption data.
     */
    public boolean updateStatus(OrderStatus newStatus, JSONObject statusData) {
        // A null status returns false and leaves both the local status and the session untouched.
        if (newStatus == null) {
            return false;
        } else {
            // The local status changes before the session is told, and true is returned whatever
            // that call does. statusData is passed through unchecked and may be null.
            this.status = newStatus;

            Session.A().a(this, statusData);

            return true;
        }
    }
}
