/*
 * Shows a photo album as a stereo scene in a VR headset, built on a Processing sketch that draws a
 * left and a right eye pass. Album entries come from bundled assets, a local folder, or web pages
 * and services scanned for photo links. indexFiles groups the entries into single stereo files or
 * left/right file pairs, and GetPhotoPair decodes the current photo on an AsyncTask worker into
 * aleftFrame and arightFrame. draw moves those shapes into leftFrame and rightFrame when newFrame
 * is set, and drawLeft and drawRight render them as a flat quad, a sphere or a cylinder according
 * to stereoMode. Head pose, keys, touch and mouse all steer the shared iX, iY and iZ view values,
 * and the photo index and zoom are kept in preferences across pauses.
 */
package com.renlato.apps.stereophotoviewer;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.ScreenParams;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;

// Demonstrates interaction with a Cardboard trigger
// Launches a Google barcode scanner to scan a QR code

public class CardboardViewerActivity extends PApplet
    implements Runnable, View.OnTouchListener {

  /**
   * Request code passed with the scanner intent in qrCodeLink. onActivityResult acts only on
   * results that carry this code.
   */
  private static final int QR_REQUEST_CODE = 110;

  /**
   * uX wraps the panoramic heading iX into the range STARTX to STARTX + 360, so with STARTX at 0
   * the heading stays within 0 to 360 degrees.
   */
  static final float STARTX = 0;
  static final float STARTY = 0;
  static final float STARTZ = 1;

  /**
   * Starting zoom for flat photos. iZ is a camera Z offset, and uZ clamps planar zoom between zOut
   * (this value) and zIn (0), so -3.5 is the widest view.
   */
  static final float INITIAL_Z = -3.5f;

  /**
   * zOut is the zoom-out limit for manual planar zoom and also the far end of getPanSpeed's scale.
   * zOutSV, one unit further out, is the limit for tilt zoom in the swivel modes.
   */
  static private float zOut = INITIAL_Z;
  static private float zOutSV = INITIAL_Z - 1;

  /**
   * Clamp range for iZ on the equirectangular sphere, whose radius is SPHERE_RADIUS (400).
   * INITIAL_ZP is the starting zoom for both panoramic modes when no zoom was saved.
   */
  static final float ZMIN_ER = -300;
  static final float ZMAX_ER = 200;
  static final float INITIAL_ZP = 200;

  /**
   * Clamp range for tilt zoom in cylindrical mode. Manual zoom in that mode uses limits derived
   * from CYLINDER_RADIUS instead.
   */
  static final float ZMIN_CY = -300;
  static final float ZMAX_CY = 400;

  /**
   * Distance of toast messages in front of the camera. drawMessage subtracts MESSAGE_ZP in the
   * panoramic modes and MESSAGE_Z in the flat modes.
   */
  static final float MESSAGE_ZP = 3;
  static final float MESSAGE_Z = -MESSAGE_ZP;

  static final int MOUSE_DELTA = 1;

  /**
   * Preference keys under which saveZoom stores iZ. Flat and panoramic zoom are kept apart because
   * their ranges differ widely, roughly -3.5..0 against -300..400.
   */
  public static final String IZ = "iZ";
  public static final String IZ360 = "iZ360";

  /**
   * readWebDirectory looks for this text in a fetched page. A page that contains it goes through
   * getSmugMugPage instead of link scanning.
   */
  private static final String IS_SMUGMUG = "www.smugmug.com/services/";

  /**
   * tan 22.5°, which is half of the 45° fieldOfViewY. uX and uY widen the pan limits by -iZ times
   * this value, the extra half-height seen when the camera moves back by -iZ. At iZ = -3.5 the
   * limit grows by about 1.45.
   */
  static final float TAN_22_5 = 0.41421357f;

  /**
   * Head pitch in degrees (attitude) beyond which, in either direction, the panoramic and swivel
   * modes zoom by tilting in uZ.
   */
  static final float TILT_FOR_ZOOM = 7.5f;

  /**
   * List that readWebDirectory fills for QR, clipboard and web reads. myBroadcastReceiver then
   * adopts it as the album.
   */
  private ArrayList<String> tempList;
  private ScreenParams screenParams;
  private Vibrator vibrator;
  private String qrLink;
  private AlphaAnimation textFadeAnimation;

  static public final String PROMPT = "Tap to Start";

  private Timer timer;

  /**
   * Enums parsed in onCreate from the stereo_format and stereo_mode preference strings.
   */
  MainActivity.StereoFormat stereoFormat;
  MainActivity.StereoViewer stereoViewer;
  MainActivity.StereoMode stereoMode;

  private Handler handler;
  /**
   * When true, indexFiles also pairs neighbouring files whose name timestamps are zero to two
   * seconds apart.
   */
  private boolean checkTimestampFilename = true;
  private boolean swivel = true;

  /**
   * One synchronous HTTP client serves all album and photo downloads. Each request type sets its
   * own timeout and headers before use.
   */
  static public SyncHttpClient client;

  /**
   * Patterns that readWebDirectory applies in turn: href links first, then data-src attributes,
   * then two forms of script array entries. A later pattern runs only when the earlier ones found
   * nothing.
   */
  private Pattern PATTERN = Pattern.compile( "href=\"(.*?)\"", Pattern.CASE_INSENSITIVE );
  private Pattern PATTERN_IMG_SRC = Pattern.compile( "data-src=\"(.*?)\"", Pattern.CASE_INSENSITIVE );
  private Pattern PATTERN_JSCRIPT = Pattern.compile( ".*?data-url=\"(.*?)\"", Pattern.CASE_INSENSITIVE );
  private Pattern PATTERN_FLASHAIR_V1 = Pattern.compile( "wlansd\\[\\d*\\]=\"(.*?)\"", Pattern.CASE_INSENSITIVE );
  private Pattern PATTERN_FLASHAIR_V2 = Pattern.compile( "wlansd\\.push(.*?);", Pattern.CASE_INSENSITIVE );

  private static final boolean DEBUG = false;
  private static final String TAG = "CardboardViewerActivity";

  /**
   * Raw preference values. panzoom_mode sets move_photo and zoom_photo, and smugmug_api is the
   * base URL for both API requests.
   */
  private String panzoom_mode;
  private String smugmug_api;

  PFont font;

  private static final String SAMPLE_FOLDER = "samples";
  /**
   * Ordered photo locations. Depending on albumSource, entries are asset paths, file paths or
   * http(s) URLs.
   */
  private ArrayList<String> album;
  // 0 = bundled samples, 1 = local folder, 2 = web album
  private static int albumSource;

  /**
   * Album indices where each displayed photo starts, built by indexFiles. current indexes this
   * array, not album, and a gap of two between neighbours marks a left/right file pair. Example:
   * album [a_l.jpg, a_r.jpg, b.jpg] gives [0, 2].
   */
  private int[] fileIndex;
  /**
   * pcurrent is the album index restored from preferences. onStart converts it into a position in
   * fileIndex with getCurrent.
   */
  private int current = 0;
  private int pcurrent = 0;

  private float qLength;

  /**
   * Handshake between the loader and draw. The loader fills aleftFrame and arightFrame and then
   * sets newFrame; draw copies the shapes into leftFrame and rightFrame and clears the flag.
   */
  private volatile boolean newFrame = false;
  private volatile boolean prenewFrame = false;
  private volatile boolean clearText = false;
  /**
   * With mpo_only true, readWebDirectory drops links that do not end in .mpo. split_images follows
   * the 3D/2D preference and decides whether a single file is cut into two eye views.
   */
  private boolean mpo_only   = false;
  private boolean split_images = true;
  /**
   * Set by the swap keys. draw exchanges leftFrame and rightFrame once and then clears the flag.
   */
  private boolean doSwapLR;

  /**
   * Pan and zoom switches from the panzoom preference and the lock key. With move_photo false, the
   * head stops steering iX and iY in the panoramic and swivel modes, and keys or the mouse step
   * them instead.
   */
  private volatile boolean move_photo = true;
  private volatile boolean zoom_photo = true;

  /**
   * Frame countdowns that draw decrements once per call. frameCounter clears a timed toast when it
   * reaches zero, mouseFrameCounter is the click window after a mouse press, and
   * longPressFrameCounter measures how long a touch is held.
   */
  volatile private int frameCounter = 0;
  volatile private int mouseFrameCounter = 0;
  volatile private int longPressFrameCounter = 0;

  /**
   * Stereo projection values passed to stereoView in setup. eyeSeparation starts at 20/1440 ≈
   * 0.0139, and draw rescales it with zoom every frame.
   */
  private float nearPlane = 0.1f;
  private float farPlane  = 1000f;
  private float convPlane = 20f;
  private float convChange = 0;
  private float eyeSeparation = convPlane / 1440f;
  private float fieldOfViewY  = 45f;

  /**
   * Decode limits set in setup and read by calcScale. maxPixelSize caps the longer side of a
   * decoded bitmap and maxDimension caps its pixel count.
   */
  private int maxSize[] = new int[1];
  private int maxDimension;
  private int maxPixelSize;
  private int screenWidth;
  private int screenHeight;

  /**
   * Camera base position. resetCamera restores (0, 0, 1), and draw offsets it by iX, iY and iZ.
   */
  private float cameraPositionX = 0;
  private float cameraPositionY = 0;
  private float cameraPositionZ = 1;

  private float[] headView = new float[16];

  /**
   * zIn is the closest planar zoom, so uZ keeps flat-photo iZ between zOut and zIn, that is
   * -3.5..0.
   */
  private float zStart = INITIAL_Z;
  private float zIn = 0;
  private float zPano = -0.5f;

  /**
   * View state shared by the GL thread, the input handlers and the loaders. iX and iY are pan
   * offsets (degrees in the panoramic modes, scene units otherwise) and iZ is the zoom.
   */
  volatile float iZ = zStart;
  volatile float iX = 0;
  volatile float iY = 0;
  volatile float delta = 0;

  /**
   * Decoded bitmaps for the current photo, which unloadImages recycles before each load. When one
   * file feeds both eyes, both fields may hold the same bitmap.
   */
  volatile private Bitmap leftImageBitmap;
  volatile private Bitmap rightImageBitmap;

  /**
   * Processing images wrapping the bitmaps. createFrame textures shapes with them, and rightImage
   * may be the same object as leftImage.
   */
  volatile private PImage leftImage;
  volatile private PImage rightImage;

  private String stereo_format;
  private String stereo_image;
  private String stereo_mode;
  private String nextFilename;

  /**
   * False when the image preference is 2D. In that case stereoFormat is NONE and split_images is
   * false.
   */
  private boolean stereoImage;
  /**
   * repeat_slideshow decides whether myBroadcastReceiver moves an out-of-range current to 0 or to
   * the last photo. panoramic is true for the sphere and cylinder modes. equidistant selects
   * cosine latitude spacing in createSphere and is false only for the mercator mode.
   */
  private boolean repeat_slideshow = true;
  private boolean slideShowActive = false;
  private boolean panoramic = false;
  private boolean equidistant = true;

  /**
   * Axis for flip. HORIZONTAL mirrors left to right, as decodeFile does for equirectangular
   * photos.
   */
  public enum Direction { VERTICAL, HORIZONTAL, BOTH };

  /**
   * Copied from MainActivity.rescan. When true, stepping past the last photo stays on it with an
   * End toast instead of wrapping to the first.
   */
  private boolean rescan = false;

  /**
   * Euler angles in degrees, set by headTransform in the panoramic and swivel modes. bank drives
   * iY, heading drives iX, and attitude drives tilt zoom and the sphere roll in drawFrame.
   */
  volatile float attitude, bank, heading;

  /**
   * Pan and zoom rates. headTransform sets the pitch, yaw and roll speeds to plus or minus
   * panSpeed or zoomSpeed from the head's offset, and draw applies them every frame.
   */
  private float mediumSpeed = .02f;
  private float highSpeed = .04f;
  private float panSpeed = 0.01f;
  private float pitchSpeed = 0.0f;
  private float rollSpeed = 0.0f;
  private float yawSpeed = 0.0f;
  private float zoomSpeed = 0.01f;
  private float zoomSpeedMax = 0.01f;
  private float zoomSpeedMin = 0.00125f;

  /**
   * Scratch arrays that the HeadTransform calls fill on each head update.
   */
  private float[] quat = new float[4];
  private float[] euler = new float[3];

  /**
   * Pointer x of the last primary mouse press. onCardboardTrigger goes forward when it lies in the
   * right half of the display and back otherwise.
   */
  volatile int mX = 0;

  /**
   * Head angles taken from the normalised quaternion, scaled by 10 and truncated. The offsets hold
   * the pose captured by resetTracker, and any difference of one step or more starts panning or
   * zooming.
   */
  volatile int pitch;
  volatile int pitchOffset = 0;
  volatile int roll;
  volatile int rollOffset = 0;
  volatile int yaw;
  volatile int yawOffset = 0;

  /**
   * Pending on-screen message and its cached shape. show3DToast drops the shape when the text is
   * replaced, so drawMessage renders it again.
   */
  volatile String toastMessage;
  volatile PShape toastPShape;

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int action = event.getAction();
    // A press arms a 60-frame countdown that draw decrements. If the count reaches 0 before
    // release, the touch counts as a long press.
    if (action == MotionEvent.ACTION_DOWN) {
      longPressFrameCounter = 60;
      longPress = true;
    } else if (action == MotionEvent.ACTION_UP) {
      longPress = false;
      // A counter of 0 means the finger stayed down for at least 60 drawn frames. That long press
      // is consumed, and it exits the viewer only when longpress_option is set.
      if (longPressFrameCounter == 0) {
        if (MainActivity.longpress_option) {
          doExit = true;
        }
        return true;
      } else {
        // A shorter press returns false, so the view's default touch handling continues.
        longPressFrameCounter = 0; // short press
      }
    }
    return false; // allow default action
  }

  @Override
  //mouse button 1 sets or resets the origin
  public boolean onGenericMotionEvent(MotionEvent event) {
    // Handles pointer-class generic events such as mouse input; other sources go to the
    // superclass. It separates a click, a recenter click and wheel scrolling.
    if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
      int state = event.getButtonState();
      // respond to button presses
      int action = event.getActionMasked();
      // A HOVER_ENTER that arrives while mouseFrameCounter is still above 0, within 10 frames of a
      // primary press, completes a click. It fires the trigger with mouseTrigger set, so
      // onCardboardTrigger picks the direction from mX.
      if (action == MotionEvent.ACTION_HOVER_ENTER) {
        if (!recenter) {
          ignoreTrigger = false;
          // recenterdMouse is set by the click that recentred the view. The first hover entry
          // after it is swallowed, so the same click does not also change photo.
          if (!recenterdMouse) {
            if (mouseFrameCounter > 0) {
              mouseFrameCounter = 0;
              mouseTrigger = true;
              onCardboardTrigger();
            }
          } else {
            recenterdMouse = false;
          }
        } else {
          // While the recenter prompt is up, the flags are set so that the next onCardboardTrigger
          // call still goes through ignoreTrigger and recentres the view as a mouse click.
          ignoreTrigger = true;
          mouseTrigger = true;
        }
      } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
        // Leaving hover sets ignoreTrigger, so the next onCardboardTrigger call only clears it
        // unless the recenter prompt is showing.
        ignoreTrigger = true;
        mouseTrigger = true;
      } else if ((state == MotionEvent.BUTTON_PRIMARY)) {
        if (event.getAction() == MotionEvent.ACTION_BUTTON_PRESS) {
          if (!recenter) {
            ignoreTrigger = true;
            mouseTrigger = false;
            // Opens a 10-frame click window and records the x position used for the forward or
            // back choice.
            mouseFrameCounter = 10;
            mX = (int)event.getX();
          } else {
            ignoreTrigger = true;
            mouseTrigger = true;
          }
        }
      } else if (event.getAction() == MotionEvent.ACTION_SCROLL) {
        // The vertical wheel zooms. uZ receives ZOOM_STEP times the scroll amount, 0.005 per notch
        // of 1.0, and scales and clamps it per mode.
        float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        uZ(ZOOM_STEP * scroll, true);
      }
      return true;
    }

    return super.onGenericMotionEvent(event);
  }

  private boolean zoomNextKey = false;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Sets doExit after the default back handling, as the BACK and BUTTON_Y keys do in keyPressed.
    doExit = true;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    // Configures the headset view before setGvrView: distortion correction follows the app option,
    // the neck model is off, and touch goes to onTouch.
    cardboardView.setDistortionCorrectionEnabled(MainActivity.distortion_correction);
    cardboardView.setNeckModelEnabled(false);
    cardboardView.setOnTouchListener(this);
    cardboardView.setTransitionViewEnabled(false);
    setGvrView(cardboardView, true);

    // High resolution requires a display at least 1080 pixels tall, otherwise the global option is
    // cleared. screenWidth and screenHeight feed only the decode limits in setup.
    if (displayHeight < 1080) MainActivity.highres_option = false;

    if (MainActivity.highres_option) {
      screenWidth = 3840;
      screenHeight = 2160;
    } else {
      screenWidth = displayWidth;
      screenHeight = displayHeight;
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    stereo_mode = prefs.getString(PreferenceKeys.getStereoModePreferenceKey(), "stereoscopic");
    equidistant = true;
    // Maps the mode string to stereoMode. sphere360 and mercator share EQUI_RECTANGULAR and differ
    // only in equidistant. An unknown string leaves stereoMode null, which the mode checks in this
    // class treat as a flat mode.
    if (stereo_mode.equals("stereoscopic")) {
      stereoMode = MainActivity.StereoMode.STEREOSCOPIC;
    } else if (stereo_mode.equals("sphere360")) {
      stereoMode = MainActivity.StereoMode.EQUI_RECTANGULAR;
    } else if (stereo_mode.equals("swivel")) {
      stereoMode = MainActivity.StereoMode.STEREOSCOPE_SWIVEL;
    } else if (stereo_mode.equals("swivel180")) {
      stereoMode = MainActivity.StereoMode.STEREOSCOPE_SWIVEL180;
    } else if (stereo_mode.equals("cylindrical360")) {
      stereoMode = MainActivity.StereoMode.CYLINDRICAL;
    } else if (stereo_mode.equals("mercator")) {
      stereoMode = MainActivity.StereoMode.EQUI_RECTANGULAR;
      equidistant = false;
    }
    if ((stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR) ||
      (stereoMode == MainActivity.StereoMode.CYLINDRICAL)) {
      panoramic = true;
    } else {
      panoramic = false;
    }

    // An unknown format string leaves stereoFormat unset. The 2D image setting below replaces any
    // chosen format with NONE.
    stereo_format = prefs.getString(PreferenceKeys.getStereoFormatPreferenceKey(), "sidebyside");
    if (stereo_format.equals("sidebyside")) {
      stereoFormat = MainActivity.StereoFormat.SIDE_BY_SIDE;
    } else if (stereo_format.equals("abovebelow")) {
      stereoFormat = MainActivity.StereoFormat.ABOVE_BELOW;
    } else if (stereo_format.equals("leftrightleft")) {
      stereoFormat = MainActivity.StereoFormat.LEFT_RIGHT_LEFT;
    }

    stereo_image = prefs.getString(PreferenceKeys.getStereoImagePreferenceKey(), "3D");
    if (stereo_image.equals("2D")) {
      stereoImage = false;
      stereoFormat = MainActivity.StereoFormat.NONE;
    } else {
      stereoImage = true;
    }

    if (stereoImage) {
      split_images = true;
    } else {
      split_images = false;
    }

    // Maps the pan/zoom choice to the two motion switches. An unknown value keeps both switches at
    // their field default of true.
    panzoom_mode = prefs.getString(PreferenceKeys.getPanZoomPreferenceKey(), "panzoom");
    if (panzoom_mode.equals("panzoom")) {
      move_photo = true;
      zoom_photo = true;
    } else if (panzoom_mode.equals("panonly")) {
      move_photo = true;
      zoom_photo = false;
    } else if (panzoom_mode.equals("zoomonly")) {
      move_photo = false;
      zoom_photo = true;
    } else if (panzoom_mode.equals("disablepanzoom")) {
      move_photo = false;
      zoom_photo = false;
    }

    smugmug_api = prefs.getString("smugmug_api", "https://api.smugmug.com");

    cardboardView.setOnTransitionViewDoneListener(this);
    cardboardView.setTransitionViewEnabled(MainActivity.transitionView);

    // The zoom comes from the saved instance state after a re-creation and from preferences
    // otherwise. Both paths read the album index from preferences, and flat and panoramic zoom use
    // separate keys.
    if (savedInstanceState != null) {
      SharedPreferences preferences = getSharedPreferences("com.example.cardboard", Context.MODE_PRIVATE);
      pcurrent = preferences.getInt("current", 0);
      qrLink = savedInstanceState.getString("qrlink");
      if (panoramic) iZ = savedInstanceState.getFloat(IZ360, INITIAL_ZP);
      else           iZ = savedInstanceState.getFloat(IZ, INITIAL_Z);
    } else {
      SharedPreferences preferences = getSharedPreferences("com.example.cardboard", Context.MODE_PRIVATE);
      pcurrent = preferences.getInt("current", 0);
      if (panoramic) iZ = preferences.getFloat(IZ360, INITIAL_ZP);
      else           iZ = preferences.getFloat(IZ, INITIAL_Z);
    }

    flip_left = MainActivity.rotate_left;
    flip_right = MainActivity.rotate_right;
    rescan = MainActivity.rescan;

    tempList = new ArrayList<String>();
    // Handler on the main looper, which updateSlideshow uses to run the timer's trigger on the UI
    // thread.
    handler = new Handler(Looper.getMainLooper());

    client = new SyncHttpClient();

  }

  private void getGvrViewerParams() {
    GvrView gvrView = getGvrView();
    gvrView.getGvrViewerParams();
    gvrView.getScreenParams();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the zoom and the album index of the current photo so that onCreate and onStart can
    // restore them. The bound check keeps an empty album or an out-of-range current from indexing
    // past fileIndex.
    saveZoom();
    if (fileIndex.length > 0 && current < fileIndex.length) {
      SharedPreferences settings = getSharedPreferences("com.example.cardboard", Context.MODE_PRIVATE);
      SharedPreferences.Editor prefsEditor = settings.edit();
      prefsEditor.putInt("current", fileIndex[current]);
      prefsEditor.commit();
    }

    // Pairs with the registerReceiver call in onResume.
    unregisterReceiver(myBroadcastReceiver);
    // A running slideshow waits while the viewer is away; onResume schedules its next advance.
    if (timer != null) timer.cancel();
  }

  @Override
  // called when new application starts and when returning to application
  public void onResume() {
    super.onResume();
    // The receiver for the directory-read broadcast is registered only while the activity is
    // resumed, so album updates from web reads are handled between onResume and onPause.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.example.asynctask.readdirectorycompleted");
    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    registerReceiver(myBroadcastReceiver, intentFilter);
    // Restores the zoom, clears the update lock so the trigger responds again, re-hides the system
    // bars, and re-arms a slideshow that onPause stopped.
    getZoom();
    update = false;
    setVisibility();
    updateSlideshow();
  }

  @Override
  // called when returning to application
  public void onRestart() {
    super.onRestart();
  }

  /** this is called when the activity starts - before the first frame
   *
   */
  @Override
  public void onStart() {
    super.onStart();

    // Takes the album from MainActivity. A missing or empty album selects source 0, the bundled
    // samples.
    album = MainActivity.getAlbum();
    albumSource = MainActivity.getDisplaySource();
    if (album == null || album.size() == 0) albumSource = 0;

    // Sample assets are listed only when the album is null. An empty but non-null album stays
    // empty, and the activity finishes below; a failed listing also exits.
    if (albumSource == 0 && album == null) {
      if (album == null) album = new ArrayList<String>();
      try {
        String[] samplesList = getAssets().list(SAMPLE_FOLDER);
        for (int i = 0; i < samplesList.length; i++) {
          album.add(SAMPLE_FOLDER + "/" + samplesList[i]);
        }
      } catch (Exception e) {
        album = null;
        doExit = true;
      }
      if (album != null) {
        int cnum = album.size();
        if (cnum > 0 && current > cnum - 2) {
          current = 0;
        }
      }
    }

    // Groups the files into photos and maps the saved album index to a photo position. With no
    // photos, current becomes -1 and the activity finishes.
    fileIndex = indexFiles(album);
    current = getCurrent(pcurrent, fileIndex);

    if (fileIndex.length == 0) {
      doExit = true;
      finish();
     }
   }

  @Override
  public void run() {
    // Runnable entry point that recentres the view and zeroes the head-driven speeds without
    // touching the loaded photo.
    resetTracker(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // called when a menu item is selected
    return super.onOptionsItemSelected(item);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent intent) {
    // A successful scan is read like a pasted link. Only a local folder returns true and loads at
    // once; web pages and single photo links finish later through myBroadcastReceiver.
    if (requestCode == QR_REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        // handle correct barcode reading
        String contents = intent.getStringExtra("SCAN_RESULT");
        qrLink = contents;
        albumSource = 2;
        tempList.clear();
        if (readWebDirectory(contents, tempList, 0)) {
          album = tempList;
          fileIndex = indexFiles(album);
          current = 0;
          loadImage(current);
        }
      } else if (resultCode == RESULT_CANCELED) {
        show3DToast("QR Code Cancelled");
      } else {
        show3DToast("QR Code Error");
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  // called when the Cardboard trigger is pressed
  public void onCardboardTrigger() {
    // ignoreTrigger swallows one trigger, for example after a mouse leaves hover. With the
    // recenter prompt up the trigger still goes through, and the mouse click window is closed.
    if (ignoreTrigger) {
      ignoreTrigger = false;
      if (!recenter) return;
      else mouseFrameCounter = 0;
    }
    // While update is set, a photo change is pending. Triggers are dropped until draw shows the
    // new frame or a failed download clears the flag.
    if (update) return;
    // The order matters: the title, menu and recenter screens each consume a trigger before any
    // photo change, so one trigger does one thing.
    if (title) {
      title = false;
      resetCamera();
      getZoom();
    } else if (menu) {
      menu = false;
        qrCodeLink();
    } else if (recenter) {
      recenter = false;
      resetTracker(true);
      if (mouseTrigger) {
        mouseTrigger = false;
        recenterdMouse = true;
        return;
      }
    } else {
      // Reschedules a running slideshow, then steps. A mouse click goes forward in the right half
      // of the display and back in the left half; keys, and touch when touch_advance is set, go
      // forward.
      updateSlideshow();
      if (mouseTrigger) {
        mouseTrigger = false;
        if (mX > displayWidth / 2) {
          nextPosition(true);
        } else {
          nextPosition(false);
        }
        // update stays set until draw swaps in the new frame, which blocks further triggers in the
        // meantime.
        update = true;
      } else if (keyTrigger || MainActivity.touch_advance) {
        if (keyTrigger) keyTrigger = false;
        nextPosition(true);
        update = true;
      }
    }
    if (MainActivity.vibrate_option) {
      vibrator.vibrate(40);
    }
  }

  /**
   *
   * @param inc boolean - true for next image, false for previous image
   */
  private void nextPosition(boolean inc) {
    // A missing eye image only produces an error toast; the step still happens.
    if (leftImage == null) {
      Log.e(TAG, "LEFT NULL IMAGE");
      show3DToast("Left Photo Read Error", 60);
    }
    if (rightImage == null) {
      Log.e(TAG, "RIGHT NULL IMAGE");
      show3DToast("Right Photo Read Error", 60);
    }
    // Past the end, rescan keeps the last photo and shows End, otherwise current wraps to 0. Going
    // back from 0 wraps to the last photo. Example: with 5 photos and current 4, next gives 0
    // without rescan.
    if (inc) {
      ++current;
      if (current >= fileIndex.length) {
        if (rescan) {
          current--;
          show3DToast("End", 60);
        } else {
          current = 0;
        }
      }
    } else {
      --current;
      if (current < 0) current = fileIndex.length - 1;
    }
    // Stores the album index rather than the photo position, because fileIndex changes whenever
    // the album is regrouped; getCurrent maps the index back.
    SharedPreferences settings = getSharedPreferences("com.example.cardboard", Context.MODE_PRIVATE);
    SharedPreferences.Editor prefsEditor = settings.edit();
    if (fileIndex.length != 0) prefsEditor.putInt("current", fileIndex[current]);
    prefsEditor.commit();
    loadImage(current);
  }

  /**
   * Compares the name parts between the last '/' and the last '_'. It falls back to '-' when
   * either file name (after the last '/') lacks '_'. Example: dir/img_l.jpg and dir/img_r.jpg both
   * give "/img". Callers check isLeftImage and isRightImage first, so each name holds a separator.
   * Names with different separators, such as a_l.jpg and b-r.jpg, are not a pair.
   */
  private boolean hasSamePrefix(String s, String q) {
    int m = s.lastIndexOf("_");
    int n = q.lastIndexOf("_");

    if ( m < s.lastIndexOf("/") + 1 || n < q.lastIndexOf("/") + 1) {
      m = s.lastIndexOf("-");
      n = q.lastIndexOf("-");
    }
    if (m < 0) m = 0;
    if (n < 0) n = 0;
    int r = s.lastIndexOf("/");
    if (r < 0) r = 0;
    int w = q.lastIndexOf("/");
    if (w < 0) w = 0;
    // Both substrings start at the '/' itself, so each prefix includes it; with no '/' they start
    // at 0. Example: a_l.jpg and a_r.jpg both compare as "a".
    return m >= r && n >= w && s.substring(r,m).equals(q.substring(w,n));
  }

  /**
   * Walks the album once and records the index of each photo's first file. A left file followed by
   * a matching right file is consumed as one pair by skipping n. With checkTimestampFilename, so
   * are two files whose name timestamps are 0 to 2 seconds apart. Example: [a_l.jpg, a_r.jpg,
   * b.jpg] gives [0, 2]; an empty album gives [].
   */
  private int[] indexFiles(ArrayList<String> album) {
    ArrayList<Integer> indices = new ArrayList<Integer>();
    String f = "";
    String s = "";
    boolean pair = false;
    for (int n = 0; n < album.size(); n++) {
      indices.add(n);
      f = album.get(n);
      s = null;
      if (n+1 < album.size()) s = album.get(n+1);

      if ((isLeftImage(f) && n+1 < album.size() && isRightImage(album.get(n+1)) &&
              hasSamePrefix(f,album.get(n+1)))) {
        pair = true;
      }
      if (pair) {
        pair = false;
        n++;
      } else if (checkTimestampFilename && s != null) {
        long t1 = getTimecode(album.get(n)); // returns seconds
        long t2 = getTimecode(album.get(n+1)); // returns seconds
        // Timestamps count only when both names carry one, since getTimecode returns 0 otherwise.
        // Two names whose stamps differ by one second give t2 = t1 + 1 and form a pair.
        if (t1 > 0 && t2 > 0 && (t1 == t2 || t1 + 1 == t2 | t1 + 2 == t2)) n++;
      }
    }
    int[] indexedOrder = new int[indices.size()];
    for (int i = 0; i < indexedOrder.length; i++) indexedOrder[i] = indices.get(i);
    return indexedOrder;
  }

  /**
   * Matches eight digits, an underscore and six digits, then one more character. getTimecode keeps
   * the last match in the name.
   */
  private Pattern TC_PATTERN = Pattern.compile("\\d\\d\\d\\d\\d\\d\\d\\d_\\d\\d\\d\\d\\d\\d(.|_l|_r|-l|-r)", Pattern.CASE_INSENSITIVE);

  private long getTimecode(String f) {
    String tc = null;
    long t = 0;
    Matcher matcher = TC_PATTERN.matcher(f);
    while (matcher.find()) {
      tc = matcher.group(0);
    }
    // A time is produced only when the character after the six time digits is a dot. In any other
    // case the method returns 0, which indexFiles treats as no timestamp.
    if (tc != null && tc.charAt(15) == '.') {
      // A month counts as 31 days and a year as 12 such months, so each date has its own value.
      long year = Long.parseLong(tc.substring(0, 4)) * (3600 * 24 * 372);
      long month = Long.parseLong(tc.substring(4, 6)) * (3600 * 24 * 31);
      long day = Long.parseLong(tc.substring(6, 8)) * (3600 * 24);
      long hours = Long.parseLong(tc.substring(9, 11)) * (3600);
      long min = Long.parseLong(tc.substring(11, 13)) * (60);
      long sec = Long.parseLong(tc.substring(13, 15));
      t = year + month + day + hours + min + sec;
    }
    return t;
  }

  /**
   * Finds the photo position for an album index. An exact match returns its position, and a target
   * between two entries returns the earlier one, which holds it as the second file of a pair. A
   * target past the end returns the last position. Example: with fileIndex [0, 2, 3, 5], target 4
   * gives 2 and target 9 gives 3; an empty array gives -1.
   */
  private int getCurrent(int target, int[] fileIndex) {
    int i = 0;
    for ( ; i < fileIndex.length; i++) {
      if (target != fileIndex[i]) {
        if (target < fileIndex[i]) {                              // target lies inside the previous entry
          i--;
          break;
        }
      } else {
        break;
      }
    }
    return (i == fileIndex.length ? --i : i);
  }


  private int flip_left = 0;
  private int flip_right = 0;
  private String displayFilename;

  public void setDisplayFilename(String filename) {
    displayFilename = filename;
  }

  public String getDisplayFilename() {
    return displayFilename;
  }

  /**
   * Case-insensitive extension check that decides which folder entries and links count as photos.
   */
  private boolean isPhoto(String url) {
    String f = url.toLowerCase();
    return f.endsWith(".jpg") || f.endsWith(".png") ||
      f.endsWith(".mpo") || f.endsWith(".jps") || f.endsWith(".jpeg");
  }


  /**
   * Releases the previous photo before a new decode: it recycles the eye bitmaps, drops the
   * pending shapes, and destroys the images together with their native bitmaps. The shapes already
   * in leftFrame and rightFrame are not touched here; draw replaces them at the next newFrame.
   */
  private void unloadImages() {
    if (leftImageBitmap != null) {
      leftImageBitmap.recycle();
      leftImageBitmap = null;
    }
    if (rightImageBitmap != null) {
      rightImageBitmap.recycle();
      rightImageBitmap = null;
    }
    aleftFrame = null;
    arightFrame = null;
    if (leftImage != null) {
      // The isRecycled check skips a bitmap already recycled above, as when the image wraps
      // leftImageBitmap.
      Bitmap bitmap = (Bitmap)leftImage.getNative();
      if (bitmap != null && !bitmap.isRecycled()) {
        bitmap.recycle();
      }
      leftImage.destroy();
      leftImage = null;
    }
    if (rightImage != null) {
      Bitmap bitmap = (Bitmap)rightImage.getNative();
      if (bitmap != null && !bitmap.isRecycled()) {
        bitmap.recycle();
      }
      rightImage.destroy();
      rightImage = null;
    }
    System.gc();
  }

  /**
   * With no album or no photos, only the old images are released, so nothing is decoded from an
   * empty index.
   */
  private void loadImage(int current) {
    // Decoding runs in GetPhotoPair off the calling thread, which first unloads the last photo.
    // Loads run one after another, so no load recycles the bitmaps of one still running. The
    // result reaches the screen through newFrame in draw.
    if (album != null && album.size() > 0 && fileIndex.length > 0) new GetPhotoPair().execute(current); // async task
    else unloadImages();
  }

  /**
   * A photo is a pair when the next photo starts more than one album entry later. The last photo
   * is a pair when album entries remain after it. Example: with fileIndex [0, 2] in a 3-entry
   * album, position 0 is a pair (gap 2) and position 1 is not.
   */
  private boolean isPair(int current) {
    boolean pair = false;
    if (current < fileIndex.length - 1 ) {
      if (fileIndex[current + 1] - fileIndex[current] > 1) pair = true;
    } else if (current == fileIndex.length - 1 && fileIndex[current] < album.size() - 1) pair = true;
    return pair;
  }

  /**
   * Decodes a local photo on the loader thread. A pair decodes two files, one per eye. A single
   * file goes through setImageURI, which either splits it or leaves one bitmap for both eyes.
   * newFrame is set only when both eye images exist, so a failed decode leaves draw's current
   * shapes in place.
   */
  private void loadFileImage(int current, boolean pair) {
    String path;
    int idx = fileIndex[current];
    path = album.get(idx);

    // Cleared first, so a failed decode cannot reuse images from the previous photo.
    leftImage = null;
    rightImage = null;
    setDisplayFilename(path);
    if (pair) {
      leftImageBitmap = decodeFile(Uri.parse(path));
      if (leftImageBitmap != null) {
        leftImage = new PImage(leftImageBitmap);
        leftImage.loadPixels();
        aleftFrame = createFrame(leftImage);
      }
      rightImageBitmap = decodeFile(Uri.parse(album.get(idx + 1)));
      if (rightImageBitmap != null) {
        rightImage = new PImage(rightImageBitmap);
        rightImage.loadPixels();
        arightFrame = createFrame(rightImage);
      }
      if (leftImage != null && rightImage != null) newFrame = true;
      memoryStatus();
      System.gc();
      return;
    } else {
      // setImageURI returns true when the file is treated as stereo: an MPO, a JPS, or any file
      // while split_images is on.
      if (setImageURI(Uri.parse(path))) {
        if (leftImageBitmap != null) leftImage = new PImage(leftImageBitmap);
        if (rightImageBitmap != null) rightImage = new PImage(rightImageBitmap);
        if (leftImage != null && rightImage != null) {
          leftImage.loadPixels();
          rightImage.loadPixels();
          aleftFrame = createFrame(leftImage);
          arightFrame = createFrame(rightImage);
          newFrame = true;
        }
      } else {
        // Mono path: one decoded bitmap serves both eyes through a single image and a single
        // shared shape.
        if (leftImageBitmap != null) {
          leftImage = new PImage(leftImageBitmap);
          rightImage = leftImage;
        } else if (rightImageBitmap != null) {
          rightImage = new PImage(rightImageBitmap);
          leftImage = rightImage;
        }
        if (leftImage != null && rightImage != null) {
          leftImage.loadPixels();
          aleftFrame = createFrame(leftImage);
          arightFrame = aleftFrame;
          newFrame = true;
        }
      }
    }

    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);
    long availableMegs = mi.availMem / 1048576L;
    long availHeap = mi.availMem;
    long maxHeap = mi.totalMem;
  }


  public void memoryStatus() {
    Runtime rt = Runtime.getRuntime();
    long maxMemory = rt.maxMemory();
    long allocatedMemory = rt.totalMemory();
    long freeMemory = rt.freeMemory();
  }

  /**
   * The synchronous client runs each download on this worker thread before returning, so the left
   * photo is fully handled before the right request starts. For a pair, the left callback puts its
   * shape into both aleftFrame and arightFrame, and the right callback replaces arightFrame and
   * sets newFrame.
   */
  private void loadWebImage(int current, boolean pair) {
    int idx = fileIndex[current];
    String leftUrl = null;
    String rightUrl = null;
    leftUrl = album.get(idx);
    leftImage = null;
    rightImage = null;
    if (pair) {
      try {
        clearText();
        setLRUrlImage(leftUrl, true, true, false,false);
        rightUrl = album.get(idx + 1);
        setLRUrlImage(rightUrl, false, true, false, false);
      } catch (Exception e) { // fall back to loading a single image
        setImageUrl(leftUrl);
      }
    } else {
      setImageUrl(leftUrl);
    }
  }

  /**
   * Decodes bundled sample assets. A pair decodes two assets; a single asset is split by
   * stereoFormat when split_images is on, or else shown to both eyes. Any open or decode exception
   * clears the pending images and returns without setting newFrame.
   */
  private void loadAssetImage(int current, boolean pair) {
    String path;
    Bitmap bitmap = null;
    boolean split_images = this.split_images;
    int idx = fileIndex[current];
    path = album.get(idx);
    if (pair) {
      try {
        leftImageBitmap = decodeAssetFile(getAssets().open(album.get(idx)), album.get(idx));
        rightImageBitmap = decodeAssetFile(getAssets().open(album.get(idx + 1)), album.get(idx + 1));
      } catch (Exception n) { //sanity check
        Log.e(TAG, "load Asset Image Null Pointer Exception");
        leftImage = null;
        rightImage = null;
        aleftFrame = null;
        arightFrame = null;
        return;
      }
    } else {
      try {
        bitmap = decodeAssetFile(getAssets().open(path), path);
      } catch (Exception n) { //sanity check
        Log.e(TAG, "load Asset Image Null Pointer Exception");
        leftImage = null;
        rightImage = null;
        aleftFrame = null;
        arightFrame = null;
        return;
      }
      if (split_images) {
        if (stereoImage) {
          leftImageBitmap = MainActivity.splitBitmap(bitmap, true, stereoFormat);
          rightImageBitmap = MainActivity.splitBitmap(bitmap, false, stereoFormat);
        } else {
          leftImageBitmap = MainActivity.splitBitmap(bitmap, true, MainActivity.StereoFormat.SIDE_BY_SIDE);
          rightImageBitmap = MainActivity.splitBitmap(bitmap, false, MainActivity.StereoFormat.SIDE_BY_SIDE);
        }
        bitmap.recycle();
      } else {
        leftImageBitmap = bitmap;
        rightImageBitmap = bitmap;
      }
    }

    // split_images also governs pairs here. When it is off, leftImageBitmap feeds both eyes
    // through one shared shape.
    if (split_images) {
      leftImage = new PImage(leftImageBitmap);
      rightImage = new PImage(rightImageBitmap);
      leftImage.loadPixels();
      rightImage.loadPixels();
      aleftFrame = createFrame(leftImage);
      arightFrame = createFrame(rightImage);
    } else {
      leftImage = new PImage(leftImageBitmap);
      rightImage = leftImage;
      leftImage.loadPixels();
      aleftFrame = createFrame(leftImage);
      arightFrame = aleftFrame;
    }
    newFrame = true;
  }

  /**
   * Case-insensitive suffix check for _l or -l before a .jpg, .jpeg or .png extension.
   * isRightImage mirrors it with r, and indexFiles uses both to find pairs.
   */
  private boolean isLeftImage(String url) {
    return (url.toLowerCase().endsWith("_l.jpg") || url.toLowerCase().endsWith("_l.jpeg") ||
      url.toLowerCase().endsWith("_l.png") ||
      url.toLowerCase().endsWith("-l.jpg") || url.toLowerCase().endsWith("-l.jpeg") ||
      url.toLowerCase().endsWith("-l.png"));
  }

  private boolean isRightImage(String url) {
    return (url.toLowerCase().endsWith("_r.jpg") || url.toLowerCase().endsWith("_r.jpeg") ||
      url.toLowerCase().endsWith("_r.png") ||
      url.toLowerCase().endsWith("-r.jpg") || url.toLowerCase().endsWith("-r.jpeg") ||
      url.toLowerCase().endsWith("-r.png"));
  }

  /**
   * Shows the photo at current for web albums. Pairs load each eye through setImage(left, right),
   * and single entries go through setImageUrl. An out-of-memory error becomes a toast instead of
   * ending the callback.
   */
  private void showImageUrl(ArrayList<String> album, int[] fileIndex) {
    String path;
    if (!album.isEmpty()) {
      path = album.get(fileIndex[current]);
      if (isPair(current)) {
        String nextFilename = album.get(fileIndex[current] + 1);
        try {
          setImage(path, nextFilename);
        } catch (OutOfMemoryError e) {
          e.printStackTrace();
          Log.e(TAG, "OUT OF MEMORY");
          System.gc();
          show3DToast("Not enough memory");
        } catch (Exception e) {
        }
      } else {
        try {
          setImage(path);
        } catch (OutOfMemoryError e) {
          Log.e(TAG, "OUT OF MEMORY");
          System.gc();
          show3DToast("Not enough memory");
        }
      }
    }
  }

  private void setImage(String filename) {
    setDisplayFilename(filename);
    setImageUrl(filename);
  }

  /**
   * Chooses the download path by extension: .mpo goes to setUrlMpoImage, .jps is split with its
   * halves swapped, and other files are split only when split_images is on. The return value
   * reports whether the file is treated as stereo.
   */
  public boolean setImageUrl(String url) {
    boolean is_stereo = split_images;
    clearText();
    if (url.toLowerCase().endsWith(".mpo")) {
      setUrlMpoImage(url);
      is_stereo = true;
    } else {
      boolean is_jps = false;
      if (url.toLowerCase().endsWith(".jps")) {
        is_stereo = true;
        is_jps = true;
      }
      setUrlImage(url, false, false, is_stereo, is_jps);
    }
    return is_stereo;
  }

  private void setImage(String leftname, String rightname) {
    setDisplayFilename(leftname);
    setLeftImageUrl(leftname);
    setRightImageUrl(rightname);
  }

  public void setLeftImageUrl(String url) {
    clearText();
    setLRUrlImage(url, true, true, false, false);
  }

  public void setRightImageUrl(String url) {
    clearText();
    setLRUrlImage(url, false, true, false, false);
  }

  /**
   * Decodes a local file into leftImageBitmap and rightImageBitmap and returns whether it was
   * treated as stereo. MPO files carry two embedded JPEGs. A JPS, or any file while split_images
   * is on, is split by stereoFormat; otherwise one bitmap feeds both eyes. A missing file shows a
   * toast and leaves the bitmaps untouched.
   */
  public boolean setImageURI(Uri imageUri) {
    boolean is_stereo = split_images;
    if (imageUri.getPath().toLowerCase().endsWith(".mpo")) {
      ArrayList<Bitmap> tempBitmap = decodeMPO(imageUri);
      // decodeMPO returns an empty list when the file cannot be read. Otherwise index 0 holds the
      // left view and index 1 the right view.
      if (!tempBitmap.isEmpty()) {
        if (tempBitmap.get(0) != null) leftImageBitmap = tempBitmap.get(0);
        if (tempBitmap.get(1) != null) rightImageBitmap = tempBitmap.get(1);
      }
      is_stereo = true;
    } else {
      Bitmap tempBitmap = decodeFile(imageUri);
      if (tempBitmap == null) {
        show3DToast("Missing photo");
        return is_stereo;
      }
      boolean is_jps = false;
      if (imageUri.getPath().toLowerCase().endsWith(".jps")) {
        is_jps = true;
        is_stereo = true;
      }
      if (is_stereo  || is_jps) {
        if (stereoImage) {
          leftImageBitmap = MainActivity.splitBitmap(tempBitmap, true, stereoFormat);
          rightImageBitmap = MainActivity.splitBitmap(tempBitmap, false, stereoFormat);
        } else {
          leftImageBitmap = MainActivity.splitBitmap(tempBitmap, true, MainActivity.StereoFormat.SIDE_BY_SIDE);
          rightImageBitmap = MainActivity.splitBitmap(tempBitmap, false, MainActivity.StereoFormat.SIDE_BY_SIDE);
        }
        // The JPS layout stores the right view in the left half, so the two halves are exchanged.
        if (is_jps) {
          Bitmap temp = leftImageBitmap;
          leftImageBitmap = rightImageBitmap;
          rightImageBitmap = temp;
        }
        tempBitmap.recycle();
      } else {
        leftImageBitmap = tempBitmap;
        rightImageBitmap = tempBitmap;
      }
    }
    return is_stereo;
  }

  /**
   * Returns a power-of-two inSampleSize from the bounds in options. The size cap is maxPixelSize,
   * lowered to sqrt(maxDimension) when the pixel count exceeds maxDimension, and the result is the
   * smallest power of two that brings the longer side to or below the cap. Example: with a cap of
   * 4096 and maxDimension 4096², a 6000x4000 photo has 24M pixels, over 16.8M; log2(6000/4096) =
   * 0.55 rounds up to 1, so the scale is 2. A 3000x2000 photo gives 1.
   */
  private int calcScale(BitmapFactory.Options options) {
    int mps, scale;
    mps = maxPixelSize;
    if ((options.outHeight * options.outWidth) > maxDimension) {
      mps = (int) Math.sqrt(maxDimension);
    }
    if (options.outWidth > mps || options.outHeight > mps) {
      scale = (int) Math.pow(2, (int) Math.ceil(Math.log(mps /
        (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
    } else {
      scale = 1;
    }
    return scale;
  }

  /**
   * Reads the whole MPO file into memory and finds the first and second embedded JPEG starts with
   * findImageOffset. It measures the bounds from the file stream, then decodes each image from the
   * buffer with the same sample size. The result is [left, right], or an empty list on a read
   * failure.
   */
  private ArrayList<Bitmap> decodeMPO(Uri imageUri) {

    ArrayList<Bitmap> mpoBitmap = new ArrayList<Bitmap>(2);
    byte[] buf = null;
    File file = new File(imageUri.getPath());
    int size = (int) file.length();
    buf = new byte[size];
    try {
      FileInputStream buf_inputstream = new FileInputStream(file);
      buf_inputstream.read(buf);
      buf_inputstream.close();
    } catch (IOException e) {
      mpoBitmap.clear();
      buf = null;
    }

    if (buf != null) {
      int iOffset = findImageOffset(buf, 1);
      int iOffset2 = findImageOffset(buf, 2);

      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      int scale;
      try {
        InputStream is = new FileInputStream(file);
        BitmapFactory.decodeStream(is, null, o);
        is.close();
        // The bounds pass reads only the first embedded image, so its size sets the scale for both
        // views.
        scale = calcScale(o);
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        o2.inJustDecodeBounds = false;
        Bitmap bmpL = BitmapFactory.decodeByteArray(buf, iOffset, iOffset2, o2);
        Bitmap bmpR = BitmapFactory.decodeByteArray(buf, iOffset2, size - iOffset2, o2);
        mpoBitmap.add(0, MainActivity.convertForDisplay(bmpL));
        mpoBitmap.add(1, MainActivity.convertForDisplay(bmpR));
      } catch (IOException e) {
        mpoBitmap.clear();
      }
    }
    return mpoBitmap;
  }

  // returns the offset of the num-th JPEG start (FF D8 FF E1) in the buffer
  private int findImageOffset(byte[] buf, int num) {
    // Each outer pass resumes scanning where the last match ended, so num = 2 yields the second
    // marker. If fewer than num markers exist, the last one found, or 0, is returned. The
    // different skips step past bytes already known not to start a marker.
    int offset = 0;
    int p = 0;
    for ( ; num > 0; num--) {
      while (p + 3 < buf.length) {
        if (buf[p] == (byte) 0xFF) {
          if (buf[p + 1] == (byte) 0xD8) {
            if (buf[p + 2] != (byte) 0xFF) {
              p += 3;
              continue;
            }
            if (buf[p + 3] == (byte) 0xE1) {
              offset = p;
              p += 4;
              break;
            }
            p += 2;
            continue;
          }
          p += 1;
          continue;
        }
        p++;
      }
    }
    return offset;
  }


  /**
   * Downloads an MPO file and decodes it as decodeMPO does, but from the response bytes. The
   * content types list which responses the binary handler accepts. On success both eye images and
   * shapes are built and newFrame is set. On failure the update lock is released so the trigger
   * works again, and status 0 is reported as an unreachable server.
   */
  public void setUrlMpoImage(String url) {
    String contentTypes[] = new String[]{
      "application/octet-stream",
      "image/jpeg",
      "text/plain",
      "image/mpo"
    };
    // A marker toast shows while the download runs; clearText in the handlers removes it.
    show3DToast("\u25BD");
    client.addHeader("User-Agent", "SPViewer");
    client.get(url, null, new BinaryHttpResponseHandler(contentTypes) {
      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] mpo) {
        clearText();

        int iOffset = findImageOffset(mpo, 1);
        int iOffset2 = findImageOffset(mpo, 2);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        int scale;
        try {
          InputStream is;
          is = new ByteArrayInputStream(mpo);
          BitmapFactory.decodeStream(is, null, o);
          is.close();
          scale = calcScale(o);
          BitmapFactory.Options o2 = new BitmapFactory.Options();
          o2.inSampleSize = scale;
          o2.inJustDecodeBounds = false;
          Bitmap bmpL = BitmapFactory.decodeByteArray(mpo, iOffset, iOffset2, o2);
          Bitmap bmpR = BitmapFactory.decodeByteArray(mpo, iOffset2, mpo.length - iOffset2, o2);
          bmpL = MainActivity.convertForDisplay(bmpL);
          bmpR = MainActivity.convertForDisplay(bmpR);
          rightImageBitmap = bmpR;
          leftImageBitmap = bmpL;
          if (leftImageBitmap != null) leftImage = new PImage(leftImageBitmap);
          if (rightImageBitmap != null) rightImage = new PImage(rightImageBitmap);
          if (leftImage != null && rightImage != null) {
            leftImage.loadPixels();
            rightImage.loadPixels();
            aleftFrame = CardboardViewerActivity.this.createFrame(leftImage);
            arightFrame = CardboardViewerActivity.this.createFrame(rightImage);
            newFrame = true;
          }
        } catch (IOException e) {
        }
        return;
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
        update = false;
        client.cancelAllRequests(true);
        if (statusCode == 0) {
          show3DToast("Unavailable Web Server");
        } else {
          show3DToast("Not Found");
        }
      }
    });
  }

  /**
   * Downloads one photo and builds its frames inside the response handler, with no retries and a
   * 12 second timeout. A bounds pass sets the sample size. The photo is then either split into
   * eyes (split, swapped for JPS) or, unsplit, optionally scaled to half the sketch width and
   * shown to both eyes.
   */
  public void setUrlImage(String url, final boolean left, final boolean scale, final boolean split, final boolean swapLR) {
    client.setMaxRetriesAndTimeout(0, 12000);
    show3DToast("\u25BD");
    client.addHeader("User-Agent", "SPViewer");
    // follow circular redirects
    client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
    try {
      client.get(url, null, new BinaryHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
          clearText();
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0 , binaryData.length, options);
          int sampleSize = calcScale(options);
          BitmapFactory.Options options2 = new BitmapFactory.Options();
          options2.inSampleSize = sampleSize;
          options2.inJustDecodeBounds = false;
          bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, options2);
          if (bitmap == null) {
            show3DToast("Missing photo");
            return;
          }
          int w = bitmap.getWidth();
          // A width of 1 or less is treated as no photo and leaves the frame as it was.
          if (w <= 1) return;

          if (split) {
            Bitmap leftImageBitmap;
            Bitmap rightImageBitmap;
            if (stereoImage) {
              leftImageBitmap = MainActivity.splitBitmap(bitmap, true, stereoFormat);
              rightImageBitmap = MainActivity.splitBitmap(bitmap, false, stereoFormat);
            } else {
              leftImageBitmap = MainActivity.splitBitmap(bitmap, true, MainActivity.StereoFormat.SIDE_BY_SIDE);
              rightImageBitmap = MainActivity.splitBitmap(bitmap, false, MainActivity.StereoFormat.SIDE_BY_SIDE);
            }
            leftImageBitmap = MainActivity.convertForDisplay(leftImageBitmap);
            rightImageBitmap = MainActivity.convertForDisplay(rightImageBitmap);

            if (swapLR) {
              CardboardViewerActivity.this.leftImageBitmap = rightImageBitmap;
              CardboardViewerActivity.this.rightImageBitmap = leftImageBitmap;
            } else {
              CardboardViewerActivity.this.leftImageBitmap = leftImageBitmap;
              CardboardViewerActivity.this.rightImageBitmap = rightImageBitmap;
            }
            bitmap.recycle();
            leftImage = new PImage(CardboardViewerActivity.this.leftImageBitmap);
            rightImage = new PImage(CardboardViewerActivity.this.rightImageBitmap);
            leftImage.loadPixels();
            rightImage.loadPixels();
            aleftFrame = createFrame(leftImage);
            arightFrame = createFrame(rightImage);
            newFrame = true;
            return;
          }

          // Scaling keeps the aspect ratio. For example, a 4000x3000 photo on a 2560-wide sketch
          // becomes 1280x960.
          if (scale) {
            int halfWidth = CardboardViewerActivity.this.width / 2;
            int h = halfWidth * bitmap.getHeight() / bitmap.getWidth();
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, halfWidth, h, true);
            bitmap.recycle();
            bitmap = scaled;
          }
          leftImage = new PImage(bitmap);
          leftImage.loadPixels();
          aleftFrame = createFrame(leftImage);
          arightFrame = aleftFrame;
          newFrame = true;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
          update = false;
          if (statusCode == 0) {
            show3DToast("Unavailable Web Server");
          } else {
            show3DToast("Not Found");
          }
        }
      });
    } catch (Exception e) {
      show3DToast("Not Found");
    }
  }

  /**
   * Loads one eye of a web pair and orients the bitmap for its side after conversion. The left
   * call puts its shape in both frames and leaves newFrame alone; the right call replaces
   * arightFrame and sets newFrame. For this reason loadWebImage and setImage request the left eye
   * before the right.
   */
  public void setLRUrlImage(String url, final boolean left, final boolean scale, final boolean split, final boolean swapLR) {
    client.setMaxRetriesAndTimeout(0, 12000);
    show3DToast("\u25BD");
    client.addHeader("User-Agent", "SPViewer");
    // follow circular redirects
    client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
    try {
      client.get(url, null, new BinaryHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
          clearText();
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, options);
          int sampleSize = calcScale(options);
          BitmapFactory.Options options2 = new BitmapFactory.Options();
          options2.inSampleSize = sampleSize;
          options2.inJustDecodeBounds = false;
          bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, options2);
          if (bitmap == null) {
            show3DToast("Missing photo");
            return;
          }
          int w = bitmap.getWidth();
          if (w <= 1) return;

          // With scale true, as every caller in this class passes, the photo is reduced to half
          // the sketch width.
          if (scale) {
            int halfWidth = CardboardViewerActivity.this.width / 2;
            int h = halfWidth * bitmap.getHeight() / bitmap.getWidth();
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, halfWidth, h, true);
            bitmap.recycle();
            bitmap = scaled;
          }
          bitmap = MainActivity.orientPhoto(MainActivity.convertForDisplay(bitmap), left);
          if (left) {
            leftImage = new PImage(bitmap);
            leftImage.loadPixels();
            aleftFrame = createFrame(leftImage);
            arightFrame = aleftFrame;
          } else {
            rightImage = new PImage(bitmap);
            rightImage.loadPixels();
            arightFrame = createFrame(rightImage);
            newFrame = true;
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
          update = false;
          if (statusCode == 0) {
            show3DToast("Unavailable Web Server");
          } else {
            show3DToast("Not Found");
          }
        }
      });
    } catch (Exception e) { // load failure may give memory error
      show3DToast("Not Found");
    }
  }

  /**
   * Returns a mirrored copy made with a scale matrix of -1 on the chosen axis. An unknown
   * direction returns src unchanged.
   */
  public static Bitmap flip(Bitmap src, Direction type) {
    // create new matrix object
    Matrix matrix = new Matrix();
    // if vertical axis
    if (type == Direction.VERTICAL) {
      // y = y * -1
      matrix.preScale(1.0f, -1.0f);
      // if horizonal angle
    } else if (type == Direction.HORIZONTAL) {
      // x = x * -1
      matrix.preScale(-1.0f, 1.0f);
    } else if (type == Direction.BOTH) {
      // Mirroring both axes is the same as a 180° turn.
      matrix.preScale(-1.0f, -1.0f);
    } else {
      // unknown direction
      return src;
    }
    // return transformed image
    src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    return src;
  }

  /**
   * Lists a folder's photos sorted by name, ignoring case, each prefixed with dirPath, which must
   * end in '/'. tempArray is cleared only when dirPath is a folder. The returned count is 0 for a
   * missing folder, an empty one, or an error.
   */
  private int getImageList(String dirPath, ArrayList<String> tempArray) {
    int totalNum = 0;
    ArrayList<String> nameArray = new ArrayList<String>();
    try {
      File imgDir = new File(dirPath);
      if (imgDir.isDirectory()) {
        tempArray.clear();
        String[] files = imgDir.list();
        for (String s : files) {
          nameArray.add(s);
        }

        if (!nameArray.isEmpty()) {
          Collections.sort(nameArray, String.CASE_INSENSITIVE_ORDER); // name sequence
          for (String name : nameArray) {
            if (isPhoto(name)) {
              tempArray.add(dirPath + name);
            }
          }
          totalNum = tempArray.size();
        }
      }
    } catch (Exception e) {
      tempArray.clear();
    }
    return totalNum;
  }

  /**
   * Starts an external QR scanner whose result onActivityResult reads. If no app accepts the
   * intent, startActivityForResult throws and the scanner's store page opens instead.
   */
  private void qrCodeLink() {
    try {
      Intent intent = new Intent("com.google.zxing.client.android.SCAN");
      intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
      startActivityForResult(intent, QR_REQUEST_CODE);
    } catch (Exception e) {
      Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
      Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
      startActivity(marketIntent);
    }
  }

  /**
   * Reads the first clipboard item as a link and loads it like a QR result. With no clip, the
   * source falls back to the samples value; an item without text makes toString throw, and the
   * empty catch ends the call.
   */
  private void clipboardLink(ArrayList<String> tempArray) {
    String clipString = "";
    ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData pastedClip = clipboard.getPrimaryClip();
    ClipData.Item item = null;
    if (pastedClip != null) item = pastedClip.getItemAt(0);
    if (item != null) {
      try {
        clipString = item.getText().toString();
        //readWebDirectory method handles both single photos and photos as list
        albumSource = 2;
        tempArray.clear();
        if (readWebDirectory(clipString, tempArray, 0)) {
          album = tempArray;
          fileIndex = indexFiles(album);
          loadImage(current);
        }
      } catch (Exception e) {
      }
    } else {
      show3DToast("Clipboard Link Not Available");
      albumSource = 0;
    }
  }

  /**
   * Reads a local folder, a single photo or a web page listing photos into tempArray.
   * Returns true only when a local folder was read; a single photo link and web listings reach the
   * album later through myBroadcastReceiver.
   */
  public boolean readWebDirectory(final String url, final ArrayList<String> tempArray, final int nPhoto) {
    boolean foundMatch = false;
    // Trailing whitespace, as in a pasted link, is trimmed first.
    final String thisUrl = url.replaceFirst("\\s+$", "");
    if (thisUrl.startsWith("file://")) {
      String path;
      if (thisUrl.startsWith("file://storage")) {
        path = thisUrl.substring(6);
      } else {
        path = Environment.getExternalStorageDirectory().getPath() + thisUrl.substring(6); // remove "file:/"
      }
      if (!path.endsWith("/")) path += "/"; // add final "/"
      int num = getImageList(path, tempArray);
      if (num > 0) {
        current = 0;
        albumSource = 1;
        foundMatch = true;
      } else {
        show3DToast("Cannot Read Image Folder");
      }
      return foundMatch;
    } else if (isPhoto(thisUrl)) { // single photo
      tempArray.add(thisUrl);
      show3DToast(thisUrl);
      albumSource = 2;
      current = 0;
      sendBroadcast(new Intent("com.example.asynctask.readdirectorycompleted"));
    } else {
      show3DToast("Read Image Folder");
      // Listing requests use a shorter 4 second timeout than photo downloads.
      client.setMaxRetriesAndTimeout(0, 4000);
      client.addHeader("User-Agent", "SPViewer");
      client.get(thisUrl, null, new AsyncHttpResponseHandler( ) {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
          String str = new String(response);
          // indexOf > 0 means the marker appears after the page's first character.
          if (str.indexOf(IS_SMUGMUG) > 0) {
            getSmugMugPage(thisUrl, tempArray, nPhoto);
            return;
          }
          tempArray.clear();
          Matcher matcher = PATTERN.matcher(str);
          while (matcher.find()) {
            String temp = matcher.group(1);
            String imageUrl = null;
            if (temp != null &&
              isPhoto(temp)) {
              // Relative links are resolved. A root-relative path (not under /cgi, or under
              // /image) is joined to the page's scheme and host. Any other relative link keeps
              // only its text after the last '?', joined to the page URL up to its last '/'.
              if (!(temp.startsWith("http://") || temp.startsWith("https://"))) {
                if ((temp.startsWith("/") && !temp.startsWith("/cgi")) ||
                  temp.startsWith("/image")) {
                  // The host ends at the first '/' after the scheme, or takes the rest of the URL
                  // when there is none.
                  int indx = thisUrl.indexOf("//");
                  String baseUrl = thisUrl.substring(0, indx + 2);
                  String urlTemp = thisUrl.substring(thisUrl.indexOf("//") + 2);
                  int hIndx = urlTemp.indexOf("/");
                  String host;
                  if (hIndx < 0) {
                    host = urlTemp;
                    imageUrl = baseUrl + host + temp;
                  } else {
                    host = urlTemp.substring(0, urlTemp.indexOf("/"));
                    imageUrl = baseUrl + host + temp;
                  }
                } else {
                    String baseUrl = thisUrl.substring(0, thisUrl.lastIndexOf("/") + 1);
                    String paramUrl = temp.substring(temp.lastIndexOf("?") + 1);
                    imageUrl = baseUrl + paramUrl;
                  }
              } else {
                imageUrl = temp;
              }
            }
            if (imageUrl != null) {
              if (mpo_only && !imageUrl.toLowerCase().endsWith(".mpo")) imageUrl = null;
              if (imageUrl != null) {
                tempArray.add(imageUrl);
              }
            }
          }

          // The fallbacks run only while nothing has been found, in this order: data-src
          // attributes, two script array forms, and finally /image links. Only absolute data-src
          // URLs are kept.
          if (tempArray.isEmpty() ) { //check for data-src entries
            Matcher matcher_imgSrc = PATTERN_IMG_SRC.matcher(str);
            while (matcher_imgSrc.find()) {
              String imgurl = matcher_imgSrc.group(1);
              if (imgurl != null) {
                Log.d(TAG, imgurl);
                if (!(imgurl.startsWith("http://") || imgurl.startsWith("https://"))) {
                  imgurl = null;
                }
              }
              if (imgurl != null) {
                if (mpo_only && !imgurl.toLowerCase().endsWith(".mpo")) imgurl = null;
                if (imgurl != null) {
                  tempArray.add(imgurl);
                }
              }
            }

          }

          if (tempArray.isEmpty() ) { //check for FlashAir V1 entries
            Matcher matcher_fa1 = PATTERN_FLASHAIR_V1.matcher(str);
            while (matcher_fa1.find()) {
              String imgurl = matcher_fa1.group(1);
              if (imgurl != null) {
                if (imgurl.startsWith("/")) {
                  // Keeps the text between an entry's first and second commas and appends it to
                  // the given url after a '/'.
                  imgurl = imgurl.substring(imgurl.indexOf(",") + 1);
                  imgurl = imgurl.substring(0,imgurl.indexOf(","));
                  imgurl = url + "/" + imgurl;
                } else {
                  imgurl = null;
                }
              }
              if (imgurl != null) {
                if (mpo_only && !imgurl.toLowerCase().endsWith(".mpo")) imgurl = null;
                if (imgurl != null) {
                  tempArray.add(imgurl);
                }
              }
            }

          }

          if (tempArray.isEmpty() ) { //check for FlashAir V2 entries
            Matcher matcher_fa2 = PATTERN_FLASHAIR_V2.matcher(str);
            while (matcher_fa2.find()) {
              String imgurl = matcher_fa2.group(1);
              if (imgurl != null) {
                // Takes the entry text after its first comma, then the quoted value after the
                // first colon, and appends it to url after a '/'.
                if (imgurl.startsWith("({")) {
                  imgurl = imgurl.substring(imgurl.indexOf(",") + 1);
                  imgurl = imgurl.substring(imgurl.indexOf(":\"") +2);
                  imgurl = imgurl.substring(0,imgurl.indexOf("\""));
                  imgurl = url + "/" + imgurl;
                } else {
                  imgurl = null;
                }
              }
              if (imgurl != null) {
                if (mpo_only && !imgurl.toLowerCase().endsWith(".mpo")) imgurl = null;
                if (imgurl != null) {
                  tempArray.add(imgurl);
                }
              }
            }

          }

          if (tempArray.isEmpty() ) { //check for /image links
            Matcher matcher_image = PATTERN.matcher(str);
            while (matcher_image.find()) {
              String imgUrl = matcher_image.group(1);
              String temp = null;
              if (imgUrl != null) {
                // Last fallback: /image paths are appended directly to the url as given, with no
                // extension check and no mpo_only filter.
                if (imgUrl.startsWith("/image")) {
                  temp = url + imgUrl;
                } else {
                  temp = null;
                }
              }
              if (temp != null) {
                tempArray.add(temp);
              }
            }
          }

          // current is set to nPhoto before the broadcast so the receiver shows that photo. An
          // empty result sends nothing and leaves the album unchanged.
          if (!tempArray.isEmpty()) {
            current = nPhoto;
            Intent intent = new Intent("com.example.asynctask.readdirectorycompleted");
            sendBroadcast(intent);
          }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
          update = false;
          if (statusCode == 0) {
            show3DToast("Unavailable Web Server");
          } else {
            show3DToast("Not Found");
          }
          tempArray.clear();
        }
      });
      return false;
    }
    return foundMatch;
  }

  /**
   * Adopts tempList as the album when a web read completes. It acts only when albumSource is 2: it
   * regroups the files, brings current back into range (to 0 with repeat_slideshow, else to the
   * last photo), and shows that photo.
   */
  private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (albumSource == 2) {
        album = tempList;
        fileIndex = indexFiles(album);
        if (current >= fileIndex.length) {
          if (repeat_slideshow) {
            current = 0;
          } else {
            current = fileIndex.length - 1;
          }
        }
        showImageUrl(album, fileIndex);
      }
    }
  };

  /**
   * Asks the SmugMug API which object a web address names and passes the JSON answer to
   * getSmugMugPhotos. The answer is read from the HTML-wrapped JSON between <pre> and </pre>.
   */
  private void getSmugMugPage(String thisUrl, final ArrayList<String> tempArray, final int nPhoto) {
    show3DToast("Read Smugmug Folder");
    client.setMaxRetriesAndTimeout(0, 10000);
    RequestParams params = new RequestParams();
    params.put("Host:", "api.smugmug.com");
    params.put("Accept:", "application/json");
    client.get(smugmug_api + "/api/v2!weburilookup?" +
            "WebUri=" + thisUrl +
            "&APIKey=YOUR_SMUGMUG_API_KEY",
      params ,new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
          String str = new String(response);
          JSONObject json = null;
          try {
            // The JSON arrives inside <pre>…</pre> with &quot; escapes. indx1 + 5 skips "<pre>"
            // and indx2 + 1 keeps the closing brace.
            int indx1 = str.lastIndexOf("<pre>{");
            int indx2 = str.lastIndexOf("}</pre>");
            String temp = str.substring(indx1 + 5, indx2 + 1).replace("&quot;","\"");
            json = new JSONObject(temp);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // A parse failure leaves json null and ends the chain without a toast.
          if (json != null) {
            getSmugMugPhotos(json, tempArray, nPhoto);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
          update = false;
          if (statusCode == 0) {
            show3DToast("Unavailable Smugmug Server");
          } else {
            show3DToast("No Smugmug Server Data");
          }
        }

      });

  }

  /**
   * Follows the album's AlbumImages URI to list its images and builds one photo URL per image. An
   * answer that is not an album leaves albumURL null, and the method stops.
   */
  private void getSmugMugPhotos(JSONObject json, final ArrayList<String> tempArray, final int nPhoto) {
    show3DToast("Get Album Photos");
    client.setMaxRetriesAndTimeout(0, 12000);
    RequestParams parms = new RequestParams();
    parms.put("Host:", "api.smugmug.com");
    parms.put("Accept:", "application/json");
    String albumURL = null;
    try {
      JSONObject json_1 = json.getJSONObject("Response");
      if (json_1.has("Album")) {
        json_1 = json_1.getJSONObject("Album");
        json_1 = json_1.getJSONObject("Uris");
        json_1 = json_1.getJSONObject("AlbumImages");
        albumURL = json_1.getString("Uri");
      }
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }
    if (albumURL == null) return;

    String smURL = smugmug_api + albumURL;
   client.get(smURL,parms,
           new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
          String str = new String(response);
          JSONObject json = null;
          try {
            int indx1 = str.lastIndexOf("<pre>{");
            int indx2 = str.lastIndexOf("}</pre>");
            String temp = str.substring(indx1 + 5, indx2 + 1).replace("&quot;","\"");
            json = new JSONObject(temp);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          try {
            JSONArray jsonArray = json.getJSONObject("Response").getJSONArray("AlbumImage");
            tempArray.clear();
            for (int j = 0; j < jsonArray.length(); j++) {
              JSONObject jsonObject1 = jsonArray.getJSONObject(j);
              String filename = jsonObject1.getString("FileName");
              // The file name splits at its first dot and the extension is lower-cased. Example:
              // FileName trip.JPG gives a URL ending in /0/X3/trip-X3.jpg.
              String name = filename.substring(0, filename.indexOf('.'));
              String ext = filename.substring(filename.indexOf('.')).toLowerCase();
              String url = jsonObject1.getString("WebUri") + "/0/X3/" + name + "-X3" + ext;
              tempArray.add(url);
            }
          } catch (JSONException e) {
            e.printStackTrace();
            return;
          }
          current = nPhoto;
          Intent intent = new Intent("com.example.asynctask.readdirectorycompleted");
          sendBroadcast(intent);

        }
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
          update = false;
          if (statusCode == 0) {
            show3DToast("Unavailable Smugmug Photos");
          } else {
            show3DToast("No Smugmug Server Data");
          }
        }

      });
  }

  /**
   * Sets the message that drawMessage shows. Replacing an existing message drops the cached shape
   * so the new text is rendered. This form has no timeout of its own, but a countdown still
   * running from the timed form will clear it.
   */
  public void show3DToast(String toastMessage) {
    if (this.toastMessage == null) this.toastMessage = toastMessage;
    else {
      this.toastMessage = toastMessage;
      toastPShape = null;
    }
  }
  /**
   * Timed form: draw counts frameCounter down and clears the message at 0, so 60 frames last about
   * one second at 60 frames per second.
   */
  public void show3DToast(String toastMessage, int frameCounter) {
    if (this.toastMessage == null) this.toastMessage = toastMessage;
    else {
      this.toastMessage = toastMessage;
      toastPShape = null;
    }
    this.frameCounter = frameCounter;
  }

  public void clearText() {
    toastMessage = null;
    toastPShape = null;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Hands the current album index to MainActivity, so it holds the position where viewing
    // stopped.
    if (fileIndex.length > 0 && current < fileIndex.length) MainActivity.setCurrent(fileIndex[current]);
  }

  @Override
  public void onDestroy() {
    // Detaches the touch listener and shuts the headset view down before the images are released.
    cardboardView.setOnTouchListener(null);
    cardboardView.shutdown();
    unloadImages();
    super.onDestroy();
  }

  /**
   * Two-pass decode of a local file: the bounds pass feeds calcScale, then the file is reopened
   * and decoded at that sample size. Read errors and out-of-memory return null. Equirectangular
   * photos are mirrored horizontally because the sphere is seen from inside.
   */
  private Bitmap decodeFile(Uri selectedImage) {
    Bitmap bitmap;
    File f = new File(selectedImage.getPath());
    //Decode image size
    BitmapFactory.Options options1 = new BitmapFactory.Options();
    options1.inJustDecodeBounds = true;
    FileInputStream stream;
    int scale;
    try {
      stream = new FileInputStream(f);
      BitmapFactory.decodeStream(stream, null, options1);
      stream.close();
      scale = calcScale(options1);
      BitmapFactory.Options options2 = new BitmapFactory.Options();
      options2.inSampleSize = scale;
      options2.inJustDecodeBounds = false;
      stream = new FileInputStream(f);
      bitmap = BitmapFactory.decodeStream(stream, null, options2);
      stream.close();
    } catch (IOException e) {
      return null;
    } catch (java.lang.OutOfMemoryError m) {
      Log.e(TAG, "Out of Memory in decodeFile(Uri)");
      return null;
    }
    bitmap = MainActivity.convertForDisplay(bitmap);
    if (bitmap != null) {
      if (stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR) {
        bitmap = flip(bitmap, Direction.HORIZONTAL);
      }
    }
    return bitmap;
  }

  /**
   * Uses the same two passes on a single asset stream; reset rewinds it to the start for the real
   * decode. An IOException returns null.
   */
  private Bitmap decodeAssetFile(InputStream is, String path) {
    Bitmap bitmap;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    int scale;
    try {
      BitmapFactory.decodeStream(is, null, options);
      scale = calcScale(options);
      BitmapFactory.Options o2 = new BitmapFactory.Options();
      o2.inSampleSize = scale;
      o2.inJustDecodeBounds = false;
      is.reset();
      bitmap = BitmapFactory.decodeStream(is, null, o2);
      is.close();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    bitmap = MainActivity.convertForDisplay(bitmap);
    if (bitmap != null) {
      if (stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR) {
        bitmap = flip(bitmap, Direction.HORIZONTAL);
      }
    }
    return bitmap;
  }

  // Processing's settings() function wrapper for Android
  @Override
  public void settings() {
    // Processing calls this before setup. The sketch takes the full display in the 3D renderer, in
    // landscape only.
    clearGlError();
    size(displayWidth, displayHeight, P3D);
    orientation(LANDSCAPE);
  }

  /**
   * ar is the width/height ratio of the last image passed to createFrame, read by createRectangle,
   * createSphere and uX. The eye passes draw leftFrame and rightFrame; the loaders fill aleftFrame
   * and arightFrame, which draw copies over.
   */
  private float ar;
  private volatile PShape leftFrame;
  private volatile PShape rightFrame;
  private PShape aleftFrame;
  private PShape arightFrame;

  /**
   * Builds the textured shape for one eye by stereoMode: a sphere, a cylinder or a flat quad. For
   * the cylinder it sets CYLINDER_RADIUS to width/π, since ar times height is the width; a
   * 3142-pixel-wide image gives about 1000. The cylinder itself is built with SPHERE_RADIUS, and
   * CYLINDER_RADIUS feeds the manual zoom limits in uZ and the message placement.
   */
  PShape createFrame(PImage img) {
    if (img == null) return null;
    ar = (float) img.width / img.height;
    PShape frame;
    if (stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR) {
      frame = createSphere(img, equidistant, SPHERE_RADIUS, 100, 100 );
    } else if (stereoMode == MainActivity.StereoMode.CYLINDRICAL) {
      CYLINDER_RADIUS = ((ar * img.height * 2) / 6.28318f);
      frame = createCylinder(img, SPHERE_RADIUS );
    } else {
      frame = createRectangle(img);
    }
    return frame;
  }

  /**
   * A quad spanning -ar..ar by -1..1 with the whole texture, so its height is 2 whatever the photo
   * size. XMAX becomes ar times YMAX for the pan limits; a 4:3 photo gives 1.333 × 1.778 ≈ 2.37.
   */
  PShape createRectangle(PImage img) {
    XMAX = ar * YMAX;
    PShape rect = createShape();
    rect.beginShape(QUAD);
    rect.noStroke();
    rect.textureMode(NORMAL);
    rect.texture(img);
    rect.vertex(-ar, -1, 0, 0, 0);
    rect.vertex( ar, -1, 0, 1, 0);
    rect.vertex( ar, 1, 0, 1, 1);
    rect.vertex( -ar, 1, 0, 0, 1);
    rect.endShape();
    return rect;
  }

  /**
   * SPHERE_RADIUS sizes both panoramic shapes. CYLINDER_RADIUS is recomputed by createFrame for
   * each cylindrical image.
   */
  float SPHERE_RADIUS = 400f;
  float CYLINDER_RADIUS = 600f;

  /**
   *
   * the texture is wrapped once around the cylinder
   *
   */
  PShape createCylinder(PImage tex, float r) {
    // vertex positions around the cylinder, one per degree
    int numPoints = 360;
    float angleIncrement = 360f/numPoints;
    float[] xCoords = new float[numPoints + 1];
    float[] zCoords = new float[numPoints + 1];
    // Point 360 repeats point 0, so the strip closes on itself while u runs from 0 to the full
    // texture width.
    for (int n = 0; n <= numPoints; n++) {
      xCoords[n] = cos(radians(n * angleIncrement)) * r;
      zCoords[n] = sin(radians(n * angleIncrement)) * r;
    }

    PShape cylinder = createShape();
    // Shape mode, each pair of vertices extends the strip by one quad
    cylinder.beginShape(QUAD_STRIP);
    cylinder.noStroke();
    // Texture mode, texture coordinates are given in image pixels
    cylinder.textureMode(IMAGE);
    cylinder.texture(tex);

    // Each step adds a top and a bottom vertex, so the cylinder is 2r tall and centred on y = 0.
    for(int i = 0; i <= numPoints; i++) {
      float x = xCoords[i];
      float z = zCoords[i];
        float u = tex.width / 360f * i;
        cylinder.vertex(x, -r, z, u, 0);
        cylinder.vertex(x, r, z, u, tex.height);
    }
    cylinder.endShape();
    return cylinder;
  }

  /**
   *
   * Build a sphere, given a texture and radius
   *
   */
  PShape createSphere(PImage tex , boolean eqd, float r, int longCount, int latCount) {
    XMAX = ar * YMAX;
    float[] longs = new float[longCount+1];
    float[] lats = new float[latCount+1];
    float[][][] Points = new float[longCount+1][latCount+1][3];

    for (int i = 0 ; i <= longCount; ++i) {
      longs[i] = (float) i / longCount;
    }
    // Equidistant spacing follows (1 - cos(πi/n))/2, which packs the rings near the poles; the
    // mercator choice spaces them evenly. With 100 rings both give 0.5 at i = 50, but at i = 10
    // they give about 0.024 and 0.1.
    if (eqd) {
    for (int i = 0 ; i <= latCount; ++i) { // equidistant rectangular
        lats[i] = (1 - cos((float) i / latCount * PI)) / 2;
      }
    } else {
      for (int i = 0 ; i <= latCount; ++i) { // equirectangular - mercator
        lats[i] = (float) i / latCount;
      }
    }

    // The vertex grid is built once, so neighbouring bands share exact positions.
    for (int i = 0; i <= longCount; i++){
      for (int j = 0; j <= latCount; j++){
        Points[i][j] = sphericalPoint(r,longs[i],lats[j]);
      }
    }

    PShape endSphere = createShape(GROUP);
    // One triangle strip per latitude band, all grouped into one shape. Each strip zips ring j+1
    // with ring j across all longitudes, and longitude 1 meets longitude 0 to close the seam.
    for (int j = 0; j < latCount; j++){
      PShape band = createShape();
      band.beginShape(TRIANGLE_STRIP);
      band.noStroke();
      band.textureMode(NORMAL);
      band.texture(tex);
      for (int i = 0; i <= longCount; i++) {
        band.vertex(Points[i][j+1][0],Points[i][j+1][1], Points[i][j+1][2], longs[i], lats[j+1]);
        band.vertex(Points[i][j][0],Points[i][j][1], Points[i][j][2], longs[i], lats[j]);
      }
      band.endShape(CLOSE);
      endSphere.addChild(band);
    }
    return endSphere;
  }

  /**
   * Maps texture coordinates to a point on the sphere: v = 0 gives z = -r and v = 1 gives z = r.
   */
  private float[] sphericalPoint(float r, float u, float v) {
    // Here -- that is, by accounting for the relationship between
    // u,v and theta,phi by unpacking the inverse of our texture mapping -- is the key
    // to drawing a sphere correctly.  To do this we simply use the spherical given by:
    // x = r sin(phi) cos(theta)
    // y = r sin(phi) sin(theta)
    // z = r cos(phi)
    float[] pt = new float[3];
    float theta = u * 2 * PI;  // The u coordinate is argument to our parameterization of theta
    float phi = PI - v * PI;  // The v coordinate corresponds to angle of phi measured from top
    pt[0] = cos(theta) * r * sin(phi);
    pt[1] = sin(theta) * r * sin(phi);  // There is no -r term here because we measure
    pt[2] = r * cos(phi);               // phi starting from the top; for phi measured from
    return pt;                          // the bottom like traditional spherical coords we use -r cos(phi)
  }

  /**
   * Overlay screens that drawLeft, drawRight and the trigger check in order; each replaces the
   * photo while true. uX and uY set recenter when a pan limit is hit, and the next trigger clears
   * it.
   */
  volatile boolean title = false;
  float titleScale = 0.1f;
  volatile boolean menu = false;
  float menuScale = 0.1f;
  volatile boolean recenter = false; // set false if recenterd
  volatile boolean recenterdMouse = false;
  float recenterScale = 0.1f;
  private PShape menuPShape;
  private PShape recenterPShape;
  private boolean OOM = false;

  /**
   * Draws the toast in front of the camera for the current eye. An out-of-memory error during the
   * frame replaces the text with a fixed warning. In the panoramic modes the text shifts in x by
   * iZ over a quarter of the radius and is scaled by 0.15; in flat mode it is scaled by 0.05
   * first.
   */
  void drawMessage(boolean OOM) {
    if (OOM) {
      toastPShape = null;
      toastMessage = "Out of Memory";
    }

    // Read once: the main thread may clear the message while this frame draws it.
    String message = toastMessage;
    if (message == null) {
      toastPShape = null;
      return;
    }
    // The shape is built on first use on the GL thread and reused while the text stays the same.
    if (toastPShape == null) {
      toastPShape = createMessage(message);
    }
    if (toastPShape != null) {
      pushMatrix();
      if (stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR) {
        translate(cameraPositionX - iZ / (SPHERE_RADIUS / 4), cameraPositionY, cameraPositionZ - MESSAGE_ZP);
        scale(0.15f);
      } else if (stereoMode == MainActivity.StereoMode.CYLINDRICAL) {
        translate(cameraPositionX - iZ / (CYLINDER_RADIUS / 4), cameraPositionY, cameraPositionZ - MESSAGE_ZP);
        scale(0.15f);
      } else {
        scale(0.05f);
        translate(cameraPositionX, cameraPositionY, cameraPositionZ - MESSAGE_Z);
      }
      shape(toastPShape);
      popMatrix();
    }
  }

  /**
   * Renders the text into a transparent image 120 pixels tall, 40 pixels per character plus 40,
   * and maps it onto a quad of the same ratio. Example: "End" gives 160 pixels and a ratio of
   * 1.33.
   */
  PShape createMessage(String str) {
    float v = 5f;
    int strLength = 40*str.length() + (int)(8*v);

    float ar = strLength / 120f;
    PGraphics pg =  createGraphics(strLength, 120);
    pg.beginDraw();
    pg.background(0, 0, 0, 0);
    pg.textSize(64);
    pg.fill(color(255, 255, 155, 255));
    pg.text(str, 0,  60);
    pg.endDraw();

    PShape txt = createShape();
    txt.beginShape(QUAD);
    txt.noStroke();
    txt.textureMode(NORMAL);
    txt.texture(pg);
    txt.vertex(-ar, -1, 0, 0, 0);
    txt.vertex( ar, -1, 0, 1, 0);
    txt.vertex( ar, 1, 0, 1, 1);
    txt.vertex( -ar, 1, 0, 0, 1);
    txt.endShape();
    return txt;
  }

  void showTitle(float scl) {
    pushMatrix();
    translate(cameraPositionX, cameraPositionY + 0.5f, cameraPositionZ - 1 - 2 );
    scale(scl*6);
    shape(titlePShape);
    popMatrix();
  }

  private PShape titlePShape;
  void showMenu(float scl) {
    pushMatrix();
    translate(cameraPositionX, cameraPositionY - 1, cameraPositionZ - 1 - 2 );
    scale(scl*9);
    shape(menuPShape);
    popMatrix();
  }

  /**
   * The scale is applied before the translate, so the camera offsets are scaled too.
   */
  void showRecenter() {
    pushMatrix();
    float scl = recenterScale;
    scale(scl);
    translate(cameraPositionX, cameraPositionY, cameraPositionZ);
    shape(recenterPShape);
    popMatrix();
  }

  /**
   * An opaque 720-pixel square holding the prompt, mapped onto a 2x2 quad that showRecenter scales
   * down.
   */
  private PShape createRecenterMessage() {
    PGraphics pg = createGraphics(720, 720);
    pg.beginDraw();
    pg.background(color(0, 0, 0, 255));
    pg.textSize(64);
    pg.fill(color(255, 64, 0, 255));
    pg.text("Click to recenter", 40, 220);
    pg.endDraw();
    PShape txt = createShape();
    txt.beginShape(QUAD);
    txt.noStroke();
    txt.textureMode(NORMAL);
    txt.texture(pg);
    txt.vertex(-1, -1, 0, 0, 0);
    txt.vertex( 1, -1, 0, 1, 0);
    txt.vertex( 1, 1, 0, 1, 1);
    txt.vertex( -1, 1, 0, 0, 1);
    txt.endShape();
    return txt;
  }

  /**
   * Menu card with one entry. onCardboardTrigger opens the scanner while it is showing.
   */
  private PShape createMenu() {
    String str = null;
    PGraphics pg = createGraphics(120, 120);
    pg.beginDraw();
    pg.background(128);
    pg.textSize(64);
    pg.fill(color(128, 64, 0, 255));
    str = "QR Code";
    pg.text(str, 0,  60);
    str = "              ";
    pg.text(str, 0,  80);
    pg.endDraw();
    PShape txt = createShape();
    txt.beginShape(QUAD);
    txt.noStroke();
    txt.textureMode(NORMAL);
    txt.texture(pg);
    txt.vertex(-1, -1, 0, 0, 0);
    txt.vertex( 1, -1, 0, 1, 0);
    txt.vertex( 1, 1, 0, 1, 1);
    txt.vertex( -1, 1, 0, 0, 1);
    txt.endShape();
    return txt;
  }

  /**
   * Orients the photo shape for the mode. The sphere turns by iY about x and by 270 - iX about z,
   * and with tilt zoom it also rolls by attitude. The cylinder turns by -iX about y and by iY
   * about x; with the head steering, uY sets iY to bank - 90, so the extra 90 leaves the rotation
   * at bank. Flat photos are drawn as they are, and draw moves the camera instead.
   */
  void drawFrame(PShape img, float iZZ) {
    pushMatrix();
      if (stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR) {
          rotateX(radians(iY));
          rotateZ(radians(270 - iX));
        if (MainActivity.tilt_zoom) {
          rotateY(radians(attitude));
        }
      } else if (stereoMode == MainActivity.StereoMode.CYLINDRICAL) {
        if (!move_photo) {
          rotateX(radians(iY));
        } else {
          rotateX(radians(iY + 90));
        }
        rotateY(radians(-iX));
      }
      shape(img);
    popMatrix();
  }

  @Override
  public void setup() {
    // Runs once on the GL thread after settings. It builds the overlay shapes, sets the decode
    // limits from the GPU texture size and memory, sets up the stereo projection, recentres, and
    // starts loading the first photo.
    font = createFont("Georgia", 24);
    menuPShape = createMenu();
    recenterPShape = createRecenterMessage();

    ActivityManager.MemoryInfo mi = getAvailableMemory();
    int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);

    int h = screenHeight;
    int w = screenWidth;

    // The defaults are the screen size, which stay in use when the system reports low memory.
    maxDimension = w * h;
    maxPixelSize = w;


    // query the maximum texture size supported by the GPU
    if (!mi.lowMemory) {

      // GL_MAX_TEXTURE_SIZE is the largest texture side the GPU accepts. A result of 0 restores
      // the screen defaults.
      GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
      maxPixelSize = maxSize[0];
      if (maxPixelSize == 0) {
        maxPixelSize = w;
        maxDimension = w * h;
      }

      // One device option fixes the limits at 4096 and 2.25 times 4096². Otherwise, sizes above
      // 4096 become 8192, with 8192² pixels allowed above 512 MB of heap and 37748736 below;
      // smaller GPU limits are used as they are, squared for the pixel count. Example: a 4096
      // limit gives 16777216 pixels.
      if (MainActivity.rokit3Dpro) {
          maxDimension = 4096 * 4096 * 9 / 4; // 37748736
          maxPixelSize = 4096;
      } else {
        if (maxPixelSize > 8192) {
          maxPixelSize = 8192; //reset
          if (maxMemory > 512) {
            maxDimension = 8192 * 8192;
          } else {
            maxDimension = 4096 * 4096 * 9 / 4; // 37748736
          }
        } else if (maxPixelSize > 4096) {
          maxPixelSize = 8192; //reset
          if (maxMemory > 512) {
            maxDimension = 8192 * 8192;
          } else {
            maxDimension = 4096 * 4096 * 9 / 4; // 37748736
          }
        } else {
          maxDimension = maxPixelSize * maxPixelSize;
        }
      }

    }
    // stereoView receives the display size and the projection values from the fields.
    stereoView(displayWidth, displayHeight, eyeSeparation, fieldOfViewY, nearPlane, farPlane, convPlane);

    resetTracker(false);
    // Gives this thread a Looper before the first load.
    Looper.prepare();
    loadImage(current);
    textSize(16);

    if (panoramic) {
      resetPanoramic();
    }
  }

  /**
   * Start views: the sphere looks along iY = -90 at zoom INITIAL_ZP, the cylinder uses zoom
   * ZMAX_CY, and other modes centre at zero zoom.
   */
  private void resetPanoramic() {
    if (stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR) {
      iY = -90;
      iZ = INITIAL_ZP;
      iX = 0;
    } else if (stereoMode == MainActivity.StereoMode.CYLINDRICAL) {
      iY = 0;
      iZ = ZMAX_CY;
      iX = 0;
    } else {
      iY = 0;
      iZ = 0;
      iX = 0;
    }
  }

  private ActivityManager.MemoryInfo getAvailableMemory() {
    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(mi);
    return mi;
  }

  @Override
  public void drawLeft() {
    // Only drawLeft clears OOM. drawRight reads the flag and may set it, but never resets it.
    OOM = false;
    // An overlay screen replaces both the photo and the message in this eye.
    if (title) {
      showTitle(titleScale);
      return;
    }
    if (menu) {
      showMenu(menuScale);
      return;
    }
    if (recenter) {
      showRecenter();
      return;
    }
    if (leftFrame != null)
      try {
        drawFrame(leftFrame, iZ);
      } catch (java.lang.OutOfMemoryError e) {
        OOM = true;
      }
    drawMessage(OOM);
  }

  @Override
  public void drawRight() {
    if (title) {
      showTitle(titleScale);
      return;
    }
    if (menu) {
      showMenu(menuScale);
      return;
    }
    if (recenter) {
      showRecenter();
      return;
    }
    if (rightFrame != null) {
      try {
        drawFrame(rightFrame, iZ);
      } catch (java.lang.OutOfMemoryError e) {
        OOM = true;
      }
    }
    drawMessage(OOM);
  }

  volatile int rollDebug, yawDebug, pitchDebug;
  volatile int rollOffsetDebug = 0, yawOffsetDebug = 0, pitchOffsetDebug = 0;

  volatile boolean update = false; // thread async done for P3D

  @Override
  public void draw() {
    checkGLError("draw()");

    // A timed toast clears when its count reaches 0. Untimed toasts leave frameCounter at 0 and
    // are not touched here.
    if (frameCounter > 0) {
      --frameCounter;
      if (frameCounter == 0) {
        clearText();
      }
    }
    if (mouseFrameCounter > 0) --mouseFrameCounter;
    if (longPressFrameCounter > 0 ) longPressFrameCounter--;

    // Eye separation grows as the camera pulls back: (s - 2·iZ·s)/2 with s = 20/1440. At iZ = -3.5
    // this is about 0.056, and at iZ = 0 about 0.0069. The same formula is applied in every mode.
    pStereo.eyeSeparation = (eyeSeparation - (iZ * 2 * eyeSeparation)) / 2;

    // Head-driven pan and zoom run only while no toast is showing, so the view holds still under a
    // message. The panoramic and swivel modes call uZ every frame because it reads the tilt
    // itself; flat mode calls it only while the head is rolled.
    if (toastMessage == null) {
      if (stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR || stereoMode == MainActivity.StereoMode.CYLINDRICAL
        || stereoMode == MainActivity.StereoMode.STEREOSCOPE_SWIVEL || stereoMode == MainActivity.StereoMode.STEREOSCOPE_SWIVEL180) {
        if (zoom_photo) uZ(rollSpeed, false);
      } else {
        if (rollSpeed != 0 && zoom_photo) uZ(rollSpeed, false);
      }

      if (move_photo) {
        uX(-yawSpeed, false);
        uY(-pitchSpeed, false);
      }

      // With zIn at 0 the cube is 0, and the clamp gives -1. The clamp keeps the drag direction
      // and a minimum speed.
      mouseDelta = zIn*zIn*zIn*1000; // adjust this to increase panning speed
      int dx = pmouseX - mouseX;
      if (mouseDelta >= -1) mouseDelta = -1; // 0 impacts initial movement

      // Mouse drags of more than one pixel per frame pan the view, and the dead zone ignores
      // jitter. Example: dx = 5 gives uX(0.0006 × 5 × -1) = -0.003.
      if (dx > 1) {
        uX(MOUSE_STEP * dx * mouseDelta, true);
      } else if (-dx > 1) {
        uX(MOUSE_STEP * dx * mouseDelta, true);
      }
      int dy = pmouseY - mouseY;
      if (pmouseY - mouseY > 1) {
        uY(MOUSE_STEP * dy * mouseDelta, true);
      } else if (mouseY - pmouseY > 1) {
        uY(MOUSE_STEP * dy * mouseDelta, true);
      }
    }

    // Camera placement. With a toast showing, flat modes back off by iZ and panoramic modes stay
    // at the centre. Otherwise each overlay and mode picks its own offsets, and flat photos move
    // the camera by iX and iY rather than moving the shape.
    if (toastMessage != null) { // for title/toast screen
      if (panoramic)
        stereoPosition(cameraPositionX, cameraPositionY, cameraPositionZ, 0, 0, -1, 0, 1, 0);
      else
        stereoPosition(cameraPositionX, cameraPositionY, cameraPositionZ - iZ, 0, 0, -1, 0, 1, 0);
    } else {
      if (recenter) {
        stereoPosition(cameraPositionX, cameraPositionY, cameraPositionZ, 0, 0, -1, 0, 1, 0);
      } else if (title) {
        stereoPosition(cameraPositionX, 0.5f + cameraPositionY, cameraPositionZ - zOut, 0, 0, -1, 0, 1, 0);
      } else if (menu) {
        stereoPosition(cameraPositionX, cameraPositionY - 1, cameraPositionZ - iZ, 0, 0, -1, 0, 1, 0);
      } else if (stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR) {
        stereoPosition(cameraPositionX, cameraPositionY, iZ, 0, 0,-1, 0, 1, 0);
      } else if (stereoMode == MainActivity.StereoMode.CYLINDRICAL) {
        stereoPosition(cameraPositionX, cameraPositionY, iZ, 0, 0,-1, 0, 1, 0);
      } else {
        stereoPosition(cameraPositionX - iX, cameraPositionY - iY, cameraPositionZ - iZ, 0, 0, -1, 0, 1, 0);
      }
    }

    background(0); //auto clears buffers
    // newFrame handoff from the loader; the global swapLR option decides which loaded shape each
    // eye gets. A pending advance (update) recentres when the frame arrives, which also reopens
    // the trigger.
    if (newFrame) {
      if (MainActivity.swapLR) {
        rightFrame = aleftFrame;
        leftFrame = arightFrame;
      } else {
        leftFrame = aleftFrame;
        rightFrame = arightFrame;
      }
      newFrame = false;
      if (update) {
        resetTracker(false);
        update = false;
      }
    }
    if (doSwapLR) {
      PShape temp;
      temp = leftFrame;
      leftFrame = rightFrame;
      rightFrame = temp;
      doSwapLR = false;
    }
  }

  /**
   * Puts the camera back at (0, 0, 1). The panoramic modes also restore their start view and zoom;
   * the flat modes keep iZ and only zero the pan.
   */
  void resetCamera() {
    cameraPositionX = 0;
    cameraPositionY = 0;
    cameraPositionZ = 1;
    if (stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR) {
      resetPanoramic();
    } else if (stereoMode == MainActivity.StereoMode.CYLINDRICAL) {
      resetPanoramic();
    } else {
      iX = 0;
      iY = 0;
    }
  }

  // Call to orient and zero view
  void resetTracker(boolean clear) {
    // Captures the present head angles as the zero point for headTransform, stops head-driven
    // motion, resets the camera, and recentres the headset tracker.
    pitchOffset = pitch;
    rollOffset = roll;
    yawOffset = yaw;
    pitchSpeed = 0.0f;
    rollSpeed = 0.0f;
    yawSpeed = 0.0f;
    resetCamera();
    cardboardView.recenterHeadTracker();
    yawOffset = 0;
  }  // end reset

  @Override
  public void headTransform(HeadTransform ht) {
    //Get headTransform quaternion
    ht.getQuaternion(quat, 0);
    // The panoramic and swivel modes use the Euler angles directly; flat mode turns the quaternion
    // into speed commands.
    if (stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR || stereoMode == MainActivity.StereoMode.CYLINDRICAL
      || stereoMode == MainActivity.StereoMode.STEREOSCOPE_SWIVEL || stereoMode == MainActivity.StereoMode.STEREOSCOPE_SWIVEL180) {
      ht.getEulerAngles(euler, 0);
      bank = degrees(euler[0]);
      heading = degrees(euler[1]);
      attitude = degrees(euler[2]);
    } else {
      // Components of the normalised quaternion are scaled by 10 and truncated, which gives a dead
      // zone: a component below 0.1 reads as 0. Example: 0.15 gives 1, one step from a zero
      // offset, so pitchSpeed becomes -panSpeed.
      qLength = (float) Math.sqrt(quat[0] * quat[0] + quat[1] * quat[1] + quat[2] * quat[2] + quat[3] * quat[3]);

      // A zero-length quaternion leaves the previous speeds in place.
      if (qLength != 0.0f) {
        pitch = (int) (quat[0] / qLength * 10);
        yaw = (int) (quat[1] / qLength * 10);
        roll = (int) (quat[2] / qLength * 10);
        panSpeed = getPanSpeed();

        if (pitch - pitchOffset >= 1) {
          pitchSpeed = -panSpeed;
        } else if (pitch - pitchOffset <= -1) {
          pitchSpeed = panSpeed;
        } else {
          pitchSpeed = 0.0f;
        }
        if (yaw - yawOffset >= 1) {
          yawSpeed = -panSpeed;
        } else if (yaw - yawOffset <= -1) {
          yawSpeed = panSpeed;
        } else {
          yawSpeed = 0.0f;
        }
        if (roll - rollOffset >= 1) {
          rollSpeed = -zoomSpeed;
        } else if (roll - rollOffset <= -1) {
          rollSpeed = zoomSpeed;
        } else {
          rollSpeed = 0.0f;
        }
      }
    }
  }

  /**
   * Linear from zoomSpeedMax at zOut to zoomSpeedMin at zIn. With zOut = -3.5 and zIn = 0 the rate
   * is -0.0025, so iZ = -3.5 gives 0.01 and iZ = 0 gives 0.00125; panning slows as the view zooms
   * in.
   */
  private float getPanSpeed() {
    float rate = ((zoomSpeedMax - zoomSpeedMin) /(zOut - zIn));
    return rate * (iZ - zIn) + zoomSpeedMin;
  }

  /**
   * Step sizes: STEP for D-pad pans, MOUSE_STEP per pixel of mouse drag, and ZOOM_STEP per wheel
   * notch and, times 10, per zoom key.
   */
  private float STEP = 0.01f;
  private float MOUSE_STEP = 0.0006f;
  private float ZOOM_STEP = 0.005f;
  private float mouseDelta = 1;

  /**
   * XMAX and YMAX are the pan limits at zero zoom. createRectangle and createSphere change XMAX,
   * and uX and uY widen both by -iZ·tan 22.5° into xMax and yMax.
   */
  private float XMAX =2.0f;
  private float YMAX = 1.7777777f;
  private float xMax = XMAX;
  private float yMax = YMAX;

  /**
   * Trigger flags that the mouse and key handlers set and onCardboardTrigger consumes.
   */
  volatile boolean mouseTrigger = false, keyTrigger = false;
  volatile boolean ignoreTrigger = false;
  volatile boolean longPress = false;

  /**
   * Updates the horizontal view, either from a step (inCall, from keys or the mouse) or from the
   * head heading. The panoramic modes wrap degrees to 0..360, the swivel modes convert heading
   * into scene units, and flat mode clamps to ±xMax and raises the recenter prompt when a limit is
   * hit.
   */
  private void uX(float step, boolean inCall) {
    if (stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR || stereoMode == MainActivity.StereoMode.CYLINDRICAL) {
      if (inCall && !move_photo) {
        iX += step * 10;
      } else iX = heading + 180;
      if (iX > STARTX + 360) {
        iX = STARTX + 0;
      } else if (iX < STARTX) {
        iX = STARTX + 360;
      }
    } else if (stereoMode == MainActivity.StereoMode.STEREOSCOPE_SWIVEL) {
      if (inCall && !move_photo) {
        iX += step;
        xMax = XMAX - iZ*TAN_22_5;
        if (iX <= -xMax) {
          iX = -xMax;
          recenter = true;
        } else if (iX >= xMax) {
          iX = xMax;
          recenter = true;
        }
      } else {
        // Maps heading to a pan in scene units, with rate equal to (ar + 0.1) over half the
        // display width (integer division). Example: ar 1.333 on a 2560-wide display gives a rate
        // of 0.00112, so 30 degrees of heading gives iX ≈ 0.21.
        float rate =  (ar + 0.1f) / (displayWidth / 2);
        iX = heading * TWO_PI * rate;
      }
    } else if (stereoMode == MainActivity.StereoMode.STEREOSCOPE_SWIVEL180) {
      if (inCall && !move_photo) {
        iX += step;
        xMax = XMAX - iZ * TAN_22_5;
        if (iX <= -xMax) {
          iX = -xMax;
          recenter = true;
        } else if (iX >= xMax) {
          iX = xMax;
          recenter = true;
        }
      } else if ((heading >= -90 && heading <= 90)) {
          float rate = ((ar + 0.1f) / (displayWidth / 2)) * 2;
          iX = heading * TWO_PI * rate;
      }
    } else {
      iX += step;
      // Example: XMAX 2.0 at iZ = -3.5 gives xMax = 2.0 + 1.45 = 3.45.
      xMax = XMAX - iZ*TAN_22_5;
      if (iX <= -xMax) {
        iX = -xMax;
        recenter = true;
      } else if (iX >= xMax) {
        iX = xMax;
        recenter = true;
      }
    }
  }

  private void uY(float step, boolean inCall) {
    if (stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR) {
      // Manual steps are scaled by 100 into degrees. With the head steering, iY becomes bank - 90.
      if (inCall && !move_photo) iY += step * 100;
      else iY = bank - 90;
    } else if (stereoMode == MainActivity.StereoMode.CYLINDRICAL) {
      if (inCall && !move_photo) iY += step * 100;
      else iY = bank - 90;
    } else if (stereoMode == MainActivity.StereoMode.STEREOSCOPE_SWIVEL) {
      if (inCall && !move_photo) {
        iY += step;
        yMax = YMAX - iZ*TAN_22_5;
        if (iY <= -yMax) {
          iY = -yMax;
          recenter = true;
        } else if (iY >= yMax) {
          iY = yMax;
          recenter = true;
        }
      } else {
        // bank × -2 × -0.015 equals bank × 0.03, so 10 degrees of bank gives iY = 0.3.
        iY = bank * -2f * -0.015f;
      }
    } else if (stereoMode == MainActivity.StereoMode.STEREOSCOPE_SWIVEL180) {
      if (inCall && !move_photo) {
        iY += step;
        yMax = YMAX - iZ * TAN_22_5;
        if (iY <= -yMax) {
          iY = -yMax;
          recenter = true;
        } else if (iY >= yMax) {
          iY = yMax;
          recenter = true;
        }
      } else {
        iY = bank * -2f * -0.015f;
      }
    } else {
      iY += step;
      yMax = YMAX - iZ*TAN_22_5;
      if (iY <= -yMax) {
        iY = -yMax;
        recenter = true;
      } else if (iY >= yMax) {
        iY = yMax;
        recenter = true;
      }
    }
  }

  /**
   * Applies a zoom step for the current mode. inCall steps come from keys and the wheel, and flat
   * mode also takes head roll this way. Otherwise the panoramic and swivel modes ignore step and
   * zoom by head tilt beyond TILT_FOR_ZOOM.
   */
  private void uZ(float step, boolean inCall) {
    if (stereoMode == MainActivity.StereoMode.EQUI_RECTANGULAR) {
      if (inCall) {
        // Panoramic steps are scaled by 100, so a zoom key's 0.05 moves iZ by 5.
        iZ -= step * 100;
        if (iZ < ZMIN_ER) {
          iZ = ZMIN_ER;
        } else if (iZ > ZMAX_ER) {
          iZ = ZMAX_ER;
        }
      } else {
        // Tilting one way moves iZ by +1 per frame and the other way by -1, within
        // ZMIN_ER..ZMAX_ER.
        if (attitude > TILT_FOR_ZOOM) {
          step = -zoomSpeedMax;
          iZ -= step * 100;
          if (iZ < ZMIN_ER) {
            iZ = ZMIN_ER;
          } else if (iZ > ZMAX_ER) {
            iZ = ZMAX_ER;
          }
        } else if (attitude < -TILT_FOR_ZOOM) {
          iZ -= zoomSpeedMax * 100;
          if (iZ < ZMIN_ER) {
            iZ = ZMIN_ER;
          } else if (iZ > ZMAX_ER) {
            iZ = ZMAX_ER;
          }
        }
      }
    } else if (stereoMode == MainActivity.StereoMode.CYLINDRICAL) {
      if (inCall) {
        iZ -= step * 100;
        // Manual limits follow the cylinder size: a radius of 600 gives -66.7..50. Tilt zoom below
        // uses the wider ZMIN_CY..ZMAX_CY.
        if (iZ < -CYLINDER_RADIUS / 9) {
          iZ = -CYLINDER_RADIUS / 9;
        } else if (iZ > CYLINDER_RADIUS / 12) {
          iZ = CYLINDER_RADIUS / 12;
        }
      } else {
        if (attitude > TILT_FOR_ZOOM) {
          step = -zoomSpeedMax;
          iZ -= step * 100;
          if (iZ < ZMIN_CY) {
            iZ = ZMIN_CY;
          } else if (iZ > ZMAX_CY) {
            iZ = ZMAX_CY;
          }
        } else if (attitude < -TILT_FOR_ZOOM) {
          iZ -= zoomSpeedMax * 100;
          if (iZ < ZMIN_CY) {
            iZ = ZMIN_CY;
          } else if (iZ > ZMAX_CY) {
            iZ = ZMAX_CY;
          }
        }
      }
    } else if (stereoMode == MainActivity.StereoMode.STEREOSCOPE_SWIVEL || stereoMode == MainActivity.StereoMode.STEREOSCOPE_SWIVEL180) {
      if (inCall) {
        iZ += step;
        // Flat and swivel zoom stay between zOut and zIn, while tilt zoom may reach zOutSV, one
        // unit further out.
        if (iZ <= zOut) {
          iZ = zOut;
        } else if (iZ >= zIn) {
          iZ = zIn;
        }
      } else {
        if (attitude > TILT_FOR_ZOOM) {
          step = -zoomSpeedMax;
          iZ += step;
          if (iZ <= zOutSV) {
            iZ = zOutSV;
          } else if (iZ >= zIn) {
            iZ = zIn;
          }
        } else if (attitude < -TILT_FOR_ZOOM) {
          iZ += zoomSpeedMax;
          if (iZ <= zOutSV) {
            iZ = zOutSV;
          } else if (iZ >= zIn) {
            iZ = zIn;
          }
        }
      }
    } else {
      iZ += step;
      if (iZ <= zOut) {
        iZ = zOut;
      } else if (iZ >= zIn) {
        iZ = zIn;
      }
    } //else planar
  }

  /**
   * Turns the slideshow on and schedules its first advance.
   */
  void startSlideshow() {
    slideShowActive = true;
    updateSlideshow();
    show3DToast("Start Slideshow", 90);
  }

  // schedules the next slideshow advance
  void updateSlideshow() {
    if (slideShowActive) {
      // Uses a fresh Timer for each advance after cancelling the old one. The task posts
      // onCardboardTrigger to the main thread, whose slideshow branch calls this method again, so
      // the chain continues one trigger at a time. Example: update_interval 5 fires after 5000 ms.
      if (timer != null) timer.cancel();
      timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          handler.post(new Runnable() {
            public void run() {
              onCardboardTrigger();
            }
          });
        }
      }, MainActivity.update_interval * 1000);
    }
  }

  /**
   * Cancels the pending advance. The toast appears only when a timer existed.
   */
  void stopSlideshow(boolean toast) {
    slideShowActive = false;
    if (timer != null) {
      timer.cancel();
      timer = null;
      if (toast) show3DToast("Stop Slideshow", 90);
    }
  }

  /**
   * Stores iZ under the key for the current mode family, so flat and panoramic zoom persist
   * separately.
   */
  private void saveZoom() {
    SharedPreferences settings = getSharedPreferences("com.example.cardboard", Context.MODE_PRIVATE);
    SharedPreferences.Editor prefsEditor = settings.edit();
    if (panoramic) prefsEditor.putFloat(IZ360, iZ);
    else           prefsEditor.putFloat(IZ, iZ);
    prefsEditor.commit();
  }

  /**
   * Reads back what saveZoom stored, with the mode's start zoom as the default.
   */
  private void getZoom() {
        SharedPreferences settings = getSharedPreferences("com.example.cardboard", Context.MODE_PRIVATE);
    if (panoramic) iZ = settings.getFloat(IZ360, INITIAL_ZP);
    else           iZ = settings.getFloat(IZ, INITIAL_Z);
  }

  private boolean ignoreNextKey = false;
  private boolean ignoreBackKey = false;

  /**
   * Processing key callback that maps remote, keyboard and gamepad keys to actions. Two one-shot
   * flags shape key sequences: ignoreNextKey drops the key after BUTTON_Y or BUTTON_START, and
   * zoomNextKey turns a DPAD_CENTER right after BUTTON_X into another BUTTON_X.
   */
  @Override
  public void keyPressed() {
    if (ignoreNextKey) {
      ignoreNextKey = false;
      return;
    }
    // Example: BUTTON_X zooms out and sets zoomNextKey, so a following DPAD_CENTER zooms out again
    // instead of in. Any other key clears the flag.
    if (zoomNextKey && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      keyCode = KeyEvent.KEYCODE_BUTTON_X;
    } else {
      zoomNextKey = false;
    }

    // After BUTTON_B, BACK is ignored until some other key arrives, so the trigger
    // does not also exit.
    if (ignoreBackKey && keyCode == KeyEvent.KEYCODE_BACK) {
      return; // ignore 2nd back key event
    }
    ignoreBackKey = false;


    switch(keyCode) {
      case KeyEvent.KEYCODE_MENU: // QR code menu
        menu = true;
        break;
      case KeyEvent.KEYCODE_PASTE:
        clipboardLink(tempList);
        break;
      case KeyEvent.KEYCODE_ENTER:
        keyTrigger = true;
        onCardboardTrigger();
        break;
      // Zoom keys move by ten ZOOM_STEPs, 0.05. DEL, '[' and page down pass a negative step, which
      // zooms out in flat mode.
      case KeyEvent.KEYCODE_DEL:
      case KeyEvent.KEYCODE_LEFT_BRACKET:
      case KeyEvent.KEYCODE_PAGE_DOWN:
        uZ(-ZOOM_STEP * 10, true);
        break;
      case KeyEvent.KEYCODE_RIGHT_BRACKET:
      case KeyEvent.KEYCODE_PAGE_UP:
      case KeyEvent.KEYCODE_BUTTON_A:
        uZ(ZOOM_STEP * 10, true);
        break;
      case KeyEvent.KEYCODE_BUTTON_B:
        ignoreBackKey = true;
        keyTrigger = true;
        onCardboardTrigger();
        break;
      case KeyEvent.KEYCODE_BUTTON_X:
        zoomNextKey = true;
        uZ(-ZOOM_STEP * 10, true);
        break;
      case KeyEvent.KEYCODE_BUTTON_Y:
        ignoreNextKey = true;
        saveZoom();
        doExit = true;
        break;
      // Jumps to the first or last photo and recentres.
      case KeyEvent.KEYCODE_MOVE_HOME:
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        current = 0;
        loadImage(current);
        resetTracker(false);
        break;
      case KeyEvent.KEYCODE_MOVE_END:
      case KeyEvent.KEYCODE_MEDIA_REWIND:
        current = fileIndex.length - 1;
        loadImage(current);
        resetTracker(false);
        break;
      case  KeyEvent.KEYCODE_BACK:
        saveZoom();
        doExit = true;
        break;
      case KeyEvent.KEYCODE_D:
        delta += 0.1f;
        break;
      case KeyEvent.KEYCODE_U:
        delta -= 0.1f;
        break;
      // N and Z toggle: the first press shows the file name or iZ, and the next press clears
      // whatever message is showing.
      case KeyEvent.KEYCODE_N: // Display Name
        String filename = getDisplayFilename();
        if (filename != null) {
          String tempFilename = filename.substring(filename.lastIndexOf("/") + 1);
          if (toastMessage == null) {
            show3DToast(tempFilename);
          } else {
            clearText();
          }
        }
        break;
      case KeyEvent.KEYCODE_Z: // zoom position
        String str = "iZ=" + iZ;
        if (toastMessage == null) {
          show3DToast(str);
        } else {
          clearText();
        }
        break;
      case KeyEvent.KEYCODE_SPACE:
      case KeyEvent.KEYCODE_MEDIA_NEXT:
        nextPosition(true);
        resetTracker(false);
        break;
      case KeyEvent.KEYCODE_SLASH:
      case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        nextPosition(false);
        resetTracker(false);
        break;
      // Arms ignoreNextKey, then falls into the play/pause toggle.
      case KeyEvent.KEYCODE_BUTTON_START:
        ignoreNextKey = true;
        // fall through
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: // Toggle Auto-Update
        if (slideShowActive) {
          stopSlideshow(true);
        } else {
          startSlideshow();
        }
        break;
      // Locking the view also turns zoom off, and unlocking turns both back on.
      case KeyEvent.KEYCODE_FORWARD: //Lock Camera
        move_photo = !move_photo;
        if (!move_photo) {
          zoom_photo = false;
          show3DToast("Frozen", 90);
        } else {
          show3DToast("Look Around", 90);
          zoom_photo = true;
        }
        break;
      case KeyEvent.KEYCODE_DPAD_UP:
        uY(-STEP, true);
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        uY(STEP, true);
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        uX(STEP, true);
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        uX(-STEP, true);
        break;
      case KeyEvent.KEYCODE_DPAD_CENTER:
        uZ(ZOOM_STEP * 10, true);
        break;
      // The volume keys step through photos when volume_advance is set. Otherwise volume up
      // toggles zoom, and volume down falls through to swap the eyes.
      case KeyEvent.KEYCODE_VOLUME_UP:
        if (MainActivity.volume_advance) {
          nextPosition(true);
          resetTracker(false);
        } else {
          if (zoom_photo) {
            zoom_photo = false;
            recenter = false;
            show3DToast("Zoom Off", 90);
          }  else {
            zoom_photo = true;
            recenter = false;
            show3DToast("Zoom On", 90);
          }
        }
        break;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        if (MainActivity.volume_advance) {
          nextPosition(false);
          resetTracker(false);
          break;
        }
        // otherwise swap the left and right views
      case KeyEvent.KEYCODE_S:
      case KeyEvent.KEYCODE_X:
        // The swap is saved as a preference, and draw applies it once through doSwapLR.
        MainActivity.swapLR = !(MainActivity.swapLR);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putBoolean("swap_lr_mode", MainActivity.swapLR);
        editPrefs.commit();
        doSwapLR = true;
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // These five keys are reported as handled and not passed to the superclass, so their system
    // defaults, such as leaving or changing the volume, do not run here.
    boolean handled = false;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
      case KeyEvent.KEYCODE_FORWARD:
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        handled = true;
    }
    if (handled) return handled;
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean handled = false;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
      case KeyEvent.KEYCODE_FORWARD:
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        handled = true;
    }
    if (handled) return handled;
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Immersive sticky full screen hides the status and navigation bars; onResume reapplies it.
   */
  private void setVisibility() { // hides navigation for KitKat devices
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  private void setMenuVisibility() {
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  public void onSystemUiVisibilityChange(int visibility) {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  /**
   * Decodes the photo at current[0] on a worker thread from the source that albumSource selects:
   * bundled assets, local files or web downloads. onPostExecute then clears the loading message on
   * the main thread.
   */
  private class GetPhotoPair extends AsyncTask<Integer, Void, Integer> {
    @Override
    protected Integer doInBackground(Integer... current) {
      int result = 0;
      // The previous photo is released before decoding, so two photos are not held at once.
      unloadImages();
      // A pooled worker thread may already have a Looper from an earlier task, and preparing twice
      // on one thread throws.
      if (Looper.myLooper() == null) Looper.prepare();
      if (albumSource == 0) {
        show3DToast("\u25BD");
        loadAssetImage(current[0],isPair(current[0]));
      } else if (albumSource == 1) {
        show3DToast("\u25BD");
        loadFileImage(current[0],isPair(current[0]));
      } else {
        // Web loads show their own loading marker through the download methods.
        loadWebImage(current[0],isPair(current[0]));
      }
      return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
      clearText();
    }
  }





}
