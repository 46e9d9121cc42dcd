// Stand-in for Google Fit (play-services-fitness, not served here): one field's value of a data point.
package com.google.android.gms.fitness.data;

public final class Value {
    final Object value; // Integer, Float, or the activity name (a FitnessActivities value)

    Value(Object value) {
        this.value = value;
    }

    public int asInt() {
        return ((Number) value).intValue();
    }

    public float asFloat() {
        return ((Number) value).floatValue();
    }

    public String asActivity() {
        return (String) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
