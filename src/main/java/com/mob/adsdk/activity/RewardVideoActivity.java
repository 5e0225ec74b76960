/*
 * Shows a full-screen rewarded video ad. It plays the ad's video, lays controls and an app panel
 * over it, counts down to the reward, and then covers everything with an end card. The ad data
 * arrives as a Parcelable extra in the launch Intent, while callbacks go through the static
 * listener that startActivity sets. Control is driven by the player's state listener: the playing
 * state builds the bars and starts a main-thread handler that ticks about once per second, and
 * completion, error, skip-confirm and close each end in showEndPage. The shared rewarded flag
 * stops the timer and completion paths from sending the reward callback a second time. Two
 * download buttons, one on the bottom bar and one on the end card, share the same click, touch and
 * download listeners, and their text follows the install or download state.
 */
package com.mob.adsdk.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import sdk.video.VideoPlayer;
import sdk.adapter.AdEvents;
import sdk.adapter.D2Adapter;
import sdk.model.AdMaterial;
import sdk.report.EventParams;
import sdk.util.Strings;
import sdk.util.PackageUtil;
import sdk.util.BlurUtil;
import sdk.util.DensityUtil;
import sdk.util.AdDownloader;
import sdk.util.ConfirmDialog;
import sdk.util.ClickUtil;
import app.ads.EventReporter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mob.adsdk.R;

import d2.data.AdData;
import d2.event.TouchEvent;

import java.io.File;

/**
 * Builds every view in code. Views are stacked in contentLayout in order, so a view added later
 * covers the ones before it: the player sits under the loading layer, and the end card covers
 * both.
 */
public class RewardVideoActivity extends AppCompatActivity {

    /**
     * Held statically because a listener cannot travel inside the Intent. startActivity sets it
     * and onDestroy clears it while it is still the one this screen was started with, so only the
     * most recently started instance receives callbacks.
     */
    public static AdEvents.Listener adListener;
    /**
     * The listener this instance was started with. onDestroy compares it with the static field so
     * that it clears only its own listener.
     */
    public AdEvents.Listener startedListener;
    /**
     * Spins the loading icon. It is cancelled when playback starts and again in onDestroy.
     */
    public ObjectAnimator loadingAnimator;

    public AdData adData;
    public FrameLayout contentLayout;
    public FrameLayout loadingLayer;
    public FrameLayout rootLayout;
    public VideoPlayer videoPlayer;
    public ImageView voiceButton;
    public TextView countdownView;
    public TextView skipButton;
    public ImageView closeButton;
    public TextView downloadButton;
    public TextView downloadButtonBottom;
    public ConfirmDialog confirmDialog;
    /**
     * Set once the reward callback has been sent. Both the timer tick and the completion branch
     * read it, so the reward is not sent twice.
     */
    public boolean rewarded;

    /**
     * The pixel sizes below are filled by initDimens before any view is built. Each is a fixed dp
     * value converted for the current screen density.
     */
    public int padding12;
    public int tinyGap;
    public int logoBottomMargin;
    public int smallGap;
    public int innerPadding;
    public int textLeftMargin;
    public int cornerRadius;
    public int topMarginLarge;
    public int sideMargin;
    public int buttonRadius;
    public int bottomMarginLarge;
    public int closeIconSize;
    public int iconSize;
    public int buttonHeightLarge;
    public int loadingIconSize;
    public int buttonHeight;
    public int horizontalPadding;
    public int adMarginTop;
    public int smallImageSize;
    public int appIconSize;
    public int bottomBarHeight;

    /**
     * Starts the screen and hands the listener over through the static field. A later call
     * replaces the listener of any screen already showing.
     */
    public static void startActivity(Context context, AdData adData, AdEvents.Listener adListener) {
        Intent intent = new Intent(context, RewardVideoActivity.class);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity, such as an application
            // context, requires the new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The extra key must match the one onCreate reads, since both decode the same string.
        intent.putExtra(Strings.decode("=:Y0*5*%"), adData);
        RewardVideoActivity.adListener = adListener;
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before anything else so that onDestroy can tell whether the static listener
        // still belongs to this instance.
        startedListener = adListener;
        Intent intent = getIntent();
        if (intent != null) {
            adData = intent.getParcelableExtra(Strings.decode("=:Y0*5*%"));
        }
        // Without ad data or a video URL nothing can be played, so the screen closes at once and
        // none of the views are built.
        if (adData == null || TextUtils.isEmpty(adData.getVideoUrl())) {
            finish();
            return;
        }
        // setupWindow must run before initContent because requestWindowFeature fails once content
        // has been set.
        setupWindow();
        initContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
        // Drops the static reference so callbacks stop and the listener is not held after this
        // screen is gone; a screen recreated on rotation, or started after this one, keeps it.
        if (!isChangingConfigurations() && adListener == startedListener) {
            adListener = null;
        }
        // Detaches the shared download listener that bindButton registered, so progress updates
        // stop reaching this finished screen.
        AdDownloader.getInstance().removeListener(downloadListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoPlayer != null) {
            // Playback stays paused while the skip confirmation is open
            if (confirmDialog != null && confirmDialog.isShowing()) {
                return;
            }
            videoPlayer.resume();
        }
        // While no download is in progress, the button text is rebuilt from the current install
        // state. An app installed while the screen was in the background then shows its new label.
        if (!AdDownloader.isDownloading(adData)) {
            setAdText(getMediaStatus());
        }
    }

    /**
     * Back presses are swallowed. Once setup has succeeded, the end card's close button is the
     * path that calls finish.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Starts the one-second tick chain only when playback has not reached the end. The hasMessages
     * check prevents a second chain from running in parallel after a resume. Both values are
     * truncated to whole seconds: 29999 ms of a 30000 ms video gives 29 < 30, so the chain starts.
     */
    public final void scheduleProgress() {
        long duration = videoPlayer.getDuration() / 1000;
        long position = videoPlayer.getCurrentPosition() / 1000;
        if (position < duration) {
            if (!timerHandler.hasMessages(1)) {
                timerHandler.sendEmptyMessage(1);
            }
        }
    }

    public final void initContent() {
        // Dimensions must exist before any layout reads them.
        initDimens();
        contentLayout = new FrameLayout(this);
        contentLayout.setBackgroundColor(Color.BLACK);
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(contentLayout);
        initAdView();
        // The loading layer is added after rootLayout, so it covers the player until the playing
        // state hides it.
        showLoading();
    }

    public final void initAdView() {
        rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.addView(rootLayout);
        initPlayer(rootLayout);
    }

    public final void initPlayer(FrameLayout container) {
        videoPlayer = new VideoPlayer(this);
        container.addView(videoPlayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoPlayer.setUrl(adData.getVideoUrl());
        videoPlayer.setPlayStateListener(new VideoPlayer.PlayStateListener() {
            @Override
            public void onPlayStateChanged(int state) {
                if (state == VideoPlayer.STATE_ERROR) {
                    if (adListener != null) {
                        // An error skips straight to the end card, so the user can still see the
                        // ad and close it.
                        adListener.onError(-1, Strings.decode("\u76d8\u680d\u9bf1\u9b60\uaea4\u6b85"));
                    }
                    showEndPage();
                } else if (state == VideoPlayer.STATE_PLAYING) {
                    if (adListener != null) {
                        adListener.onAdShow();
                    }
                    EventReporter.getInstance().report(adData, D2Adapter.EVENT_SHOW,
                            videoPlayer.getWidth(), videoPlayer.getHeight());
                    // The top and bottom bars are built only at this point, so countdownView,
                    // skipButton and the other controls stay null until playback first starts.
                    loadingLayer.setVisibility(View.GONE);
                    loadingAnimator.cancel();
                    addTopBar();
                    addBottomBar(rootLayout);
                    scheduleProgress();
                    EventReporter.getInstance().report(adData, 1405,
                            videoPlayer.getWidth(), videoPlayer.getHeight(),
                            new EventParams(videoPlayer.getDuration() / 1000, 0, 0, 1, 0, 1, 1, 1, 0));
                } else if (state == VideoPlayer.STATE_RESUMED) {
                    // After a resume, the tick chain that was removed on pause is started again.
                    scheduleProgress();
                } else if (state == VideoPlayer.STATE_PAUSED) {
                    // Stops ticking while paused, so the countdown and reward timing do not
                    // advance during a pause.
                    timerHandler.removeMessages(1);
                } else if (state == VideoPlayer.STATE_COMPLETED) {
                    if (adListener != null) {
                        adListener.onVideoComplete();
                        EventReporter.getInstance().report(adData, 1406,
                                videoPlayer.getWidth(), videoPlayer.getHeight(),
                                new EventParams(videoPlayer.getDuration() / 1000, 0,
                                        videoPlayer.getDuration() / 1000, 1, 1, 1, 1, 1, 0));
                    }
                    // Finishing the video grants the reward even when the ad has no reward time or
                    // the timer has not reached it yet, unless the timer has already sent it.
                    if (adListener != null && !rewarded) {
                        adListener.onReward(null);
                        EventReporter.getInstance().report(adData, 1409,
                                videoPlayer.getWidth(), videoPlayer.getHeight(),
                                new EventParams(videoPlayer.getDuration() / 1000, 0,
                                        videoPlayer.getDuration() / 1000, 1, 1, 1, 1, 1, 0));
                        rewarded = true;
                    }
                    showEndPage();
                }
            }
        });
        // Playback runs asynchronously. Every later UI step is driven by the state callbacks
        // above.
        videoPlayer.start();
    }

    public final void showLoading() {
        loadingLayer = new FrameLayout(this);
        // A semi-transparent black layer, with alpha 0xB3 on a 0 to 0xFF scale.
        loadingLayer.setBackgroundColor(0xB3000000);
        loadingLayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.addView(loadingLayer);
        ImageView loading = new ImageView(this);
        loading.setImageResource(R.mipmap.d2_ic_loading);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(loadingIconSize, loadingIconSize);
        lp.gravity = Gravity.CENTER;
        // Rotates from 0 to 360 degrees every 1.5 s and repeats without end, until it is
        // cancelled.
        ObjectAnimator anim = ObjectAnimator.ofFloat(loading, "rotation", 0f, 360f);
        anim.setDuration(1500);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.start();
        loadingAnimator = anim;
        loadingLayer.addView(loading, lp);
    }

    public final void addTopBar() {
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(sideMargin, 0, sideMargin, 0);
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
        // The window lays content out under the status bar (see setupWindow), so the bar is pushed
        // down by the status bar height plus a margin.
        topLp.topMargin = DensityUtil.getStatusBarHeight(this) + topMarginLarge;
        rootLayout.addView(topBar, topLp);
        voiceButton = new ImageView(this);
        boolean muted = videoPlayer.isMute();
        voiceButton.setImageResource(muted ? R.mipmap.d2_ic_voice_off : R.mipmap.d2_ic_voice_on);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoPlayer != null) {
                    // The report is chosen by the state being switched to: 1411 when muting and
                    // 1412 when unmuting. The icon is then read back from the player rather than
                    // from newMuted.
                    boolean newMuted = !videoPlayer.isMute();
                    if (newMuted) {
                        EventReporter.getInstance().report(adData, 1411,
                                videoPlayer.getWidth(), videoPlayer.getHeight(),
                                new EventParams(videoPlayer.getDuration() / 1000, 0, 0, 1, 0, 1, 1, 1, 0));
                    } else {
                        EventReporter.getInstance().report(adData, 1412,
                                videoPlayer.getWidth(), videoPlayer.getHeight(),
                                new EventParams(videoPlayer.getDuration() / 1000, 0, 0, 1, 0, 1, 1, 1, 0));
                    }
                    videoPlayer.setMute(newMuted);
                    voiceButton.setImageResource(videoPlayer.isMute() ? R.mipmap.d2_ic_voice_off : R.mipmap.d2_ic_voice_on);
                }
            }
        });
        topBar.addView(voiceButton, new LinearLayout.LayoutParams(iconSize, iconSize));
        // A zero-size view with weight 1 takes up all the free width, which pushes the countdown,
        // skip and close controls to the right end.
        LinearLayout.LayoutParams spacerLp = new LinearLayout.LayoutParams(0, 0);
        spacerLp.weight = 1;
        topBar.addView(new View(this), spacerLp);
        countdownView = new TextView(this);
        countdownView.setTextSize(13);
        countdownView.setTextColor(Color.WHITE);
        // The countdown, skip and close controls all start hidden, and only the timer handler
        // reveals them.
        countdownView.setVisibility(View.GONE);
        countdownView.setGravity(Gravity.CENTER);
        countdownView.setPadding(padding12, tinyGap, padding12, tinyGap);
        GradientDrawable countdownBg = new GradientDrawable();
        countdownBg.setCornerRadius(iconSize);
        countdownBg.setColor(0x59161724);
        countdownView.setBackground(countdownBg);
        topBar.addView(countdownView);
        skipButton = new TextView(this);
        skipButton.setTextSize(13);
        skipButton.setTextColor(Color.WHITE);
        skipButton.setVisibility(View.GONE);
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setPadding(padding12, tinyGap, padding12, tinyGap);
        skipButton.setText(Strings.decode("\u72ab\u70d7"));
        GradientDrawable skipBg = new GradientDrawable();
        skipBg.setCornerRadius(iconSize);
        skipBg.setColor(0x59161724);
        skipButton.setBackground(skipBg);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player is paused before the dialog opens. onResume checks confirmDialog so
                // that the player is not restarted behind the open dialog.
                videoPlayer.pause();
                confirmDialog = new ConfirmDialog(RewardVideoActivity.this);
                confirmDialog.setCallback(new ConfirmDialog.Callback() {
                    @Override
                    public void onConfirm(View v) {
                        confirmDialog.dismiss();
                        if (rootLayout != null) {
                            // Hiding rootLayout removes the player and both bars, so only the end
                            // card is seen from then on.
                            rootLayout.setVisibility(View.GONE);
                        }
                        EventReporter.getInstance().report(adData, 1413,
                                videoPlayer.getWidth(), videoPlayer.getHeight(),
                                new EventParams(videoPlayer.getDuration() / 1000, 0, 0, 1, 0, 1, 1, 1, 0));
                        showEndPage();
                    }

                    @Override
                    public void onCancel(View v) {
                        confirmDialog.dismiss();
                        videoPlayer.resume();
                    }
                });
                confirmDialog.show();
            }
        });
        topBar.addView(skipButton);
        closeButton = new ImageView(this);
        closeButton.setVisibility(View.GONE);
        closeButton.setImageResource(R.mipmap.d2_ic_video_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button appears only after the reward time, so closing here leads to
                // the end card, not out of the screen.
                if (rootLayout != null) {
                    rootLayout.setVisibility(View.GONE);
                }
                EventReporter.getInstance().report(adData, 1408,
                        videoPlayer.getWidth(), videoPlayer.getHeight(),
                        new EventParams(videoPlayer.getDuration() / 1000, 0, 0, 1, 0, 1, 1, 1, 0));
                showEndPage();
            }
        });
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(closeIconSize, closeIconSize);
        closeLp.leftMargin = padding12;
        topBar.addView(closeButton, closeLp);
    }

    public final void addBottomBar(FrameLayout parent) {
        LinearLayout bottomContainer = new LinearLayout(this);
        bottomContainer.setPadding(innerPadding, 0, innerPadding, 0);
        bottomContainer.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams containerLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerLp.gravity = Gravity.BOTTOM;
        // Gravity BOTTOM pins the whole panel to the bottom edge of the player layer.
        parent.addView(bottomContainer, containerLp);
        GradientDrawable logoBg = new GradientDrawable();
        logoBg.setColor(0x8C161724);
        logoBg.setCornerRadius(cornerRadius);
        LinearLayout logoRow = new LinearLayout(this);
        logoRow.setBackgroundColor(0xCCFFFFFF);
        logoRow.setGravity(Gravity.CENTER_VERTICAL);
        // setBackground replaces the plain color set on the line above, so the row ends up with
        // the rounded translucent shape.
        logoRow.setBackground(logoBg);
        logoRow.setPadding(innerPadding, 0, innerPadding, 0);
        bottomContainer.addView(logoRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomBarHeight));
        ImageView appIcon = new ImageView(this);
        appIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logoRow.addView(appIcon, new LinearLayout.LayoutParams(smallImageSize, smallImageSize));
        ImageLoader.getInstance().displayImage(adData.getIconUrl(), appIcon);
        LinearLayout textContainer = new LinearLayout(this);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setGravity(Gravity.CENTER_VERTICAL);
        TextView appName = new TextView(this);
        appName.setText(adData.getTitle());
        appName.setEllipsize(TextUtils.TruncateAt.END);
        appName.setLines(1);
        appName.setTextSize(16);
        appName.setTextColor(Color.WHITE);
        appName.getPaint().setFakeBoldText(true);
        textContainer.addView(appName);
        TextView appDesc = new TextView(this);
        appDesc.setText(adData.getDescription());
        appDesc.setEllipsize(TextUtils.TruncateAt.END);
        appDesc.setMaxLines(1);
        appDesc.setTextSize(12);
        appDesc.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams descLp = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descLp.topMargin = padding12;
        textContainer.addView(appDesc, descLp);
        LinearLayout.LayoutParams textContainerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textContainerLp.leftMargin = textLeftMargin;
        logoRow.addView(textContainer, textContainerLp);
        downloadButtonBottom = new TextView(this);
        downloadButtonBottom.setGravity(Gravity.CENTER);
        downloadButtonBottom.setTextColor(Color.WHITE);
        downloadButtonBottom.setTextSize(15);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(0xFF4090FF);
        btnBg.setCornerRadius(buttonRadius);
        downloadButtonBottom.setBackground(btnBg);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeightLarge);
        btnLp.leftMargin = innerPadding;
        btnLp.rightMargin = innerPadding;
        btnLp.topMargin = innerPadding;
        btnLp.bottomMargin = bottomMarginLarge;
        bottomContainer.addView(downloadButtonBottom, btnLp);
        // The button's text and listeners are attached here, and the shared download listener is
        // registered again.
        bindButton(downloadButtonBottom);
        ImageView logoImg = new ImageView(this);
        logoImg.setImageResource(R.mipmap.d2_ic_logo_video);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoLp.bottomMargin = logoBottomMargin;
        bottomContainer.addView(logoImg, logoLp);
    }

    public final void showEndPage() {
        // The end card is built first and then the player is released. Removing pending ticks
        // afterwards keeps the handler from reading the released player.
        showEndCard();
        videoPlayer.release();
        timerHandler.removeMessages(1);
    }

    public final void showEndCard() {
        FrameLayout endContainer = new FrameLayout(this);
        endContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added last to contentLayout, so it covers the player, the bars and the loading layer,
        // including the error case before loading has been hidden.
        contentLayout.addView(endContainer);
        // The blurred cover background is optional. Without a cover URL, the tinted filter layer
        // alone gives the background.
        if (!TextUtils.isEmpty(adData.getCoverUrl())) {
            final ImageView blurImage = new ImageView(this);
            blurImage.setScaleType(ImageView.ScaleType.FIT_XY);
            endContainer.addView(blurImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageLoader.getInstance().displayImage(adData.getCoverUrl(), blurImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String uri, View view) {
                }

                @Override
                public void onLoadingFailed(String uri, View view, FailReason reason) {
                }

                @Override
                public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                    // The loaded cover is blurred before it is shown. If loading fails, or the
                    // blur returns null, the image view stays empty.
                    if (loadedImage != null) {
                        loadedImage = BlurUtil.blur(RewardVideoActivity.this, loadedImage);
                    }
                    if (loadedImage != null) {
                        blurImage.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String uri, View view) {
                }
            });
        }
        FrameLayout filterLayer = new FrameLayout(this);
        // A tint layer with alpha 0xB3 that holds the centered app info and the close button, so
        // the text stays readable over the cover.
        filterLayer.setBackgroundColor(0xB3161724);
        endContainer.addView(filterLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout endContent = new LinearLayout(this);
        endContent.setOrientation(LinearLayout.VERTICAL);
        endContent.setGravity(Gravity.CENTER_HORIZONTAL);
        endContent.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLp.gravity = Gravity.CENTER;
        filterLayer.addView(endContent, contentLp);
        ImageView appIcon = new ImageView(this);
        endContent.addView(appIcon, new LinearLayout.LayoutParams(appIconSize, appIconSize));
        appIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(adData.getIconUrl(), appIcon);
        TextView appName = new TextView(this);
        appName.setText(adData.getTitle());
        appName.setTextSize(18);
        appName.getPaint().setFakeBoldText(true);
        appName.setTextColor(Color.WHITE);
        appName.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = buttonRadius;
        endContent.addView(appName, nameLp);
        TextView appDesc = new TextView(this);
        appDesc.setText(adData.getDescription());
        appDesc.setTextSize(12);
        appDesc.setTextColor(Color.WHITE);
        appDesc.setMaxLines(5);
        appDesc.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descLp.topMargin = smallGap;
        endContent.addView(appDesc, descLp);
        downloadButton = new TextView(this);
        downloadButton.setGravity(Gravity.CENTER);
        downloadButton.setTextColor(Color.WHITE);
        downloadButton.setTextSize(15);
        GradientDrawable endBtnBg = new GradientDrawable();
        endBtnBg.setColor(0xFF4090FF);
        endBtnBg.setCornerRadius(closeIconSize);
        downloadButton.setBackground(endBtnBg);
        LinearLayout.LayoutParams endBtnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
        endBtnLp.topMargin = adMarginTop;
        endBtnLp.leftMargin = buttonRadius;
        endBtnLp.rightMargin = buttonRadius;
        endBtnLp.bottomMargin = buttonRadius;
        endContent.addView(downloadButton, endBtnLp);
        // Uses the same text and listeners as the bottom-bar button, so both buttons change
        // together in setAdText.
        bindButton(downloadButton);
        ImageView endCloseButton = new ImageView(this);
        endCloseButton.setImageResource(R.mipmap.d2_ic_video_complete_close);
        endCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close-callback is sent before finish. Closing the end card is the point at
                // which the host is told the ad was dismissed.
                if (adListener != null) {
                    adListener.onAdClose();
                }
                finish();
            }
        });
        FrameLayout.LayoutParams endCloseLp = new FrameLayout.LayoutParams(iconSize, iconSize);
        endCloseLp.rightMargin = sideMargin;
        // Clears the status bar, since the window draws under it.
        endCloseLp.topMargin = DensityUtil.getStatusBarHeight(this) + closeIconSize;
        endCloseLp.gravity = Gravity.END;
        filterLayer.addView(endCloseButton, endCloseLp);
    }

    /**
     * Each field holds a dp value converted to pixels for this density. Several fields are used
     * for more than their names suggest: buttonRadius (20 dp) also sets the end-card margins, and
     * closeIconSize (25 dp) sets a corner radius and a top margin.
     */
    public final void initDimens() {
        logoBottomMargin = DensityUtil.dp2px(this, 2);
        tinyGap = DensityUtil.dp2px(this, 3);
        DensityUtil.dp2px(this, 5);
        smallGap = DensityUtil.dp2px(this, 6);
        innerPadding = DensityUtil.dp2px(this, 8);
        textLeftMargin = DensityUtil.dp2px(this, 10);
        padding12 = DensityUtil.dp2px(this, 12);
        cornerRadius = DensityUtil.dp2px(this, 13);
        topMarginLarge = DensityUtil.dp2px(this, 15);
        sideMargin = DensityUtil.dp2px(this, 18);
        buttonRadius = DensityUtil.dp2px(this, 20);
        bottomMarginLarge = DensityUtil.dp2px(this, 24);
        closeIconSize = DensityUtil.dp2px(this, 25);
        iconSize = DensityUtil.dp2px(this, 30);
        buttonHeightLarge = DensityUtil.dp2px(this, 37);
        loadingIconSize = DensityUtil.dp2px(this, 40);
        buttonHeight = DensityUtil.dp2px(this, 45);
        horizontalPadding = DensityUtil.dp2px(this, 50);
        adMarginTop = DensityUtil.dp2px(this, 62);
        smallImageSize = DensityUtil.dp2px(this, 67);
        DensityUtil.dp2px(this, 80);
        appIconSize = DensityUtil.dp2px(this, 84);
        bottomBarHeight = DensityUtil.dp2px(this, 86);
        DensityUtil.dp2px(this, 100);
    }

    public final void setupWindow() {
        // Hides the title bar and the status bar. On API 28 and later, content may also extend
        // into the display cutout area.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            // The layout-stable and layout-fullscreen flags let views draw behind the system bars.
            // This is why top margins add the status bar height.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    public final void setAdText(String text) {
        // Either button may not exist yet: the bottom one appears when playback starts and the
        // end-card one when the end card is shown. onResume and download callbacks can arrive
        // before then.
        if (downloadButton != null) {
            downloadButton.setText(text);
        }
        if (downloadButtonBottom != null) {
            downloadButtonBottom.setText(text);
        }
    }

    /**
     * Matches download events to this ad by download URL. A null event, or an ad with no download
     * URL, never matches, so events for other ads leave these buttons unchanged.
     */
    public final boolean isCurrentAd(AdData targetData) {
        if (targetData == null) {
            return false;
        }
        String downloadUrl = adData.getDownloadUrl();
        if (TextUtils.isEmpty(downloadUrl)) {
            return false;
        }
        return downloadUrl.equals(targetData.getDownloadUrl());
    }

    // Button text derived from the install / download state of the advertised app
    public final String getMediaStatus() {
        // An ad without a download URL or a package name gets the same label on both checks.
        // Otherwise there are three outcomes: the app is installed; a non-empty downloaded file
        // exists; or neither.
        String downloadUrl = adData.getDownloadUrl();
        if (TextUtils.isEmpty(downloadUrl)) {
            return Strings.decode("\u98b9\u8993\u74b8\u9fd9");
        }
        String packageName = adData.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return Strings.decode("\u98b9\u8993\u74b8\u9fd9");
        }
        String text;
        if (PackageUtil.isInstalled(this, packageName)) {
            text = Strings.decode("\u85d3\uad2b\u9e4b\ua19e");
        } else {
            File apkFile = AdDownloader.getDownloadedFile(this, adData);
            // A file of zero length counts as not downloaded.
            if (apkFile != null && apkFile.length() > 0) {
                text = Strings.decode("\u85d3\uad2b\ua515\u77d9");
            } else {
                text = Strings.decode("\u8fe5\uaea3\ub293\u7121");
            }
        }
        return text;
    }

    public final void bindButton(TextView button) {
        String statusText = getMediaStatus();
        button.setText(statusText);
        button.setOnClickListener(clickListener);
        button.setOnTouchListener(touchListener);
        // Registers the shared listener each time a button is bound. onDestroy removes it.
        AdDownloader.getInstance().addListener(downloadListener);
    }

    // Ticks about once per second during playback: countdown text, skip and close buttons, reward
    public final Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Duration and position are whole seconds, and the sub-second remainder aligns the
            // next tick. For a position of 12345 ms the next tick comes 1000 - 345 = 655 ms later,
            // close to the 13 s mark.
            long duration = videoPlayer.getDuration() / 1000;
            long currentMillis = videoPlayer.getCurrentPosition();
            long position = currentMillis / 1000;
            long subSecondMillis = currentMillis % 1000;
            int rewardSeconds = adData.getRewardTime();
            int skipSeconds = adData.getSkipTime();
            if (position < duration) {
                timerHandler.sendEmptyMessageDelayed(1, 1000 - subSecondMillis);
                countdownView.setVisibility(View.VISIBLE);
                // With no reward time, the countdown runs to the end of the video. For a 30 s
                // video at second 12 it shows 18; with a 15 s reward time it shows 3, and from
                // second 15 it shows the fixed completion text.
                long target = rewardSeconds > 0 ? rewardSeconds : duration;
                long countdown = target - position;
                if (countdown > 0) {
                    String prefix = Strings.decode("\ua748\uaded\ua498\ub210~");
                    String suffix = Strings.decode("~\u86cc\uac90\uaccd\u9b60");
                    countdownView.setText(prefix + countdown + suffix);
                } else {
                    countdownView.setText("恭喜获得奖励");
                }
            } else {
                // At or past the end, no further tick is scheduled, and the countdown, skip and
                // voice controls are hidden.
                countdownView.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                voiceButton.setVisibility(View.GONE);
            }
            // The skip check runs before the reward check, so the close button wins once both
            // apply. With skip at 5 s and reward at 15 s, skip is visible for seconds 5 to 14 and
            // close from second 15 on.
            if (skipSeconds > 0 && position >= skipSeconds && skipButton != null) {
                skipButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
            }
            if (rewardSeconds > 0 && position >= rewardSeconds && closeButton != null) {
                if (!rewarded) {
                    if (adListener != null) {
                        adListener.onReward(null);
                        EventReporter.getInstance().report(adData, 1409,
                                videoPlayer.getWidth(), videoPlayer.getHeight(),
                                new EventParams(videoPlayer.getDuration() / 1000, 0, 0, 1, 0, 1, 1, 1, 0));
                    }
                    // Set even when no listener is attached, so a later completion does not send
                    // the reward either.
                    rewarded = true;
                }
                closeButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Forwards the click to the host. It runs after touchListener, which returns false and so
     * leaves click handling to the view.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adListener != null) {
                adListener.onAdClick();
            }
        }
    };

    public final AdDownloader.DownloadListener downloadListener = new AdDownloader.DownloadListener() {
        @Override
        public void onProgress(AdData data, AdMaterial material) {
            if (isCurrentAd(data)) {
                // Progress is a fraction scaled to a whole number and truncated: 0.456 becomes 45,
                // which is then followed by the decoded suffix.
                int percentage = (int) (material.getProgress() * 100.0f);
                setAdText(percentage + Strings.decode("y"));
            }
        }

        @Override
        public void onFailed(AdData data) {
            if (isCurrentAd(data)) {
                // After a failure or a finished download, the label is rebuilt from the file and
                // install state rather than left showing the last percentage.
                String status = getMediaStatus();
                setAdText(status);
            }
        }

        @Override
        public void onComplete(AdData data, File apkFile) {
            if (isCurrentAd(data)) {
                String status = getMediaStatus();
                setAdText(status);
            }
        }
    };

    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        // The down position is kept in view-relative coordinates (getX/getY) and in screen
        // coordinates (getRawX/getRawY), and is sent with the up position in the TouchEvent.
        public float downX = 0;
        public float rawDownX = 0;
        public float downY = 0;
        public float rawDownY = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                rawDownX = event.getRawX();
                downY = event.getY();
                rawDownY = event.getRawY();
            } else if (action == MotionEvent.ACTION_UP) {
                // When ClickUtil.isFastClick reports true, the up event is neither reported nor
                // passed to the downloader. The view's click listener still runs, because this
                // method returns false.
                if (ClickUtil.isFastClick()) {
                    return false;
                }
                TouchEvent touch = new TouchEvent(downX, rawDownX, downY, rawDownY,
                        event.getX(), event.getRawX(), event.getY(), event.getRawY(),
                        v.getWidth(), v.getHeight());
                EventReporter.getInstance().report(adData, D2Adapter.EVENT_CLICK, touch);
                // The click is reported first with its coordinates and view size, and then handed
                // to the downloader together with the same TouchEvent.
                AdDownloader.getInstance().handleClick(RewardVideoActivity.this, adData, touch);
            }
            // Returning false lets the view go on with its own handling, so clickListener still
            // receives the click.
            return false;
        }
    };
}
