/*
 * Records a video with sound for the positive "owner" id passed in the intent and returns it to
 * the caller as the activity result. onCreate builds the layout in code, then either requests
 * camera and microphone permissions or calls bindCamera directly; bindCamera binds a preview and a
 * Recorder-backed VideoCapture and then enables the action button. The first press of the action
 * button calls start, which opens a NativeMediaStore asset and begins recording; a second press
 * stops it. The Finalize event then checks the file with VideoNormalizer.inspect and returns the
 * file's uri and token. The button, the close dialog, onStop and the Finalize handler share the
 * recording, finalizing and discard fields to decide whether a stop keeps or drops the file.
 */
package com.alnorel.serviceoperations;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.Locale;

public final class VideoCaptureActivity extends ComponentActivity {
    private PreviewView preview;
    private Button action, torch;
    private TextView status;
    private VideoCapture<Recorder> capture;
    /**
     * Non-null from a successful start until its Finalize event arrives; the action button uses it
     * to tell a first press from a second.
     */
    private Recording recording;
    private Camera camera;
    /**
     * finalizing is true between a stop request and the Finalize event, so requestClose still asks
     * and onStop does not stop again; discard, set only by the dialog's negative button, makes
     * Finalize delete the file instead of saving it.
     */
    private NativeMediaStore.Asset asset; private boolean finalizing=false,discard=false; private Typeface recorderFont;
    private void styleRecorderText(TextView v){ if(recorderFont!=null) v.setTypeface(recorderFont); }
    /**
     * A missing extra reads as 0, so the activity closes at once unless a positive owner id was
     * passed; that id later goes to NativeMediaStore.create.
     */
    @Override protected void onCreate(Bundle b){ super.onCreate(b); long owner=getIntent().getLongExtra("owner",0); if(owner<=0){finish();return;}
        recorderFont=Typeface.createFromAsset(getAssets(),"fonts/vazirmatn_regular.ttf");
        LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.VERTICAL);r.setBackgroundColor(Color.rgb(12,18,32));r.setPadding(20,18,20,24);
        TextView title=new TextView(this);title.setText("فیلم گزارش");title.setTextColor(Color.WHITE);title.setTextSize(21);title.setGravity(Gravity.CENTER);styleRecorderText(title);r.addView(title);
        // Height 0 with weight 1 gives the preview all the vertical space the other views leave.
        preview=new PreviewView(this);r.addView(preview,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        status=new TextView(this);status.setText("در حال آماده‌سازی دوربین…");status.setTextColor(Color.WHITE);status.setTextSize(15);status.setGravity(Gravity.CENTER);status.setPadding(0,18,0,18);styleRecorderText(status);r.addView(status);
        torch=new Button(this);torch.setText("روشن کردن چراغ");torch.setVisibility(Button.GONE);styleRecorderText(torch);r.addView(torch);torch.setOnClickListener(v->toggleTorch());
        // Stays disabled until bindCamera succeeds, so start is never reached while capture is
        // null.
        action=new Button(this);action.setText("شروع ضبط");action.setEnabled(false);styleRecorderText(action);r.addView(action,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        Button exit=new Button(this);exit.setText("بازگشت");styleRecorderText(exit);r.addView(exit);exit.setOnClickListener(v->requestClose());setContentView(r);
        // The button is disabled and finalizing set before stop, so no further press can arrive
        // before Finalize clears recording.
        action.setOnClickListener(v->{if(recording==null)start(owner);else{finalizing=true;action.setEnabled(false);status.setText("در حال آماده‌سازی فیلم…");recording.stop();}});
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){@Override public void handleOnBackPressed(){requestClose();}});
        // Both permissions are needed because start always enables audio.
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED||ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)permissions.launch(new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO});else bindCamera();}
    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires; a denied or absent entry for either permission shows a
     * toast and closes.
     */
    private final ActivityResultLauncher<String[]> permissions=registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),r->{if(Boolean.TRUE.equals(r.get(Manifest.permission.CAMERA))&&Boolean.TRUE.equals(r.get(Manifest.permission.RECORD_AUDIO)))bindCamera();else{Toast.makeText(this,"برای ضبط فیلم دارای صدا، مجوز دوربین و میکروفن لازم است.",Toast.LENGTH_LONG).show();finish();}});
    /**
     * Runs on the main executor once the provider future completes: HD with fallback to any lower
     * quality at about 1.5 Mbit/s, back camera if present, else front; unbindAll clears earlier
     * use cases. The torch observer relabels the button on every state change. On failure the
     * action button stays disabled.
     */
    private void bindCamera(){ListenableFuture<ProcessCameraProvider> f=ProcessCameraProvider.getInstance(this);f.addListener(()->{try{ProcessCameraProvider p=f.get();Preview pr=new Preview.Builder().build();pr.setSurfaceProvider(preview.getSurfaceProvider());Recorder rec=new Recorder.Builder().setQualitySelector(QualitySelector.fromOrderedList(Collections.singletonList(Quality.HD),FallbackStrategy.lowerQualityThan(Quality.HD))).setTargetVideoEncodingBitRate(1500000).build();capture=VideoCapture.withOutput(rec);CameraSelector selector=p.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)?CameraSelector.DEFAULT_BACK_CAMERA:CameraSelector.DEFAULT_FRONT_CAMERA;p.unbindAll();camera=p.bindToLifecycle(this,selector,pr,capture);if(camera.getCameraInfo().hasFlashUnit()){torch.setVisibility(Button.VISIBLE);camera.getCameraInfo().getTorchState().observe(this,state->{boolean on=state!=null&&state==TorchState.ON;torch.setText(on?"خاموش کردن چراغ":"روشن کردن چراغ");torch.setSelected(on);});}status.setText("دوربین آماده است · ضبط با صدا");action.setEnabled(true);}catch(Exception e){status.setText("دوربین آماده نشد؛ می‌توانید فیلم را از گالری انتخاب کنید.");}},ContextCompat.getMainExecutor(this));}
    /**
     * A Status event at 75 s and 3,145,728 bytes shows "01:15 · 3.0 MB". On Finalize the file is
     * kept only if it is not being discarded and inspect succeeds with an audio track; the result
     * then carries the uri with a read grant and the token under "nativeHandle". Any failure
     * deletes the asset and re-arms the button. The lint suppression rests on bindCamera, which
     * enables the button, running only after both permissions are held.
     */
    @SuppressLint("MissingPermission") private void start(long owner){try{asset=NativeMediaStore.create(this,owner,"video/mp4");FileOutputOptions out=new FileOutputOptions.Builder(asset.file).setFileSizeLimit(NativeMediaStore.MAX_BYTES).build();recording=capture.getOutput().prepareRecording(this,out).withAudioEnabled().start(ContextCompat.getMainExecutor(this),e->{if(e instanceof VideoRecordEvent.Status){long sec=e.getRecordingStats().getRecordedDurationNanos()/1_000_000_000L;double mb=e.getRecordingStats().getNumBytesRecorded()/1048576.0;status.setText(String.format(Locale.US,"%02d:%02d · %.1f MB",sec/60,sec%60,mb));}if(e instanceof VideoRecordEvent.Finalize){recording=null;finalizing=false;if(discard){NativeMediaStore.deleteIncomplete(asset);finish();return;}try{VideoNormalizer.Info source=VideoNormalizer.inspect(asset.file);if(!source.audio)throw new IllegalStateException("audio_missing");NativeMediaStore.save(asset,"source_ready");setResult(RESULT_OK,new Intent().setData(asset.uri(this)).putExtra("nativeHandle",asset.token).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));finish();}catch(Exception ex){NativeMediaStore.deleteIncomplete(asset);status.setText("فیلم سالم و کامل دریافت نشد؛ دوباره ضبط کنید.");action.setText("شروع ضبط");action.setEnabled(true);}}});action.setText("پایان ضبط و بازبینی");}catch(Exception e){if(asset!=null)NativeMediaStore.deleteIncomplete(asset);status.setText("ضبط شروع نشد؛ فضای گوشی و مجوزها را بررسی کنید.");action.setEnabled(true);}}
    /**
     * Reads the current state from the LiveData and requests the opposite; the button is disabled
     * until the future completes. Its label is changed by the observer in bindCamera, not here.
     */
    private void toggleTorch(){if(camera==null||!camera.getCameraInfo().hasFlashUnit())return;boolean on=Integer.valueOf(TorchState.ON).equals(camera.getCameraInfo().getTorchState().getValue());torch.setEnabled(false);ListenableFuture<Void> task=camera.getCameraControl().enableTorch(!on);task.addListener(()->{try{task.get();}catch(Exception ex){if(!isFinishing())Toast.makeText(this,"تغییر وضعیت چراغ انجام نشد.",Toast.LENGTH_SHORT).show();}if(!isFinishing())torch.setEnabled(true);},ContextCompat.getMainExecutor(this));}
    /**
     * With nothing recording or finalizing the activity closes directly; otherwise the dialog
     * below decides.
     */
    private void requestClose(){if(recording==null&&!finalizing){finish();return;}
        // Keep stops only a still-running recording; if one is already finalizing, its Finalize
        // saves it. Discard sets the flag before stopping, so the pending Finalize deletes it.
        AlertDialog d=new AlertDialog.Builder(this).setTitle("پایان ضبط؟").setMessage("فیلم را نگه داریم یا ضبط فعلی کنار گذاشته شود؟").setPositiveButton("نگهداری فیلم",(x,y)->{if(recording!=null){finalizing=true;action.setEnabled(false);recording.stop();}}).setNegativeButton("کنار گذاشتن",(x,y)->{discard=true;if(recording!=null)recording.stop();else finish();}).setNeutralButton("ادامه",null).create();
        // The buttons and message exist only once the dialog is shown; the title view's platform
        // id is looked up by name and skipped when it resolves to 0.
        d.setOnShowListener(x->{styleRecorderText(d.getButton(AlertDialog.BUTTON_POSITIVE));styleRecorderText(d.getButton(AlertDialog.BUTTON_NEGATIVE));styleRecorderText(d.getButton(AlertDialog.BUTTON_NEUTRAL));TextView m=d.findViewById(android.R.id.message);if(m!=null)styleRecorderText(m);int id=getResources().getIdentifier("alertTitle","id","android");if(id!=0){TextView t=d.findViewById(id);if(t!=null)styleRecorderText(t);}});d.show();}
    /**
     * Stopping in the background counts as keeping: discard stays false, so Finalize saves the
     * file and finishes.
     */
    @Override protected void onStop(){if(camera!=null)camera.getCameraControl().enableTorch(false);super.onStop();if(recording!=null&&!finalizing){finalizing=true;recording.stop();}}
}
