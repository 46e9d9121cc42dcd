// Stand-in for Google Fit (play-services-fitness, not served here): the kinds of data the store keeps,
// under Google Fit's type names. The aggregate types carry the same names as the types they sum.
package com.google.android.gms.fitness.data;

import java.util.List;

public final class DataType {
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", Field.FIELD_CALORIES);
    public static final DataType TYPE_MOVE_MINUTES = new DataType("com.google.active_minutes", Field.FIELD_DURATION);
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment", Field.FIELD_ACTIVITY);
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", Field.FIELD_STEPS);
    public static final DataType AGGREGATE_DISTANCE_DELTA = new DataType("com.google.distance.delta", Field.FIELD_DISTANCE);
    public static final DataType AGGREGATE_MOVE_MINUTES = TYPE_MOVE_MINUTES;

    private final String name;
    private final List<Field> fields;

    private DataType(String name, Field field) {
        this.name = name;
        this.fields = List.of(field);
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }
}
