/*
 * Plays one video through LibVLC on a full-screen SurfaceView, with a control overlay that hides
 * itself, a seek bar kept in step by a repeating runnable, and vertical swipes that write the
 * system screen brightness. onCreate finds the source, which is either a Uri or a file path from
 * an ACTION_VIEW intent or a name and path from the extras. It then builds the views and the
 * player, which starts playing at once, and player events drive the loading dialog, the play icon,
 * the progress loop and finishing. The system brightness mode, brightness and auto-rotate settings
 * are saved at creation, changed while the activity is in front, and written back in onPause and
 * onStop. A sleep timer read from shared preferences, an incoming-call listener, and the speed and
 * timer dialogs can pause playback or end the activity.
 */
package com.gallatra.musicplayer.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.interstitial.InterstitialAdLoader;
import com.audiosmaxs.videoplayer.R;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.gallatra.musicplayer.dialog.PlaybackSpeedDialog;
import com.gallatra.musicplayer.dialog.TimerDialog;
import com.gallatra.musicplayer.utils.PathUtils;
import com.gallatra.musicplayer.utils.LogUtils;
import com.gallatra.musicplayer.utils.ScreenUtils;
import com.gallatra.musicplayer.utils.TimeUtils;
import com.gallatra.musicplayer.utils.ToastUtils;
import com.gallatra.musicplayer.view.LoadingDialog;

import java.io.File;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Acts as the click and seek-bar listener itself, so the buttons and the progress bar call back
 * into this activity, and it receives speed and sleep-timer changes from its dialogs.
 */
public class VideoPlayerActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlaybackSpeedDialog.SpeedChangeListener, TimerDialog.TimerChangeListener {

    /**
     * Message codes for msgHandler: the first hides the whole overlay and the second only the
     * brightness panel; both are sent delayed and removed again when the user interacts.
     */
    private static final int MSG_HIDE_CONTROLS = 1;
    private static final int MSG_HIDE_BRIGHTNESS = 2;

    /**
     * Stored in aspectMode so that onConfigurationChanged can recompute the three fit modes for
     * the new screen size; the fixed ratios and the default need no recompute.
     */
    private static final int ASPECT_DEFAULT = 1;
    private static final int ASPECT_4_3 = 2;
    private static final int ASPECT_16_9 = 3;
    private static final int ASPECT_FIT_HORZ = 4;
    private static final int ASPECT_FIT_VERT = 5;
    private static final int ASPECT_FIT_SCREEN = 6;

    /**
     * Only one source is used to build the Media: videoUri stays non-null only when an outside Uri
     * can't be resolved to an existing file, and otherwise videoPath is played.
     */
    private String videoPath, videoName;
    private Uri videoUri;
    private Media media;
    private SharedPreferences preferences;
    /**
     * Shown on the Opening event, dismissed on Playing and dropped in onDestroy.
     */
    private ProgressDialog loadingDialog;
    /**
     * The popup currently open from the subtitle or aspect button, kept so that hideControls can
     * dismiss it when the overlay hides.
     */
    private PopupMenu popupMenu;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private LibVLC libVlc;
    private MediaPlayer mediaPlayer;
    /**
     * Video output of mediaPlayer; its views are attached in initPlayer, detached in onStop and
     * attached again in onResume.
     */
    private IVLCVout vlcOut;

    private View overlayLayout, brightnessLayout;
    private SeekBar seekBar;
    private TextView durationText, currentTimeText, brightnessText;
    private ImageView playPauseButton, subtitlesButton, speedButton, aspectRatioButton, lockButton;
    private Toolbar toolbar;

    /**
     * timerHandler runs the sleep-timer check and progressHandler the seek-bar updates; both are
     * created in onCreate on the main thread's looper.
     */
    private Handler timerHandler, progressHandler;
    /**
     * timerEndMillis is the wall-clock millisecond at which the sleep timer ends, or 0 when no
     * timer is set; duration is the media length in milliseconds, read once playback starts.
     */
    private long timerEndMillis, duration;
    private Handler msgHandler;

    /**
     * locked disables seeking, hides the buttons and menu items and pins the orientation;
     * controlsVisible tells a tap whether to show or hide the overlay.
     */
    private boolean locked = false, controlsVisible = false;
    private int aspectMode = ASPECT_DEFAULT;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // Hides the status bar for the whole activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        timerHandler = new Handler();
        progressHandler = new Handler();
        preferences = TimeUtils.getPreferences(this);
        // The end time is the start stamp plus the countdown minutes in milliseconds. For example,
        // a start of 1,000,000 and 30 minutes gives 1,000,000 + 1,800,000 = 2,800,000. With both
        // preferences at 0 the result is 0, and no timer runs.
        timerEndMillis = preferences.getLong("pref_video_start_timer", 0)
                + preferences.getInt("pref_video_time_countdown", 0) * 60 * 1000;
        if (timerEndMillis > 0) {
            // Posting at once makes the runnable check immediately and then poll every 200 ms.
            timerHandler.post(sleepTimerRunnable);
        }

        // Saved before anything changes them, so that onStop can write the user's own brightness
        // and automatic mode back.
        savedBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);

        // Records whether system auto-rotate was on. When it was off, onResume turns it on (unless
        // locked) and onPause turns it off again.
        autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        // rotationMode starts as LANDSCAPE when the screen is already in landscape, so the first
        // rotate tap goes to portrait. Otherwise it starts as UNSPECIFIED, whose tap picks the
        // orientation opposite the current one.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rotationMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            rotationMode = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        Intent intent = getIntent();
        // Only an ACTION_VIEW intent with data and a video MIME type, or none, is treated as an
        // outside open. Anything else reads the extras.
        if (intent != null && TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW) && intent.getData() != null && (intent.getType() == null || intent.getType().contains("video/"))) {
            // The Uri is first turned into a file path. If none is found or the file doesn't
            // exist, playback goes through the Uri and the title comes from the provider's display
            // name.
            videoUri = intent.getData();
            videoPath = PathUtils.getPath(this, videoUri);
            if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
                videoPath = null;
                // Only the first row's display-name column is read; with no cursor or an empty
                // one, the app name becomes the title.
                Cursor cursor = getContentResolver().query(videoUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    videoName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    cursor.close();
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    videoName = getString(R.string.app_name);
                }
            } else {
                // A readable file wins: its name becomes the title and the Uri is cleared, so
                // initPlayer opens the path.
                videoName = new File(videoPath).getName();
                videoUri = null;
            }
        } else {
            // Launches from inside the app pass the title and path as extras; videoUri stays null,
            // so the path is played.
            videoName = intent.getStringExtra("video_name");
            videoPath = intent.getStringExtra("video_path");
        }

        // call listener phone
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Registered so that a ringing call pauses playback; the listener is removed in
            // onDestroy.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // initViews has to run first, because initPlayer needs surfaceView and the hideControls
        // call below needs the toolbar and the overlay.
        initViews();
        initPlayer();

        // Runs on the main thread, so the delayed hide messages can touch the views directly.
        msgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_HIDE_CONTROLS: {
                        hideControls();
                        break;
                    }
                    case MSG_HIDE_BRIGHTNESS:
                        brightnessLayout.setVisibility(View.GONE);
                        brightnessShowing = false;
                        break;
                }
            }
        };

        // The overlay starts hidden, and the first tap shows it.
        hideControls();
    }

    /**
     * Looks up the views, sets the toolbar's title, back arrow and menu, and points the seek bar
     * and the five buttons at this activity's listeners.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(videoName);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerActivity.this.finish();
            }
        });
        // Handles the timer, volume and rotate items; any other id returns false and is left
        // unhandled.
        toolbar.inflateMenu(R.menu.menu_video_player);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_timer: {
                        new TimerDialog().show(getSupportFragmentManager(), null);
                        return true;
                    }
                    case R.id.action_volume: {
                        showVolumeDialog();
                        return true;
                    }
                    case R.id.action_rotate: {
                        toggleRotation();
                        return true;
                    }
                }

                return false;
            }
        });
        surfaceView = findViewById(R.id.surface_view);
        seekBar = findViewById(R.id.seek_bar_duration);
        currentTimeText = findViewById(R.id.text_current_duration);
        durationText = findViewById(R.id.text_duration);
        playPauseButton = findViewById(R.id.btn_play_pause);
        speedButton = findViewById(R.id.btn_speed);
        subtitlesButton = findViewById(R.id.btn_subtitles);
        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        lockButton = findViewById(R.id.btn_lock);
        overlayLayout = findViewById(R.id.overlay_layout);
        brightnessLayout = findViewById(R.id.layout_brightness);
        brightnessText = findViewById(R.id.brightness_value);

        // Stays hidden until a vertical swipe shows it.
        brightnessLayout.setVisibility(View.GONE);

        seekBar.setOnSeekBarChangeListener(this);
        playPauseButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        subtitlesButton.setOnClickListener(this);
        aspectRatioButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
    }

    /**
     * Creates LibVLC and its player, chooses the Uri or the path as the media, attaches the video
     * output to surfaceView and starts playback right away; later player events go to
     * onMediaEvent.
     */
    private void initPlayer() {
        ArrayList<String> options = new ArrayList<>();
        // OpenSL ES audio output; time stretching keeps the pitch when onPlaybackSpeedChanged
        // changes the rate.
        options.add("--aout=opensles");
        options.add("--audio-time-stretch"); // time stretching
        options.add("-vvv"); // verbosity

        libVlc = new LibVLC(this, options);

        surfaceHolder = surfaceView.getHolder();
        // Keeps the screen awake while the surface is shown.
        surfaceHolder.setKeepScreenOn(true);

        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // When the surface is created again, the player seeks to its own current time so
                // that playback continues from there on the new surface; this is skipped at time
                // 0.
                if (mediaPlayer != null && mediaPlayer.getTime() > 0) {
                    mediaPlayer.setTime(mediaPlayer.getTime());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });

        mediaPlayer = new MediaPlayer(libVlc);
        if (videoUri != null) {
            media = new Media(libVlc, videoUri);
        } else {
            media = new Media(libVlc, videoPath);
        }
        mediaPlayer.setMedia(media);
        vlcOut = mediaPlayer.getVLCVout();
        // The output must be bound to the view and attached before play, or there is nowhere to
        // draw.
        vlcOut.setVideoView(surfaceView);
        vlcOut.attachViews();
        vlcOut.addCallback(new IVLCVout.Callback() {
            @Override
            public void onSurfacesCreated(IVLCVout vlcVout) {
                // Sizes the output to the window's decor view. A zero width or height gives a zero
                // product, which is only logged, and no size is set.
                int sw = getWindow().getDecorView().getWidth();
                int sh = getWindow().getDecorView().getHeight();
                if (sw * sh == 0) {
                    LogUtils.log("Invalid surface size");
                } else {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // In landscape the larger side is forced into the width, so 1080x1920
                        // becomes 1920x1080.
                        if (sw < sh) {
                            int tw = sw;
                            sw = sh;
                            sh = tw;
                        }
                        mediaPlayer.getVLCVout().setWindowSize(sw, sh);
                    } else {
                        mediaPlayer.getVLCVout().setWindowSize(sw, sh);
                    }
                    if (mediaPlayer.getTime() > 0) {
                        mediaPlayer.setTime(mediaPlayer.getTime());
                    }
                }
            }

            @Override
            public void onSurfacesDestroyed(IVLCVout vlcVout) {

            }
        });

        // Starts playback as soon as the player is built; the progress display, the icon and the
        // loading dialog then follow the player's events.
        mediaPlayer.play();

        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                onMediaEvent(event);
            }
        });

        // Created here but shown only on the Opening event. It can't be cancelled, so it stays up
        // until Playing dismisses it.
        loadingDialog = new LoadingDialog(this, getString(R.string.msg_loading_video));
        loadingDialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // brightness is above 0 only once a touch has set it. In that case the system is switched
        // to manual mode again and the chosen level is written back, because onStop restored the
        // user's setting.
        if (brightness > 0) {
            if (savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        }
        // Attaches the output again after onStop detached it, and shows the overlay so the user
        // can resume.
        if (vlcOut != null && !vlcOut.areViewsAttached()) {
            vlcOut.setVideoView(surfaceView);
            vlcOut.attachViews();
            showControls();
        }

        // Turns system auto-rotate on while the activity is in front if the user had it off,
        // unless the screen is locked.
        if (!autoRotate && !locked) {
            Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses on leaving the foreground and shows the controls, so play can be tapped on
        // return.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            showControls();
        }

        // Puts auto-rotate back off when the user had it off.
        if (!autoRotate) {
            Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        }
    }

    @Override
    protected void onStop() {
        // Restores the brightness saved at creation and, if that mode was automatic, the automatic
        // mode too; onResume applies the chosen level again.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
        if (savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
        }
        // Detaches the output while stopped; onResume attaches it again.
        vlcOut.detachViews();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissed first so that the dialog doesn't outlive its window.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }

        ScreenUtils.setScreenBrightness(this, 1.0f);
        // Stops the sleep-timer polling, so finish can't be called after destruction.
        timerHandler.removeCallbacks(sleepTimerRunnable);
        if (mediaPlayer != null) {
            // The player is released first, then its output is detached, and LibVLC is released
            // last, since both were built from it.
            mediaPlayer.release();
            if (vlcOut.areViewsAttached()) {
                vlcOut.detachViews();
            }
            libVlc.release();
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Unregisters the call listener that onCreate added.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        super.onDestroy();
    }

    /**
     * Maps player events to the UI. Opening shows the loading dialog, Playing and Paused update
     * the state, and Stopped ends the progress loop, loads an interstitial that shows itself, and
     * finishes. Other event types are ignored.
     */
    private void onMediaEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Opening: {
                if (loadingDialog != null && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
                break;
            }
            case MediaPlayer.Event.Playing: {
                onPlaybackPlaying();
                break;
            }
            case MediaPlayer.Event.Paused: {
                onPlaybackPaused();
                break;
            }
            case MediaPlayer.Event.Stopped: {
                progressHandler.removeCallbacks(progressRunnable);
                // show ads
                InterstitialAdLoader.with(getApplicationContext()).setAdUnitId(getResources().getString(R.string.full_ad_id)).setAutoShow(true).load();
                finish();
            }
        }
    }

    /**
     * Stops the progress loop and sets the icon the play button also sets when it pauses.
     */
    private void onPlaybackPaused() {
        progressHandler.removeCallbacks(progressRunnable);
        playPauseButton.setImageResource(R.drawable.ic_video_pause);
    }

    /**
     * Hides the loading dialog, reads the length now that the media is open, shows it as text and
     * starts the progress loop; low profile dims the system bars.
     */
    private void onPlaybackPlaying() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        duration = mediaPlayer.getLength();
        playPauseButton.setImageResource(R.drawable.ic_video_play);
        durationText.setText(TimeUtils.formatDuration(duration));
        progressHandler.post(progressRunnable);

        surfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Resizes the output for the new configuration. Height is read into sw and width into sh, and
     * in landscape the swap puts the larger side in the width. For the fit modes, the scale or
     * ratio is then recomputed from the new display metrics.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int sw = getWindow().getDecorView().getHeight();
        int sh = getWindow().getDecorView().getWidth();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (sw < sh) {
                int t = sw;
                sw = sh;
                sh = t;
            }
            mediaPlayer.getVLCVout().setWindowSize(sw, sh);
        } else {
            mediaPlayer.getVLCVout().setWindowSize(sw, sh);
        }

        switch (aspectMode) {
            case ASPECT_FIT_HORZ: {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Scale is the screen width divided by the video width. For example, 1920 / 1280 =
                // 1.5, so the picture spans the screen's width.
                mediaPlayer.setScale((float) metrics.widthPixels / mediaPlayer.getCurrentVideoTrack().width);
                break;
            }
            case ASPECT_FIT_VERT: {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // The same scaling on height: for example, 1080 / 720 = 1.5.
                mediaPlayer.setScale((float) metrics.heightPixels / mediaPlayer.getCurrentVideoTrack().height);
                break;
            }
            case ASPECT_FIT_SCREEN: {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // A ratio string built from the pixel size, for example "1920:1080", stretches the
                // picture to the screen's shape.
                mediaPlayer.setAspectRatio(metrics.widthPixels + ":" + metrics.heightPixels);
                break;
            }
        }
    }

    /**
     * starty is the Y of the last event, updated on each move so each step is measured from the
     * previous event; startx is the X at touch down.
     */
    private float starty = 0.0f, startx = 0.0f;
    /**
     * brightness is -1 until the first touch copies savedBrightness, and after that holds the
     * 0..255 level this activity writes. rotationMode is the orientation the rotate item cycles
     * through.
     */
    private int brightness = -1, savedBrightnessMode, savedBrightness, rotationMode;
    /**
     * brightnessShowing tells the lift whether the gesture was a brightness swipe rather than a
     * tap.
     */
    private boolean brightnessShowing = false, autoRotate = false;

    /**
     * Touch down records the start point and syncs with the system level. Each move with less than
     * 100 px of sideways drift steps the brightness by 3 in the swipe direction. On lift, a swipe
     * schedules the panel to hide after 2 s, and a tap toggles the controls.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (brightness < 0) {
            brightness = savedBrightness;
        }
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                starty = event.getY();
                startx = event.getX();
                int currBrightValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
                // Picks up a level changed outside the activity since the last touch, for both the
                // working value and the value restored in onStop.
                if (currBrightValue != -1 && brightness != currBrightValue) {
                    brightness = currBrightValue;
                    savedBrightness = currBrightValue;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A swipe ends without toggling the controls.
                if (brightnessShowing) {
                    msgHandler.sendEmptyMessageDelayed(MSG_HIDE_BRIGHTNESS, 2000);
                    brightnessShowing = false;
                } else {
                    if (controlsVisible) {
                        // The controls stay up while paused; a tap hides them only during
                        // playback.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            hideControls();
                        }
                    } else {
                        showControls();
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // Moves that drift 100 px or more sideways from the down point change nothing.
                if (Math.abs(startx - event.getX()) < 100) {
                    // Y grows downward, so moving down by more than 5 px lowers the brightness and
                    // moving up raises it.
                    if (event.getY() - starty > 5) {
                        showBrightnessOverlay();
                        if (brightness > 0) {
                            // Each move event changes the level by 3 out of 255, clamped at 0.
                            brightness -= 3;
                            if (brightness < 0) {
                                brightness = 0;
                            }
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                            // Shown as a percent of 255, never below 1%. For example, 2 gives 200
                            // / 255 = 0, shown as 1%, and 128 gives 50%.
                            int percent = brightness * 100 / 255;
                            percent = (percent == 0) ? 1 : percent;
                            brightnessText.setText(percent + "%");
                        }
                    } else if (event.getY() - starty < -5) {
                        showBrightnessOverlay();
                        // Raised by 3, clamped at 255; once the level is at 255, the label just
                        // shows 100% without another write.
                        if (brightness < 255) {
                            brightness += 3;
                            if (brightness > 255) {
                                brightness = 255;
                            }
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                            brightnessText.setText(brightness * 100 / 255 + "%");
                        } else if (brightness == 255) {
                            brightnessText.setText("100%");
                        }
                    }
                }
                // The next move is measured from this point, so each step depends on one event's
                // motion, not on the distance from the down point.
                starty = event.getY();
                break;

            default:
                // Other actions go to the default handling.
                return super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Cancels any pending hide, so the panel stays up while the swipe goes on. On the first call
     * of a swipe it shows the panel. If the system is in automatic mode now, or was at creation,
     * it switches to manual so the written levels take effect, and savedBrightnessMode keeps
     * automatic for onStop to restore.
     */
    private void showBrightnessOverlay() {
        msgHandler.removeMessages(MSG_HIDE_BRIGHTNESS);
        if (!brightnessShowing) {
            brightnessLayout.setVisibility(View.VISIBLE);
            brightnessShowing = true;

            int currentMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            if (currentMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                savedBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            }

            if (savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                brightness = brightness >= 0 ? brightness : savedBrightness;
            }
        }
    }

    /**
     * Shows the system bars, the toolbar and the overlay with a slide-up animation, and schedules
     * a hide 4 s later.
     */
    private void showControls() {
        surfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        overlayLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_up));
        overlayLayout.setVisibility(View.VISIBLE);
        controlsVisible = true;

        msgHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 4000);
    }

    /**
     * Cancels the pending hide, dims the system bars, hides the toolbar and the overlay, and
     * closes any open popup so it doesn't stay over a hidden overlay.
     */
    private void hideControls() {
        surfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        msgHandler.removeMessages(MSG_HIDE_CONTROLS);
        toolbar.setVisibility(View.GONE);
        overlayLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_down));
        overlayLayout.setVisibility(View.GONE);
        controlsVisible = false;
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    @Override
    public void onClick(View v) {
        // The pending hide is cancelled here and scheduled again 4 s after the click, so each
        // press keeps the overlay up.
        msgHandler.removeMessages(MSG_HIDE_CONTROLS);
        switch (v.getId()) {
            case R.id.btn_play_pause:
                if (mediaPlayer != null) {
                    // Toggles the player and sets the icon to match the new state.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playPauseButton.setImageResource(R.drawable.ic_video_pause);
                    } else {
                        mediaPlayer.play();
                        playPauseButton.setImageResource(R.drawable.ic_video_play);
                    }
                }
                break;
            case R.id.btn_speed:
                PlaybackSpeedDialog.newInstance().show(getSupportFragmentManager(), "PlaybackSpeedDialog");
                break;
            case R.id.btn_subtitles:
                // Stored in popupMenu so that hideControls can dismiss it.
                popupMenu = new PopupMenu(this, v);
                popupMenu.inflate(R.menu.popup_menu_subtitles);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.select_subtitle:
                                showSubtitlePicker();
                                return true;
                        }
                        return false;
                    }
                });
                popupMenu.show();
                break;
            case R.id.btn_aspect_ratio:
                // Stored the same way; the choice goes to onAspectRatioSelected.
                popupMenu = new PopupMenu(this, v);
                popupMenu.getMenuInflater().inflate(R.menu.popup_menu_aspect_ratio, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        return onAspectRatioSelected(menuItem);
                    }
                });
                popupMenu.show();
                break;
            case R.id.btn_lock:
                toggleLock();
                break;
        }
        msgHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 4000);
    }

    /**
     * Cycles the requested orientation: landscape goes to portrait, portrait goes to unspecified,
     * and unspecified goes to the opposite of the current orientation. rotationMode and the menu
     * icon follow each step.
     */
    private void toggleRotation() {
        MenuItem rotateItem = toolbar.getMenu().findItem(R.id.action_rotate);
        int orientation = getResources().getConfiguration().orientation;
        switch (rotationMode) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                rotationMode = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                rotateItem.setIcon(R.drawable.ic_screen_rotation_auto);
                break;
            }
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                rotationMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                rotateItem.setIcon(R.drawable.ic_screen_rotation_port);
                break;
            }
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED: {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    rotationMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    rotateItem.setIcon(R.drawable.ic_screen_rotation_port);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    rotationMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    rotateItem.setIcon(R.drawable.ic_screen_rotation_land);
                }

                break;
            }
        }
    }

    /**
     * Locking pins the orientation to the display's current rotation (for example, ROTATION_270
     * gives reverse landscape), disables seeking and hides the buttons and menu items. The lock
     * button stays visible so it can unlock. Unlocking restores sensor orientation only when
     * rotationMode is UNSPECIFIED; otherwise the orientation set at lock time remains.
     */
    private void toggleLock() {
        locked = !locked;
        int visibility;
        if (locked) {
            lockButton.setImageResource(R.drawable.ic_lock);
            seekBar.setEnabled(false);
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    // portrait
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    // landscape
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    //reverse portrait
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    // reverse landscape
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
            // INVISIBLE keeps the buttons' layout space, so the lock button doesn't move.
            visibility = View.INVISIBLE;
        } else {
            lockButton.setImageResource(R.drawable.ic_lock_open);
            seekBar.setEnabled(true);
            if (rotationMode == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            visibility = View.VISIBLE;
        }

        toolbar.getMenu().findItem(R.id.action_timer).setVisible(!locked);
        toolbar.getMenu().findItem(R.id.action_volume).setVisible(!locked);
        toolbar.getMenu().findItem(R.id.action_rotate).setVisible(!locked);

        subtitlesButton.setVisibility(visibility);
        playPauseButton.setVisibility(visibility);
        speedButton.setVisibility(visibility);
        aspectRatioButton.setVisibility(visibility);
    }

    /**
     * Stores the mode and applies it. The fixed ratios set a ratio string with scale 0
     * (automatic). The two fit modes clear the ratio and compute a scale from the screen and video
     * sizes. Fit-screen uses the screen's pixel ratio. Unknown items return false.
     */
    private boolean onAspectRatioSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ratio_default:
                aspectMode = ASPECT_DEFAULT;
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                return true;
            case R.id.ratio_4_3:
                aspectMode = ASPECT_4_3;
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                return true;
            case R.id.ratio_16_9:
                aspectMode = ASPECT_16_9;
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                return true;
            case R.id.ratio_fit_horz: {
                aspectMode = ASPECT_FIT_HORZ;
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                mediaPlayer.setAspectRatio(null);
                // For example, a 1080 px wide screen and a 720 px wide video give a scale of 1.5.
                mediaPlayer.setScale((float) metrics.widthPixels / mediaPlayer.getCurrentVideoTrack().width);
                return true;
            }
            case R.id.ratio_fit_vert: {
                aspectMode = ASPECT_FIT_VERT;
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale((float) metrics.heightPixels / mediaPlayer.getCurrentVideoTrack().height);
                return true;
            }
            case R.id.ratio_fit_screen: {
                aspectMode = ASPECT_FIT_SCREEN;
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                mediaPlayer.setAspectRatio(metrics.widthPixels + ":" + metrics.heightPixels);
                mediaPlayer.setScale(0);
                return true;
            }
        }

        return false;
    }

    /**
     * Opens a single-file picker at the picker's default directory with no extension filter. The
     * first chosen path is added to the player as a subtitle, and a toast shows when addSlave
     * returns false.
     */
    private void showSubtitlePicker() {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File(DialogConfigs.DEFAULT_DIR);
        properties.error_dir = new File(DialogConfigs.DEFAULT_DIR);
        properties.offset = new File(DialogConfigs.DEFAULT_DIR);
        properties.extensions = null;
        FilePickerDialog filePickerDialog = new FilePickerDialog(this, properties);
        filePickerDialog.setTitle(getString(R.string.select_subtitle_file));
        filePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] paths) {
                if (!mediaPlayer.addSlave(Media.Slave.Type.Subtitle, paths[0], true)) {
                    ToastUtils.show(VideoPlayerActivity.this, getString(R.string.msg_load_subtitle_fail), Toast.LENGTH_SHORT);
                }
            }
        });
        filePickerDialog.show();
    }

    /**
     * Builds a volume dialog whose seek bar covers the music stream's 0..max steps and starts at
     * the current volume.
     */
    private void showVolumeDialog() {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_change_volume_video, null);
        final SeekBar seekBar = view.findViewById(R.id.seek_bar_volume);
        seekBar.setMax(max);
        seekBar.setProgress(currentVol);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastProgress = currentVol;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moves the stream one step for each unit of difference from the last progress, so
                // 5 to 8 raises it three times; FLAG_REMOVE_SOUND_AND_VIBRATE keeps the steps
                // silent.
                if (progress > lastProgress) {
                    for (int j = 0; j < progress - lastProgress; j++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int j = 0; j < lastProgress - progress; j++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }

                // Remembers the value applied, so the next change applies only its difference.
                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The plus and minus buttons move the bar by one step within 0..max; setProgress fires
        // onProgressChanged, which changes the volume.
        view.findViewById(R.id.btn_volume_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int v = seekBar.getProgress();
                if (v < max) {
                    seekBar.setProgress(v + 1);
                }
            }
        });

        view.findViewById(R.id.btn_volume_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int v = seekBar.getProgress();
                if (v > 0) {
                    seekBar.setProgress(v - 1);
                }
            }
        });

        AlertDialog alertDialog = new AlertDialog.Builder(this).setView(view).create();
        if (alertDialog.getWindow() != null) {
            // A transparent window background leaves only the inflated layout visible.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        alertDialog.show();
    }

    /**
     * While the user drags, only the time label follows the thumb; the player seeks on release.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            currentTimeText.setText(TimeUtils.formatDuration(TimeUtils.progressToTime(progress, (int) duration)));
        }
    }

    /**
     * Stops the progress loop so it can't move the thumb under the finger, and keeps the overlay
     * from hiding during the drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        progressHandler.removeCallbacks(progressRunnable);
        msgHandler.removeMessages(MSG_HIDE_CONTROLS);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts the release position to a time, seeks there, restarts the progress loop and
        // schedules the hide.
        currentTimeText.setText(TimeUtils.formatDuration(TimeUtils.progressToTime(seekBar.getProgress(), (int) duration)));
        mediaPlayer.setTime(TimeUtils.progressToTime(seekBar.getProgress(), (int) duration));
        progressHandler.post(progressRunnable);
        msgHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 4000);
    }

    /**
     * Every 100 ms, sets the time label from the player's time and the seek bar to that time as a
     * percentage of duration.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Only reschedules while playing, so the loop stops on pause and is restarted by
                // the Playing event or onStopTrackingTouch.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    long time = mediaPlayer.getTime();
                    currentTimeText.setText(TimeUtils.formatDuration(time));
                    progressHandler.postDelayed(this, 100);
                    seekBar.setProgress(TimeUtils.getProgressPercentage(time, duration));
                }
            } catch (Exception e) {
                e.printStackTrace();
                progressHandler.postDelayed(this, 100);
            }

        }
    };

    @Override
    public void onPlaybackSpeedChanged(float speed) {
        // Applies the rate chosen in the speed dialog; 1.0 is normal speed.
        mediaPlayer.setRate(speed);
    }

    @Override
    public void onSleepTimerChanged() {
        // Recomputes the end time from the preferences the timer dialog saved. Removing the
        // runnable first keeps only one in the queue, and polling restarts only when a timer is
        // set.
        timerEndMillis = preferences.getLong("pref_video_start_timer", 0)
                + preferences.getInt("pref_video_time_countdown", 0) * 60 * 1000;
        timerHandler.removeCallbacks(sleepTimerRunnable);
        if (timerEndMillis > 0) {
            timerHandler.post(sleepTimerRunnable);
        }
    }

    // close activity when timer is up
    private Runnable sleepTimerRunnable = new Runnable() {
        // Reposts itself every 200 ms before checking, so polling goes on until onDestroy or
        // onSleepTimerChanged removes it. At the end time it clears the timer preferences and
        // finishes the activity.
        @Override
        public void run() {
            timerHandler.postDelayed(this, 200);
            if (timerEndMillis > 0 && System.currentTimeMillis() >= timerEndMillis) {
                // reset time when finish
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("pref_video_start_timer", 0);
                editor.putInt("pref_video_time_countdown", 0);
                editor.putBoolean("pref_enable_video_timer", false);
                editor.apply();
                // finish activity
                VideoPlayerActivity.this.finish();
            }
        }
    };

    // listener incoming call
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Only RINGING is handled: a playing video is paused and its icon updated. No other state
        // resumes playback, so the video stays paused after the call.
        @Override
        public void onCallStateChanged(int state, String number) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playPauseButton.setImageResource(R.drawable.ic_video_pause);
                    }
                    break;
            }
            super.onCallStateChanged(state, number);
        }
    };
}
