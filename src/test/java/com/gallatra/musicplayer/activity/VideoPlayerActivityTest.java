/*
 * Drives VideoPlayerActivity under Robolectric through its two ways in: video_path and video_name
 * extras, as the app's own list sends them, and ACTION_VIEW with a file or content URI, as other
 * apps send. Each test builds the activity with launch, moves the main looper's fake clock with
 * idle, then reads views, system settings, preferences and the activity's mediaPlayer field.
 * Metadata declared per path fixes the clip at 120000 ms and 1280 px wide, which drive the
 * expected times and scale. Helpers turn taps, swipes, menu actions and list choices into events,
 * and VideosProvider answers content queries.
 */
package com.gallatra.musicplayer.activity;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.audiosmaxs.videoplayer.R;
import com.gallatra.musicplayer.utils.TimeUtils;
import com.gallatra.musicplayer.view.LoadingDialog;
import com.github.angads25.filepicker.view.FilePickerDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Android calls resolve to Robolectric shadows, and main-looper time moves only when a test idles
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /**
     * A fresh folder for each test, removed afterwards; the timer tests pass its root directory as
     * the video path.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private File clip;
    /**
     * Kept so tests can drive later lifecycle steps, such as pause, stop, restart and
     * configuration change, on the activity that launch built.
     */
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity activity;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // An empty file; only its path matters, as the key for the metadata declared below.
        clip = folder.newFile("clip.mp4");
        // The host's part: Robolectric's media reader answers what is declared for a file.
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "120000");
        // 1280 is the divisor expected in the fit-to-width scale; the height is declared alongside
        // it.
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
    }

    @Test
    public void opensFromTheAppsList() {
        launch(fromList(clip));
        assertEquals("clip.mp4", toolbar().getTitle());
        // idle(0) runs only what is already due, so the loading dialog is expected to be showing
        // before any time passes.
        idle(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        // After 500 ms the dialog is expected to be gone and the length to read 02:00, which is
        // formatDuration(120000).
        idle(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("02:00", text(R.id.text_duration));
        // One minute in, the time reads 01:00 and the bar reads 60000 * 100 / 120000 = 50.
        idle(60000);
        assertEquals("01:00", text(R.id.text_current_duration));
        assertEquals(50, seekBar().getProgress());
    }

    @Test
    public void opensAFileFromAnotherAppByPath() {
        // Each launch builds a new activity and replaces controller and activity; the title is
        // expected from the file name in every form of URI here.
        launch(view(Uri.fromFile(clip)));
        assertEquals("clip.mp4", toolbar().getTitle());
        // The provider returns the file's real path under _data, and the title is still expected
        // to be the file name, not the provider's display name.
        launch(view(VideosProvider.uri(clip.getAbsolutePath())));
        assertEquals("clip.mp4", toolbar().getTitle());
        // Another app may send the URI without a MIME type.
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip)));
        assertEquals("clip.mp4", toolbar().getTitle());
        idle(500);
        assertEquals("02:00", text(R.id.text_duration));
    }

    @Test
    public void playsAContentUriWithoutAFileTitledByTheProvider() {
        // Here _data names no existing file, and the title is expected to come from the provider's
        // display name instead.
        Uri uri = VideosProvider.uri("/gone/remote.mp4");
        // DataSource.toDataSource makes the URI itself the retriever's key, so the 30000 ms length
        // (00:30) is declared for the content URI.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "30000");
        launch(view(uri));
        assertEquals("Shared clip", toolbar().getTitle());
        idle(500);
        assertEquals("00:30", text(R.id.text_duration));
    }

    @Test
    public void aContentUriTheProviderDoesNotKnowIsTitledByTheAppName() {
        // No provider is set up for this authority, so the query finds nothing and the title is
        // expected to fall back to the app name.
        launch(view(Uri.parse("content://nobody/video/1")));
        assertEquals(context.getString(R.string.app_name), toolbar().getTitle());
    }

    @Test
    public void playPauseTogglesPlaybackAndIcon() {
        launch(fromList(clip));
        idle(500);
        // The expected pairing is ic_video_pause while paused and ic_video_play while playing.
        click(R.id.btn_play_pause);
        assertFalse(player().isPlaying());
        assertIcon(R.drawable.ic_video_pause, imageOf(R.id.btn_play_pause));
        click(R.id.btn_play_pause);
        idle(500);
        assertTrue(player().isPlaying());
        assertIcon(R.drawable.ic_video_play, imageOf(R.id.btn_play_pause));
    }

    @Test
    public void draggingTheSeekBarShowsTheTimeAndReleasingSeeks() {
        launch(fromList(clip));
        idle(500);
        // Controls are hidden once loading ends, so a tap brings them up before the seek bar is
        // touched.
        tap();
        SeekBar seekBar = seekBar();
        int y = seekBar.getHeight() / 2;
        // Coordinates are in the seek bar's own space: down at a quarter of its width, then moved
        // to three quarters, so the progress ends above 50.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 4, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, seekBar.getWidth() * 3 / 4, y, 0));
        // For example, progress 75 gives 75 * 120000 / 100 = 90000 ms, which formatDuration shows
        // as 01:30.
        int target = TimeUtils.progressToTime(seekBar.getProgress(), 120000);
        assertTrue(seekBar.getProgress() > 50);
        // While the finger is down, only the time label is expected to change; the player's
        // position is checked after ACTION_UP.
        assertEquals(TimeUtils.formatDuration(target), text(R.id.text_current_duration));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, seekBar.getWidth() * 3 / 4, y, 0));
        assertEquals(target, player().getTime());
    }

    @Test
    public void theChosenSpeedBecomesThePlayersRate() {
        launch(fromList(clip));
        click(R.id.btn_speed);
        idle(0);
        // The idle above lets the dialog fragment commit so it can be found by its tag; "2.0" must
        // equal a row's text exactly.
        chooseInDialog(activity.getSupportFragmentManager().findFragmentByTag("PlaybackSpeedDialog"), "2.0");
        assertEquals(2.0f, player().getRate(), 0);
    }

    @Test
    public void theSleepTimerClosesTheScreenAndResetsItself() {
        // The folder root serves as the video path; only the timer state is checked.
        launch(fromList(folder.getRoot()));
        chooseTimer("15 minutes");
        SharedPreferences preferences = TimeUtils.getPreferences(context);
        assertEquals(15, preferences.getInt("pref_video_time_countdown", 0));
        assertTrue(preferences.getBoolean("pref_enable_video_timer", false));
        // At 14 minutes the screen is expected to still be open; one more minute reaches the
        // 15-minute mark, when it finishes and all three keys return to their off values.
        idle(14 * 60000);
        assertFalse(activity.isFinishing());
        idle(60000);
        assertTrue(activity.isFinishing());
        assertEquals(0, preferences.getLong("pref_video_start_timer", -1));
        assertEquals(0, preferences.getInt("pref_video_time_countdown", -1));
        assertFalse(preferences.getBoolean("pref_enable_video_timer", true));
    }

    @Test
    public void aTimerSetBeforeLaunchRuns() {
        // ShadowSystem.currentTimeMillis follows the fake clock that idle advances, so this start
        // time lines up with the minute idled below; commit writes before the launch reads it.
        TimeUtils.getPreferences(context).edit().putLong("pref_video_start_timer", ShadowSystem.currentTimeMillis())
                .putInt("pref_video_time_countdown", 1).putBoolean("pref_enable_video_timer", true).commit();
        launch(fromList(folder.getRoot()));
        idle(60000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingOffStopsTheTimer() {
        launch(fromList(folder.getRoot()));
        chooseTimer("15 minutes");
        chooseTimer("Off");
        assertFalse(TimeUtils.getPreferences(context).getBoolean("pref_enable_video_timer", true));
        // Sixteen minutes passes the 15-minute mark, so finishing here would mean the first choice
        // was still counting.
        idle(16 * 60000);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theVolumeDialogMovesTheMusicStream() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Set before launch, so the dialog's bar is expected to open at 5.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        launch(fromList(clip));
        View dialog = volumeDialog();
        SeekBar seekBar = dialog.findViewById(R.id.seek_bar_volume);
        assertEquals(5, seekBar.getProgress());
        // A setProgress from code reports fromUser as false, and the stream is still expected to
        // follow it.
        seekBar.setProgress(9);
        assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Each button steps the level by one: 9 to 8, then back to 9.
        dialog.findViewById(R.id.btn_volume_down).performClick();
        assertEquals(8, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        dialog.findViewById(R.id.btn_volume_up).performClick();
        assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theVolumeButtonsStopAtMaxAndZero() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        launch(fromList(clip));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        // Pressing up at the maximum and down at 0 is expected to leave the level unchanged rather
        // than go out of range.
        volumeDialog().findViewById(R.id.btn_volume_up).performClick();
        assertEquals(max, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        volumeDialog().findViewById(R.id.btn_volume_down).performClick();
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void rotationCyclesTheOrientationAndIcon() {
        launch(fromList(clip));
        // Each press moves one step through landscape, portrait and unspecified, each with its own
        // icon, starting from the state at launch.
        int[][] cycle = {
                {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, R.drawable.ic_screen_rotation_land},
                {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, R.drawable.ic_screen_rotation_port},
                {ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, R.drawable.ic_screen_rotation_auto}};
        for (int[] step : cycle) {
            toolbar().getMenu().performIdentifierAction(R.id.action_rotate, 0);
            assertEquals(step[0], activity.getRequestedOrientation());
            assertIcon(step[1], toolbar().getMenu().findItem(R.id.action_rotate).getIcon());
        }
    }

    @Test
    public void theLockDisablesControlsAndPinsTheRotation() {
        launch(fromList(clip));
        // Locking is expected to make the playback buttons INVISIBLE, disable the seek bar, hide
        // the volume action and pin portrait; a second click is expected to restore them and
        // return to unspecified.
        click(R.id.btn_lock);
        assertFalse(seekBar().isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_play_pause).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_speed).getVisibility());
        assertFalse(toolbar().getMenu().findItem(R.id.action_volume).isVisible());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertIcon(R.drawable.ic_lock, imageOf(R.id.btn_lock));
        click(R.id.btn_lock);
        assertTrue(seekBar().isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_play_pause).getVisibility());
        assertTrue(toolbar().getMenu().findItem(R.id.action_volume).isVisible());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertIcon(R.drawable.ic_lock_open, imageOf(R.id.btn_lock));
    }

    @Test
    public void aspectRatioModesSetRatioAndScaleAndFitAgainAfterRotation() {
        launch(fromList(clip));
        idle(500);
        tap();
        click(R.id.btn_aspect_ratio);
        // A fixed ratio is expected to reach the player as its text, with scale 0.
        chooseInPopup("16:9");
        assertEquals("16:9", player().getAspectRatio());
        assertEquals(0f, player().getScale(), 0);
        click(R.id.btn_aspect_ratio);
        // Fit-to-width is expected to clear the ratio and scale by screen width over 1280; for
        // example, a 640 px screen gives 0.5.
        chooseInPopup(context.getString(R.string.ratio_fit_horz));
        assertNull(player().getAspectRatio());
        assertEquals(screenWidth() / 1280f, player().getScale(), 0.0001);
        // The fit mode is expected to be reapplied after the landscape change, using the width the
        // display then reports.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(context.getResources().getConfiguration());
        assertEquals(screenWidth() / 1280f, player().getScale(), 0.0001);
    }

    @Test
    public void aChosenSubtitleFileIsAddedToThePlayer() throws IOException {
        // The file exists when select is pressed, so its path is expected to be the player's only
        // slave, with no toast.
        File subtitle = folder.newFile("clip.srt");
        launch(fromList(clip));
        pickSubtitle(subtitle);
        assertEquals(Collections.singletonList(subtitle.getAbsolutePath()), player().getSlaves());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aSubtitleThatCannotBeAddedShowsAToast() throws IOException {
        // Because the name starts with gone, pickSubtitle deletes the file after marking it, so
        // adding it fails.
        File subtitle = folder.newFile("gone.srt");
        launch(fromList(clip));
        pickSubtitle(subtitle);
        assertEquals(context.getString(R.string.msg_load_subtitle_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(player().getSlaves().isEmpty());
    }

    @Test
    public void aVerticalSwipeChangesTheBrightnessUntilTheScreenIsLeft() {
        // Starts in automatic mode at level 100; the swipe is expected to switch to manual, and
        // leaving the screen is expected to restore both.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        launch(fromList(clip));
        // Two upward moves of 10 px raise the level from 100 to 106, which is 3 per 10 px; 106 *
        // 100 / 255 truncates to the 41% label.
        swipe(300, 290, 280);
        assertEquals(106, brightness());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_brightness).getVisibility());
        assertEquals("41%", text(R.id.brightness_value));
        // A downward move of 10 px lowers the level by 3, to 103.
        swipe(300, 310);
        assertEquals(103, brightness());
        // The panel is expected to stay up to 2000 ms after the last touch: visible at 1900 ms,
        // gone at 2000 ms.
        idle(1900);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_brightness).getVisibility());
        idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_brightness).getVisibility());
        // Stopping is expected to put back the brightness and mode that were set before the
        // swipes.
        controller.pause().stop();
        assertEquals(100, brightness());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void aTapShowsAndHidesTheControlsWhichHideThemselves() {
        launch(fromList(clip));
        idle(500);
        // Controls start hidden; each tap toggles them, and once shown they are expected to hide
        // on their own within 4000 ms.
        assertEquals(View.GONE, toolbar().getVisibility());
        tap();
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay_layout).getVisibility());
        tap();
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_layout).getVisibility());
        tap();
        idle(4000);
        assertEquals(View.GONE, toolbar().getVisibility());
    }

    @Test
    public void aRingingCallPausesPlayback() {
        launch(fromList(clip));
        idle(500);
        // The shadow notifies the registered call-state listeners, so a ringing call is expected
        // to pause playback; the number plays no part in the checks.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        assertFalse(player().isPlaying());
        assertIcon(R.drawable.ic_video_pause, imageOf(R.id.btn_play_pause));
    }

    @Test
    public void theEndOfPlaybackAsksForTheAdAndClosesTheScreen() {
        launch(fromList(clip));
        // 120500 ms runs past the clip's 120000 ms length; the end is expected to finish the
        // screen and load an interstitial with the full_ad_id unit, which the loader's log
        // records.
        idle(120500);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAdLoader").get(0).msg.contains(context.getString(R.string.full_ad_id)));
    }

    @Test
    public void leavingPausesAndComingBackRestores() {
        // Auto-rotate is off before launch; it is expected to be on (1) while playing, off after
        // pause, and on again after resume.
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        launch(fromList(clip));
        idle(500);
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        // One upward 10 px move gives 103; stop is expected to undo it and resume to apply it
        // again.
        swipe(300, 290);
        controller.pause();
        idle(0);
        assertFalse(player().isPlaying());
        assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));
        controller.stop();
        // Stop is expected to detach the video views from the VLC output; restart and resume are
        // expected to attach them again and show the controls.
        assertFalse(player().getVLCVout().areViewsAttached());
        assertEquals(100, brightness());
        controller.restart().resume();
        assertTrue(player().getVLCVout().areViewsAttached());
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        assertEquals(103, brightness());
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void theBackArrowClosesTheScreen() {
        launch(fromList(clip));
        // Clicks every ImageButton child of the toolbar, which includes the navigation arrow.
        for (int i = 0; i < toolbar().getChildCount(); i++) {
            if (toolbar().getChildAt(i) instanceof ImageButton) {
                toolbar().getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    // Answers _data (the URI's path) and a display name, as a media provider does.
    public static class VideosProvider extends ContentProvider {
        static Uri uri(String path) {
            return Uri.parse("content://videos" + path);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query returns this single row whatever the projection, so lookups of _data or
            // the display name both find a column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getPath(), "Shared clip"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The extras the app's own list is expected to send: the absolute path, and the name used as
     * the title.
     */
    private Intent fromList(File file) {
        return new Intent().putExtra("video_path", file.getAbsolutePath()).putExtra("video_name", file.getName());
    }

    private Intent view(Uri uri) {
        Robolectric.setupContentProvider(VideosProvider.class, "videos");
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
    }

    private void launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // shown when launch returns.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        activity = controller.get();
    }

    private void idle(long millis) {
        // Advances the main looper's fake clock by the given time and runs each task that falls
        // due; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MediaPlayer player() {
        // Reads the private mediaPlayer field by reflection, so renaming that field breaks every
        // player() check.
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seek_bar_duration);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Drawable imageOf(int id) {
        return ((ImageView) activity.findViewById(id)).getDrawable();
    }

    private void assertIcon(int drawable, Drawable icon) {
        // Compares the resource id the drawable was created from, as Robolectric's shadow records
        // it.
        assertEquals(drawable, shadowOf(icon).getCreatedFromResId());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles once so work posted by the click runs before the test checks.
        idle(0);
    }

    private int setting(String name) {
        // -1 marks a setting that was never written.
        return Settings.System.getInt(context.getContentResolver(), name, -1);
    }

    private int brightness() {
        return setting(Settings.System.SCREEN_BRIGHTNESS);
    }

    private int screenWidth() {
        return activity.getWindowManager().getDefaultDisplay().getWidth();
    }

    private void touch(int action, float y) {
        // Touches go to the whole activity at x 150; only y varies, and each event carries the
        // current uptime.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 150, y, 0));
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 200);
        touch(MotionEvent.ACTION_UP, 200);
        // Idles 20 ms after the up event so posted handling can run.
        idle(20);
    }

    // A finger down at the first y, moved through the others, and lifted.
    private void swipe(float... ys) {
        touch(MotionEvent.ACTION_DOWN, ys[0]);
        for (int i = 1; i < ys.length; i++) {
            touch(MotionEvent.ACTION_MOVE, ys[i]);
        }
        touch(MotionEvent.ACTION_UP, ys[ys.length - 1]);
    }

    private View volumeDialog() {
        toolbar().getMenu().performIdentifierAction(R.id.action_volume, 0);
        // Reaches the dialog's root through its volume seek bar, so the caller can find its
        // buttons.
        return ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar_volume).getRootView();
    }

    private void chooseInDialog(Fragment fragment, String item) {
        // Assumes the fragment is a DialogFragment holding an AlertDialog list.
        clickItem(((AlertDialog) ((DialogFragment) fragment).getDialog()).getListView(), item);
    }

    private void chooseTimer(String item) {
        toolbar().getMenu().performIdentifierAction(R.id.action_timer, 0);
        idle(0);
        // Every fragment in the manager receives the choice, so the timer dialog must be the only
        // fragment added.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            chooseInDialog(fragment, item);
        }
    }

    private void chooseInPopup(String title) {
        // The latest popup's content must be a ListView whose rows print as their titles.
        clickItem((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), title);
    }

    private void clickItem(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i).toString())) {
                // Rows are matched by toString, so a title must equal the row text exactly; every
                // matching row is clicked.
                list.performItemClick(null, i, i);
            }
        }
        idle(0);
    }

    // The user grants storage, picks the file and presses select; a file gone by then cannot be added.
    private void pickSubtitle(File subtitle) {
        // Storage is granted first so the subtitle action opens the picker without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap();
        click(R.id.btn_subtitles);
        chooseInPopup(context.getString(R.string.select_subtitle_file));
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        picker.markFiles(Collections.singletonList(subtitle.getAbsolutePath()));
        // A file whose name starts with gone is deleted after it is marked and before select,
        // leaving a picked path with no file.
        if (subtitle.getName().startsWith("gone")) {
            subtitle.delete();
        }
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
    }
}
