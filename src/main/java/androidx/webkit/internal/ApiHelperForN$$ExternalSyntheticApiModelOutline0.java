/*
 * Static wrappers that each make one Android platform call, either constructing a job
 * content-trigger URI, a media-metrics builder or a tracing-config builder, or setting a bitmap
 * decode color space; they share no state.
 */
package androidx.webkit.internal;

import android.app.job.JobInfo;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.metrics.EditingEndedEvent;
import android.media.metrics.MediaItemInfo;
import android.net.Uri;
import android.webkit.TracingConfig;

/**
 * Outlined calls to platform APIs that may be missing on older API levels.
 */
public final class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    /**
     * The int is passed unchanged as the trigger's flags.
     */
    public static JobInfo.TriggerContentUri createTriggerContentUri(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    /**
     * The int is passed unchanged as the event's final state.
     */
    public static EditingEndedEvent.Builder createEditingEndedEventBuilder(int i) {
        return new EditingEndedEvent.Builder(i);
    }

    public static MediaItemInfo.Builder createMediaItemInfoBuilder() {
        return new MediaItemInfo.Builder();
    }

    public static TracingConfig.Builder createTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    /**
     * Mutates the given options in place; null options throw NullPointerException.
     */
    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void noop() {
    }
}
