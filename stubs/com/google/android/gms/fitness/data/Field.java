// Stand-in for Google Fit (play-services-fitness, not served here): a named value slot of a data type.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_CALORIES = new Field("calories", true);
    public static final Field FIELD_DURATION = new Field("duration", false);
    static final Field FIELD_ACTIVITY = new Field("activity", false);
    static final Field FIELD_STEPS = new Field("steps", false);
    static final Field FIELD_DISTANCE = new Field("distance", true);

    final String name;
    final boolean isFloat;

    private Field(String name, boolean isFloat) {
        this.name = name;
        this.isFloat = isFloat;
    }
}
