/*
 * Shows one or more photos inside a template layout, applies a chosen color filter to them, and
 * saves a capture of the result to the gallery. Bitmaps come either from the shared ImageManager
 * (camera flow) or from album URIs decoded by ImageProcessor, whose listener feeds them back in.
 * layoutViews sizes the container and gives the same region polygons to four stacked image views,
 * then processOriginal makes mutable copies into processedBitmaps on a worker thread. Each filter
 * pick, from the list or a horizontal fling, renders those copies into composeBitmaps and shows
 * them on the two compose views, whose alpha follows the effect seek bar. The processing flag, set
 * by showProgress and cleared by hideProgress, makes applyFilter return early while the dialog is
 * up.
 */
package com.miridor.analogretro.camera;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.filter.bpmg.R;
import com.flurry.android.FlurryAgent;
import com.miridor.analogretro.application.InstaCameraApplication;
import com.miridor.analogretro.camera.adapter.FilterAdapter;
import com.miridor.analogretro.camera.model.FilterInfo;
import com.miridor.analogretro.camera.model.FilterInfoManager;
import com.miridor.analogretro.commonview.FilterListView;
import com.miridor.analogretro.main.FullscreenActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import unnamed.ImageLayoutInfo;
import unnamed.PrefChecker;
import unnamed.DensityUtils;
import unnamed.FilterProcessorFactory;
import unnamed.FilterFactory;
import unnamed.GallerySaver;
import unnamed.ImageProcessor;
import unnamed.ImageSizeHelper;
import unnamed.ActionConstants;
import unnamed.Analytics;
import unnamed.PreferenceStore;
import unnamed.ToastHelper;
import unnamed.FilterItem;
import unnamed.ProgressDialogHelper;
import unnamed.TemplateRegion;
import unnamed.Template;
import unnamed.TemplateManager;
import unnamed.ImageManager;
import unnamed.FilterRenderer;
import unnamed.FilterEffect;

import wantu.sephiroth.android.library.imagezoom.TRoundImageViewLayout;

/**
 * Lives on the UI thread; worker threads only copy bitmaps or write files, and hand results back
 * through runOnUiThread.
 */
public class PhotoAddFilterActivity extends FullscreenActivity {

    // UI references.
    private FrameLayout imageArea;
    /**
     * Holds the filtered bitmaps; its alpha is set straight from filterLevel by the effect seek
     * bar, so changing strength never re-renders.
     */
    private TRoundImageViewLayout composeView;
    private TRoundImageViewLayout fadeComposeView;// 保持和composeView同样的图片，但这个用来作特效alpha渐变显示。
    private View touchView;
    /**
     * Gets the same layout info as the other three views and stays visible while onShowPress hides
     * the others; its post() queues processOriginal on the UI thread.
     */
    private TRoundImageViewLayout originalView;
    private FrameLayout filterLayout;
    private FrameLayout imageContainer;
    private FilterListView filterListView;
    private TextView filterNameText;
    private TextView softLevelText;
    private TextView softTagText;
    private RelativeLayout softLevelLayout;
    /**
     * Captured at 1.5x scale by captureSoftenView for auto-save, and hidden during a press along
     * with both compose views.
     */
    private TRoundImageViewLayout beautyView;// 美颜显示
    private Button saveButton;
    private Button backButton;
    private Button filterButton;
    private Button randomButton;
    private SeekBar filterSeekBar;
    private SeekBar softenSeekBar;
    private FrameLayout filterSeekLayout;
    /**
     * Toggled by clicking the already selected filter, and decides whether the seek bar layouts
     * are shown; hideFilterPanel resets it to false.
     */
    private boolean filterPanelShown;
    private FrameLayout filterCloseLayout;
    private FrameLayout softSeekLayout;
    private FrameLayout randomTipLayout;
    private FrameLayout flipTipLayout;
    private ImageView watermarkView;

    private GestureDetector gestureDetector;
    /**
     * Sent as-is in the analytics event built by reportFilterEvent.
     */
    private boolean blurEnabled = false;
    private boolean cornerEnabled = false;
    private boolean watermarkVisible;
    /**
     * Picked by id in the camera flow or by the first bitmap's aspect ratio in the album flow;
     * applyFilter only shows results when its region count equals the number of filtered bitmaps.
     */
    private Template template;

    /**
     * Source images, one per template region; in the album flow the list is cleared and refilled
     * with the single decoded bitmap.
     */
    private ArrayList<Bitmap> originalBitmaps = new ArrayList<>();
    /**
     * Mutable ARGB_8888 copies made by processOriginal, in the same order as originalBitmaps;
     * every filter renders from these, never from the originals.
     */
    private ArrayList<Bitmap> processedBitmaps = new ArrayList<>();
    /**
     * Filtered output, cleared and rebuilt on every non-skipping filter pick.
     */
    private ArrayList<Bitmap> composeBitmaps = new ArrayList<>();
    private ArrayList<Bitmap> previewBitmaps = new ArrayList<>();
    private ArrayList<Bitmap> resultBitmaps = new ArrayList<>();
    /**
     * Non-null while a dialog is shown, so showProgress does nothing when a dialog already exists.
     */
    private ProgressDialogHelper progressDialog;
    /**
     * Chooses between decoding album URIs and reading ImageManager; it also makes layoutViews pick
     * the template by ratio and skip auto-save.
     */
    private boolean fromAlbum = false;
    private ImageProcessor processor;

    private BroadcastReceiver receiver = null;
    /**
     * True from showProgress until hideProgress; applyFilter and the random button return early
     * while it is set.
     */
    private boolean processing = false;

    /**
     * Last name passed to applyFilter, reported by reportFilterEvent; null until a filter has been
     * applied.
     */
    private String filterName;
    private int filterId;
    /**
     * The original filter means "no filter preselected"; processOriginal selects a list item only
     * when a different id came in the intent.
     */
    private int filterInfoId = FilterInfoManager.ORIGINAL_ID;
    /**
     * Read from the intent with 100 as its default.
     */
    private int groupInfoId = 100;
    private boolean softenEnabled = true;
    private boolean slimfaceEnabled = true;

    /**
     * Effect opacity in the range the seek bar gives divided by 100; the default 1 means the
     * filtered image is fully opaque, and it is also the fade target in applyFilter.
     */
    private float filterLevel = 1;
    /**
     * Soften strength; starts at 0.6 when softening is enabled, 0 otherwise, and then follows the
     * soften seek bar.
     */
    private float softLevel = 0.0f;
    /**
     * Template id from the intent, 0 when absent; only the camera flow looks it up.
     */
    private int templateId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read first, then views are found, then data is loaded, and only then are
        // listeners bound, which also creates the gesture detector the touch view needs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_add_filter);

        Intent intent = getIntent();
        templateId = 0;
        if (intent != null) {
            // Every extra has a default, so a launch without extras runs the camera flow with
            // template 0 and no preselected filter.
            templateId = intent.getIntExtra("TEMPLATE_ID", 0);
            fromAlbum = intent.getBooleanExtra("PHOTO_FROM_ALBUM", false);
            filterInfoId = intent.getIntExtra("FILTERINFO_ID", FilterInfoManager.ORIGINAL_ID);
            groupInfoId = intent.getIntExtra("GROUPINFO_ID", 100);
            softenEnabled = intent.getBooleanExtra("SOFTEN_ENABLE", true);
            slimfaceEnabled = intent.getBooleanExtra("SLIMFACE_ENABLE", true);
        }
        // Softening starts at 0.6 only when the intent allows it.
        if (softenEnabled) {
            softLevel = 0.6f;
        } else {
            softLevel = 0.0f;
        }

        filterNameText = (TextView) findViewById(R.id.tv_filtername);
        // Shadow of radius 5 offset by 3 px right and 2 px down keeps the name readable over light
        // photos.
        filterNameText.setShadowLayer(5, 3, 2, getResources().getColor(R.color.gray_5e));
        filterNameText.setVisibility(View.INVISIBLE);

        // soft level
        softLevelLayout = (RelativeLayout) findViewById(R.id.ly_soft_level);
        softLevelText = (TextView) findViewById(R.id.tv_soft_level);
        softTagText = (TextView) findViewById(R.id.tv_soft_tag);
        // The level overlay appears only while a seek bar is being dragged.
        softLevelLayout.setVisibility(View.INVISIBLE);

        watermarkVisible = true;
        filterLayout = (FrameLayout) findViewById(R.id.ly_filter);
        imageContainer = (FrameLayout) findViewById(R.id.filterimagecontainer);
        // The filter panel starts hidden; showFilterPanel slides it in.
        filterLayout.setVisibility(View.INVISIBLE);

        filterListView = (FilterListView) findViewById(R.id.listview_filter);
        imageArea = (FrameLayout) findViewById(R.id.ly_imgae_area);

        backButton = (Button) findViewById(R.id.btn_back);
        saveButton = (Button) findViewById(R.id.btn_save);
        filterButton = (Button) findViewById(R.id.btn_filter);
        randomButton = (Button) findViewById(R.id.btn_random);

        filterCloseLayout = (FrameLayout) findViewById(R.id.btn_filterclose);
        filterSeekBar = (SeekBar) findViewById(R.id.filter_seekbar);
        softenSeekBar = (SeekBar) findViewById(R.id.sk_soften);
        filterSeekLayout = (FrameLayout) findViewById(R.id.ly_seek_filter);
        softSeekLayout = (FrameLayout) findViewById(R.id.ly_seek_soft);
        filterPanelShown = false;
        touchView = findViewById(R.id.view_touch);
        randomTipLayout = (FrameLayout) findViewById(R.id.layout_tip_random);
        flipTipLayout = (FrameLayout) findViewById(R.id.layout_tip_fliping);

        originalView = (TRoundImageViewLayout) findViewById(R.id.iv_originalView);
        beautyView = (TRoundImageViewLayout) findViewById(R.id.iv_beautyview);
        composeView = (TRoundImageViewLayout) findViewById(R.id.iv_compose);
        fadeComposeView = (TRoundImageViewLayout) findViewById(R.id.iv_fadecompose);
        watermarkView = (ImageView) findViewById(R.id.iv_wm);

        if (!watermarkVisible) {
            watermarkView.setVisibility(View.INVISIBLE);
        }

        // init data
        if (fromAlbum) {
            // Album flow: when the URI list extra is missing nothing is loaded and the views stay
            // empty.
            List<String> uriList = intent.getStringArrayListExtra("URIS_FROM_ALBUM");
            if (uriList != null) {
                // from album select
                ArrayList<Uri> selectedUriList = new ArrayList<>();
                // Each string is parsed back into a Uri, keeping the order the album returned.
                for (int i = 0; i < uriList.size(); i++) {
                    Uri uri = Uri.parse(uriList.get(i));
                    selectedUriList.add(uri);
                }

                // Results arrive in processListener, which lays out the views and starts
                // processOriginal.
                processAlbumImages(selectedUriList);
            }
        } else {
            // Camera flow: the bitmaps are shared with ImageManager, and the template is looked up
            // by the id from the intent.
            originalBitmaps = ImageManager.getInstance().getBitmaps();
            template = TemplateManager.getInstance().getTemplateById(templateId);
            layoutViews(originalBitmaps);
            // post queues processOriginal on the UI thread's message queue, so it runs after
            // onCreate has returned and the progress dialog opens on a started activity.
            originalView.post(new Runnable() {
                @Override
                public void run() {
                    processOriginal();
                }
            });
        }

        bindListeners();
        setupFilterList();
    }

    private void setupFilterList() {
        // Items come from FilterFactory; clicks on them go to filterClickListener.
        FilterAdapter adapter = new FilterAdapter(this, FilterFactory.getFilterItems());
        filterListView.setAdapter(adapter);
        filterListView.setCommonListener(filterClickListener);
    }

    /**
     * Shows the swipe tip only while the preference flag is still true; once hideSlideTip has
     * written false, later calls leave the tip hidden.
     */
    private void showSlideTip() {
        if (flipTipLayout != null) {
            if (PreferenceStore.getBoolean("showSlideTip", true)) {
                flipTipLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the tip and records it as seen, so dismissing it once is enough for later launches.
     */
    private void hideSlideTip() {
        if (flipTipLayout != null) {
            flipTipLayout.setVisibility(View.INVISIBLE);
        }
        PreferenceStore.putBoolean("showSlideTip", false);
    }

    /**
     * Same pattern as showSlideTip, keyed by its own preference flag.
     */
    private void showRandomTip() {
        if (randomTipLayout != null) {
            if (PreferenceStore.getBoolean("showRandomTip", true)) {
                randomTipLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the random tip and stores false so showRandomTip stops showing it.
     */
    private void hideRandomTip() {
        if (randomTipLayout != null) {
            randomTipLayout.setVisibility(View.INVISIBLE);
        }
        PreferenceStore.putBoolean("showRandomTip", false);
    }

    /**
     * Called on every onStart, and listens only for ActionConstants.ACTION.
     */
    protected void registerFilterReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.ACTION);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerFilterReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregistered only when a receiver object exists.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Both tips are marked as seen when the screen closes, even if the user never dismissed
        // them.
        hideSlideTip();
        hideRandomTip();
        super.onDestroy();
    }

    /**
     * Only the call that creates the dialog sets processing; cancelling the dialog goes through
     * hideProgress, which clears it again.
     */
    private void showProgress() {
        if (progressDialog == null) {
            Log.v("PhotoAddFilterActivity", "PhotoAddFilterActivity ShowProcessBar");
            processing = true;
            progressDialog = ProgressDialogHelper.show(this, "",
                    true, false, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            hideProgress();
                        }
                    }, false);
        }
    }

    private void hideProgress() {
        Log.v("PhotoAddFilterActivity", "PhotoAddFilterActivity HideProcessBar");
        processing = false;
        // While the activity is finishing, the dialog is not dismissed and the reference is kept,
        // but processing is cleared either way.
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Draws the view at its current pixel size into a new ARGB_8888 bitmap; before layout, when
     * width or height is 0, it returns null.
     */
    private Bitmap captureView(View v) {
        Bitmap b = null;
        if (v.getWidth() > 0 && v.getHeight() > 0) {
            b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
        }
        return b;
    }

    // process original image
    private void processOriginal() {
        // The dialog sets processing, which blocks filter picks until the copies below are ready.
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (originalBitmaps != null) {
                        for (Bitmap bmp : originalBitmaps) {
                            // copy with mutable true gives a separate bitmap, so filters later
                            // draw on copies and the shared originals stay untouched.
                            bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
                            Log.d("PhotoAddFilterActivity", "bmp width:" + bmp.getWidth() + " height:" + bmp.getHeight());
                            long startTime = new Date().getTime();
                            Log.d("PhotoAddFilterActivity", "operation PreProcess time:" + String.valueOf(startTime));
                            long endTime = new Date().getTime();
                            Log.d("PhotoAddFilterActivity", "operation PreProcess spare time:" + String.valueOf((endTime - startTime)));
                            // Copies are appended in source order, so index i lines up with region
                            // i of the template.
                            processedBitmaps.add(bmp);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread after every copy has been added, so a
                                // filter picked afterwards sees the full list.
                                hideProgress();
                                // init filter select item
                                if (filterInfoId != FilterInfoManager.ORIGINAL_ID) {
                                    filterListView.setItemSelectedById(filterInfoId);
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    // On failure the dialog is still closed below, which clears processing again.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns at once for a null effect or while processing. A skipping effect shows the
     * unfiltered copies straight away; any other effect renders every copy at full strength and
     * shows them only when their count equals the template's region count.
     */
    private void applyFilter(final FilterEffect effect, final String name, final boolean showName) {
        try {
            if (effect == null || processing)
                return;

            filterName = name;
            Log.d("PhotoAddFilterActivity", "start  do filter operation:" + name);
            if (effect.skipProcessing) {// this type does not need to process
                // Both compose views get the unfiltered copies; composeView fades in now, the fade
                // view follows 700 ms later.
                composeView.updateBitmaps(processedBitmaps);
                animateView(composeView, R.anim.fade_in, false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fadeComposeView.updateBitmaps(processedBitmaps);
                    }
                }, 700);

            } else {
                // The dialog stays up until the posted render below has run, because the hide in
                // finally is posted after it.
                showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The worker only posts to the UI thread; the rendering itself runs
                            // inside this runnable on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("PhotoAddFilterActivity", "finished do filter operation:" + name);
                                    composeBitmaps.clear();
                                    for (Bitmap temp : processedBitmaps) {
                                        temp = temp.copy(Bitmap.Config.ARGB_8888, true);
                                        // Rendered at full strength 1.0; the visible strength
                                        // comes from the view alpha set by filterLevel.
                                        temp = FilterRenderer.renderFilter(PhotoAddFilterActivity.this, temp, effect, 1.0f);
                                        composeBitmaps.add(temp);
                                    }

                                    // Every processed bitmap is filtered, one for each region of
                                    // the template, and the views show them when the counts match.
                                    if (composeBitmaps.size() == template.regions.size()) {
                                        if (composeView != null) {
                                            composeView.updateBitmaps(composeBitmaps);
                                            // Animates from transparent up to the current
                                            // filterLevel over 300 ms; with fillAfter false the
                                            // animation's alpha is dropped when it ends.
                                            fadeView(composeView, filterLevel);

                                            // The 300 ms delay matches the fade above, so the
                                            // name, the second view and the tips appear as the
                                            // fade ends.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (showName) {
                                                        filterNameText.setText(name);
                                                        showFilterName();
                                                    }
                                                    fadeComposeView.updateBitmaps(composeBitmaps);
                                                    showSlideTip();
                                                    showRandomTip();
                                                }
                                            }, 300);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Posted after the render runnable, and the UI thread runs posts in
                            // order, so the dialog closes only after the new bitmaps are set.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                        }

                    }
                }).start();

            }
        } catch (Exception e) {
            // Any exception here is printed and the current image stays on screen.
            e.printStackTrace();
        }
    }

    private void fadeView(final View v, final float toAlpha) {
        // A level of 0 or less skips the animation, since fading to nothing would show nothing;
        // for filterLevel 0.4 the view goes from 0 to 0.4.
        if (v == null || toAlpha <= 0)
            return;
        AlphaAnimation anim = new AlphaAnimation(0.0f, toAlpha);
        anim.setDuration(300);
        anim.setFillAfter(false);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e("PhotoAddFilterActivity", "PhotoAddFilterActivity startViewFadeAnimation " + v.toString());
            }
        });
        v.startAnimation(anim);
    }

    /**
     * Chains two animations: fade, then on its end fade_out_longtime, whose end hides the label
     * again.
     */
    private void showFilterName() {
        filterNameText.setVisibility(View.VISIBLE);
        Animation filterNameAnimation = AnimationUtils.loadAnimation(InstaCameraApplication.appContext, R.anim.fade);
        filterNameAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(InstaCameraApplication.appContext,
                        R.anim.fade_out_longtime);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        filterNameText.setVisibility(View.INVISIBLE);
                    }
                });
                filterNameText.startAnimation(fadeOutAnimation);
            }
        });
        filterNameText.startAnimation(filterNameAnimation);
    }

    private void bindListeners() {
        // Back always finishes, whether or not a filter was applied.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Filter_btnBackClicked");
                finish();
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Filter_btnFilterShowClicked");
                // Opening the panel counts as having seen the random tip.
                showFilterPanel();
                hideRandomTip();
            }
        });

        randomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while processing; otherwise it only logs and dismisses both tips.
                if (processing)
                    return;
                FlurryAgent.logEvent("Filter_FilterRandomClicked");
                hideRandomTip();
                hideSlideTip();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reported before saving, using the current filter name and level.
                reportFilterEvent();
                hideRandomTip();
                saveAndShare();
            }
        });

        filterCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Filter_btnHideFilterClicked");
                hideFilterPanel();
            }
        });

        // Pressing the photo shows the original: onShowPress hides the three upper views and
        // ACTION_UP brings them back.
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        beautyView.setVisibility(View.VISIBLE);
                        composeView.setVisibility(View.VISIBLE);
                        fadeComposeView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                // Every event reaches the detector because this listener always returns true,
                // which keeps the whole gesture coming here.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        filterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v("PhotoAddFilterActivity", "onProgressChanged：" + progress);
                try {
                    softTagText.setText(getString(R.string.effect));
                    softLevelText.setText(String.format("+ %d", progress));
                    // The seek value is divided by 100, so progress 40 gives an opacity of 0.4.
                    filterLevel = (float) progress / 100;
                    // Only alpha changes, so dragging never re-renders any bitmap.
                    composeView.setAlpha(filterLevel);
                    fadeComposeView.setAlpha(filterLevel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.v("PhotoAddFilterActivity", "onStartTrackingTouch");
                if (softLevelLayout != null) {
                    softLevelLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.v("PhotoAddFilterActivity", "onStopTrackingTouch:" + seekBar.getProgress());
                if (softLevelLayout != null) {
                    softLevelLayout.setVisibility(View.INVISIBLE);
                }
                // The labels are cleared so the next drag starts with an empty overlay.
                softTagText.setText("");
                softLevelText.setText("");
            }
        });

        softenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    softTagText.setText(getString(R.string.soft));
                    softLevelText.setText(String.format("+ %d", progress));
                    // Same scale as the effect bar: progress 60 gives 0.6.
                    softLevel = (float) progress / 100;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (softLevelLayout != null) {
                    softLevelLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    int progress = seekBar.getProgress();
                    // Re-read from the bar on release so the stored value matches where the thumb
                    // stopped.
                    softLevel = (float) progress / 100;
                    if (softLevelLayout != null) {
                        softLevelLayout.setVisibility(View.INVISIBLE);
                    }
                    softTagText.setText("");
                    softLevelText.setText("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        gestureDetector = new GestureDetector(this, gestureListener);
    }

    /**
     * A second click on the selected item toggles the seek bar layouts; a click on a new item
     * looks up its FilterInfo, builds an effect and applies it under a localized name.
     */
    private FilterListView.OnFilterClickListener filterClickListener = new FilterListView.OnFilterClickListener() {

        @Override
        public void onFilterClicked(int position, FilterItem item, boolean clickAgain) {
            Log.v("PhotoAddFilterActivity", "filterClicked:" + item.name);
            if (clickAgain) {
                filterPanelShown = !filterPanelShown;
                filterSeekLayout.setVisibility(filterPanelShown ? View.VISIBLE : View.INVISIBLE);
                // The soften bar is toggled only when there is exactly one source image.
                if (originalBitmaps != null && originalBitmaps.size() == 1) {
                    softSeekLayout.setVisibility(!filterPanelShown ? View.INVISIBLE : View.VISIBLE);
                }
            } else {
                // select new
                try {
                    filterId = item.id;
                    FilterInfo filterInfo = FilterInfoManager.getInstance().getFilterInfoById(
                            filterId);
                    // An id with no FilterInfo does nothing, leaving the current filter on screen.
                    if (filterInfo != null) {
                        FilterEffect effect = FilterProcessorFactory.getInstance(PhotoAddFilterActivity.this)
                                .createFilterEffect(filterInfo);
                        String filterName = item.name;
                        // Simplified Chinese uses name_cn, traditional Chinese uses name_tw, and
                        // any other locale keeps the list item's name.
                        if (DensityUtils.isSimplifiedChinese()) {
                            filterName = filterInfo.name_cn;
                        } else if (DensityUtils.isTraditionalChinese()) {
                            filterName = filterInfo.name_tw;
                        }
                        applyFilter(effect, filterName, true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Any touch on the photo dismisses both tips for good.
            hideRandomTip();
            hideSlideTip();
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.v("PhotoAddFilterActivity", "onSingleTapUp");
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.v("PhotoAddFilterActivity", "onShowPress");
            // Leaves originalView showing until ACTION_UP in the touch listener restores these
            // views.
            beautyView.setVisibility(View.INVISIBLE);
            fadeComposeView.setVisibility(View.INVISIBLE);
            composeView.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Distances are in pixels, as MotionEvent coordinates are.
            final int FLING_MIN_DISTANCE = 50;// 滑动最小距离
            float x1 = e1.getX();
            float x2 = e2.getX();
            float y1 = e1.getY();
            float y2 = e2.getY();
            // The horizontal travel must exceed the vertical travel by more than 50 px: a move of
            // 120 px left and 30 px down gives 90 and counts, 60 px right and 20 px down gives 40
            // and is ignored.
            if (Math.abs(x2 - x1) - Math.abs(y2 - y1) > FLING_MIN_DISTANCE && Math.abs(velocityX) > 0) {
                // A leftward fling selects the next item with true; a rightward one passes false.
                if (x1 - x2 > FLING_MIN_DISTANCE) {
                    // 向左滑动
                    filterListView.nextOneSelected(true);
                    Log.v("PhotoAddFilterActivity", "ScreenSliderRight");

                } else if (x2 - x1 > FLING_MIN_DISTANCE) {
                    // 向右滑动
                    filterListView.nextOneSelected(false);
                    Log.v("PhotoAddFilterActivity", "ScreenSliderLeft");
                }
            }
            // Returning false leaves the event unconsumed, and the touch listener already returns
            // true for it.
            return false;
        }

    };

    /**
     * Shows both seek bar layouts with the panel and keeps the panel visible after its slide
     * animation.
     */
    private void showFilterPanel() {
        filterSeekLayout.setVisibility(View.VISIBLE);
        softSeekLayout.setVisibility(View.VISIBLE);
        if (filterListView != null) {
            // 滚动到当前位置
            filterListView.scrolltoCurrentItem();
        }
        animateView(filterLayout, R.anim.slider_out_bottom_2, false);
    }

    /**
     * Hides the seek bars and resets the toggle; passing true makes the panel invisible once it
     * has slid out.
     */
    private void hideFilterPanel() {
        filterSeekLayout.setVisibility(View.INVISIBLE);
        softSeekLayout.setVisibility(View.INVISIBLE);
        filterPanelShown = false;
        animateView(filterLayout, R.anim.slide_in_bottom_2, true);
    }

    /**
     * Fits the template into the screen minus 120 dp, scales each region's fractional points to
     * pixels, and gives the same layout info to all four views. Exceptions are printed and leave
     * the views unconfigured.
     */
    private void layoutViews(ArrayList<Bitmap> bmps) {
        try {
            if (fromAlbum) {
                Bitmap bmp = bmps.get(0);
                // For a 3000 x 4000 photo the ratio is 0.75, and the template is picked by that
                // ratio.
                float ratio = (float) bmp.getWidth() / (float) bmp.getHeight();
                template = TemplateManager.getInstance().getTemplateByRatio(ratio);
                Log.e("PhotoAddFilterActivity", "template ratio:" + String.valueOf(ratio));
            }

            // Nothing is laid out without a template, the compose view or at least one bitmap.
            if (template == null || composeView == null || bmps == null || bmps.size() <= 0) {
                return;
            }

            float realratio = template.ratio;
            int maxWidth = getResources().getDisplayMetrics().widthPixels;
            int maxHeight = getResources().getDisplayMetrics().heightPixels - DensityUtils.dpToPx(this, 120.0f);
            // Starts height-bound; when the template is wider than the available area it becomes
            // width-bound. On a 1080 x 1920 screen with 120 dp taking 360 px, maxHeight is 1560;
            // ratio 0.75 beats 1080/1560 = 0.69, so the size becomes 1080 x 1440.
            int w = (int) (maxHeight * realratio);
            int h = maxHeight;
            if (realratio > (float) maxWidth / (float) maxHeight) {
                w = maxWidth;
                h = (int) (maxWidth / realratio);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            params.width = w;
            params.height = h;
            imageContainer.setLayoutParams(params);
            // White backgrounds fill any part of the container the regions leave uncovered.
            composeView.setBackgroundColor(Color.WHITE);
            originalView.setBackgroundColor(Color.WHITE);
            beautyView.setBackgroundColor(Color.WHITE);
            fadeComposeView.setBackgroundColor(Color.WHITE);

            FrameLayout.LayoutParams wmparams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            wmparams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            // Scales against a 1920 px reference: with w 1080 the factor is 0.45, so a 200 px wide
            // drawable at density 3 becomes 200 / 3 x 3 x 0.45 = 90 px.
            float factor = 0.8f * (float) w / 1920;
            float zoomNum = 3;
            Bitmap watermarkBitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.template_watermark);
            float width = watermarkBitmap.getWidth();
            float height = watermarkBitmap.getHeight();
            float density = getResources().getDisplayMetrics().density;
            wmparams.width = (int) ((width / density) * zoomNum * factor);
            wmparams.height = (int) ((height / density) * zoomNum * factor);
            wmparams.bottomMargin = DensityUtils.dpToPx(this, 5.0f);
            wmparams.rightMargin = DensityUtils.dpToPx(this, 5.0f);
            watermarkView.setLayoutParams(wmparams);

            List<List<Point>> regionsPoints = new ArrayList<List<Point>>();
            List<List<PointF>> regionsShiftPoints = new ArrayList<List<PointF>>();
            for (int i = 0; i < template.regions.size(); i++) {
                TemplateRegion region = template.regions.get(i);
                List<PointF> pointFs = region.points;
                List<Point> newRegion = new ArrayList<Point>();
                for (int j = 0; j < pointFs.size(); j++) {
                    // Region points are used as fractions of the container, so (0.5, 0.25) in 1080
                    // x 1440 becomes (540, 360).
                    float x = w * pointFs.get(j).x;
                    float y = h * pointFs.get(j).y;
                    Point p = new Point((int) x, (int) y);
                    newRegion.add(p);
                }
                regionsPoints.add(newRegion);
                regionsShiftPoints.add(region.shiftPoints);
            }
            // A single region fills the frame with no gap; several regions get 2 dp between them.
            int spacing = template.regions.size() == 1 ? 0 : DensityUtils.dpToPx(this, 2.0f);
            ImageLayoutInfo info = new ImageLayoutInfo(regionsPoints, regionsShiftPoints, bmps,
                    0, false, true, 0);
            info.setSpacing(spacing);
            // All four views share one info object so their images line up exactly when stacked.
            composeView.configByInfo(info);
            originalView.configByInfo(info);
            beautyView.configByInfo(info);
            fadeComposeView.configByInfo(info);

            // Auto-save runs only for camera photos, and only while the preference, defaulting to
            // true, is on.
            if (!fromAlbum) {
                if (PrefChecker.getBoolean(PrefChecker.AUTO_SAVE_KEY, this, true)) {
                    // 自动保存图片
                    autoSaveImage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits 1 s, captures the beauty view on the UI thread, then writes the file and scans it into
     * the gallery from the worker; failures are only reported to crash logging.
     */
    private void autoSaveImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                try {
                    // Drawn on the UI thread, like the save button's capture.
                    FutureTask<Bitmap> capture = new FutureTask<>(new Callable<Bitmap>() {
                        @Override
                        public Bitmap call() {
                            return captureSoftenView();
                        }
                    });
                    // The capture is queued on the UI thread and get() blocks the worker until it
                    // has run and returned its bitmap.
                    runOnUiThread(capture);
                    Bitmap bmp = capture.get();
                    File file = GallerySaver.saveToFile(bmp);
                    if (file != null) {
                        String localPicPath = file.getAbsolutePath();
                        // Scanning makes the new file visible to gallery apps.
                        GallerySaver.scanFile(localPicPath, PhotoAddFilterActivity.this);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }


            }
        }).start();

    }

    /**
     * Captures the container synchronously on the UI thread, then writes and scans the file on a
     * worker; a null file shows a failure toast.
     */
    private void saveAndShare() {
        showProgress();
        // Views are drawn on the UI thread; only the file is written on the worker.
        final Bitmap bmp = captureView(imageContainer);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = GallerySaver.saveToFile(bmp);
                    if (file == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.show(PhotoAddFilterActivity.this, R.string.photo_share_save_fail);
                                hideProgress();
                            }
                        });
                        // The finally block below still posts another hideProgress after this
                        // return.
                        return;
                    }
                    final String localPicPath = file.getAbsolutePath();
                    GallerySaver.scanFile(localPicPath, PhotoAddFilterActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    });
                } finally {
                    // Runs on every path, so the dialog and the processing flag are always cleared
                    // after a save attempt.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    });
                }
            }
        }).start();
    }

    // 获取美图图片保存
    private Bitmap captureSoftenView() {
        // Returns null when the view is missing or not laid out yet.
        Bitmap b = null;
        if (beautyView != null && beautyView.getWidth() > 0 && beautyView.getHeight() > 0) {
            // The view is drawn 1.5 times larger than on screen, so a 720 x 960 view gives a 1080
            // x 1440 bitmap.
            b = Bitmap.createBitmap((int) (beautyView.getWidth() * 1.5),
                    (int) (beautyView.getHeight() * 1.5), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.scale(1.5f, 1.5f);
            // Adds anti-aliasing and bitmap filtering to every paint, which smooths the upscaled
            // drawing.
            c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            beautyView.draw(c);
        }
        return b;
    }

    /**
     * Animates a single view; see animateViews for the visibility rules.
     */
    private void animateView(View view, int animResId, boolean gone) {
        animateViews(view, null, animResId, gone);
    }

    private void animateViews(final View view1, final View view2, int animResId,
                              final boolean gone) {
        // Views are made visible before the animation starts so it can be seen.
        view1.setVisibility(View.VISIBLE);
        if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
        }

        Animation animation = AnimationUtils.loadAnimation(InstaCameraApplication.appContext, animResId);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // view1 is hidden at the end only when gone is true, while view2, when given, is
                // always hidden.
                if (gone) {
                    view1.setVisibility(View.INVISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.INVISIBLE);
                }
            }
        });

        view1.startAnimation(animation);
    }

    /**
     * Configures the processor with the listener, the URIs and a maximum image size, then starts
     * it; results arrive in processListener and exceptions are only printed.
     */
    private void processAlbumImages(ArrayList<Uri> uris) {
        try {
            processor = new ImageProcessor();
            processor.setListener(processListener);
            processor.setUris(uris);
            int size = ImageSizeHelper.getMaxImageSize(1);
            processor.setMaxSize(size);
            processor.process(new ArrayList[]{uris});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only onProcessed acts: it takes the first bitmap and either closes the screen or continues
     * the same path as the camera flow.
     */
    ImageProcessor.OnProcessListener processListener = new ImageProcessor.OnProcessListener() {

        @Override
        public void onProcessStart(int role) {
        }

        @Override
        public void onProcessed(ArrayList<Bitmap> bmps, int role) {
            Log.i("PhotoAddFilterActivity", "DidProcessed");
            Bitmap originalBmp = bmps.get(0);
            // A null first bitmap shows a crop error and closes the activity.
            if (originalBmp == null) {
                Toast.makeText(getApplicationContext(), R.string.error_crop_image,
                        Toast.LENGTH_SHORT).show();
                finish();
            } else {
                if (originalBitmaps != null) {
                    // The list is refilled in place, keeping the same instance that
                    // processOriginal reads.
                    originalBitmaps.clear();
                    originalBitmaps.add(originalBmp);
                }
                // Layout must finish before processOriginal, which is posted so it runs
                // afterwards.
                layoutViews(originalBitmaps);
                originalView.post(new Runnable() {
                    @Override
                    public void run() {
                        processOriginal();
                    }
                });
            }
        }
    };

    private void reportFilterEvent() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("filtername", filterName);
        // The level is sent as an integer percent, truncated: 0.5 becomes "50".
        params.put("filterLevel", String.valueOf((int) (filterLevel * 100)));
        params.put("blurenable", String.valueOf(blurEnabled));
        params.put("cornerenable", String.valueOf(cornerEnabled));
        Analytics.logEvent(params);
    }

    /**
     * Returns true only when a back stack entry existed and the pop was issued without throwing;
     * any error yields false.
     */
    public boolean popFragment() {
        boolean isPop = false;
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                fm.popBackStack();
                ft.commitAllowingStateLoss();
                isPop = true;
            }
        } catch (Throwable e) {
        }
        return isPop;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event is handled, so a held key does not close several screens.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (!popFragment()) {
                // With no fragment to pop, back closes the activity with the slide transition.
                closeActivity();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void closeActivity() {
        finish();
        // Must follow finish() to replace the default exit animation with a slide to the right.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        System.gc();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
