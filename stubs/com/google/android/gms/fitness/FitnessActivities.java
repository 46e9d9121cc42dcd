// Stand-in for Google Fit (play-services-fitness, not served here): Google Fit's activity names, with
// their real constant names and values. Callers match keys against the lower-cased field names by reflection; the
// real sub-activities (values with a dot, such as RUNNING_TREADMILL = "running.treadmill") are left out.
package com.google.android.gms.fitness;

/**
 * Only constants are defined here: the real class also offers getMimeType, which this stub lacks.
 */
public final class FitnessActivities {
    public static final String
            AEROBICS = "aerobics", ARCHERY = "archery", BADMINTON = "badminton", BASEBALL = "baseball",
            BASKETBALL = "basketball", BIATHLON = "biathlon", BIKING = "biking", BOXING = "boxing",
            CALISTHENICS = "calisthenics", CIRCUIT_TRAINING = "circuit_training", CRICKET = "cricket",
            CROSSFIT = "crossfit", CURLING = "curling", DANCING = "dancing", DIVING = "diving", ELEVATOR = "elevator",
            ELLIPTICAL = "elliptical", ERGOMETER = "ergometer", ESCALATOR = "escalator", FENCING = "fencing",
            FRISBEE_DISC = "frisbee_disc", GARDENING = "gardening", GOLF = "golf",
            GUIDED_BREATHING = "guided_breathing", GYMNASTICS = "gymnastics", HANDBALL = "handball",
            HIKING = "hiking", HOCKEY = "hockey", HORSEBACK_RIDING = "horseback_riding", HOUSEWORK = "housework",
            ICE_SKATING = "ice_skating", INTERVAL_TRAINING = "interval_training", IN_VEHICLE = "in_vehicle",
            JUMP_ROPE = "jump_rope", KAYAKING = "kayaking", KETTLEBELL_TRAINING = "kettlebell_training",
            KICKBOXING = "kickboxing", KICK_SCOOTER = "kick_scooter", KITESURFING = "kitesurfing",
            MARTIAL_ARTS = "martial_arts", MEDITATION = "meditation", ON_FOOT = "on_foot", OTHER = "other",
            P90X = "p90x", PARAGLIDING = "paragliding", PILATES = "pilates", POLO = "polo",
            RACQUETBALL = "racquetball", ROCK_CLIMBING = "rock_climbing", ROWING = "rowing", RUGBY = "rugby",
            RUNNING = "running", SAILING = "sailing", SCUBA_DIVING = "scuba_diving", SKATEBOARDING = "skateboarding",
            SKATING = "skating", SKIING = "skiing", SLEDDING = "sledding", SLEEP = "sleep",
            SNOWBOARDING = "snowboarding", SNOWMOBILE = "snowmobile", SNOWSHOEING = "snowshoeing",
            SOFTBALL = "softball", SQUASH = "squash", STAIR_CLIMBING = "stair_climbing",
            STANDUP_PADDLEBOARDING = "standup_paddleboarding", STILL = "still",
            STRENGTH_TRAINING = "strength_training", SURFING = "surfing", SWIMMING = "swimming",
            TABLE_TENNIS = "table_tennis", TEAM_SPORTS = "team_sports", TENNIS = "tennis", TILTING = "tilting",
            TREADMILL = "treadmill", UNKNOWN = "unknown", VOLLEYBALL = "volleyball", WAKEBOARDING = "wakeboarding",
            WALKING = "walking", WATER_POLO = "water_polo", WEIGHTLIFTING = "weightlifting",
            WHEELCHAIR = "wheelchair", WINDSURFING = "windsurfing", YOGA = "yoga", ZUMBA = "zumba";
}
