/*
 * Builds notification message data from one of three sources: a push Bundle, a Parcel, or a
 * JSON-like response object. Each source fills fields inherited from MessageData. The Bundle path
 * also pulls tracking URLs out of a bracketed string, and Session state decides which key it
 * reads. writeToParcel and the Parcel constructor are a pair: they must write and read the same
 * fields in the same order, with the action type stored as its ordinal.
 */
package com.obvefen.api.message.notification.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvefen.api.message.data.MessageData;
import com.obvefen.b.a;
import com.obvefen.core.Session;

public class NotificationMessageData extends MessageData implements Parcelable {

    /**
     * Required by Parcelable so Android can rebuild instances through the protected Parcel
     * constructor.
     */
    public static final Creator<NotificationMessageData> CREATOR = new Creator<NotificationMessageData>() {
        @Override
        public NotificationMessageData createFromParcel(Parcel parcel) {
            NotificationMessageData notificationMessageData = new NotificationMessageData(parcel);
            return notificationMessageData;
        }

        @Override
        public NotificationMessageData[] newArray(int size) {
            return new NotificationMessageData[size];
        }
    };

    /**
     * Constructs a new message data object with data from the provided bundle.
     *
     * @param data The bundle with message data.
     */
    public NotificationMessageData(Bundle data, Context context) {
        super(data);

        if (data != null) {
            this.header = data.getString("title");
            this.subheader = data.getString("subheader");

            this.description = data.getString("body");

            this.action = data.getString("action");
            this.action1 = data.getString("action1");

            this.actionType = convertStringToActionType(data.getString("action_type"));
            this.actionURL = data.getString("url");

            this.iconURL = data.getString("icon_url");
            this.imageURL = data.getString("image_url");

            // When Session.A().az() is false, the in-app tracking URL list is read and also passed
            // to Session.A().a. Otherwise the open tracking URL list is read and kept only on this
            // object.
            if (!Session.A().az()) {

                String trackingURLsString = data.getString("push_in_app_tracking_urls");

                createTrackingURLs(trackingURLsString);
                Session.A().a(this.trackingURLs);
            } else {
                String trackingURLsString = data.getString("push_open_tracking_urls");
                createTrackingURLs(trackingURLsString);
            }
        }
    }

    /**
     * Constructs a new message data object with data from a parcel.
     *
     * @param parcel The parcel with message data.
     */
    protected NotificationMessageData(Parcel parcel) {
        super(parcel);

        // A value of -1 encodes a null action type, matching writeToParcel. Any other value
        // indexes MessageActionType.values(), so both sides depend on the same enum order.
        int ordinal = parcel.readInt();
        this.actionType = ordinal == -1 ? null : MessageActionType.values()[ordinal];

        this.action = parcel.readString();
        this.action1 = parcel.readString();

        this.actionURL = parcel.readString();
        this.id = parcel.readString();

        this.header = parcel.readString();
        this.description = parcel.readString();

        this.trackingURLs = parcel.createStringArray();
        Session.A().a(this.trackingURLs);
    }

    /**
     * Constructs a new message data object with the data from a JSON object.
     *
     * @param response JSON response object.
     */
    public NotificationMessageData(a response) {
        super(response);

        this.id = response.getString("id");

        // Type and url come from the nested "data" object. When that object is absent, both keep
        // whatever the superclass set, and only id is assigned here.
        a messageData = response.D("data");
        if (messageData != null) {
            this.actionType = convertStringToActionType(messageData.getString("type"));
            this.actionURL = messageData.getString("url");
        }
    }

    // Parses a JSON-like array string into the tracking URL list.
    private void createTrackingURLs(String trackingURLsString) {

        if (trackingURLsString != null && !trackingURLsString.isEmpty()) {
            int arrayStartIndex = trackingURLsString.indexOf("[");
            int arrayEndIndex = trackingURLsString.lastIndexOf("]");

            // Without both brackets, trackingURLs keeps its earlier value. Example: ["a\/b","c"]
            // is cut to "a\/b","c" between the first [ and the last ], stripped of quotes and
            // backslashes to a/b,c, then split into {a/b, c}.
            if (arrayStartIndex != -1 && arrayEndIndex != -1) {
                this.trackingURLs =
                        trackingURLsString.substring(arrayStartIndex + 1, arrayEndIndex)
                                .replace("\"", "").replace("\\", "").split(",");
            }
        }
    }

    // Parcelable interface implementation.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes in exactly the order the Parcel constructor reads, so a new field must go at the
        // same position in both.
        parcel.writeInt(this.actionType == null ? -1 : this.actionType.ordinal());

        parcel.writeString(this.action);
        parcel.writeString(this.action1);

        parcel.writeString(this.actionURL);
        parcel.writeString(this.id);

        parcel.writeString(this.header);
        parcel.writeString(this.description);

        parcel.writeStringArray(this.trackingURLs);
    }

}
