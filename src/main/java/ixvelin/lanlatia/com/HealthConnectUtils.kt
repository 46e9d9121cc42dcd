/*
 * Translates between the app's string activity keys and Health Connect's integer exercise-session
 * types in both directions, and tests whether a LanlatiaWorkout came from the app. The forward
 * table is written out by hand. The reverse table is derived from it when the object is built, so
 * every key the reverse lookup returns exists in the forward table. Round trips are not always
 * exact, though, because many keys share one type. Unknown input in either direction falls back to
 * the generic workout type or to "other" rather than failing.
 */
package ixvelin.lanlatia.com

import androidx.health.connect.client.records.ExerciseSessionRecord

/**
 * Holds no state beyond the two lookup tables, and each instance builds its own copies of both
 * when it is constructed.
 */
class HealthConnectUtils {

    /**
     * This table is many-to-one. Fourteen keys land on EXERCISE_TYPE_OTHER_WORKOUT, four on
     * strength training, and three each on exercise class, high-intensity interval training and
     * paddling, so the integer alone cannot tell which key produced it. It must stay declared
     * above the reverse table, because property initializers run top to bottom and the reverse
     * table reads this one.
     */
    private val activityKeyToExerciseType: Map<String, Int> = mapOf(
        "aerobics" to ExerciseSessionRecord.EXERCISE_TYPE_EXERCISE_CLASS,
        "archery" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "badminton" to ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON,
        "barre" to ExerciseSessionRecord.EXERCISE_TYPE_EXERCISE_CLASS,
        "baseball" to ExerciseSessionRecord.EXERCISE_TYPE_BASEBALL,
        "basketball" to ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL,
        "biathlon" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "biking.mountain" to ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
        "biking.road" to ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
        "biking.stationary" to ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY,
        "bowling" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "boxing" to ExerciseSessionRecord.EXERCISE_TYPE_BOXING,
        "calisthenics" to ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS,
        "circuit_training" to ExerciseSessionRecord.EXERCISE_TYPE_BOOT_CAMP,
        "cricket" to ExerciseSessionRecord.EXERCISE_TYPE_CRICKET,
        "core_training" to ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING, // Map 'core_training' to 'strength_training'
        "crossfit" to ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING,
        "curling" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "dancing" to ExerciseSessionRecord.EXERCISE_TYPE_DANCING,
        "diving" to ExerciseSessionRecord.EXERCISE_TYPE_SCUBA_DIVING,
        "elliptical" to ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL,
        "fencing" to ExerciseSessionRecord.EXERCISE_TYPE_FENCING,
        "fishing" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "flexibility" to ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING, // Map 'flexibility' to 'stretching'
        "football.american" to ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AMERICAN,
        "football.australian" to ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AUSTRALIAN,
        "football.soccer" to ExerciseSessionRecord.EXERCISE_TYPE_SOCCER,
        "frisbee_disc" to ExerciseSessionRecord.EXERCISE_TYPE_FRISBEE_DISC,
        "functional_strength" to ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING, // Map 'functional_strength' to 'strength_training'
        "gardening" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "golf" to ExerciseSessionRecord.EXERCISE_TYPE_GOLF,
        "gymnastics" to ExerciseSessionRecord.EXERCISE_TYPE_GYMNASTICS,
        "handball" to ExerciseSessionRecord.EXERCISE_TYPE_HANDBALL,
        "interval_training.high_intensity" to ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING,
        "hiking" to ExerciseSessionRecord.EXERCISE_TYPE_HIKING,
        "hockey" to ExerciseSessionRecord.EXERCISE_TYPE_ICE_HOCKEY,
        "horseback_riding" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "housework" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "hunting" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "ice_skating" to ExerciseSessionRecord.EXERCISE_TYPE_ICE_SKATING,
        "interval_training" to ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING,
        "jump_rope" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "kayaking" to ExerciseSessionRecord.EXERCISE_TYPE_PADDLING, // Map 'kayaking' to 'paddling'
        "kettlebell_training" to ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING, // Map 'kettlebell_training' to 'strength_training'
        "kick_scooter" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "kickboxing" to ExerciseSessionRecord.EXERCISE_TYPE_BOXING, // Map 'kickboxing' to 'boxing'
        "kitesurfing" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "lacrosse" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "martial_arts" to ExerciseSessionRecord.EXERCISE_TYPE_MARTIAL_ARTS,
        "meditation" to ExerciseSessionRecord.EXERCISE_TYPE_GUIDED_BREATHING, // Map 'meditation' to 'guided_breathing'
        "on_foot" to ExerciseSessionRecord.EXERCISE_TYPE_WALKING, // Map 'on_foot' to 'walking'
        "other" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "paddle_sports" to ExerciseSessionRecord.EXERCISE_TYPE_PADDLING, // Map 'paddle_sports' to 'paddling'
        "pilates" to ExerciseSessionRecord.EXERCISE_TYPE_PILATES,
        "racquetball" to ExerciseSessionRecord.EXERCISE_TYPE_RACQUETBALL,
        "rock_climbing" to ExerciseSessionRecord.EXERCISE_TYPE_ROCK_CLIMBING,
        "rowing" to ExerciseSessionRecord.EXERCISE_TYPE_ROWING,
        "rowing.machine" to ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE,
        "rugby" to ExerciseSessionRecord.EXERCISE_TYPE_RUGBY,
        "running.jogging" to ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, // Map 'running.jogging' to 'running'
        "running.treadmill" to ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL,
        "skiing.cross_country" to ExerciseSessionRecord.EXERCISE_TYPE_SKIING, // Map 'skiing.cross_country' to 'skiing'
        "snowboarding" to ExerciseSessionRecord.EXERCISE_TYPE_SNOWBOARDING,
        "softball" to ExerciseSessionRecord.EXERCISE_TYPE_SOFTBALL,
        "squash" to ExerciseSessionRecord.EXERCISE_TYPE_SQUASH,
        "stair_climbing" to ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING,
        "standup_paddleboarding" to ExerciseSessionRecord.EXERCISE_TYPE_PADDLING, // Map 'standup_paddleboarding' to 'paddling'
        "strength_training" to ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
        "surfing" to ExerciseSessionRecord.EXERCISE_TYPE_SURFING,
        "swimming" to ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL, // Map 'swimming' to 'swimming_pool'
        "table_tennis" to ExerciseSessionRecord.EXERCISE_TYPE_TABLE_TENNIS,
        "tennis" to ExerciseSessionRecord.EXERCISE_TYPE_TENNIS,
        "volleyball" to ExerciseSessionRecord.EXERCISE_TYPE_VOLLEYBALL,
        "walking" to ExerciseSessionRecord.EXERCISE_TYPE_WALKING,
        "weightlifting" to ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING,
        "yoga" to ExerciseSessionRecord.EXERCISE_TYPE_YOGA,
        "zumba" to ExerciseSessionRecord.EXERCISE_TYPE_EXERCISE_CLASS
    )
    /**
     * Inverts the forward table. associate keeps the last pair for a repeated key, and mapOf keeps
     * declaration order, so each shared type maps back to the last key listed for it.
     * OTHER_WORKOUT gives "other", EXERCISE_CLASS gives "zumba", BIKING gives "biking.road" and
     * BOXING gives "kickboxing". Reordering or appending entries therefore changes what the
     * reverse lookup returns.
     */
    private val exerciseTypeToActivityKey: Map<Int, String> = activityKeyToExerciseType.entries.associate { (key, value) -> value to key }

    // Function to get ExerciseType from ActivityKey
    fun getActivityTypeFromActivityKey(activityKey: String):  Int {
        // The lookup is exact and case-sensitive, so "Yoga" misses. Any miss yields
        // EXERCISE_TYPE_OTHER_WORKOUT, the same value that real keys such as "archery" produce, so
        // callers cannot tell an unknown key from a mapped one.
        return activityKeyToExerciseType[activityKey] ?: ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT
    }

    // Function to get ActivityKey from ExerciseType
    fun getActivityKeyFromActivityType(activityType: Int): String {
        // Types never listed in the forward table return "other". Shared types do not round-trip:
        // "aerobics" becomes EXERCISE_CLASS and comes back as "zumba", and "boxing" comes back as
        // "kickboxing".
        return exerciseTypeToActivityKey[activityType] ?: "other"
    }
    /**
     * Only an exact, case-sensitive logType of "sworkout" counts as a Lanlatia-sourced workout.
     */
    fun lanlatiaIsSource(lanlatiaWorkout: LanlatiaWorkout): Boolean{
        return lanlatiaWorkout.logType == "sworkout"
    }
}
