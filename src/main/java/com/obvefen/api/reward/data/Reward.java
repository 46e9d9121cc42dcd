package com.obvefen.api.reward.data;

import com.obvefen.b.a;

/**
 * A class representing a reward and its associated properties.
 */
public class Reward {
    /**
     * These are the JSON keys. The image URL is read from "image" and the expiry from
     * "expires_at".
     */
    private static final String REWARD_ID = "id";
    private static final String REWARD_NAME = "name";
    private static final String REWARD_TYPE = "type";
    private static final String REWARD_IMAGE_URL = "image";
    private static final String REWARD_POINTS = "points";
    private static final String REWARD_EXPIRES_AT = "expires_at";
    private static final String REWARD_URL = "url";
    private static final String REWARD_TIER = "tier";

    private String id;
    private String name;
    private String type;
    private int pointValue;
    private String imageURL;
    private String validUntil;
    private String url;
    private String tier;

    /**
     * Constructs a new reward object from JSON data.
     *
     * @param jsonData The JSON data.
     */
    public Reward(a jsonData) {
        // Extracts the reward data.
        if (jsonData != null) {
            // This runs only when jsonData is non-null. Otherwise every string field stays null
            // and pointValue stays 0.
            this.id = jsonData.getString(REWARD_ID);
            this.name = jsonData.getString(REWARD_NAME);

            this.pointValue = jsonData.getInt(REWARD_POINTS);
            this.imageURL = jsonData.getString(REWARD_IMAGE_URL);

            this.type = jsonData.getString(REWARD_TYPE);
            this.validUntil = jsonData.getString(REWARD_EXPIRES_AT);

            this.url = jsonData.getString(REWARD_URL);
            this.tier = jsonData.getString(REWARD_TIER);
        }
    }

    /**
     * Gets the ID.
     */
    public String getId() {
        return this.id;
    }

    /**
     * Gets the URL to the reward image.
     */
    public String getImageURL() {
        return this.imageURL;
    }

    /**
     * Gets the name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets the point value.
     */
    public int getPointValue() {
        return this.pointValue;
    }

    /**
     * Gets the tier of this reward.
     */
    public String getTier() {
        return this.tier;
    }

    /**
     * Gets the type.
     */
    public String getType() {
        return this.type;
    }

    /**
     * Gets the URL.
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Gets the date the reward will expire.
     */
    public String getValidUntil() {
        // Returns the raw "expires_at" string without parsing it, or null if it is absent.
        return this.validUntil;
    }
}
