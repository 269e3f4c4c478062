/*
 * Shows a full-screen ad as a rounded white card on a dimmed backdrop, built entirely in code from
 * intent extras: an optional image or video area, a body text and an action button. onCreate reads
 * the extras, picks the text, image or video layout and wires the listeners. Video state lives in
 * the fields playing, prepared, userPaused and muted, which the prepared, completion, error and
 * info callbacks, togglePlay, onPause and the polling runnable all read and write on the main
 * thread. Leaving through the close button or the action button records the ad id in shared
 * preferences and finishes, and onDestroy stops polling and playback and clears
 * EntryAdHelper.showing.
 */
package ir.quavenex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.net.HttpURLConnection;
import java.net.URL;

public class EntryAdActivity extends Activity {
    /**
     * Id from the "ad_id" extra; only a value above zero is written to preferences on close.
     */
    private int adId = 0;
    /**
     * Starts true, is replaced on the first prepare from the "sound" extra, and after that only
     * the sound button flips it.
     */
    private boolean muted = true;

    private VideoView videoView;
    /**
     * Set only in the onPrepared callback and null until then, so applyMute and togglePlay skip
     * volume and end-of-video checks before the first prepare.
     */
    private MediaPlayer mediaPlayer;
    private ImageView btnSound;
    private ImageView btnPlay;
    /**
     * True once code starts playback; false after a pause, a completion or an error.
     */
    private boolean playing = false;
    /**
     * Set in onPrepared and cleared by the error listener; togglePlay and the poller do nothing
     * while it is false.
     */
    private boolean prepared = false;
    /**
     * Set by a user pause, by onPause and by completion; while true, a repeated prepare does not
     * auto-start and the poller hides the spinner.
     */
    private boolean userPaused = false;
    /**
     * One spinner serves both the video and the image layouts; it stays null for text ads, and
     * setLoading checks for that.
     */
    private ProgressBar loadingBar;

    // Polls the playback position to detect stalls and show the loading spinner
    private final Handler bufHandler = new Handler(Looper.getMainLooper());
    /**
     * Position seen on the previous tick while playing; it starts at -1 so the first tick cannot
     * match it.
     */
    private int lastPos = -1;
    /**
     * Consecutive ticks without progress; the spinner appears at 2, which is about 800 ms at the
     * 400 ms interval.
     */
    private int stuckTicks = 0;
    /**
     * Every path, including the one after an exception, posts the runnable again 400 ms later, so
     * it keeps running until stopBufCheck removes it.
     */
    private final Runnable bufCheck = new Runnable() {
        @Override public void run() {
            try {
                if (videoView == null || !prepared) {
                    bufHandler.postDelayed(this, 400);
                    return;
                }
                // A paused or finished video is not buffering, so the spinner is hidden and the
                // stall counters are left as they are.
                if (userPaused || !playing) {
                    setLoading(false);
                    bufHandler.postDelayed(this, 400);
                    return;
                }
                int pos = 0;
                try { pos = videoView.getCurrentPosition(); } catch (Throwable ignored) {}
                boolean vp = false;
                try { vp = videoView.isPlaying(); } catch (Throwable ignored) {}
                // Example: positions 1200, 1200, 1200 on three ticks give stuckTicks 1 and then 2,
                // which shows the spinner; any change resets it to 0 and hides it. A position of 0
                // never counts as stuck.
                if (vp) {
                    // position not advancing for two ticks counts as buffering
                    if (pos == lastPos && pos > 0) {
                        stuckTicks++;
                        if (stuckTicks >= 2) setLoading(true);
                    } else {
                        stuckTicks = 0;
                        setLoading(false);
                    }
                    lastPos = pos;
                } else {
                    // The view reports that it is not playing although the code started it, so
                    // this also counts toward a stall.
                    if (playing && !userPaused) {
                        stuckTicks++;
                        if (stuckTicks >= 2) setLoading(true);
                    }
                }
            } catch (Throwable ignored) {}
            bufHandler.postDelayed(this, 400);
        }
    };

/**
 * Converts dp to pixels rounded to the nearest int; for example, 16 dp at density 2.0 gives 32 px.
 */
private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    /**
     * Solid rounded-rectangle background, with the radius given in dp.
     */
    private GradientDrawable roundBg(int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    /**
     * Looks up a drawable by name in this package and returns 0 when none exists or the lookup
     * throws; every caller checks for 0 before using the id.
     */
    private int resDrawable(String name) {
        try {
            int id = getResources().getIdentifier(name, "drawable", getPackageName());
            if (id != 0) return id;
        } catch (Throwable ignored) {}
        return 0;
    }
/**
 * Loads the bundled font from assets on each call and falls back to the default typeface if the
 * asset cannot be read.
 */
private Typeface appFont() {
        try { return Typeface.createFromAsset(getAssets(), "fonts/vazir.ttf"); }
        catch (Throwable t) { return Typeface.DEFAULT; }
    }

    /**
     * Stores the ad id under both preference keys, then stops polling and playback before
     * finishing the activity.
     */
    private void dismissByClose() {
        try {
            if (adId > 0) {
                getSharedPreferences("na_prefs", MODE_PRIVATE).edit().putInt("page_ad_seen", adId).putInt("entry_ad_seen", adId).apply();
            }
        } catch (Throwable ignored) {}
        stopBufCheck();
        try { if (videoView != null) videoView.stopPlayback(); } catch (Throwable ignored) {}
        try { finish(); } catch (Throwable ignored) {}
    }

    /**
     * Shows or hides the spinner, and does nothing when no spinner exists.
     */
    private void setLoading(boolean on) {
        try { if (loadingBar != null) loadingBar.setVisibility(on ? android.view.View.VISIBLE : android.view.View.GONE); } catch (Throwable ignored) {}
    }

    /**
     * Removing any pending tick first means repeated starts cannot leave two chains of the poller
     * running; the first tick runs after 500 ms.
     */
    private void startBufCheck() {
        stopBufCheck();
        bufHandler.postDelayed(bufCheck, 500);
    }
    private void stopBufCheck() {
        try { bufHandler.removeCallbacks(bufCheck); } catch (Throwable ignored) {}
    }
    /**
     * Sets volume to 0 or full on both channels. The icon updates even before a player exists, and
     * an icon missing from resources leaves the current image in place.
     */
    private void applyMute() {
        try {
            if (mediaPlayer != null) {
                float v = muted ? 0f : 1f;
                mediaPlayer.setVolume(v, v);
            }
        } catch (Throwable ignored) {}
        int iconMute = resDrawable("ic_sound_off");
        int iconSound = resDrawable("ic_sound_on");
        try {
            if (btnSound != null) {
                if (muted && iconMute != 0) btnSound.setImageResource(iconMute);
                else if (!muted && iconSound != 0) btnSound.setImageResource(iconSound);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Shows the pause icon while the video is actively playing and the play icon otherwise, so the
     * button shows the action a tap will take.
     */
    private void applyPlayIcon() {
        try {
            int ip = resDrawable("ic_player_play");
            int ipause = resDrawable("ic_player_pause");
            if (btnPlay != null) {
                if (playing && !userPaused && ipause != 0) btnPlay.setImageResource(ipause);
                else if (ip != 0) btnPlay.setImageResource(ip);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Ignored until the video is prepared. It branches on the view's own isPlaying rather than the
     * playing field, so it follows the real player state.
     */
    private void togglePlay() {
        if (videoView == null || !prepared) return;
        try {
            if (videoView.isPlaying()) {
                videoView.pause();
                playing = false;
                userPaused = true;
                setLoading(false);
            } else {
                userPaused = false;
                // restart from the beginning when at (or near) the end
                try {
                    if (mediaPlayer != null) {
                        int pos0 = mediaPlayer.getCurrentPosition();
                        int dur0 = mediaPlayer.getDuration();
                        // Example: with a duration of 30000 ms and a position of 29600 ms the
                        // video is within 500 ms of its end, so playback restarts from 1 ms
                        // instead of ending at once.
                        if (dur0 > 0 && pos0 >= (dur0 - 500)) videoView.seekTo(1);
                    }
                } catch (Throwable ignored) {}
                videoView.start();
                playing = true;
            }
            applyPlayIcon();
        } catch (Throwable ignored) {}
    }

    /**
     * Clips a view to a rounded rectangle from API 21 on; older versions keep square corners.
     */
    private void roundClip(final View v, final float radiusDp) {
        if (v == null) return;
        if (android.os.Build.VERSION.SDK_INT < 21) return;
        try {
            final float r = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDp, getResources().getDisplayMetrics());
            v.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    int w = view.getWidth();
                    int h = view.getHeight();
                    // Before the first layout the size is zero, so no outline is set until the
                    // layout listener invalidates it with a real size.
                    if (w <= 0 || h <= 0) return;
                    outline.setRoundRect(0, 0, w, h, r);
                }
            });
            v.setClipToOutline(true);
            v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int l, int t, int rt, int b, int ol, int ot, int or, int ob) {
                    // The provider reads width and height each time it is called, so invalidating
                    // on every bounds change keeps the rounded outline matched to the current
                    // size.
                    view.invalidateOutline();
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the whole view tree: the root, a centered scroll view, the card with its close row, a
     * media frame unless the ad is text, the body and the action button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, which is called at the end of this method.
        try { requestWindowFeature(android.view.Window.FEATURE_NO_TITLE); } catch (Throwable ignored) {}
        try {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                // Transparent system bars let the dim backdrop show beneath them.
                getWindow().setStatusBarColor(0x00000000);
                getWindow().setNavigationBarColor(0x00000000);
            }
            getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.MATCH_PARENT);
        } catch (Throwable ignored) {}
        adId = getIntent() != null ? getIntent().getIntExtra("ad_id", 0) : 0;
        // With no intent the type defaults to image; with an intent but no "type" extra the type
        // is null, and that also leads to the image layout.
        String type = getIntent() != null ? getIntent().getStringExtra("type") : "image";
        String imageUrl = getIntent() != null ? getIntent().getStringExtra("image") : null;
        String videoUrl = getIntent() != null ? getIntent().getStringExtra("video") : null;
        String text = getIntent() != null ? getIntent().getStringExtra("text") : null;
        String buttonText = getIntent() != null ? getIntent().getStringExtra("button") : null;
        String link = getIntent() != null ? getIntent().getStringExtra("link") : null;
        // Video needs both the type and a URL longer than 8 characters; a video type with a
        // shorter or missing URL falls through to the image branch.
        final boolean isVideo = "video".equalsIgnoreCase(type) && videoUrl != null && videoUrl.length() > 8;
        boolean isText = "text".equalsIgnoreCase(type);

        FrameLayout root = new FrameLayout(this);
        // Semi-transparent black backdrop; the empty click listener takes taps on it, so touching
        // outside the card does nothing.
        root.setBackgroundColor(0x66000000);
        root.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {} });

        // The card is 90% of the screen width, capped at 380 dp; for example, 1080 px at density 3
        // gives min(972, 1140) = 972 px.
        int cardWidth = Math.min((int)(getResources().getDisplayMetrics().widthPixels * 0.90f), dp(380));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(roundBg(0xFFFFFFFF, 20));
        card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {} });

        FrameLayout closeRow = new FrameLayout(this);
        int resClose = resDrawable("ic_close");
        // With an ic_close drawable the close control is an icon, otherwise a text glyph; both
        // call dismissByClose.
        if (resClose != 0) {
            ImageView close = new ImageView(this);
            close.setImageResource(resClose);
            close.setBackground(roundBg(0xFFE0E0E0, 18));
            close.setPadding(dp(8), dp(8), dp(8), dp(8));
            close.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(36), dp(36));
            closeLp.gravity = Gravity.TOP | Gravity.START;
            closeRow.addView(close, closeLp);
            close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dismissByClose(); } });
        } else {
            TextView close = new TextView(this);
            try { close.setTypeface(appFont()); } catch (Throwable ignored) {}
            close.setText("×");
            close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            close.setTextColor(0xFF333333);
            close.setGravity(Gravity.CENTER);
            close.setBackground(roundBg(0xFFE0E0E0, 18));
            FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(36), dp(36));
            closeLp.gravity = Gravity.TOP | Gravity.START;
            closeRow.addView(close, closeLp);
            close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dismissByClose(); } });
        }
        card.addView(closeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Text ads skip the media frame entirely.
        if (!isText) {
            FrameLayout mediaF = new FrameLayout(this);
            mediaF.setBackground(roundBg(0xFFEDEDED, 18));
            // Starting height of 210 dp; for a video, onPrepared resizes the frame.
            LinearLayout.LayoutParams mp0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(210));
            mp0.topMargin = dp(8);
            mp0.bottomMargin = dp(12);
            roundClip(mediaF, 18);

            if (isVideo) {
                videoView = new VideoView(this);
                FrameLayout.LayoutParams vp0 = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                try { mediaF.setClipChildren(true); mediaF.setClipToPadding(true); } catch (Throwable ignored) {}
                mediaF.addView(videoView, vp0);
                roundClip(videoView, 18);

                loadingBar = new ProgressBar(this);
                FrameLayout.LayoutParams lpl = new FrameLayout.LayoutParams(dp(42), dp(42));
                lpl.gravity = Gravity.CENTER;
                mediaF.addView(loadingBar, lpl);
                // The spinner stays visible until the prepared, info or error callback hides it.
                setLoading(true);
try {
                    videoView.setVideoURI(Uri.parse(videoUrl));
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override public void onPrepared(MediaPlayer mp) {
                            // first is true only on the first prepare in this activity, because
                            // mediaPlayer is never set back to null.
                            final boolean first = mediaPlayer == null;
                            mediaPlayer = mp;
                            prepared = true;
                            // fit the media frame height to the video aspect ratio, clamped
                                                        try {
                                int vw = mp.getVideoWidth();
                                int vh = mp.getVideoHeight();
                                int mw = mediaF.getWidth();
                                if (vw > 0 && vh > 0 && mw > 0) {
                                    // The height follows the video's aspect ratio at the frame's
                                    // width and is computed in long to avoid overflow; for
                                    // example, a 900 px frame with a 1920x1080 video gives 506 px,
                                    // which is then clamped to the range of 120 to 360 dp.
                                    int newH = (int)((long)mw * vh / vw);
                                    if (newH > dp(360)) newH = dp(360);
                                    if (newH < dp(120)) newH = dp(120);
                                    ViewGroup.LayoutParams mlp = mediaF.getLayoutParams();
                                    mlp.height = newH;
                                    mediaF.setLayoutParams(mlp);
                                }
                                mediaF.setBackground(null);
                            } catch (Throwable ignored) {}
                                                        try { mp.setLooping(false); } catch (Throwable ignored) {}
                            // The "sound" extra set to true starts playback unmuted. If it is
                            // missing, or there is no intent, the video starts muted. A player
                            // prepared again, when the view comes back, keeps the mute and the pause.
                            if (first) muted = getIntent() != null ? !getIntent().getBooleanExtra("sound", false) : true;
                            applyMute();
                            setLoading(false);
                            // A prepare after onPause or after completion stays paused and waits
                            // for the user.
                            if (userPaused) return;
                            try {
                                videoView.seekTo(1);
                                videoView.start();
                                playing = true;
                                userPaused = false;
                                applyPlayIcon();
                                // Polling begins only once playback has actually been started
                                // here.
                                startBufCheck();
                            } catch (Throwable ignored) {}
                        }
                    });
                    videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            // Returning false reports the info as not handled.
                            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                setLoading(true);
                            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                setLoading(false);
                            }
                            return false;
                        }
                    });
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override public void onCompletion(MediaPlayer mp) {
                            // Completion is treated like a user pause: the poller hides the
                            // spinner, a later prepare does not auto-start, the view rewinds to 1
                            // ms and the button shows the play icon.
                            playing = false;
                            userPaused = true;
                            setLoading(false);
                            try { if (videoView != null) videoView.seekTo(1); } catch (Throwable ignored) {}
                            applyPlayIcon();
                        }
                    });
                    // Returning true marks the error handled, so VideoView shows no error dialog;
                    // clearing prepared makes togglePlay and the poller ignore the failed player.
                    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                            setLoading(false);
                            prepared = false;
                            playing = false;
                            applyPlayIcon();
                            return true;
                        }
                    });
                } catch (Throwable ignored) { setLoading(false); }

                // Tapping anywhere on the media frame toggles playback, just like the play button.
                mediaF.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { togglePlay(); }});

                btnSound = new ImageView(this);
                // Starts with the sound-off icon; applyMute sets the matching icon once the video
                // is prepared.
                int soundRes = resDrawable("ic_sound_off");
                if (soundRes != 0) btnSound.setImageResource(soundRes);
                                try {
                    final OvalShape shape = new OvalShape();
                    ShapeDrawable bg = new ShapeDrawable(shape);
                    // A soft radial shade behind the icon is rebuilt for each size; if that setup
                    // throws, a flat translucent background is used instead.
                    bg.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                        @Override public Shader resize(int width, int height) {
                            // The radius is 58% of the larger side; for example, a 36 dp button at
                            // density 3 is 108 px, giving about 62.6 px.
                            float radius = Math.max(width, height) * 0.58f;
                            return new RadialGradient(width * 0.5f, height * 0.5f, radius,
                                    new int[]{ 0x1A1A1A1A, 0x0D1A1A1A, 0x06101010, 0x00000000 },
                                    new float[]{ 0f, 0.30f, 0.55f, 0.85f }, Shader.TileMode.CLAMP);
                        }
                    });
                    btnSound.setBackground(bg);
                } catch (Throwable th) {
                    btnSound.setBackgroundColor(0x101A1A1A);
                }
                btnSound.setPadding(dp(6), dp(6), dp(6), dp(6));
                btnSound.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams sp0 = new FrameLayout.LayoutParams(dp(36), dp(36));
                sp0.gravity = Gravity.BOTTOM | Gravity.END;
                sp0.setMargins(0, 0, dp(8), dp(14));
                mediaF.addView(btnSound, sp0);
                // Flips muted and applies it. Before the first prepare only the icon changes,
                // because the first prepare then overwrites muted from the "sound" extra.
                btnSound.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { muted = !muted; applyMute(); }});

                btnPlay = new ImageView(this);
                int playRes = resDrawable("ic_player_pause");
                if (playRes != 0) btnPlay.setImageResource(playRes);
                btnPlay.setBackgroundColor(0x00000000);
                btnPlay.setPadding(dp(4), dp(4), dp(4), dp(4));
                btnPlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams pp0 = new FrameLayout.LayoutParams(dp(52), dp(52));
                pp0.gravity = Gravity.BOTTOM | Gravity.START;
                pp0.setMargins(dp(8), 0, 0, dp(8));
                mediaF.addView(btnPlay, pp0);
                btnPlay.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { togglePlay(); }});

                // Nothing is playing yet, so this shows the play icon in place of the initial
                // pause icon; onPrepared switches it back when autoplay starts.
                applyPlayIcon();
            } else {
                final ImageView img = new ImageView(this);
                // Center-crop fills the fixed 210 dp frame and trims the edges of images with a
                // different ratio.
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                roundClip(img, 18);
                mediaF.addView(img, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                loadingBar = new ProgressBar(this);
                FrameLayout.LayoutParams lpl2 = new FrameLayout.LayoutParams(dp(42), dp(42));
                lpl2.gravity = Gravity.CENTER;
                mediaF.addView(loadingBar, lpl2);
                // A URL of 8 characters or fewer counts as absent: nothing is downloaded, the
                // spinner is hidden and the grey frame stays empty.
                if (imageUrl != null && imageUrl.length() > 8) {
                    setLoading(true);
                    final String u = imageUrl;
                    // download the image off the UI thread
                    new Thread(new Runnable() { @Override public void run() {
                        try {
                            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
                            // Connect and read each time out after 8 seconds; any failure,
                            // including an HTTP error status that makes getInputStream throw, only
                            // hides the spinner.
                            c.setConnectTimeout(8000); c.setReadTimeout(8000);
                            final Bitmap bmp = BitmapFactory.decodeStream(c.getInputStream());
                            // Views may only be touched on the UI thread; a null bitmap from
                            // undecodable data leaves the frame empty.
                            runOnUiThread(new Runnable() { @Override public void run() { setLoading(false); if (bmp != null) img.setImageBitmap(bmp); }});
                        } catch (Throwable e) {
                            runOnUiThread(new Runnable() { @Override public void run() { setLoading(false); } });
                        }
                    }}).start();
                } else setLoading(false);
            }
            card.addView(mediaF, mp0);
        }

        TextView body = new TextView(this);
        try { body.setTypeface(appFont()); } catch (Throwable ignored) {}
        // A missing text extra shows an empty body instead of null.
        body.setText(text == null ? "" : text);
        body.setTextColor(0xFF222222);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        body.setGravity(Gravity.CENTER);
        body.setPadding(dp(4), 0, dp(4), dp(14));
        card.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView btn = new TextView(this);
        try { btn.setTypeface(appFont()); } catch (Throwable ignored) {}
        // The fixed default label is used when the button extra is missing or empty.
        btn.setText(buttonText != null && buttonText.length() > 0 ? buttonText : "مشاهده");
        btn.setTextColor(0xFFFFFFFF);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // This overrides the typeface set just above, so the button is drawn in the default bold
        // face.
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(16), dp(14), dp(16), dp(14));
        btn.setBackground(roundBg(0xFF64B5F6, 14));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Links of 8 characters or fewer are ignored, and a failure to open the link
                    // is swallowed; in every case the ad is then dismissed and marked as seen.
                    if (link != null && link.length() > 8) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                } catch (Throwable ignored) {}
                dismissByClose();
            }
        });
        card.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The scroll view lets a tall card, with media up to 360 dp plus text, scroll on small
        // screens; it gets the same card width and is centered in the root.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0x00000000);
        sv.addView(card, new FrameLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER;
        root.addView(sv, cp);

        setContentView(root);
    }

    /**
     * Back does nothing, so the user leaves only through the close or the action button.
     */
    @Override public void onBackPressed() { }

    /**
     * Pausing the activity counts as a user pause, so coming back does not auto-resume; onPrepared
     * checks userPaused when the player is prepared again.
     */
    @Override protected void onPause() {
        super.onPause();
        try { if (videoView != null && videoView.isPlaying()) { videoView.pause(); playing = false; userPaused = true; applyPlayIcon(); } } catch (Throwable ignored) {}
        setLoading(false);
    }

    /**
     * Clears the showing flag on EntryAdHelper, then stops the poller so no tick runs after
     * destruction, and stops playback before the superclass teardown.
     */
    @Override protected void onDestroy() {
        EntryAdHelper.showing = false;
        stopBufCheck();
        try { if (videoView != null) videoView.stopPlayback(); } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
