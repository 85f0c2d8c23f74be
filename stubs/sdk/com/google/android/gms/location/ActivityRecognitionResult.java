// Stand-in for Google Play services' ActivityRecognitionResult (a host program these machines lack): the activities
// detected at a time, carried in the broadcast's extras.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {
    private static final String EXTRA_TYPES = "com.google.android.location.internal.EXTRA_ACTIVITY_TYPES";
    private static final String EXTRA_CONFIDENCES = "com.google.android.location.internal.EXTRA_ACTIVITY_CONFIDENCES";
    private static final String EXTRA_TIME = "com.google.android.location.internal.EXTRA_ACTIVITY_TIME";
    private static final String EXTRA_ELAPSED = "com.google.android.location.internal.EXTRA_ACTIVITY_ELAPSED";

    private final List<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    /**
     * Takes any list, even an empty one, while the Play services class rejects an empty list.
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        this.probableActivities = probableActivities;
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES);
    }

    /**
     * Reads only the int-array extras that writeTo puts, so an intent from the Play services,
     * which carries the result as one parcelable extra, gives null here.
     */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
        List<DetectedActivity> activities = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            activities.add(new DetectedActivity(types[i], confidences[i]));
        }
        return new ActivityRecognitionResult(activities, intent.getLongExtra(EXTRA_TIME, 0), intent.getLongExtra(EXTRA_ELAPSED, 0));
    }

    Intent writeTo(Intent intent) {
        int[] types = new int[probableActivities.size()];
        int[] confidences = new int[probableActivities.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = probableActivities.get(i).getType();
            confidences[i] = probableActivities.get(i).getConfidence();
        }
        return intent.putExtra(EXTRA_TYPES, types).putExtra(EXTRA_CONFIDENCES, confidences)
                .putExtra(EXTRA_TIME, time).putExtra(EXTRA_ELAPSED, elapsedRealtimeMillis);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    /** The activity with the highest confidence. */
    public DetectedActivity getMostProbableActivity() {
        // An empty list gives UNKNOWN at confidence 0. On a tie the earlier activity wins, because
        // only a strictly higher confidence replaces it.
        DetectedActivity most = probableActivities.isEmpty() ? new DetectedActivity(DetectedActivity.UNKNOWN, 0) : probableActivities.get(0);
        for (DetectedActivity activity : probableActivities) {
            if (activity.getConfidence() > most.getConfidence()) {
                most = activity;
            }
        }
        return most;
    }

    public long getTime() {
        return time;
    }

    public long getElapsedRealtimeMillis() {
        return elapsedRealtimeMillis;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [probableActivities=" + probableActivities + ", timeMillis=" + time + "]";
    }
}
