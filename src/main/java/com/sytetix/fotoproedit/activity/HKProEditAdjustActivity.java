/*
 * Edits one photo: it loads the image from the camera's in-memory hand-off or from a picked URI,
 * fits it into an AdjustGLSurfaceView, and lets the user stack a LUT filter, a blended texture and
 * GL adjustments before saving with an optional date watermark and sharing. workingBitmap holds
 * the committed base; each filter or texture render works on a copy of it into resultBitmap, and a
 * commit writes the GL output back. The GL view returns images through onImageReady, where
 * saveRequested picks saving over committing. Filter and texture thumbnails render one at a time
 * on background threads, each result passed to a weak-referencing Handler that places it and
 * starts the next.
 */
package com.sytetix.fotoproedit.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetix.fotoproedit.activity.adjust.AdjustButtomItemView;
import com.sytetix.fotoproedit.activity.adjust.AdjustGLSurfaceView;
import com.sytetix.fotoproedit.view.TextureItemView;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.filter.bpmg.R;
import com.flurry.android.FlurryAgent;
import com.wantu.view.ShareScrollView;
import com.wantu.view.TFilterListScrollView;
import com.miridor.analogretro.application.InstaCameraApplication;
import com.miridor.analogretro.camera.model.FilterInfo;
import com.miridor.analogretro.camera.model.FilterInfoManager;
import com.miridor.analogretro.main.FullscreenActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.data.BlendFilterInfo;

import unnamed.AnalyticsLogger;
import unnamed.BitmapDecoder;
import unnamed.DensityUtils;
import unnamed.EventLogger;
import unnamed.FilterProcessorFactory;
import unnamed.FilterRenderer;
import unnamed.FilterEffect;
import unnamed.ImageProcessor;
import unnamed.ImageSaver;
import unnamed.GallerySaver;
import unnamed.ImageSizeHelper;
import unnamed.OperateDelegate;
import unnamed.AppRater;
import unnamed.PreferenceStore;
import unnamed.ProgressDialogHelper;
import unnamed.ShareCallback;
import unnamed.ShareHelper;
import unnamed.CustomDialog;
import unnamed.TextureInfo;
import unnamed.TextureInfoManager;

/**
 * Listens on this one activity instance for texture taps, filter-list selections, finished images
 * from the GL view (OperateDelegate) and share actions from the share strip.
 */
public class HKProEditAdjustActivity extends FullscreenActivity
	implements TextureItemView.Listener, TFilterListScrollView.Callback, OperateDelegate, ShareCallback {
	/**
	 * Intent extra keys read in onCreate; a caller must use these exact strings, plus the literal
	 * "ori" extra for the source orientation.
	 */
	public static String selectedImageUriKey = "SelectedImageUri";
	public static String fromCameraKey = "FromCamera";
	public static String selectedFilterIdKey = "SelectedFilterId";
	public static String selectedFilterLevelKey = "SelectedFilterLevel";
	public static String selectedTextureLevelKey = "SelectedTextureLevel";
	public static String selectedBlendIdKey = "SelectedBlendId";
	public static String useDateWatermarkKey = "useDateWaterMark";

	private FrameLayout prevButton;
	private FrameLayout saveButton;

	private FrameLayout glContainer;
	private AdjustGLSurfaceView glSurfaceView;

	private FrameLayout closeButton;
	private FrameLayout completeButton;
	private FrameLayout rotateRightButton;
	private FrameLayout flipHorizontalButton;
	private FrameLayout flipVerticalButton;

	private TFilterListScrollView filterListView;
	private FrameLayout filterDoneButton;
	private ImageView filterDoneIcon;

	private FrameLayout adjustSeekPanel;
	private FrameLayout filterSeekPanel;
    private FrameLayout textureSeekPanel;
	private LinearLayout rotatePanel;

	private TextView progressText;
	private TextView adjustFunctionText;

	private TextView filterProgressText;
    private TextView textureProgressText;

	private FrameLayout shareLayout;
	private ShareScrollView shareScrollView;
	private FrameLayout shareContainer;
	private FrameLayout closeShareButton;

	private ImageButton fbShareButton;
	private ImageButton instagramShareButton;
	private ImageButton lineShareButton;
	private ImageButton twitterShareButton;
    private ImageButton fbMessageShareButton;
	private ImageButton weiboShareButton;
	private FrameLayout shareTipsLayout;

	private ImageView originalPreview;

	/**
	 * originalBitmap is the image as loaded, after orientation correction on the camera path, and
	 * backs the press-and-hold comparison overlay; edits never replace it.
	 */
	private Bitmap originalBitmap;
	/**
	 * workingBitmap is the committed base that every filter, texture and thumbnail rebuild starts
	 * from; it changes only on load, confirmFilter, save, or a commit through onImageReady.
	 */
	private Bitmap workingBitmap;
	/**
	 * resultBitmap is the latest rendered or transformed image on screen, written by the
	 * background render threads and by the rotate and flip buttons.
	 */
	private Bitmap resultBitmap;
	/**
	 * shareBitmap is a copy of the last saved output, set only in the save branch of onImageReady;
	 * share buttons do nothing while it is null.
	 */
	private Bitmap shareBitmap;

	/**
	 * FileProvider URI of the last saved file; only the Messenger share reads it.
	 */
	private Uri shareUri;

	private SeekBar adjustSeekBar;
	private SeekBar filterSeekBar;
    private SeekBar textureSeekBar;

	private ImageButton filterTabButton;
	private ImageButton adjustTabButton;
	private FrameLayout filterPanel;
	private FrameLayout adjustPanel;
	private FrameLayout texturePanel;

	/**
	 * Holds the tag of the tool last opened. Comparisons with the key fields use ==, which works
	 * because each button's tag is one of those same String objects and String.toString returns
	 * itself; a tag built from another string would never match.
	 */
	private String currentAdjustKey;
	/**
	 * Progress the open tool had when its panel opened; the close button reapplies it to undo, and
	 * a commit in onImageReady reapplies it to the new base.
	 */
	private int lastAdjustValue;

	private AdjustButtomItemView brightnessButton;
	private AdjustButtomItemView balanceButton;
	private AdjustButtomItemView sharpenButton;
	private AdjustButtomItemView contrastButton;
	private AdjustButtomItemView saturationButton;
	private AdjustButtomItemView shadowButton;
	private AdjustButtomItemView colorTempButton;
	private AdjustButtomItemView highlightButton;
    private ImageProcessor textureLoader;

	/**
	 * Per-tool progress on the 0–100 seek bar scale, so reopening a tool restores its slider;
	 * applyAdjustValue updates the entry on every change.
	 */
	private HashMap<String, Integer> adjustValues;
	/**
	 * Small downscaled copy of workingBitmap that every filter and texture thumbnail render copies
	 * from; while it is null the filter thumbnail chain does not run.
	 */
	private Bitmap filterThumbSource;

	/**
	 * At most one progress dialog exists at a time and null means none is showing. Access goes
	 * through the synchronized show and dismiss methods because render threads dismiss it from the
	 * background.
	 */
	private ProgressDialogHelper processingDialog;
	private String logTag = HKProEditAdjustActivity.class.getSimpleName();

	FrameLayout dateContainer;
	LinearLayout closeDateButton;
	LinearLayout noDateLayout;
	LinearLayout dateDetailLayout;

	ImageView noDateIcon;
	ImageView dateDetailIcon;
	ImageView dateBoundIcon;
	TextView watermarkText; //水印文字
	TextView yearText;
	TextView monthText;
	TextView dayText;
	FrameLayout watermarkContainer;
	ImageView noWatermarkIcon;
	/**
	 * Whether the saved image gets the date watermark; defaults to true from the intent and is
	 * switched by the two choices in the date panel.
	 */
	private boolean useDateWatermark;

	private HorizontalScrollView textureScrollView;
	LinearLayout textureContainer;
	private ImageButton textureTabButton;

	// EXIF 方向值
	private final int orientationCw90 = 6;
	private final int orientationRotate180 = 3;
	private final int orientationNormal = 1;
	private final int orientationCcw90 = 8;
	/**
	 * Orientation value of the incoming camera image, read from the "ori" extra; rotateByExif
	 * turns it into a rotation, and the default of 6 applies no rotation.
	 */
	private int imageOrientation = orientationCw90;

	/**
	 * Tool keys. They double as view tags and adjustValues keys and are compared by identity, so
	 * tags must be set from these fields.
	 */
	private String brightnessKey = "adjust_brightness";
	private String balanceKey = "adjust_balance";
	private String contrastKey = "adjust_constrait";
	private String sharpnessKey = "adjust_Sharpness";
	private String saturationKey = "adjust_saturation";
	private String highlightKey = "adjust_highlight";
	private String shadowKey = "adjust_sshadow";
	private String colorTempKey = "adjust_colortemp";
	private String cornerKey = "adjust_corner";
	private String exposureKey = "adjust_exposure";
	private String rotateKey = "adjust_rotate";

	/**
	 * Current filter and texture selections; tapping the already selected item toggles its
	 * strength panel instead of re-rendering.
	 */
	private int filterId;
	private int textureId;

	/**
	 * True only while the filter tab is showing; applyAdjustValue does nothing while it is true.
	 */
	private boolean filterMode = true;
	/**
	 * Set just before glSurfaceView.saveImage on the save path so the next onImageReady saves
	 * instead of committing; onImageReady clears it. The complete button calls saveImage with it
	 * false, which commits.
	 */
	private boolean saveRequested = false;
	/**
	 * False means the filter thumbnails are stale after a commit; the filter tab rebuilds them
	 * only when this is false and the previous thumbnail chain has finished.
	 */
	private boolean filterInitialized = false;
	private ArrayList<FilterInfo> filterInfos = new ArrayList<>();
	private ArrayList<TextureInfo> textureInfos = new ArrayList<>();

	// 滤镜/纹理强度 
	private float filterStrength = 0.7f;
	private float textureStrength = 0.7f;
	private ArrayList<TextureItemView> textureItemViews = new ArrayList<>();
	/**
	 * Index in filterInfos of the selected filter, used for the initial list highlight and for
	 * analytics.
	 */
	private int selectedFilterIndex = 0;
	private int lastFilterIndex = 0;

	/**
	 * Rotate and flip work on resultBitmap only, leaving workingBitmap as the undo point: the
	 * close button restores it, while the complete button commits through saveImage and
	 * onImageReady.
	 */
	private View.OnClickListener transformClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Bitmap bitmap = null;
			switch (view.getId()) {
				case R.id.btn_rotate_right:
					bitmap = rotateBitmap(resultBitmap, 90f);
					break;
				case R.id.btn_flip_h:
					bitmap = flipBitmap(resultBitmap, 0);
					break;
				case R.id.btn_flip_v:
					bitmap = flipBitmap(resultBitmap, 1);
					break;
			}

			// Unknown ids leave bitmap null, so nothing changes; repeated rotations compound
			// because each step starts from the previous resultBitmap.
			if (bitmap != null && bitmap != workingBitmap) {
				resultBitmap = bitmap;
				glSurfaceView.updateOriImage(bitmap);
			}
		}
	};

	/**
	 * Saving is asynchronous: the flag makes onImageReady write the file and open the share layer
	 * once the GL view hands back its rendered image.
	 */
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			saveRequested = true;
			glSurfaceView.saveImage();
			logFilterSaved();
			logEvent("Saved_Photo");
            // The current render becomes the new base right away, so the filter reset below
            // rebuilds thumbnails from the edited image.
            if (resultBitmap != null) {
				workingBitmap = resultBitmap;
			}

			filterSeekPanel.setVisibility(View.INVISIBLE);
			textureSeekPanel.setVisibility(View.INVISIBLE);

			// After a save, the filter selection goes back to the same defaults used by
			// confirmFilter and onCreate: 70 / 0.7 / the original filter.
			filterSeekBar.setProgress(70);
			filterStrength = 0.7f;
			filterId = FilterInfoManager.ORIGINAL_ID;
			lutBitmap = null;
            filterListView.cancelSelected();
            resetFilters();

			// Persisted save count; showFiveStarDialog needs at least 3, and some of its buttons
			// reset it to 0.
			int times = PreferenceStore.getInt("SavePhotoTimes", 0);
			times++;
			PreferenceStore.putInt("SavePhotoTimes", times);

			// Runs the rating check 1000 ms later on the UI thread's looper; it reads the counter
			// again itself rather than using times.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showFiveStarDialog();
				}
			}, 1000);
		}
	};

	/**
	 * Messenger shares the saved file's URI and every other button the in-memory shareBitmap. Both
	 * come from the save branch of onImageReady, so taps before a save do nothing.
	 */
	private View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
                case R.id.btn_share_instagram:
					if (shareBitmap != null) {
						shareToInstagram(shareBitmap);
					}
                    break;
                case R.id.btn_share_line:
					if (shareBitmap != null) {
						shareToLine(shareBitmap);
					}
                    break;
                case R.id.btn_share_twitter:
					if (shareBitmap != null) {
						shareToTwitter(shareBitmap);
					}
                    break;
                case R.id.btn_share_fb:
					if (shareBitmap != null){
						shareToFacebook(shareBitmap);
					}
                    break;
                case R.id.btn_share_fb_message:
					if (shareUri != null) {
						shareToMessenger(shareUri);
					}
                    break;
                case R.id.btn_share_weibo:
					if (shareBitmap != null){
						shareToWeibo(shareBitmap);
					}
                    break;
				default:
					break;
			}
		}
	};

	/**
	 * Closes the tool panel. Close undoes the tool's change; complete asks the GL view for its
	 * rendered image, which onImageReady then commits because saveRequested is false.
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.btn_close:
					// Rotate and flips change bitmaps rather than GL parameters, so undo swaps the
					// committed base back in; other tools are undone by reapplying the value they
					// had when opened.
					if (currentAdjustKey == rotateKey) {
						resultBitmap = workingBitmap;
						glSurfaceView.updateOriImage(workingBitmap);
					} else {
						applyAdjustValue(lastAdjustValue);
					}
					break;
				case R.id.btn_complet:
					glSurfaceView.saveImage();
					break;
				default:
					break;
			}
			// Both buttons hide the panel, which also brings back the back and save buttons.
			toggleAdjustSeekPanel(false);
		}
	};

	/**
	 * Opens the panel for the tapped tool. Rotate shows its button row in place of the seek bar;
	 * other tools load their stored value into the seek bar, whose listener reapplies it when the
	 * value differs.
	 */
	private View.OnClickListener adjustItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			currentAdjustKey = view.getTag().toString();
			trackAdjustKey(currentAdjustKey);
			CharSequence functionText = ((AdjustButtomItemView) view).getText();
			adjustFunctionText.setText(functionText);

			if (currentAdjustKey == rotateKey) {
				rotatePanel.setVisibility(View.VISIBLE);
				adjustSeekBar.setVisibility(View.INVISIBLE);
			} else {
				rotatePanel.setVisibility(View.INVISIBLE);
				adjustSeekBar.setVisibility(View.VISIBLE);
				// The map is read before lastAdjustValue is set so undo returns to exactly this
				// value; a key missing from adjustValues throws when unboxed.
				int value = adjustValues.get(currentAdjustKey);
				lastAdjustValue = value;
				adjustSeekBar.setProgress(value);
			}

			toggleAdjustSeekPanel(true);
		}
	};

	/**
	 * Handles the bottom tabs and the date watermark panel. Only one of the filter, adjust and
	 * texture panels is visible at a time, and filterMode is true only on the filter tab.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.ll_close_date:
					hideDatePanel();
					break;
				case R.id.fl_watermark_container:
					showDatePanel();
					break;
					//不要水印
				case R.id.ll_no_date:
				// Both the row and its dot choose no watermark; the on-image container then shows
				// the empty-watermark icon instead of the date text.
				case R.id.ll_no_date_point:
					noDateIcon.setVisibility(View.VISIBLE);
					dateDetailIcon.setVisibility(View.GONE);
					watermarkText.setVisibility(View.GONE);
					noWatermarkIcon.setVisibility(View.VISIBLE);
					dateBoundIcon.setVisibility(View.GONE);
					useDateWatermark = false;
					break;
					//使用水印
				case R.id.ll_date_detail:
				// Choosing the date shows the date text on the image and sets the flag that
				// onImageReady checks when saving.
				case R.id.ll_date_detail_point:
					noDateIcon.setVisibility(View.GONE);
					dateDetailIcon.setVisibility(View.VISIBLE);
					watermarkText.setVisibility(View.VISIBLE);
					noWatermarkIcon.setVisibility(View.GONE);
					dateBoundIcon.setVisibility(View.VISIBLE);
					useDateWatermark = true;
					break;
				// Thumbnails are rebuilt only the first time, or after a commit cleared
				// filterInitialized. The adjust and texture tabs set the flag, so switching back
				// alone does not rebuild. A chain still filling its slots is left to finish.
				case R.id.btn_filter:
					setFilterPanelVisible(true);
					setAdjustPanelVisible(false);
					setTexturePanelVisible(false);
					filterMode = true;
					filterTabButton.setSelected(true);
                    textureSeekPanel.setVisibility(View.INVISIBLE);
					adjustTabButton.setSelected(false);
					textureTabButton.setSelected(false);

					if (!filterInitialized && filterThumbPos >= filterInfos.size()) {
						filterInitialized = true;
						resetFilters();
					}
					break;
				case R.id.btn_adjust:
					filterInitialized = true;
					setFilterPanelVisible(false);
					setTexturePanelVisible(false);
					setAdjustPanelVisible(true);
					filterSeekPanel.setVisibility(View.INVISIBLE);
                    textureSeekPanel.setVisibility(View.INVISIBLE);
					filterMode = false;

					filterTabButton.setSelected(false);
					textureTabButton.setSelected(false);
					adjustTabButton.setSelected(true);
					break;
				case R.id.btn_texture:
					filterInitialized = true;
					setFilterPanelVisible(false);
					setAdjustPanelVisible(false);
					setTexturePanelVisible(true);
					filterSeekPanel.setVisibility(View.INVISIBLE);
					filterMode = false;

					filterTabButton.setSelected(false);
					adjustTabButton.setSelected(false);
					textureTabButton.setSelected(true);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Places the watermark tap target near the lower left corner of the displayed image, using the
	 * same centring formula as layoutImageView, and syncs its icons with useDateWatermark.
	 */
	private void layoutWatermark(Point point) {
		if (watermarkContainer.getVisibility() != View.VISIBLE) {
			watermarkContainer.setVisibility(View.VISIBLE);
		}

		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int screenWidth = getResources().getDisplayMetrics().widthPixels;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DensityUtils.dpToPx(HKProEditAdjustActivity.this, 71f), DensityUtils.dpToPx(HKProEditAdjustActivity.this, 71f));
		// Left edge of the centred image, pulled 12 dp further left.
		params.leftMargin = (screenWidth - point.x) / 2 - DensityUtils.dpToPx(HKProEditAdjustActivity.this, 12f);
		// Image top (same centring and 44 dp offset as glContainer) plus the image height gives
		// its bottom; subtracting the container height and 20 dp lifts the container above that
		// edge. getHeight is 0 before the container's first layout.
		params.topMargin = (screenHeight - DensityUtils.dpToPx(HKProEditAdjustActivity.this, 184f) - point.y) / 2 + DensityUtils.dpToPx(HKProEditAdjustActivity.this, 44f)
			+ point.y - watermarkContainer.getHeight() - DensityUtils.dpToPx(HKProEditAdjustActivity.this, 20f);
		watermarkContainer.setLayoutParams(params);
		watermarkContainer.requestLayout();

		if (useDateWatermark) {
				    noDateIcon.setVisibility(View.GONE);
					dateDetailIcon.setVisibility(View.VISIBLE);
					dateBoundIcon.setVisibility(View.VISIBLE);
					watermarkText.setVisibility(View.VISIBLE);
					noWatermarkIcon.setVisibility(View.GONE);
		} else {
					noDateIcon.setVisibility(View.VISIBLE);
					dateDetailIcon.setVisibility(View.GONE);
					dateBoundIcon.setVisibility(View.GONE);
					watermarkText.setVisibility(View.GONE);
					noWatermarkIcon.setVisibility(View.VISIBLE);
		}
	}

	//初始化纹理的strip
	private void initTextureStrip() {
		// Sets the texture strength slider to textureStrength as a percentage, e.g. 0.7 becomes
		// 70, and wires it to re-render on release.
		LinearLayout tempLayout = new LinearLayout(this);
		tempLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tempLayout.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		textureScrollView.addView(tempLayout, lp);

		// 设置seekBar的起始进度
		textureSeekBar.setProgress((int)(textureStrength * 100));
		textureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				updateTextureLabel(i);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				textureProgressText.setText(String.valueOf(seekBar.getProgress()));
				textureProgressText.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				// Strength changes only on release, so dragging moves the label without
				// re-rendering; e.g. progress 45 gives 0.45. applyFilter blends only if a texture
				// bitmap is selected.
				textureStrength = progress / 100.0f;
				applyFilter();
				textureProgressText.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Wires the views found in onCreate, so it must run after those lookups; the GL view does not
	 * exist yet and is added later in layoutImageView.
	 */
	private void bindListeners() {
		// Holding a finger on the image shows the unedited original over it; moves keep it visible
		// and any other action, such as up or cancel, hides it.
		glContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (originalPreview != null) {
							originalPreview.setVisibility(View.VISIBLE);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					default:
						if (originalPreview != null) {
							originalPreview.setVisibility(View.INVISIBLE);
						}
				}
				// Returning true claims the whole gesture so the later move and up events arrive
				// here.
				return true;
			}
		});

		closeButton.setOnClickListener(closeClickListener);
		completeButton.setOnClickListener(closeClickListener);

		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		saveButton.setOnClickListener(saveClickListener);

		rotateRightButton.setOnClickListener(transformClickListener);
		flipHorizontalButton.setOnClickListener(transformClickListener);
		flipVerticalButton.setOnClickListener(transformClickListener);

		filterDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmFilter();
			}
		});

		closeShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleShareLayout(false);
			}
		});

		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleShareLayout(false);
			}
		});

		fbShareButton.setOnClickListener(shareClickListener);
		instagramShareButton.setOnClickListener(shareClickListener);
		fbMessageShareButton.setOnClickListener(shareClickListener);
		lineShareButton.setOnClickListener(shareClickListener);
		twitterShareButton.setOnClickListener(shareClickListener);
		weiboShareButton.setOnClickListener(shareClickListener);
	}

	/**
	 * Bakes the current filter result into the base image, then resets the selection to the
	 * original filter at 70% and rebuilds the thumbnails from the baked image, so filters stack
	 * rather than replace each other.
	 */
	private void confirmFilter() {
		logFilterSelected();

		// The GL view is reloaded with the new base so it shows exactly what was committed.
		workingBitmap = resultBitmap;
		glSurfaceView.updateOriImage(workingBitmap);

		filterSeekPanel.setVisibility(View.INVISIBLE);

		// Setting the bar programmatically only moves its label and does not change
		// filterStrength, so the strength is set alongside it; lutBitmap is cleared to match the
		// original filter.
		filterSeekBar.setProgress(70);
		filterStrength = 0.7f;
		filterId = FilterInfoManager.ORIGINAL_ID;
		lutBitmap = null;
		filterListView.cancelSelected();
		resetFilters();

	}

	// Methods
	private void loadSourceImage() {
		// 处理相机传过来的源图片
		showProgressDialog();

		// Reads and rotates the bitmap off the UI thread; layout and dialog work are posted back
		// because views may only be touched on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// ImageSaver's singleton holds the capture in memory; onDestroy clears it.
				originalBitmap = ImageSaver.getInstance().getBitmap();

				// check bitmap
				if (originalBitmap == null || originalBitmap.isRecycled()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissProgressDialog();
							HKProEditAdjustActivity.this.finish();
						}
					});

					// A missing or recycled bitmap closes the screen, as there is nothing to edit.
					return;
				}

				// Rotation must happen before the working copy is made so both bitmaps share the
				// corrected orientation.
				rotateByExif();
				// A mutable ARGB_8888 copy keeps edits off originalBitmap, which the comparison
				// overlay still shows.
				workingBitmap = 	originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						layoutImageView();
						dismissProgressDialog();
					}
				});
			}
		}).start();
	}

	/**
	 * Maps the incoming orientation value to a rotation of originalBitmap: 1 turns it 270°, 3
	 * turns it 90°, 6 applies 0°, 8 turns it 180°; any other value leaves it unchanged, and a
	 * failure leaves it as it was.
	 */
	private void rotateByExif() {
		// rotate by exif
		try {
			Matrix matrix = new Matrix();
			if (imageOrientation == orientationNormal) {
				matrix.postRotate(270);
				originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
						originalBitmap.getHeight(), matrix, true);
			} else if (imageOrientation == orientationRotate180) {
				matrix.postRotate(90);
				originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
						originalBitmap.getHeight(), matrix, true);
			} else if (imageOrientation == orientationCw90) {
				matrix.postRotate(0);
				originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
						originalBitmap.getHeight(), matrix, true);
			} else if (imageOrientation == orientationCcw90) {
				matrix.postRotate(180);
				originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
						originalBitmap.getHeight(), matrix, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//初始化滤镜列表
	private void initFilterList() {
		// Fills the filter strip with the plain thumbnail in every slot, then starts the chain
		// that overwrites slots 1 onward one by one. filterId picks the highlighted slot; if no
		// filter matches, slot 0 is used.
		filterInfos = FilterInfoManager.getInstance().getFilterInfos();
		// 50 dp thumbnail source for the first build; resetFilters later rebuilds it at 40 dp from
		// the current base.
		filterThumbSource = BitmapDecoder.scale(workingBitmap, DensityUtils.dpToPx(HKProEditAdjustActivity.this, 50), DensityUtils.dpToPx(HKProEditAdjustActivity.this, 50));

		int i = 0;
		selectedFilterIndex = 0;
		for (FilterInfo info: filterInfos) {
            if (filterId == info.id) {
				selectedFilterIndex = i;
            }
			i++;
            filterListView.addFilterItem(filterThumbSource, info.name);
		}

		filterListView.setCallback(this);
		generateNextFilterThumb();
		filterListView.setItemSelected(selectedFilterIndex, true);
	}

	/**
	 * Sets each tool's starting value, tags each button with its key, gives it an icon and label,
	 * and attaches the shared listeners to the adjust and filter seek bars.
	 */
	private void initAdjustButtons() {

		adjustValues = new HashMap<>();
		adjustValues.put(brightnessKey, 50);
		adjustValues.put(balanceKey, 50);
		adjustValues.put(contrastKey, 50);
		adjustValues.put(sharpnessKey, 50);
		adjustValues.put(exposureKey, 50);
		adjustValues.put(saturationKey, 50);
		adjustValues.put(colorTempKey, 50);
		// Shadow and highlight start at 0 rather than the midpoint; their labels show raw values
		// instead of an offset from 50.
		adjustValues.put(shadowKey, 0);
		adjustValues.put(highlightKey, 0);
		adjustValues.put(cornerKey, 50);

		balanceButton.setOnClickListener(adjustItemClickListener);
		sharpenButton.setOnClickListener(adjustItemClickListener);
		brightnessButton.setOnClickListener(adjustItemClickListener);
		contrastButton.setOnClickListener(adjustItemClickListener);
		saturationButton.setOnClickListener(adjustItemClickListener);
		colorTempButton.setOnClickListener(adjustItemClickListener);
		shadowButton.setOnClickListener(adjustItemClickListener);
		highlightButton.setOnClickListener(adjustItemClickListener);

		sharpenButton.setTag(sharpnessKey);
		balanceButton.setTag(balanceKey);
		brightnessButton.setTag(brightnessKey);
		contrastButton.setTag(contrastKey);
		saturationButton.setTag(saturationKey);
		colorTempButton.setTag(colorTempKey);
		shadowButton.setTag(shadowKey);
		highlightButton.setTag(highlightKey);

		brightnessButton.setSelected(false);
		saturationButton.setSelected(false);
		contrastButton.setSelected(false);
		sharpenButton.setSelected(false);
		colorTempButton.setSelected(false);
		shadowButton.setSelected(false);
		highlightButton.setSelected(false);
		balanceButton.setSelected(false);

		sharpenButton.setData(R.drawable.gr_color_sharpen, R.string.adjust_sharpen);
		contrastButton.setData(R.drawable.gr_color_contrast, R.string.adjust_contrast);
		balanceButton.setData(R.drawable.gr_color_wb, R.string.adjust_whiteblance);
		saturationButton.setData(R.drawable.gr_color_saturation, R.string.adjust_saturation);
		brightnessButton.setData(R.drawable.gr_color_gamma, R.string.adjust_gamma);
		colorTempButton.setData(R.drawable.gr_color_temperature, R.string.adjust_colortemp);
		shadowButton.setData(R.drawable.gr_color_shadow, R.string.adjust_shadow);
		highlightButton.setData(R.drawable.gr_color_highlight, R.string.adjust_highlight);
		// The rotate tool opens ly_rotate (rotate and flips) in place of the seek bar.
		AdjustButtomItemView rotateButton = (AdjustButtomItemView) findViewById(R.id.btn_rotate);
		rotateButton.setOnClickListener(adjustItemClickListener);
		rotateButton.setTag(rotateKey);
		rotateButton.setData(R.drawable.editor_adjust_rotate, R.string.adjust_rotate);

		adjustSeekBar.setMax(100);
		adjustSeekBar.setProgress(50);

		updateAdjustLabel(50);


		// The listener is attached after the initial setProgress and label update, so start-up
		// does not reach applyAdjustValue through it.
		adjustSeekBar.setOnSeekBarChangeListener(adjustSeekListener);

		filterSeekBar.setMax(100);
		// The filter bar shows the strength from the intent as a percentage, e.g. 0.7 becomes 70.
		filterSeekBar.setProgress((int)(filterStrength * 100));
		filterSeekBar.setOnSeekBarChangeListener(filterSeekListener);
	}

	//生成水印图片
	private Bitmap captureWatermarkBitmap() {
		// Renders the watermark text view to a bitmap.
		return ImageSizeHelper.viewToBitmap(watermarkText);
	}

	//日期面板升起
	private void showDatePanel() {
		// Slides the date panel up by animating its bottom margin from minus its height to 0 over
		// 200 ms. The panel turns visible as the slide starts, so a second tap mid-slide does not
		// restart it.
		if (dateContainer.getVisibility() != View.VISIBLE) {
			int height = dateContainer.getHeight();
			ValueAnimator va = ValueAnimator.ofInt(0, height);
			va.setDuration(200);
			final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)dateContainer.getLayoutParams();
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					int animatedValue = (Integer) animation.getAnimatedValue();
					// Example: a 300 px panel starts with bottom margin −300 and ends at 0.
					layoutParams.bottomMargin = -height + animatedValue;
					dateContainer.requestLayout();
				}
			});
			va.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					dateContainer.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					dateContainer.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			va.start();
		}
	}

	//日期面板落下
	private void hideDatePanel() {
		// Reverse slide: the margin runs from 0 to minus the height, then the panel is hidden so
		// the next tap on the watermark can reopen it.
		if (dateContainer.getVisibility() == View.VISIBLE) {
			int height = dateContainer.getHeight();
			ValueAnimator va = ValueAnimator.ofInt(0, height);
			va.setDuration(200);
			final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)dateContainer.getLayoutParams();
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					int animatedValue = (Integer) animation.getAnimatedValue();
					layoutParams.bottomMargin = 0 - animatedValue;
					dateContainer.requestLayout();
				}
			});
			va.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					dateContainer.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			va.start();
		}
	}

	    //设置滤镜面板可见性
	private void setFilterPanelVisible(boolean visible) {
		// Fades the panel in only when it is not already visible, so repeated tab taps do not
		// restart the fade; hiding is immediate. The adjust and texture versions below work the
		// same way.
		if (visible) {
			if (filterPanel.getVisibility() != View.VISIBLE) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(filterPanel, "alpha", 0f, 1f);
				anim.setDuration(300);
				anim.start();
				filterPanel.setVisibility(View.VISIBLE);
			}
		} else {
			filterPanel.setVisibility(View.INVISIBLE);
		}
	}

	    //设置调整面板可见性
	private void setAdjustPanelVisible(boolean visible) {
		if (visible) {
			if (adjustPanel.getVisibility() != View.VISIBLE) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(adjustPanel, "alpha", 0f, 1f);
				anim.setDuration(300);
				anim.start();
				adjustPanel.setVisibility(View.VISIBLE);
			}
		} else {
			adjustPanel.setVisibility(View.INVISIBLE);
		}
	}

	    //设置纹理区域可见性
	    private void setTexturePanelVisible(boolean visible) {
			if (visible) {
				if (texturePanel.getVisibility() != View.VISIBLE) {
					ObjectAnimator anim = ObjectAnimator.ofFloat(texturePanel, "alpha", 0f, 1f);
					anim.setDuration(300);
					anim.start();
					texturePanel.setVisibility(View.VISIBLE);
				}
			} else {
				texturePanel.setVisibility(View.INVISIBLE);
			}
		}

	/**
	 * Shows or hides the tool seek panel with a slide. Clearing the old animation first stops its
	 * fill-after end state from staying applied. While the panel is up, the back and save buttons
	 * are hidden.
	 */
	private void toggleAdjustSeekPanel(boolean showAnimation) {
		adjustSeekPanel.clearAnimation();
		if (showAnimation) {
			Animation ani = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
			ani.setFillAfter(true);
			adjustSeekPanel.startAnimation(ani);
			adjustSeekPanel.setVisibility(View.VISIBLE);
			prevButton.setVisibility(View.INVISIBLE);
			saveButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);

			Animation ani = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
			ani.setFillAfter(true);
			ani.setInterpolator(new LinearInterpolator());
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Visibility changes only after the slide ends, so onBackPressed still sees
					// the panel as visible during the animation.
					adjustSeekPanel.clearAnimation();
					adjustSeekPanel.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			adjustSeekPanel.startAnimation(ani);
		}
	}

	/**
	 * Opening fades the share layer in, slides the share buttons up and, once the slide ends,
	 * fades the tips in, holds them 1500 ms and fades them out. Closing fades and slides
	 * everything out and hides the tips at once.
	 */
	private void toggleShareLayout(boolean show) {
		if(show) {
			shareLayout.clearAnimation();
			shareLayout.setVisibility(View.VISIBLE);

			ObjectAnimator anim = ObjectAnimator.ofFloat(shareLayout, "alpha",
					0f, 1f);
			anim.setDuration(300);
			anim.start();

			shareContainer.setVisibility(View.VISIBLE);
			Animation ani = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					final ObjectAnimator anim = ObjectAnimator.ofFloat(shareTipsLayout, "alpha", 0f, 1f);
					anim.setDuration(300);
					anim.start();
					anim.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							ObjectAnimator disAnim = ObjectAnimator.ofFloat(shareTipsLayout, "alpha", 1f, 0f);
							disAnim.setDuration(300);
							disAnim.setStartDelay(1500);
							disAnim.start();
							disAnim.addListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {

								}

								@Override
								public void onAnimationEnd(Animator animation) {
									shareTipsLayout.setVisibility(View.INVISIBLE);
								}

								@Override
								public void onAnimationCancel(Animator animation) {

								}

								@Override
								public void onAnimationRepeat(Animator animation) {

								}
							});

						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					});
					shareTipsLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			shareContainer.startAnimation(ani);
		} else {
			// The layer is set INVISIBLE only when the fade ends, so onBackPressed keeps routing
			// here until then.
			shareLayout.clearAnimation();

			ObjectAnimator anim = ObjectAnimator.ofFloat(shareLayout, "alpha",
					1f, 0f);
			anim.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					shareLayout.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			anim.setDuration(300);
			anim.start();

			shareContainer.clearAnimation();
			final Animation ani = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					shareContainer.clearAnimation();
					shareContainer.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			shareContainer.startAnimation(ani);

			shareTipsLayout.clearAnimation();
			shareTipsLayout.setVisibility(View.INVISIBLE);
		}
	}


/* ----   滤镜行为   ---- */
	    //真正应用滤镜
	private void applyFilter() {
		// 应用滤镜
		FilterInfo filterInfo = FilterInfoManager.getInstance().getFilterInfoById(filterId);
		// Renders the current filter at filterStrength; with a texture selected it takes the blend
		// path so both apply together. An unknown filterId does nothing.
		if(filterInfo != null) {
			FilterEffect effect = FilterProcessorFactory.getInstance(this).createFilterEffect(filterInfo);
			// 是否存在纹理
			if (textureBlendBitmap == null) {
				runFilterEffect(effect, filterInfo.name);
			} else {
				runFilterWithTexture(effect, filterInfo.name);
			}
		}
	}

	//应用到 GLSurfaceView 上
	private void runFilterEffect(final FilterEffect effect, String filterName) {
		// The original filter just shows the base image; any other filter renders a copy of
		// workingBitmap on a background thread and posts the result to the GL view.
		if (effect == null) {
			return;
		}
		try {
			Log.d("PhotoEdit", "start  do filter operation:" + filterName);
			if (effect.isOriginal) {
				// effect ID 为原始滤镜，无需在画布上绘制
				resultBitmap = workingBitmap;
				glSurfaceView.updateOriImage(workingBitmap);
			} else {
				// The dialog is dismissed in the finally block below, from the render thread, even
				// if rendering throws.
				showProgressDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Rendering starts from a fresh copy of the base, so changing strength
							// or filter does not compound earlier renders.
							Bitmap bitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
							resultBitmap = FilterRenderer.renderFilter(HKProEditAdjustActivity.this, bitmap, effect, filterStrength);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									glSurfaceView.updateOriImage(resultBitmap);
								}
							});
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							dismissProgressDialog();
						}
					}
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//加载选中的图片，结果在 textureCallback 中处理
	private void loadPickedImages(ArrayList<Uri> uriList) {
		// Decodes the picked URI with ImageProcessor, capped at getMaxImageSize(1); results arrive
		// in textureCallback, which sets the bitmaps and lays out the view. Errors here are only
		// printed.
		try {
			textureLoader = new ImageProcessor();
			textureLoader.setListener(textureCallback);
			textureLoader.setUris(uriList);
			textureLoader.setMaxSize(ImageSizeHelper.getMaxImageSize(1));
			textureLoader.process(new ArrayList[] { uriList });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//图片加载后显示在 glSurfaceView 中
	private void layoutImageView() {
		// Sizes and centres glContainer for the image, creates the GL view and the comparison
		// overlay, then builds the filter and texture strips, positions the watermark and renders
		// the initial filter. Runs on the UI thread once the image is ready.
		Point displaySize = computeDisplaySize();

		final int screenHeight = getResources().getDisplayMetrics().heightPixels;
		final int screenWidth = getResources().getDisplayMetrics().widthPixels;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.width = displaySize.x;
		params.height = displaySize.y;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		// Centred horizontally. Vertically it is centred within the screen height less 184 dp,
		// then moved down 44 dp; layoutWatermark repeats this formula.
		params.leftMargin = (screenWidth - displaySize.x) / 2;
		params.topMargin = (screenHeight - DensityUtils.dpToPx(HKProEditAdjustActivity.this, 184f) - displaySize.y) / 2 + DensityUtils.dpToPx(HKProEditAdjustActivity.this, 44f);
		glContainer.setLayoutParams(params);

		// 添加GLSurfaceView
		glSurfaceView = new AdjustGLSurfaceView(this);
		glSurfaceView.setBackgroundColor(0x00FFFFFF);
		// The GL view starts from originalBitmap; applyFilter at the end replaces what it shows
		// with the filtered result.
		glSurfaceView.updateOriImage(originalBitmap);
		glSurfaceView.setOperateDelegate(this);
		glContainer.addView(glSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// 添加原图预览
		if (originalPreview == null) {
			// The overlay is created once and reused if layout runs again; it stays hidden until
			// the image is touched.
			originalPreview = new ImageView(this);
			originalPreview.setScaleType(ImageView.ScaleType.FIT_START);
			glContainer.addView(originalPreview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		originalPreview.setImageBitmap(originalBitmap);
		originalPreview.setVisibility(View.INVISIBLE);

		// Picks the white done icon when the image spans at least the screen width less 60 dp and
		// the height less 214 dp, the dark one otherwise.
		if (displaySize.x >= screenWidth - DensityUtils.dpToPx(HKProEditAdjustActivity.this, 60f)
				&& displaySize.y >= screenHeight - DensityUtils.dpToPx(HKProEditAdjustActivity.this, 214f)) {
			filterDoneIcon.setImageResource(R.drawable.gr_filter_done_white);
		} else {
			filterDoneIcon.setImageResource(R.drawable.gr_filter_done_dark);
		}

		//加载滤镜、纹理、水印并应用滤镜
		initFilterList();
		// buildTextureItems must run before applyFilter: it decodes the preselected texture into
		// textureBlendBitmap, which decides whether applyFilter blends.
		buildTextureItems();
		layoutWatermark(displaySize);
		applyFilter();
	}

	//构建textureView列表
	private void buildTextureItems() {
		// Rebuilds the texture row from TextureInfoManager, highlights the item whose id matches
		// textureId and decodes its asset for the image's aspect ratio, then starts thumbnail
		// generation.
		textureInfos = TextureInfoManager.getInstance().getTextureInfos();

		LinearLayout tempLayout = new LinearLayout(this);
		tempLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tempLayout.setOrientation(LinearLayout.HORIZONTAL);
		textureContainer = tempLayout;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		// Clearing first keeps a single row in the scroll view.
		textureScrollView.removeAllViews();
		textureScrollView.addView(tempLayout, lp);


		for(TextureInfo info: textureInfos) {
			TextureItemView view = new TextureItemView(this);
			if(info.getId() == textureId) {
				// The asset path depends on width over height; e.g. a 3000 x 4000 image passes
				// 0.75.
				textureBlendBitmap = ImageSizeHelper.decodeAssetBitmap(info.getTexturePath(originalBitmap.getWidth() * 1.0f / originalBitmap.getHeight()));
				view.showMask(true);
			}
			view.setInfo(info);
			view.setListener(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.LEFT | Gravity.BOTTOM;
			tempLayout.addView(view, params);
			textureItemViews.add(view);
		}
		generateNextTextureThumb();
	}

	//自列表，一个个的获取纹理缩略图，并处理
	int texturePos = 1;
	/**
	 * Renders the texture at texturePos, which starts at 1 so item 0 keeps its own icon, then
	 * advances it. texturePos is never reset, so the chain runs once per activity; it ends when
	 * the index reaches the list size.
	 */
	private void generateNextTextureThumb() {
		if (texturePos < textureInfos.size()) {
			Log.i(logTag , "texturePos: " + texturePos);
			final TextureInfo textureInfo = textureInfos.get(texturePos);
			texturePos++;

			// The effect is built here on the UI thread with the GL view's width over height as
			// aspect ratio; only the rendering moves to the background thread.
			final FilterEffect effect = FilterProcessorFactory.getInstance(this).createTextureEffect(textureInfo, this.glSurfaceView.getWidth() * 1.0f / this.glSurfaceView.getHeight());
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Each thumbnail blends the texture over a copy of the shared thumbnail source
					// with SCREEN blending and the current filterStrength.
					Bitmap originalImage = filterThumbSource.copy(Bitmap.Config.ARGB_8888, true);

					BlendFilterInfo blendFilterInfo = new BlendFilterInfo();
					blendFilterInfo.e = filterStrength;
					blendFilterInfo.d = effect.lutBitmap;
					blendFilterInfo.a = BlendFilterInfo.EnumBlendType.BLEND_TYPE_SCREEN;
					blendFilterInfo.b = effect.blendBitmap;

					Bitmap result = FilterRenderer.renderBlend(HKProEditAdjustActivity.this, originalImage, blendFilterInfo, 0);
					// The handler places the result on the UI thread and starts the next item,
					// keeping texture thumbnail renders strictly one at a time.
					Message msg = Message.obtain(textureThumbHandler, 0, result);
					textureThumbHandler.sendMessage(msg);
				}
			}).start();
		}
	}


	/**
	 * Receives decoded picked images. Only the first bitmap is used; null closes the screen with
	 * an error toast.
	 */
	private ImageProcessor.Listener textureCallback = new ImageProcessor.Listener() {
		@Override
		public void onProgress(int index) {

		}

		@Override
		public void onResult(ArrayList<Bitmap> list, int picId) {
			Bitmap bitmap = list.get(0);
			  if (bitmap == null) {
				dismissProgressDialog();
				Toast.makeText(getApplicationContext(), R.string.error_crop_image, Toast.LENGTH_SHORT).show();
				HKProEditAdjustActivity.this.finish();
				return ;
			  }

			// Same setup as the camera path without the orientation correction: originalBitmap is
			// kept for comparison and a mutable copy becomes the base.
			originalBitmap = bitmap;
			workingBitmap = 	originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

			if (originalBitmap != null) {
				dismissProgressDialog();
				layoutImageView();
			}
		}
	};



	/**
	 * Scales the image to fit the screen width less 16 dp and height less 184 dp, keeping its
	 * aspect ratio: width limits the fit unless the image is relatively taller than the area.
	 * Example: in a 1032 x 1368 area a 3000 x 4000 image has ratio 0.75 < 0.754, so the scale is
	 * 4000/1368 ≈ 2.92, giving 1026 x 1368.
	 */
	private Point computeDisplaySize() {
		float width = (float) getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(HKProEditAdjustActivity.this, 16f);
		float height = (float) getResources().getDisplayMetrics().heightPixels - DensityUtils.dpToPx(HKProEditAdjustActivity.this, 184f);
		float imageWidth = originalBitmap.getWidth();
		float imageHeight = originalBitmap.getHeight();
		float widthRatio = imageWidth / width;
		float xRatio = imageWidth / imageHeight;
		if (xRatio < (width / height)) {
			widthRatio = imageHeight / height;
		}

		float fTargetWidth = imageWidth / widthRatio;
		float fTargetHeight = imageHeight / widthRatio;

		return new Point((int) fTargetWidth, (int) fTargetHeight);
	}

	//应用调整值
	private void applyAdjustValue(int progressValue) {
		// Maps a 0–100 seek value to the GL parameter of the open tool and stores it. Nothing
		// happens before the GL view exists or while the filter tab is active.
		if (glSurfaceView != null && !filterMode) {
			// Stored before mapping, so the value is kept even for keys whose branch below sets
			// nothing on the GL view.
			adjustValues.put(currentAdjustKey, progressValue);
			//此处的 r 范围是 -0.5 ～ 0.5 之间
			float r = (progressValue - 50) / 100.0f;

			// exposure / 曝光
			if( currentAdjustKey == exposureKey ) {
				float exposure;
				if( progressValue > 50 ) {
					// [50 - 100] --> [1 - 1.5]
					exposure = 1 + ( progressValue - 50 ) / 50.0f * 0.5f;
				} else {
					// [0 - 50] --> [0.7 - 1]
					exposure = 0.7f + progressValue / 50.0f * 0.3f;
				}
				Log.e(logTag, "exposure:"+exposure);
			}

			// 白平衡
			if (currentAdjustKey == balanceKey) {
				float whiteind;
				// Two linear pieces meeting at 1 for progress 50. Example: 75 gives 1 + 25/50 ×
				// 0.5 = 1.25; 20 gives 0.7 + 0.4 × 0.3 = 0.82.
				if( progressValue > 50 ) {
					// [50 - 100] --> [1 - 1.5]
					whiteind = 1 + ( progressValue - 50 ) / 50.0f * 0.5f;
				} else {
					// [0 - 50] --> [0.7 - 1]
					whiteind = 0.7f + progressValue / 50.0f * 0.3f;
				}
				Log.e(logTag, "balance:" + whiteind);
				glSurfaceView.setWhiteblance(whiteind);
			}

			// 亮度
			if (currentAdjustKey == brightnessKey) {
				float gamma;
				// Higher progress lowers gamma: 0 gives 3, 50 gives 1, 100 gives 0.3; e.g. 25
				// gives 2 and 75 gives 1 − 0.5 × 0.7 = 0.65.
				if (progressValue < 50) {
					gamma = 3 - progressValue / 50.0f * 2.0f;
				} else {
					gamma = 1 - (progressValue - 50) / 50.f * 0.70f;
				}
				Log.e(logTag, "brightness:" + gamma);
				glSurfaceView.setGamma(gamma);
			}

			// 饱和度
			if (currentAdjustKey == saturationKey) {
				// 0–100 maps linearly to 0–2, so the midpoint 50 gives 1.
				float saturation = progressValue / 100.0f * 2.0f;
				Log.e(logTag, "saturation:" + saturation);
				glSurfaceView.setSaturation(saturation);
			}

			// 锐度
			if (currentAdjustKey == sharpnessKey) {
				// 0–100 maps linearly to −1…1, with 50 giving 0.
				float sharpness = -1.0f + progressValue / 100.0f * 2.0f;
				Log.e(logTag, "sharpeness:" + sharpness);
				glSurfaceView.setSharpness(sharpness);
			}

			// 对比度
			if (currentAdjustKey == contrastKey) {
				// constrain 的取值范围是大于 0 的，在此取 0.5-1.5
				float constrain = 0.5f + progressValue / 100.0f * 1.0f;
				Log.e(logTag, "constait:" + constrain);
				glSurfaceView.setContrast(constrain);
			}

			// 阴影
			if (currentAdjustKey == shadowKey) {
				// Shadow uses the raw fraction 0–1, matching its starting value of 0.
				float shadow = (float)progressValue / 100;
				Log.e(logTag, "Shadow:" + shadow);
				glSurfaceView.setShadow(shadow);
			}

			// 高亮
			if(currentAdjustKey == highlightKey) {
				// Highlight is inverted: progress 0 sends 1 and 100 sends 0, e.g. 30 sends 0.7.
				float highlight = (float)(100 -progressValue) / 100;
				Log.e(logTag, "Highlight:" + highlight);
				glSurfaceView.setHighlight(highlight);
			}

			// 色温
			if (currentAdjustKey == colorTempKey) {
				float temp;
				// Two linear pieces meeting at 6600 for progress 50. Example: 75 gives 6600 + 0.5
				// × 33400 = 23300; 25 gives 1000 + 0.5 × 5600 = 3800.
				if( progressValue > 50 ) {
					// [50 - 100] --> [6600 - 40000]
					temp = 6600.0f + ( progressValue - 50 ) / 50.0f * (40000 - 6600);
				} else {
					// [0 - 50] --> [1000 - 6600]
					temp = 1000.0f + progressValue / 50.0f * ( 6600 - 1000);
				}
				Log.e(logTag, "Colortemprature:" + temp);
				glSurfaceView.setColortemprature(temp);
			}

			// 边角
			if (currentAdjustKey == cornerKey) {
			}

		}
	}

	/**
	 * Returns a new bitmap rotated by angle; a 90° turn swaps width and height, and the caller
	 * hands it to the GL view as its new source image.
	 */
	private Bitmap rotateBitmap(Bitmap source, float angle)
	{
		Matrix matrix = new Matrix();
		int height = source.getHeight();
		int width = source.getWidth();

		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
	}

	/**
	 * Mirrors by scaling one axis by −1: mode 0 mirrors left to right, mode 1 top to bottom.
	 * Bitmap.createBitmap places the transformed bounds back at the origin, so no translation is
	 * needed. Any other mode returns null, which the caller ignores.
	 */
	private Bitmap flipBitmap(Bitmap source, int mode) {
		// 3x3 矩阵:
		// [ a b tx ]
		// [ c d ty ]
		// [ 0 0 1  ]  最后一行始终为 0 0 1
		float[] values = null;
		switch (mode) {
			case 0:
				values = new float[] { -1.0f, 0.0f, 0.0f, // x 镜面翻转
						0.0f, 1.0f, 0.0f,
						0.0f, 0.0f, 1.0f };
				break;
			case 1:
				values = new float[] { 1.0f, 0.0f, 0.0f,  // y 镜面翻转
						0.0f, -1.0f, 0.0f,
						0.0f, 0.0f, 1.0f };
				break;
		}
		if (values != null) {
			Matrix matrix = new Matrix();
			matrix.setValues(values);
			return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		}
		return null;
	}

	/**
	 * Shows the processing dialog unless one already exists, so overlapping callers share a single
	 * dialog; cancelling it just dismisses it while any render keeps running.
	 */
	private synchronized void showProgressDialog() {
		String msg = InstaCameraApplication.appContext.getResources().getString(R.string.processing_tip);
		if (processingDialog == null) {
			processingDialog = ProgressDialogHelper.show(HKProEditAdjustActivity.this, msg, true, false,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dismissProgressDialog();
						}
					}, false);
		}
	}

	/**
	 * With no dialog this does nothing; clearing the field lets the next show create a new dialog.
	 */
	private synchronized void dismissProgressDialog() {
		if (processingDialog != null) {
			processingDialog.dismiss();
			processingDialog = null;
		}
	}

// ---  活动生命周期   -------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the options from the intent, finds and wires all views, fills in the date
		// watermark, and starts loading the image last.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_proedit_adjust_hk);
		// 接收 intent
		String selectedImageUri = null;
		boolean fromCamera = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras fall back to orientation 6, strengths of 0.7, texture 10000 and the
			// watermark on.
			imageOrientation = intent.getIntExtra("ori", orientationCw90);
			// The original filter and 0.7 match the values that save and confirm reset to.
			filterId = intent.getIntExtra(selectedFilterIdKey, FilterInfoManager.ORIGINAL_ID);
			filterStrength = intent.getFloatExtra(selectedFilterLevelKey, 0.7f);
			textureStrength = intent.getFloatExtra(selectedTextureLevelKey, 0.7f);
			// This id is compared against texture ids in buildTextureItems; if none matches, no
			// texture is preselected.
			textureId = intent.getIntExtra(selectedBlendIdKey, 10000);
			useDateWatermark = intent.getBooleanExtra(useDateWatermarkKey, true);
			fromCamera = intent.getBooleanExtra(fromCameraKey, false);
			selectedImageUri = intent.getStringExtra(selectedImageUriKey);
		}

		// init resources
		balanceButton = (AdjustButtomItemView) findViewById(R.id.btn_balance);
		brightnessButton = (AdjustButtomItemView) findViewById(R.id.btn_brightness);
		sharpenButton = (AdjustButtomItemView) findViewById(R.id.btn_sharpen);
		saturationButton = (AdjustButtomItemView) findViewById(R.id.btn_saturation);
		contrastButton = (AdjustButtomItemView) findViewById(R.id.btn_comtrait);
		highlightButton = (AdjustButtomItemView) findViewById(R.id.btn_hightlight);
		colorTempButton = (AdjustButtomItemView) findViewById(R.id.btn_colotemp);
		shadowButton = (AdjustButtomItemView) findViewById(R.id.btn_shadow);


		adjustSeekBar = (SeekBar) findViewById(R.id.adjust_seekbar);
		filterSeekBar = (SeekBar) findViewById(R.id.filter_seekbar);
		textureSeekBar = (SeekBar) findViewById(R.id.texture_seekbar);
		adjustSeekPanel = (FrameLayout) findViewById(R.id.ly_seek_adjust);
		filterSeekPanel = (FrameLayout) findViewById(R.id.ly_seek_filter);
		textureSeekPanel = (FrameLayout) findViewById(R.id.ly_seek_texture);
		rotatePanel = (LinearLayout) findViewById(R.id.ly_rotate);


		prevButton = (FrameLayout) findViewById(R.id.btn_pre);
		saveButton = (FrameLayout) findViewById(R.id.btn_save);
		closeButton = (FrameLayout) findViewById(R.id.btn_close);
		completeButton = (FrameLayout) findViewById(R.id.btn_complet);


		rotateRightButton = (FrameLayout) findViewById(R.id.btn_rotate_right);
		flipHorizontalButton = (FrameLayout) findViewById(R.id.btn_flip_h);
		flipVerticalButton = (FrameLayout) findViewById(R.id.btn_flip_v);

		filterDoneButton = (FrameLayout) findViewById(R.id.btn_filter_done);
		filterDoneIcon = (ImageView) findViewById(R.id.iv_filter_done);

		progressText = (TextView) findViewById(R.id.txt_progress);
		filterProgressText = (TextView) findViewById(R.id.txt_filter_progress);
        textureProgressText = (TextView) findViewById(R.id.txt_texture_progress);

		fbShareButton = (ImageButton) findViewById(R.id.btn_share_fb);
		instagramShareButton = (ImageButton) findViewById(R.id.btn_share_instagram);
		lineShareButton = (ImageButton) findViewById(R.id.btn_share_line);
		twitterShareButton = (ImageButton) findViewById(R.id.btn_share_twitter);
		fbMessageShareButton = (ImageButton) findViewById(R.id.btn_share_fb_message);
		weiboShareButton = (ImageButton) findViewById(R.id.btn_share_weibo);
		shareScrollView = (ShareScrollView) findViewById(R.id.share_scroll_view);
		shareScrollView.setCallback(this);

		adjustFunctionText = (TextView) findViewById(R.id.tv_adjust_fun);
		shareLayout = (FrameLayout) findViewById(R.id.layout_share); //分享层
		shareContainer = (FrameLayout) findViewById(R.id.bottom_share_container);
		closeShareButton = (FrameLayout) findViewById(R.id.btn_close_share);
		shareTipsLayout = (FrameLayout) findViewById(R.id.ly_share_tips);
		glContainer = (FrameLayout) findViewById(R.id.gl_container);

		// 设置顶部按钮监听
		bindListeners();

		// Runs after the seek bars and progress label were found above, since it configures them.
		initAdjustButtons();

		// 底部按钮
		filterTabButton = (ImageButton) findViewById(R.id.btn_filter);
		adjustTabButton = (ImageButton) findViewById(R.id.btn_adjust);
		// 纹理列表
		textureScrollView = (HorizontalScrollView)findViewById(R.id.texture_scroll_view);
		textureTabButton = (ImageButton) findViewById(R.id.btn_texture);
		initTextureStrip();

		// 给底部按钮加上监听
		textureTabButton.setOnClickListener(tabClickListener);
		filterTabButton.setOnClickListener(tabClickListener);
		adjustTabButton.setOnClickListener(tabClickListener);
		filterTabButton.setSelected(true);

		// 两种面板
		adjustPanel = (FrameLayout) findViewById(R.id.ly_adjust);
		filterPanel = (FrameLayout) findViewById(R.id.ly_filter);

		// 纹理面板
		texturePanel = (FrameLayout) findViewById(R.id.fl_texture);

		// The filter list is used only after an image loads, which starts at the end of this
		// method.
		filterListView = (TFilterListScrollView) findViewById(R.id.filter_list_view); //滤镜

		dateContainer = (FrameLayout) findViewById(R.id.date_container);
		closeDateButton = (LinearLayout) findViewById(R.id.ll_close_date);
		noDateLayout = (LinearLayout) findViewById(R.id.ll_no_date);
		dateDetailLayout = (LinearLayout) findViewById(R.id.ll_date_detail);

		findViewById(R.id.ll_no_date_point).setOnClickListener(tabClickListener);
		findViewById(R.id.ll_date_detail_point).setOnClickListener(tabClickListener);

		noDateLayout.setOnClickListener(tabClickListener);
		dateDetailLayout.setOnClickListener(tabClickListener);

		noDateIcon = (ImageView) findViewById(R.id.iv_no_date_point);
		dateDetailIcon = (ImageView) findViewById(R.id.iv_date_detail_point);
        dateBoundIcon = (ImageView) findViewById(R.id.iv_watermark_bound);

        noWatermarkIcon = (ImageView) findViewById(R.id.iv_no_watermark);
        watermarkText = (TextView) findViewById(R.id.tv_water_mark);

		watermarkContainer = (FrameLayout) findViewById(R.id.fl_watermark_container);
		watermarkContainer.setOnClickListener(tabClickListener);
		yearText = (TextView) findViewById(R.id.tv_year);
		monthText = (TextView) findViewById(R.id.tv_month);
		dayText = (TextView) findViewById(R.id.tv_day);

		// 数字字体
		Typeface numberFont = Typeface.createFromAsset(getAssets(), "fonts/UnidreamLED.ttf");
		dayText.setTypeface(numberFont);
		monthText.setTypeface(numberFont);
		yearText.setTypeface(numberFont);
        watermarkText.setTypeface(numberFont);
		closeDateButton.setOnClickListener(tabClickListener);

		// The watermark text is a two-digit year, month and day separated by three spaces; the
		// panel labels below show the four-digit year and zero-padded month and day.
		SimpleDateFormat df = new SimpleDateFormat("yy   MM   dd");
		String date = df.format(new Date());

		Calendar c = Calendar.getInstance();
        watermarkText.setText(date);
		String year = String.valueOf(c.get(Calendar.YEAR));
		// Calendar months start at 0, hence +1, e.g. March is 2 and shows as 3, then padded to
		// "03" below.
		String month = String.valueOf(c.get(Calendar.MONTH) % 12 + 1);
		String day = String.valueOf(c.get(Calendar.DATE));
		Log.i(logTag,"onCreate: " + year + month + day);
		yearText.setText(year);
		if (month.length() <= 1) {
			month = "0" + month;
		}
		monthText.setText(month);
		if (day.length() <= 1) {
			day = "0" + day;
		}
		dayText.setText(day);

		// 加载图片数据
		if (fromCamera) {
			// Camera input takes priority over a URI; with neither, no image loads and the editor
			// stays empty.
			loadSourceImage();
		} else if (selectedImageUri != null) {
			ArrayList<Uri> list = new ArrayList<Uri>();
			list.add(Uri.parse(selectedImageUri));
			loadPickedImages(list);
		}

	}



	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the in-memory capture that loadSourceImage read, and drops any dialog still
		// open.
		ImageSaver.getInstance().clear();

		// free resources
		dismissProgressDialog();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// The GL view exists only after an image has loaded, so both lifecycle hooks check for
		// null.
		if (glSurfaceView != null) {
			glSurfaceView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.onPageView();
		if (glSurfaceView != null) {
			glSurfaceView.onResume();
		}
	}


	// OperateDelegate 接口实现
	@Override
	public void onImageReady(final Bitmap bmp) {
		// Callers may deliver this from another thread, so all work is moved onto the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Ignores empty or recycled results and the untouched originalBitmap instance
				// itself.
				if (bmp == null || bmp.isRecycled() || bmp == originalBitmap) {
					return;
				}

				// Save path: consume the flag, build a watermarked copy, write the chosen bitmap
				// to a file, scan it on a background thread, then open the share layer.
				if (saveRequested) {
					saveRequested = false;
					Bitmap watermarkBitmap = ImageSizeHelper.viewToBitmap(watermarkText);
					shareBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
					Bitmap textBitmap = ImageSizeHelper.addWatermark(HKProEditAdjustActivity.this, shareBitmap, watermarkBitmap);
					showProgressDialog();

					// The watermarked bitmap is written only when useDateWatermark is set;
					// otherwise the plain GL output is saved.
					Bitmap bitmap = useDateWatermark ? textBitmap : bmp;
					final File file = GallerySaver.saveToFile(bitmap);
					// A failed write leaves shareUri as it was, shows a toast and does not open
					// the share layer.
					if (file == null) {
						dismissProgressDialog();
						Toast.makeText(HKProEditAdjustActivity.this, R.string.photo_share_save_fail, Toast.LENGTH_SHORT).show();
					} else {
						Log.i("share_bug"," BuildConfig.APPLICATION_ID.fileProvider com.miridor.analogretro.fileProvider");
						// shareUri is the FileProvider content URI of the saved file, read later
						// by the Messenger share.
						shareUri = FileProvider.getUriForFile(HKProEditAdjustActivity.this, "com.miridor.analogretro.fileProvider", file);
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Media scanning runs off the UI thread; the dialog is dismissed
								// and the share layer opened only after it returns.
								GallerySaver.scanFile(file.getAbsolutePath(), HKProEditAdjustActivity.this);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissProgressDialog();
										Log.v("PhotoEdit", " ----- save image succeed.");

										toggleShareLayout(true);
									}
								});
							}
						}).start();
					}
				} else {//非保存操作
					// Commit path from the complete button: the GL output becomes both base and
					// result, and the filter thumbnails are marked stale for the next visit to the
					// filter tab.
					filterInitialized = false;
					workingBitmap = bmp;
					resultBitmap = bmp;
					glSurfaceView.updateOriImage(bmp);
                    // Reapplies lastAdjustValue for the current tool after the new image is
                    // loaded, then logs that tool.
                    applyAdjustValue(lastAdjustValue);
					trackAdjustValue(currentAdjustKey);

				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back closes the topmost layer first: the share layer, then the tool panel, otherwise the
		// screen.
		dismissProgressDialog();

		if(shareLayout.getVisibility() == View.VISIBLE) {
			toggleShareLayout(false);
		} else if (adjustSeekPanel.getVisibility() == View.VISIBLE) {
			toggleAdjustSeekPanel(false);
		} else {
			finish();
		}
	}

	/**
	 * Shows the value as a signed offset from 50, e.g. 70 as "20" and 30 as "-20"; shadow and
	 * highlight show the raw value. The label is moved along with the thumb.
	 */
	private void updateAdjustLabel(int progress) {
		String value =  "";

		// 以 50 为 0 点，使用+-显示
		if (progress > 50) {
			value = String.valueOf(progress - 50);
		} else if (progress < 50) {
			value = "-" + String.valueOf(50 - progress);
		} else if (progress == 50) {
			value = "0";
		}

		// 阴影、高光使用实际数值显示
		if(currentAdjustKey == highlightKey || currentAdjustKey == shadowKey) {
			value = String.valueOf(progress);
		}

		progressText.setText(value);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressText.getLayoutParams();
		// Left margin is 18 dp plus the value's share of the filter seek bar width less 3 dp; at
		// 50 that is 18 dp plus half of (width − 3 dp).
		params.leftMargin = DensityUtils.dpToPx(HKProEditAdjustActivity.this, 18f) + (int) ((filterSeekBar.getWidth() - DensityUtils.dpToPx(HKProEditAdjustActivity.this, 3f)) * (float)progress / 100.f);
		progressText.requestLayout();
		Log.d("PhotoEdit","adjust bar width:" + adjustSeekBar.getWidth());
	}

	/**
	 * Same scheme for the filter label: 16 dp plus the value's share of the bar width less 33 dp.
	 */
	private void updateFilterLabel(int progress) {
		filterProgressText.setText(String.valueOf(progress));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) filterProgressText.getLayoutParams();
		params.leftMargin = DensityUtils.dpToPx(HKProEditAdjustActivity.this, 16f) + (int) ((filterSeekBar.getWidth() - DensityUtils.dpToPx(HKProEditAdjustActivity.this, 33f)) * (float)progress / 100.f);
		filterProgressText.requestLayout();
	}

	//更新纹理标签
	private void updateTextureLabel(int progress) {
		textureProgressText.setText(String.valueOf(progress));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textureProgressText.getLayoutParams();
		// Texture label offset: 51 dp plus the value's share of the texture bar width less 33 dp.
		params.leftMargin = DensityUtils.dpToPx(HKProEditAdjustActivity.this, 51f) + (int) ((textureSeekBar.getWidth() - DensityUtils.dpToPx(HKProEditAdjustActivity.this, 33f)) * (float)progress / 100.f);
		textureProgressText.requestLayout();
	}

	/**
	 * Moves the label during a drag and re-renders only on release, with strength set to progress
	 * / 100.
	 */
	private SeekBar.OnSeekBarChangeListener filterSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
			updateFilterLabel(i);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			filterProgressText.setVisibility(View.VISIBLE);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = seekBar.getProgress();
			filterStrength = progress / 100.0f;

			applyFilter();
			filterProgressText.setVisibility(View.INVISIBLE);
		}
	};


	/**
	 * Unlike the filter bar, adjustments apply on every progress change, including programmatic
	 * setProgress calls.
	 */
	private SeekBar.OnSeekBarChangeListener adjustSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			progressText.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			progressText.setVisibility(View.VISIBLE);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The label is updated before the GL parameter so both follow the same value.
			updateAdjustLabel(progress);
			applyAdjustValue(progress);
		}
	};

	// ----------- 滤镜列表及生成相关 --------------- //
	int filterThumbPos = 1;
	/**
	 * Receives each finished filter thumbnail. The weak reference lets a destroyed activity be
	 * collected while messages are pending; a null bitmap ends the chain without posting.
	 */
	static class FilterThumbHandler extends Handler {
		private WeakReference<HKProEditAdjustActivity> activityRef;

		public FilterThumbHandler(HKProEditAdjustActivity activity) {
			this.activityRef = new WeakReference<HKProEditAdjustActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final HKProEditAdjustActivity activity = activityRef.get();
			if (activity == null || msg == null) {
				return;
			}

			final Bitmap bitmap = (Bitmap)msg.obj;
			if (bitmap != null) {
				// Placing and the next request are posted through glContainer so they run on the
				// UI thread in order: addFilterThumb advances the slot index before the next
				// render reads it.
				activity.glContainer.post(new Runnable() {
					@Override
					public void run() {
						activity.addFilterThumb(bitmap);
						activity.generateNextFilterThumb();
					}
				});
			}
		}
	}
	/**
	 * Created with the activity on the main thread, so this handler runs on the main looper.
	 */
	FilterThumbHandler filterThumbHandler = new FilterThumbHandler(this);

	// 当前滤镜的 LUT 图
	Bitmap lutBitmap = null;
	// 当前纹理图
	Bitmap textureBlendBitmap = null;

	/**
	 * Renders the thumbnail for slot filterThumbPos on a background thread; the handler places it
	 * and calls this again. Once every slot is filled it dismisses the progress dialog and the
	 * chain ends.
	 */
	private void generateNextFilterThumb() {
		if (filterThumbPos >= filterInfos.size()) {
			dismissProgressDialog();
			return;
		}

		final FilterInfo filterInfo = filterInfos.get(filterThumbPos);

		// Without a source image there is nothing to render, so the chain stops here.
		if (filterThumbSource == null) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap originalImage = filterThumbSource.copy(Bitmap.Config.ARGB_8888, true);
				FilterEffect effect = FilterProcessorFactory.getInstance(HKProEditAdjustActivity.this).createFilterEffect(filterInfo);
				// Thumbnails use filterStrength as it is when each one renders.
				Bitmap result = FilterRenderer.renderFilter(HKProEditAdjustActivity.this, originalImage, effect, filterStrength);
				Message msg = Message.obtain(filterThumbHandler, 0, result);
				filterThumbHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Restarts the thumbnail chain from slot 1 on a fresh 40 dp copy of workingBitmap, after
	 * showing that plain copy in slot 0.
	 */
	private void resetFilters() {
        // 第一个item必须为原始数据
		filterThumbPos = 1;

		filterThumbSource = BitmapDecoder.scale(workingBitmap, DensityUtils.dpToPx(HKProEditAdjustActivity.this, 40), DensityUtils.dpToPx(HKProEditAdjustActivity.this, 40));
		filterListView.placeFilterItem(filterThumbSource, 0);
		generateNextFilterThumb();
	}

	// 将生成的滤镜缩略图放到列表
	void addFilterThumb(Bitmap bitmap) {
		// Post-increment: places the bitmap at the current slot, then advances so the next render
		// targets the next filter.
		filterListView.placeFilterItem(bitmap, filterThumbPos++);
	}

	// TFilterListScrollView.Callback 实现
	@Override
	public void onFilterSelected(final int pos, final String filterName) {
		// Tapping a new filter decodes its LUT asset (none for "OR") and renders it; tapping the
		// current one toggles the strength panel, which "OR" never shows. Any failure, such as a
		// missing asset, is printed and ignored.
		Log.v("PhotoEdit", " ------ filterSelected:" + filterName);

		logFilterClick(filterName);

		try {
			FilterInfo filterInfo =filterInfos.get(pos);

			if (filterName.equalsIgnoreCase("OR")) {
				lutBitmap = null;
			} else {

				try (InputStream lutStream = getResources().getAssets().open(filterInfo.lutPath)) {
					lutBitmap = BitmapFactory.decodeStream(lutStream);
				}

			}

			// Same filter tapped again: no re-render, only the strength panel toggles.
			if (filterId == filterInfo.id) {
				if (filterSeekPanel.getVisibility() != View.VISIBLE && !filterName.equalsIgnoreCase("OR")) {
					// show seek panel
					filterSeekPanel.setVisibility(View.VISIBLE);
				} else {
					filterSeekPanel.setVisibility(View.INVISIBLE);

				}
			} else {
				filterId = filterInfo.id;
				selectedFilterIndex = pos;
				applyFilter();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// ----------- END 滤镜列表及生成相关 --------------- //

	private void trackAdjustKey(String key) {
		AnalyticsLogger.logAdjustSelected(key);
	}
	private void trackAdjustValue(String key) {
		AnalyticsLogger.logAdjustApplied(key);
	}

// -----------FLURRY 统计 ---------- //
	private void logFilterClick(String filterName) {
		// Sends the tapped filter's name to Flurry and Answers; failures are swallowed.
		try {
			HashMap<String, String> filterParams = new HashMap<String, String>();
			filterParams.put("Filter", filterName);
			String logEventName = "Filter_Click";
			FlurryAgent.logEvent(logEventName, filterParams);
			Log.v(logTag, logEventName + filterName);
			Answers.getInstance().logCustom(new CustomEvent(logEventName).putCustomAttribute("Filter", filterName));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void logFilterSelected() {
		try {
			// Logs the confirmed filter for any index in range, including the original at 0.
			if (selectedFilterIndex >= 0 && selectedFilterIndex < filterInfos.size()) {
				String filterName = filterInfos.get(selectedFilterIndex).name;

				HashMap<String, String> filterParams = new HashMap<String, String>();
				filterParams.put("Filter", filterName);
				String logEventName = "Filter_Selected";
				FlurryAgent.logEvent(logEventName, filterParams);
				Log.v(logTag, logEventName + filterName);
				Answers.getInstance().logCustom(new CustomEvent(logEventName).putCustomAttribute("Filter", filterName));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void logFilterSaved() {
		try {
			// Logs only a non-original filter: index 0, the original slot, is skipped.
			if(selectedFilterIndex > 0 && selectedFilterIndex < filterInfos.size()) {
				String filterName = filterInfos.get(selectedFilterIndex).name;

				HashMap<String, String> filterParams = new HashMap<String, String>();
				filterParams.put("Filter", filterName);
				String logEventName = "Filter_Saved";
				FlurryAgent.logEvent(logEventName, filterParams);
				Log.v(logTag, logEventName + filterName);
				Answers.getInstance().logCustom(new CustomEvent(logEventName).putCustomAttribute("Filter", filterName));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
// --------------------//
	// TextureItem Listener Impl
	@Override
	public void onTextureSelected(final TextureInfo textureInfo) {
		// select highlights
		for (TextureItemView view: textureItemViews) {
			// Item views other than the tapped texture lose their highlight; identity comparison
			// is used, so only the same info object counts as the tapped one.
			if (view.getInfo() != textureInfo) {
				view.showMask(false);
			}
		}

		// toggle
		if (textureId == textureInfo.getId()) {
			// Same texture again: toggle its strength panel, which is never shown for "OR".
			if (textureSeekPanel.getVisibility() != View.VISIBLE && !textureInfo.getName().equalsIgnoreCase("OR")) {
				textureSeekPanel.setVisibility(View.VISIBLE);
			} else {
                textureSeekPanel.setVisibility(View.INVISIBLE);
			}
		} else {
			// The asset is chosen for the image's width-to-height ratio; a read failure leaves the
			// previous textureBlendBitmap in place.
			if (!textureInfo.getName().equalsIgnoreCase("OR") && textureInfo != null) {
				try (InputStream textureStream = getResources().getAssets().open(textureInfo.getTexturePath(originalBitmap.getWidth() * 1.0f / originalBitmap.getHeight()))) {
					textureBlendBitmap = BitmapFactory.decodeStream(textureStream);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				textureBlendBitmap = null;
			}

			// 对滤镜重绘
			if (textureBlendBitmap != null) {
				// With a texture, its effect is rendered with runFilterWithTexture, which fills
				// any missing LUT from the current filter; without one, applyFilter renders the
				// filter alone.
				FilterEffect effect = FilterProcessorFactory.getInstance(this).createTextureEffect(textureInfo, this.glSurfaceView.getWidth() * 1.0f / this.glSurfaceView.getHeight());
				runFilterWithTexture(effect, textureInfo.getName());
			} else {
				applyFilter();
			}

			// textureId changes only after the render starts; the render thread does not read it.
			textureId = textureInfo.getId();
		}
	}



	/**
	 * Blends the current texture and filter over a copy of workingBitmap on a background thread,
	 * using filterStrength and textureStrength. An original effect with no texture just shows the
	 * base.
	 */
	private void runFilterWithTexture(final FilterEffect effect, String filterName) {// 使用effect绘制
		if (effect == null) {
			return;
		}

		try {
			if (effect.isOriginal && textureBlendBitmap == null) {
				Log.i(logTag, "原始滤镜/纹理: " );
				glSurfaceView.updateOriImage(workingBitmap);

			} else {
				showProgressDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Bitmap bitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
							// Gaps are filled from the current selections: the selected texture
							// bitmap replaces a missing blend bitmap and lutBitmap a missing LUT,
							// so changing the filter keeps the texture and changing the texture
							// keeps the filter.
							BlendFilterInfo blendFilterInfo = new BlendFilterInfo();
							blendFilterInfo.e = filterStrength;
							blendFilterInfo.d = effect.lutBitmap;
							blendFilterInfo.a = BlendFilterInfo.EnumBlendType.BLEND_TYPE_SCREEN;
							blendFilterInfo.b = effect.blendBitmap;

							// 没有纹理图时使用当前选中的纹理
							if(blendFilterInfo.b == null){
								blendFilterInfo.b  = textureBlendBitmap;
							}
							// 没有 LUT 时使用当前滤镜的 lutBitmap
                            if (blendFilterInfo.d == null) {
                                blendFilterInfo.d  = lutBitmap;
                            }

                            blendFilterInfo.c = textureStrength;
							resultBitmap = FilterRenderer.renderBlend(getApplicationContext(), bitmap, blendFilterInfo, 0);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									glSurfaceView.updateOriImage(resultBitmap);
								}
							});
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							// Runs whether rendering succeeded or threw, so the dialog does not
							// stay up after a failed render.
							dismissProgressDialog();
						}
					}
				}).start();
			}
		} catch (Throwable t) {
			Log.i(logTag, "error: " + t.toString());
		}
	}

	// ----------- 纹理列表及生成相关 --------------- //
	static class TextureThumbHandler extends Handler {
		private WeakReference<HKProEditAdjustActivity> activityRef;

		public TextureThumbHandler(HKProEditAdjustActivity activity) {
			this.activityRef = new WeakReference<HKProEditAdjustActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final HKProEditAdjustActivity activity = activityRef.get();
			if (activity == null|| msg == null) {
				return;
			}

			final Bitmap bitmap = (Bitmap)msg.obj;
			// Texture counterpart of FilterThumbHandler: on the UI thread it sets the icon for the
			// next slot and requests the next texture; a null result ends the chain.
			if (bitmap != null) {
				activity.glContainer.post(new Runnable() {
					@Override
					public void run() {
						activity.setTextureIcon(bitmap);
						activity.generateNextTextureThumb();
					}
				});
			}
		}
	}

	private void setTextureIcon(Bitmap bitmap) {
		// Slot 0 keeps its own icon; results fill slots 1 onward in the order
		// generateNextTextureThumb requested them.
		if (textureThumbIndex < textureItemViews.size()) {

			TextureItemView itemView = textureItemViews.get(textureThumbIndex);
			itemView.setItemIcon(bitmap);
			itemView.postInvalidate();
			textureThumbIndex++;
		}
	}

	/**
	 * Next texture item to receive an icon; it moves in step with texturePos, both starting at 1.
	 */
	int textureThumbIndex = 1;
	TextureThumbHandler textureThumbHandler = new TextureThumbHandler(this);
	// ----------- END 纹理列表及生成相关  ------------ //
	private AlertDialog fiveStarDialog = null;


	// ------------ 相应的分享处理 ------------ //
	@Override
	public void onShareAction(String action, Object params) {
		// Dispatches share-strip actions by name, ignoring case; unknown actions and missing
		// images are ignored. Messenger uses the file URI, the rest the saved bitmap.
		if (action != null) {
			if (action.equalsIgnoreCase("SHARE_FB")) {
				if (shareBitmap != null){
					shareToFacebook(shareBitmap);
				}
			} else if (action.equalsIgnoreCase("SHARE_FB_MESSAGE")) {
				if (shareUri != null) {
					shareToMessenger(shareUri);
				}
			} else if (action.equalsIgnoreCase("SHARE_QQ")) {
				if (shareBitmap != null){
					shareToQq(shareBitmap);
				}
			} else if (action.equalsIgnoreCase("SHARE_WECHAT")) {
				if (shareBitmap != null){
					shareToWechat(shareBitmap);
				}
			} else if (action.equalsIgnoreCase("SHARE_TIMELINE")) {
				if (shareBitmap != null){
					shareToMoments(shareBitmap);
				}
			} else if (action.equalsIgnoreCase("SHARE_SINA")) {
				if (shareBitmap != null){
					shareToWeibo(shareBitmap);
				}
			} else if (action.equalsIgnoreCase("SHARE_TWITTER")) {
				if (shareBitmap != null){
					shareToTwitter(shareBitmap);
				}
			} else if (action.equalsIgnoreCase("SHARE_TUMBLR")) {
				if (shareBitmap != null){
					shareToTumblr(shareBitmap);
				}
			} else if(action.equalsIgnoreCase("SHARE_TALK")) {
				if (shareBitmap != null){
					shareToKakaoTalk(shareBitmap);
				}
			} else if(action.equalsIgnoreCase("SHARE_LINE")) {
				if (shareBitmap != null){
					shareToLine(shareBitmap);
				}
			} else if(action.equalsIgnoreCase("SHARE_INSTAGRAM")) {
				if (shareBitmap != null) {
					shareToInstagram(shareBitmap);
				}
			}
		}
	}

	/**
	 * Each share helper like this one shows the processing dialog, logs the event and dismisses
	 * the dialog in ShareHelper's callback whatever the result.
	 */
	private void shareToLine(Bitmap bitmap) {
		showProgressDialog();
		logEvent("PhotoSharebyLine");
		ShareHelper.shareLine(this, bitmap, "sync_line", null, new ShareHelper.Callback() {
			@Override
			public void onShareResult(boolean success, boolean cancelled) {
				dismissProgressDialog();
			}
		});
	}

	private void shareToTwitter(Bitmap bitmap) {
		showProgressDialog();
		logEvent("PhotoSharebytwitter");
		String content = getResources().getString(R.string.app_name);
		ShareHelper.shareTwitter(this, bitmap, "sync_twitter", null, content, new ShareHelper.Callback() {
			@Override
			public void onShareResult(boolean success, boolean cancelled) {
				dismissProgressDialog();
			}
		});
	}

	private void shareToWeibo(Bitmap bitmap) {
		showProgressDialog();
		logEvent("PhotoSharebySinaweibo");
		String content = getResources().getString(R.string.app_name);
		ShareHelper.shareWeibo(this, bitmap, "sync_sina", null, content, new ShareHelper.Callback() {
			@Override
			public void onShareResult(boolean success, boolean cancelled) {
				dismissProgressDialog();
			}
		});
	}

	private void shareToQq(Bitmap bitmap) {
		showProgressDialog();
		logEvent("PhotoSharebyQQ");
		ShareHelper.shareQq(this, bitmap, "sync_qq", null, new ShareHelper.Callback() {
			@Override
			public void onShareResult(boolean success, boolean cancelled) {
				dismissProgressDialog();
			}
		});
	}

	private void shareToMoments(Bitmap bitmap) {
		showProgressDialog();
		logEvent("PhotoSharebyMonent");
		ShareHelper.shareMoments(this, bitmap, "sync_moment", null, new ShareHelper.Callback() {
			@Override
			public void onShareResult(boolean success, boolean cancelled) {
				dismissProgressDialog();
			}
		});
	}

	private void shareToWechat(Bitmap bitmap) {
		showProgressDialog();
		logEvent("PhotoSharebyWechat");
		ShareHelper.shareWechat(this, bitmap, "sync_wechat", null, new ShareHelper.Callback() {
			@Override
			public void onShareResult(boolean success, boolean cancelled) {
				dismissProgressDialog();
			}
		});
	}

	private void shareToInstagram(Bitmap bitmap) {
		showProgressDialog();
		String content = getResources().getString(R.string.app_name);
		logEvent("PhotoSharebyInstagram");
		ShareHelper.shareInstagram(this, bitmap, "sync_instagram", content, content, new ShareHelper.Callback() {
			@Override
			public void onShareResult(boolean success, boolean cancelled) {
				dismissProgressDialog();
			}
		});
	}

	private void shareToFacebook(Bitmap bitmap) {
		showProgressDialog();
		String content = getResources().getString(R.string.app_name);
		logEvent("PhotoSharebyFacebook");
		ShareHelper.shareFacebook(this, bitmap, "sync_facebook", null, content, new ShareHelper.Callback() {
			@Override
			public void onShareResult(boolean success, boolean cancelled) {
				dismissProgressDialog();
			}
		});

	}

	/**
	 * Messenger shares the saved file by URI as image/jpeg and shows no progress dialog; the event
	 * is logged even without a URI.
	 */
	private void shareToMessenger(Uri uri) {
		if (uri != null) {
			ShareToMessengerParams shareToMessengerParams =
					ShareToMessengerParams.newBuilder(uri, "image/jpeg").build();
			MessengerUtils.shareToMessenger(this, 30013, shareToMessengerParams);
		}
		logEvent("PhotoSharebyFacebookMessage");
	}


	private void shareToTumblr(Bitmap bitmap) {
		showProgressDialog();
		String content = getResources().getString(R.string.app_name);
		logEvent("PhotoSharebyTumblr");
		ShareHelper.shareTumblr(this, bitmap, "sync_tumblr", content, content, new ShareHelper.Callback() {
			@Override
			public void onShareResult(boolean success, boolean cancelled) {
				dismissProgressDialog();
			}
		});

	}

	private void shareToKakaoTalk(Bitmap bitmap) {
		showProgressDialog();
		String content = getResources().getString(R.string.app_name);
		logEvent("PhotoSharebyKakaoTalk");
		ShareHelper.shareKakaoTalk(this, bitmap, "sync_kakaotalk", content, new ShareHelper.Callback() {
			@Override
			public void onShareResult(boolean success, boolean cancelled) {
				dismissProgressDialog();
			}
		});
	}

	// ----------- FLURRY ----------//
	private void logEvent(String event) {
		// Analytics failures are swallowed so they cannot interrupt the action that logged them.
		try {
			FlurryAgent.logEvent(event);
			Answers.getInstance().logCustom(new CustomEvent(event));
		} catch (Exception e) {

		}
	}

// 五星评价
	private void showFiveStarDialog() {
		// Shows the rating prompt only when the user has not rated, the default locale's language
		// is not "zh", at least 3 photos were saved, and it was never shown or last shown more
		// than a week ago.
		int savePhotoTimes = PreferenceStore.getInt("SavePhotoTimes", 0);
		boolean hasRate = PreferenceStore.getBoolean("hasRateInSaveShareView1", false);
		boolean zh = Locale.getDefault().getLanguage().compareTo("zh") == 0;
		if(hasRate || zh) {
			return;
		}

		// 两次弹出间隔时长: a week, 6.048e8 ms
		long lastShownTime = PreferenceStore.getLong("showfivestaralerttime", 0l);
		long duration = System.currentTimeMillis() - lastShownTime;

		// lastShownTime stays 0 until a dismissal stores it, so the first prompt depends only on
		// the count.
		if (savePhotoTimes >= 3 && (lastShownTime == 0 || duration  > (6.048e8) )) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 点击后关闭对话框
					dialog.dismiss();
					// which is matched against the five star ids: stars 0 to 4 give ratings 1 to
					// 5, anything else stays 0.
					int rating = 0;
                    switch (which) {
						case R.id.dialog_five_star_0:
							rating = 1;
							break;
						case R.id.dialog_five_star_1:
							rating = 2;
							break;
						case R.id.dialog_five_star_2:
							rating = 3;
							break;
						case R.id.dialog_five_star_3:
							rating = 4;
							break;
						case R.id.dialog_five_star_4:
							rating = 5;
							break;
						default:
							break;
					}

					// Five stars open the app's store page and mark the user as rated, which stops
					// future prompts; the count is not reset.
					if(rating == 5) {
						AppRater.openAppPage(
                                        InstaCameraApplication.getInstance().getApplicationContext(),
                                        InstaCameraApplication.getInstance().getApplicationContext().getPackageName()
						);
						PreferenceStore.putBoolean("hasRateInSaveShareView1", true);
						EventLogger.logEvent("FiveStarClick", "CLICK_BUTTON", "OK");
						return;
					} else { // 低于 5分的情况需要显示第二对话框
						// Lower ratings open a second dialog with that many stars filled in.
						final int ratingValue = rating;
						CustomDialog.Builder builder = new CustomDialog.Builder(HKProEditAdjustActivity.this);
						builder.setLayoutId(R.layout.dialog_five_star2)
								.setViewListener(new CustomDialog.OnViewInflatedListener() {
									@Override
									public void onInflated(View view) {
										// Fills stars 0 to rating − 1, e.g. rating 3 fills the
										// first three.
										int[] starIds = {R.id.dialog_five_star_0, R.id.dialog_five_star_1, R.id.dialog_five_star_2, R.id.dialog_five_star_3, R.id.dialog_five_star_4};
										for (int i = 0; i < ratingValue; i++) {
											((ImageView) view.findViewById(starIds[i])).setImageResource(R.drawable.icon_star_f);
										}
									}
								})
								.addButton(R.id.btn_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// OK starts a new cycle: the count returns to 0 and the
										// shown time is stored, so the next prompt needs 3 more
										// saves and a week.
										try {
											dialog.dismiss();
											// 重置计数
											PreferenceStore.putInt("SavePhotoTimes", 0);
											// 记录弹出的时间
											PreferenceStore.putLong("showfivestaralerttime", System.currentTimeMillis());

											EventLogger.logEvent("FiveStarClick", "CLICK_BUTTON", String.format("%d STAR",ratingValue));
										} catch (Exception ex) {
											Crashlytics.logException(ex);
										}
									}
								}).addButton(R.id.dialog_five_star_4, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Tapping the fifth star in the second dialog acts like a
								// five-star rating.
								dialog.dismiss();
								AppRater.openAppPage(InstaCameraApplication.getInstance().getApplicationContext(),
										InstaCameraApplication.getInstance().getApplicationContext().getPackageName());
								PreferenceStore.putBoolean("hasRateInSaveShareView1", true);
								EventLogger.logEvent("FiveStarClick", "CLICK_BUTTON", "OK");
							}
						}).setCancelable(true)
								.build().show();
					}
				}
			};


			try {
				// First dialog: cancel resets the cycle like OK above and each star goes to the
				// rating listener. Build or show failures are reported to Crashlytics instead of
				// crashing.
				CustomDialog.Builder builder = new CustomDialog.Builder(HKProEditAdjustActivity.this);
				builder.setLayoutId(R.layout.dialog_five_star)
						.addButton(R.id.btn_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// 重置计数
								PreferenceStore.putInt("SavePhotoTimes", 0);
								// 记录弹出的时间
								PreferenceStore.putLong("showfivestaralerttime", System.currentTimeMillis());

								EventLogger.logEvent("FiveStarClick", "CLICK_BUTTON", "CANCEL");
							}
						}).addButton(R.id.dialog_five_star_0, listener).addButton(R.id.dialog_five_star_1, listener).addButton(R.id.dialog_five_star_2, listener)
						.addButton(R.id.dialog_five_star_3, listener).addButton(R.id.dialog_five_star_4, listener)
						.build().show();
			} catch (Exception e) {
				Crashlytics.logException(e);
			}

		}


	}
}
