/*
 * Inspects a video file's metadata and tracks and, when the device and the source call for it,
 * re-encodes it to a smaller H.264/AAC MP4 with the media3 Transformer. process runs inspect on a
 * single-thread executor and posts start to the main thread. start either skips the work or runs a
 * Transformer under a timeout, and the listener, the timeout and every error path end in finish.
 * The finished flag makes finish deliver the callback at most once and lets cancel silence it. An
 * instance handles one process call, because the inspector executor shuts itself down after its
 * first task, so a later execute is rejected.
 */
package com.alnorel.serviceoperations;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class VideoNormalizer {
    /**
     * optimized is true only when the re-encoded file replaced the source; asset.file then points
     * at the new file.
     */
    interface Callback { void ready(NativeMediaStore.Asset asset, boolean optimized); }
    /**
     * duration is in milliseconds, bitrate in bits per second, codec is the video track's MIME
     * type or empty, and width and height are already in display orientation.
     */
    static final class Info { long duration;int width,height;long bitrate;String codec="";boolean audio;}

    /**
     * Holds the application context, so the normalizer does not keep an activity alive; main
     * carries every result back to the main thread.
     */
    private final Context context; private final Handler main=new Handler(Looper.getMainLooper());
    private final ExecutorService inspector=Executors.newSingleThreadExecutor();
    /**
     * The timeout fires after min(120 s, max(20 s, twice the duration)): 60,000 ms gives the
     * 120,000 cap and 5,000 ms the 20,000 floor. It then cancels the transformer, deletes the
     * output and finishes unoptimized.
     */
    private Transformer transformer; private Runnable timeout; private boolean finished;
    VideoNormalizer(Context context){this.context=context.getApplicationContext();}

    static Info inspect(File file)throws Exception{Info i=new Info();MediaMetadataRetriever r=new MediaMetadataRetriever();
        // Rotation 90 or 270 swaps the sides, so a 1920x1080 stream tagged 90 reports 1080x1920.
        try{r.setDataSource(file.getAbsolutePath());i.duration=parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));i.width=(int)parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));i.height=(int)parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));long angle=parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));if(angle==90||angle==270){int t=i.width;i.width=i.height;i.height=t;}i.bitrate=parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));}finally{r.release();}
        MediaExtractor e=new MediaExtractor();
        // With several video tracks the last one's MIME type wins; any audio track sets audio.
        try{e.setDataSource(file.getAbsolutePath());for(int t=0;t<e.getTrackCount();t++){String m=e.getTrackFormat(t).getString(MediaFormat.KEY_MIME);if(m!=null&&m.startsWith("video/"))i.codec=m;if(m!=null&&m.startsWith("audio/"))i.audio=true;}}finally{e.release();}
        // Fall back to an estimate from file size when the container has no bitrate
        if(i.duration<=0||i.width<=0||i.height<=0||i.codec.isEmpty())throw new IllegalArgumentException("invalid_video");if(i.bitrate<=0)i.bitrate=file.length()*8000L/i.duration;return i;}

    /**
     * An unreadable source still ends in finish with optimized false, so the caller always gets
     * its callback unless cancel ran first.
     */
    void process(NativeMediaStore.Asset asset,Callback done){finished=false;inspector.execute(()->{try{Info source=inspect(asset.file);main.post(()->{if(!finished)start(asset,source,done);});}catch(Exception ex){main.post(()->{if(!finished)finish(asset,false,done);});}finally{inspector.shutdown();}});}
    // Re-encodes to H.264 at most 1280x720 only on capable devices and only when the source exceeds those limits
    private void start(NativeMediaStore.Asset asset,Info source,Callback done){ActivityManager manager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);if(Build.VERSION.SDK_INT<26||(manager!=null&&(manager.isLowRamDevice()||manager.getMemoryClass()<128))||(Math.max(source.width,source.height)<=1280&&source.bitrate<=2_000_000L&&"video/avc".equals(source.codec))){finish(asset,false,done);return;}File output=new File(asset.directory,"normalized-"+asset.token+".mp4");output.delete();try{NativeMediaStore.save(asset,"processing");float scale=Math.min(1f,Math.min(1280f/Math.max(source.width,source.height),720f/Math.min(source.width,source.height)));int w=Math.max(2,((int)(source.width*scale)/2)*2),h=Math.max(2,((int)(source.height*scale)/2)*2);
        // The size above keeps the aspect ratio: 1920x1080 scales by 0.667 to 1280x720, portrait
        // 1080x1920 to 720x1280, each side rounded down to even and at least 2. The duration
        // tolerance below is max(250, min(1000, duration/200)), so 60,000 ms allows 300 ms.
        EditedMediaItem item=new EditedMediaItem.Builder(MediaItem.fromUri(asset.uri(context))).setEffects(new Effects(Collections.<AudioProcessor>emptyList(),Collections.<Effect>singletonList(Presentation.createForWidthAndHeight(w,h,Presentation.LAYOUT_SCALE_TO_FIT)))).build();
        // The output replaces the source only if it is smaller, keeps duration and audio, and meets the target format
        VideoEncoderSettings settings=new VideoEncoderSettings.Builder().setBitrate(1_500_000).build();transformer=new Transformer.Builder(context).setVideoMimeType(MimeTypes.VIDEO_H264).setAudioMimeType(MimeTypes.AUDIO_AAC).setEncoderFactory(new DefaultEncoderFactory.Builder(context).setRequestedVideoEncoderSettings(settings).build()).addListener(new Transformer.Listener(){@Override public void onCompleted(Composition c,ExportResult r){if(finished)return;boolean used=false;try{Info out=inspect(output);long diff=Math.abs(out.duration-source.duration);used=output.length()>0&&output.length()<asset.file.length()*0.95&&diff<=Math.max(250,Math.min(1000,source.duration/200))&&(!source.audio||out.audio)&&"video/avc".equals(out.codec)&&Math.max(out.width,out.height)<=1280;if(used){File oldFile=asset.file;String oldMime=asset.mime;asset.file=output;asset.mime="video/mp4";try{NativeMediaStore.save(asset,"ready");oldFile.delete();}catch(Exception saveError){used=false;asset.file=oldFile;asset.mime=oldMime;}}}catch(Exception ignored){}if(!used)output.delete();finish(asset,used,done);}@Override public void onError(Composition c,ExportResult r,ExportException ex){output.delete();finish(asset,false,done);}}).build();timeout=()->{if(!finished){if(transformer!=null)transformer.cancel();output.delete();finish(asset,false,done);}};main.postDelayed(timeout,Math.min(120_000,Math.max(20_000,source.duration*2)));transformer.start(item,output.getAbsolutePath());}catch(Exception ex){output.delete();finish(asset,false,done);}}
    /**
     * cancel suppresses the callback entirely. parseLong turns missing or non-numeric metadata into
     * 0, which inspect then rejects.
     */
    private void finish(NativeMediaStore.Asset asset,boolean optimized,Callback done){if(finished)return;finished=true;if(timeout!=null)main.removeCallbacks(timeout);try{NativeMediaStore.save(asset,"ready");}catch(Exception ignored){}done.ready(asset,optimized);} void cancel(){finished=true;inspector.shutdownNow();if(timeout!=null)main.removeCallbacks(timeout);if(transformer!=null)transformer.cancel();} private static long parseLong(String s){try{return Long.parseLong(s);}catch(Exception e){return 0;}}
}
