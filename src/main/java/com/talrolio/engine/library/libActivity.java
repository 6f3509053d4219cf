/*
 * Hosts a native game engine inside an Android activity and wraps platform services in static
 * entry points: files and assets, texture decoding, audio, purchases, online services, adverts,
 * web views, dialogs and telemetry. The static methods reach the live instance through activity_
 * and through manager objects built in onCreate, and most return a neutral default when their
 * manager is null. The GL surface and an overlay layout for web views and the progress wheel are
 * created lazily on the first resume. Lifecycle and focus callbacks pause and resume the GL view,
 * a 500 ms UI timer and the managers. UI work is posted with runOnUiThread, and results for native
 * code are queued back through runOnRenderThread.
 */
package com.talrolio.engine.library;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * All engine state lives in static fields, so each onCreate overwrites activity_, the GL view
 * reference and the managers for the newest instance.
 */
public class libActivity  extends Activity 
{
	
	private static final String TAG = "engine_library";

	/**
	 * game_library is loaded after ogg and vorbis, and the native methods declared below are
	 * resolved from whatever these libraries register.
	 */
	static
	{
		System.loadLibrary("ogg");
		System.loadLibrary("vorbis");
		System.loadLibrary("game_library");
	}

	/**
	 * Set in onCreate; every static helper dereferences it, so calling one before the first
	 * onCreate throws a NullPointerException.
	 */
	private static libActivity activity_ = null;
	/**
	 * -1 means no orientation chosen yet; onCreate replaces it with a sensor portrait or sensor
	 * landscape value, and later lifecycle callbacks re-apply it only when it is non-negative.
	 */
	private static int 				requiredScreenOrientation_ = -1;
	private static EngineGLSurfaceView GLView_ = null;
	/**
	 * Set by exitGame and read by update(), which calls finish() on the next frame instead of
	 * polling input and adverts.
	 */
	private static boolean 	userRequestedQuit_;
	/**
	 * When true, the locale, date, memory, device and rename helpers skip their platform calls and
	 * return 0, empty strings or false.
	 */
	private static boolean 	minimizeJavaCalls_ = false;
	static AudioSystem 				audioSystem_ = null;
	public static PurchaseManager 	purchaseManager_ = null;
	static OnlineManager			onlineManager_ = null;
	static WebView					webView_ = null;
	static InputManager				inputManager_ = null;
	private static AdvertManager	advertManager_ = null;
	/**
	 * Full-screen overlay added above the GL view; the web view, the progress wheel and the getter
	 * below all depend on it, and it stays null until createGLViewIfNeeded runs.
	 */
	static RelativeLayout			matchParentLayout_ = null;
	private static ProgressBar		progressBar_ = null;
	/**
	 * Set in onCreate from the device model string and reported through isAmazonStreambox().
	 */
	private static boolean 			amazonStreambox_ = false;
	private static BitmapFactory.Options bitmapOptionsNonPremult_ = null;


	/**
	 * Wall-clock time in milliseconds of the last update() call; update() derives timePassed_ from
	 * it and sleepIfFrameCapped measures the current frame against it.
	 */
	private long 		lastTimeCount_;
	/**
	 * Target frames per second for sleepIfFrameCapped; 0, the value onCreate sets, disables the
	 * cap.
	 */
	private static int 		frameRateLock_;
	/**
	 * Seconds elapsed between the two most recent update() calls, passed to the advert manager's
	 * tick.
	 */
	protected float 	timePassed_;
	/**
	 * Created with the activity on the main thread, so mUpdateTimeTask runs on the UI thread.
	 */
	private 		Handler updateTimeHandler_= new Handler();
	/**
	 * Starts true so the first onResume resumes the game without waiting for a focus event.
	 */
	private boolean 	windowHasFocus_ = true;
	/**
	 * Non-null only after setupOrientationCheck; disabled again in onDestroy.
	 */
	OrientationEventListener orientationListener_ = null;
	

	/**
	 * Returns true only if the INTERNET permission is granted and the connection opens and
	 * delivers an input stream; any malformed URL or I/O failure yields false. The connection runs
	 * on the calling thread.
	 */
	public static boolean canOpenFileAtURL(String url)
	{
        boolean ret = false;
        if(activity_.checkCallingOrSelfPermission(Manifest.permission.INTERNET ) == PackageManager.PERMISSION_GRANTED)  
        {  
    		
    		URLConnection conn;
    		try {
    		    URL    _url  = new URL(url);
    		    conn = _url.openConnection();
    		    // Opening and closing the input stream forces the request through, so a missing
    		    // file surfaces here as an IOException.
    		    conn.connect();
    		    conn.getInputStream().close();
    		    ret = true;
    		} catch (MalformedURLException e) {
    		    ret = false;
    		} catch (IOException e) {
    		    ret = false;
			}
        } 
        
        return ret;
	}
	


    /**
     * True from API 11 (HONEYCOMB) upward; isUsingGL2 uses the same threshold.
     */
    public static boolean canPreserveGLcontext()
    {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean canUseMipmaps() {
    	return true;
	}

	/**
	 * Decodes the encoded image, writes its width and height into outSizes[0] and outSizes[1] (so
	 * outSizes needs at least two slots), then hands the bitmap to the GL renderer, whose texture
	 * id is returned. The width parameter is not read; filedata must decode to a bitmap.
	 */
	public static int convertLoadedTextureToGLTexture(int width, byte[] filedata, int[] outSizes)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(filedata, 0, filedata.length);
		outSizes[0] = bitmap.getWidth();
		outSizes[1] = bitmap.getHeight();

		return GLView_.GetRenderer().convertBitmapToGLTexture(bitmap);
	}

	/**
	 * Decodes the image and pushes its pixels to native code as packed ARGB ints, one per pixel
	 * with row stride equal to the width, flagged as 4 bytes per pixel when the bitmap has alpha
	 * and 3 otherwise. Returns false for a zero-sized bitmap.
	 */
	public static boolean convertLoadedTextureToPixels(byte[] filedata)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(filedata, 0, filedata.length);
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
		{			
		}
		boolean success = true;		
		if (width > 0 && height > 0)
		{
			// For example a 64 by 32 image fills 2048 ints.
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);					
			nativeTextureData(pixels, width, height, bitmap.hasAlpha() ? 4 : 3);
			success = true;
		}
		else
		{
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Renders one line of text in white into a power-of-two ARGB bitmap and passes its raw bytes
	 * plus both the text size and the padded bitmap size to nativeTextureFromStringCallback, whose
	 * result is returned. Any exception is logged and reported as false.
	 */
	public static boolean createTextureFromString(String stringText, String typefaceName, float textSize)
	{				
		boolean success = false;
		try
		{	        
			Rect bounds = new Rect();
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			
	        Typeface typeface = Typeface.DEFAULT;
			// Only the exact names "bold" and "serif" select another face; anything else keeps the
			// default typeface.
			if (typefaceName.compareTo("bold") == 0)
			{
				typeface = Typeface.DEFAULT_BOLD;
			}
			else if (typefaceName.compareTo("serif") == 0)
			{
				typeface = Typeface.SERIF;
			}
			
			paint.setTypeface(typeface);
			
			paint.setTextSize(textSize);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			paint.setTextAlign(Align.LEFT);
			
			// Opaque white lets the native side tint the glyphs with any colour.
			paint.setARGB(0xff, 0xff, 0xff, 0xff);
			
			paint.getTextBounds(stringText, 0, stringText.length(), bounds);
			// bounds.right rather than bounds.width() is used because the text is drawn from x =
			// 0, so any left offset of the glyphs still fits.
			int texWidth = bounds.right;
			int texHeight = bounds.height();
			// Each side doubles from 8 until it covers the text; for bounds 100 wide and 20 high
			// the width goes 8, 16, 32, 64, 128 and the height 8, 16, 32, giving a 128 by 32
			// bitmap.
			int actualTexWidth = 8;
			int actualTexHeight = 8;
			while (texWidth > actualTexWidth)
			{
				actualTexWidth *= 2;
			}
			
			while (texHeight > actualTexHeight)
			{
				actualTexHeight *= 2;
			}


			Bitmap bitmap = Bitmap.createBitmap(actualTexWidth, actualTexHeight, Config.ARGB_8888);						
			Canvas bitmapCanvas = new Canvas(bitmap);
			
			// bounds.top is negative (above the baseline), so drawing at y = -bounds.top puts the
			// tallest glyph at the top row.
			bitmapCanvas.drawText(stringText, 0, (0 - bounds.top), paint);

			// Four bytes per ARGB_8888 pixel; the 128 by 32 example needs 16384 bytes, matching
			// what copyPixelsToBuffer writes.
			ByteBuffer buff = ByteBuffer.allocate(actualTexWidth * actualTexHeight * 4);
			bitmap.copyPixelsToBuffer(buff);
			
			// The pixels already live in buff, so the bitmap memory can be released before the
			// native call.
			bitmap.recycle();

			success = nativeTextureFromStringCallback(buff.array(), 
					texWidth, texHeight, actualTexWidth, actualTexHeight);
		}		
		catch (Exception e)
		{
			Log.e(TAG, "getStringTexture failed.\n" + e.toString());
		}
		
		return success;
	}


	/**
	 * Deletes a file from the app's private files directory; false if it did not exist or could
	 * not be removed.
	 */
	public static boolean deletePlayerDataAsset(String filename)
	{
		return activity_.deleteFile(filename);
	}


	public static boolean enableVisualizer(boolean showvis)
	{
		boolean ret = false;
		if(audioSystem_ != null)
		{
			ret = audioSystem_.enableVisualizer(showvis);
		}
		return ret;
	}
	
	/**
	 * Posted to the UI thread, so the web view is removed and destroyed later, not before this
	 * method returns; calling it with no web view open does nothing.
	 */
	public static void endWebView()
	{
      	activity_.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    		  	if(webView_ != null)
    		  	{
    		  		if(matchParentLayout_ != null)
    		  		{
    		  			matchParentLayout_.removeView(webView_);
    		  		}
    		  		webView_.destroy();
    		  		webView_ = null;
    		  	}
    		}
       });
		
	}
	
	/**
	 * Only sets a flag; the activity finishes on the next update().
	 */
	public static void exitGame() 
	{
		userRequestedQuit_ = true;
	}

    /**
     * Reports the system's available memory in whole mebibytes, truncating; for example 1610612736
     * bytes gives 1536. The Integer.MAX_VALUE clamp keeps the cast to int from overflowing.
     */
    public static int getAvailableMemory() {
        int memoryAvailableInMegabytes = 0;
        if(minimizeJavaCalls_ == false)
        {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) activity_.getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            long memoryAvailableInBytes = mi.availMem;
            memoryAvailableInBytes = Math.min(Integer.MAX_VALUE, memoryAvailableInBytes / (1024L * 1024L));
            memoryAvailableInMegabytes = (int)memoryAvailableInBytes;
        }
        return  memoryAvailableInMegabytes;
    }
    
    public static String getCountryString()
    {
    	String ret = "";
    	if (minimizeJavaCalls_ == false)
    	{
    		Log.v(TAG, "User country = " + Locale.getDefault().getCountry());
    		ret = Locale.getDefault().getCountry();
		}    
    	return ret;
    }

	/**
	 * Day of month from 1 to 31, or 0 when Java calls are minimized.
	 */
	static int getCurrentDayOfMonth()
	{
		int ret = 0;
		if(minimizeJavaCalls_ == false)
		{
			ret = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	    }
		return ret;
	}
	
	static int getCurrentMonth()
	{
		int ret = 0;
		if(minimizeJavaCalls_ == false)
		{
			// Calendar months are zero-based, so January gives 0 and December 11.
			ret = Calendar.getInstance().get(Calendar.MONTH);
	    }
		return ret;
	}

	static int getCurrentYear()
	{
		int ret = 0;
		if(minimizeJavaCalls_ == false)
		{
			// Returned as an offset from 1900, not as the full calendar year.
			ret = Calendar.getInstance().get(Calendar.YEAR) - 1900;
	    }
		return ret;
	}

    /**
     * The purchase manager gets the first chance at the result and the base class sees it only if
     * the purchase manager did not consume it; the online manager is always given the result
     * regardless.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean purchaseHandledResponse = false;
		if (purchaseManager_ != null)
		{
			purchaseHandledResponse = purchaseManager_.onActivityResult(requestCode, resultCode, data);
		}
		
		if(!purchaseHandledResponse)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		if(onlineManager_ != null)
		{
			onlineManager_.onActivityResult(requestCode, resultCode, data);
		}
    }

    /**
     * Uses the three-letter ISO 639-2 language code of the default locale rather than the
     * two-letter form.
     */
    public static String getLanguageString()
    {
    	String ret = "";
    	if (minimizeJavaCalls_ == false)
    	{
    		Log.v(TAG, "User Language = " + Locale.getDefault().getISO3Language());
    		ret = Locale.getDefault().getISO3Language();
		}    
    	return ret;
    }
    
    /**
     * Seconds since the Unix epoch, the same unit readableDateFromTimeStamp expects.
     */
    static long getTimeStamp()
    {
    	return System.currentTimeMillis() / 1000;
    }
	
    /**
     * Asks the package manager for the package's info; a NameNotFoundException means the package
     * is not installed.
     */
    public static boolean isAppInstalled(String packageName) 
    {
    	PackageManager pm = activity_.getPackageManager();
        boolean installed = false;
        try {
           pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
           installed = true;
        } catch (PackageManager.NameNotFoundException e) {
           installed = false;
        }
        return installed;
    }
    
	/**
	 * Defaults to true when there is no online manager, unlike the other online queries, which
	 * default to false.
	 */
	public static boolean isNetworkAvailable() {
		boolean ret = true;
		// ask the online manager if available
		if(onlineManager_ != null)
		{
			ret = onlineManager_.isNetworkAvailable();
		}
        return ret;
    }

    public static boolean isUsingGL2()
    {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isXperia() {
		boolean isXperia = false;
		if(minimizeJavaCalls_ == false)
		{
			isXperia = InputManager.isXperia();
		}
		return isXperia;
    }

    
	/**
	 * Builds and shows a three-button dialog on the UI thread. Whichever button is pressed, the
	 * dialog is cancelled and the choice is reported to native code on the render thread as 0 for
	 * b1 (negative), 1 for b2 (neutral) or 2 for b3 (positive).
	 */
	public static void launchAlertWithThreeOptions(final String title, final String body, final String b1, final String b2, final String b3)
	{
      	activity_.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			AlertDialog.Builder builder = new AlertDialog.Builder(activity_);
    			builder.setTitle(title);
    			builder.setMessage(body);

    			
    			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    			    @Override
    			    public void onClick(DialogInterface dialog, final int id) {
    			        dialog.cancel();
    			        // runOnRenderThread queues onto the GL view, so if the GL view is null at
    			        // click time the choice is dropped.
    			        activity_.runOnRenderThread(new Runnable() {
    						@Override
    						public void run() {
    	    			        if (id == DialogInterface.BUTTON_NEGATIVE)
    	    			        {
    	    			        	nativeHandleAlertOption(0);
    	    			        }
    	    			        else if (id == DialogInterface.BUTTON_NEUTRAL)
    	    			        {
    	    			        	nativeHandleAlertOption(1);
    	    			        }
    	    			        else if (id == DialogInterface.BUTTON_POSITIVE)
    	    			        {
    	    			        	nativeHandleAlertOption(2);
    	    			        }
    					   }
    			        });
    			    }
    			};

    			builder.setNegativeButton(b1, dialogClickListener);
    			builder.setNeutralButton(b2, dialogClickListener);
    			builder.setPositiveButton(b3, dialogClickListener);

    			builder.show();
    		}
       });
	}

	
    private static native void nativeHandleAlertOption(int option);
	
    private native boolean nativeHandleBack();

    private native boolean nativeHandleMenu();
    
    /**
     * Receives whole files read by openAsset and openPlayerDataAsset as a byte array with its
     * length.
     */
    public static native void nativeIFStream(byte[] data, int size);

	private native void nativeInit();

    /**
     * Together with nativeOFStreamSize this lets savePlayerDataAsset first size a buffer and then
     * have native code fill it.
     */
    public static native void nativeOFStreamRead(byte[] data);

    public static native int nativeOFStreamSize();

    public static native void nativeTextureData(int[] pixels, int width, int height, int bytePerPixel);
    
    public static native boolean nativeTextureFromStringCallback(byte[] pixels, int stringWidth, int stringHeight, int bitmapWidth, int bitmapHeight);
    
    private native boolean nativeDoesPreferLandscape();

    private native void nativePassFlags(String flags);

    private native void nativeSetOrientationDegrees(int deg);    

    public static boolean onlineAnyExternalCloudChanges() {
		boolean ret = false;
		if(onlineManager_ != null)
		{
			ret = onlineManager_.anyExternalCloudChanges();
		}
        return ret;
    }

	public static boolean onlineAreLeaderboardsAchievementsSupported()
	{
		boolean ret = false;
		if(onlineManager_ != null)
		{
			ret = onlineManager_.areLeaderboardsAchievementsSupported();
		}
        return ret;
	}
	
	public static void onlineAskUserToAcceptProviderTerms()
	{
		if(onlineManager_ != null)
		{
			onlineManager_.askUserToAcceptProviderTerms();
		}
        return;
	}
	
	/**
	 * Returns the literal string "null", not a null reference, when no online manager exists;
	 * onlineGetSignedInUsername does the same.
	 */
	public static String onlineGetCurrentLeaderboardsAchievementsProvider()
	{
		String ret = "null";
		if(onlineManager_ != null)
		{
			ret = onlineManager_.getCurrentLeaderboardsAchievementsProvider();
		}
        return ret;
	}
	
	public static String onlineGetSignedInUsername()
	{
		String ret = "null";
		if(onlineManager_ != null)
		{
			ret = onlineManager_.getSignedInUsername();
		}
        return ret;
	}

	public static boolean onlineHasUserAcceptedProviderTerms() {
		boolean ret = false;
		if(onlineManager_ != null)
		{
			ret = onlineManager_.hasUserAcceptedProviderTerms();
		}
        return ret;
    }
	
	public static boolean onlineIsSignedIn()
	{
		boolean ret = false;
		if(onlineManager_ != null)
		{
			ret = onlineManager_.isSignedIn();
		}

		return ret;
	}

	public static boolean onlineLoadFromCloud(String key)
	{
		boolean ret = false;
		if(onlineManager_ != null)
		{
			ret = onlineManager_.loadFromCloud(key);
		}
		return ret;
	}
    

	public static void onlinePreferAchievementNotificationsAtBottom()
	{
		if(onlineManager_ != null)
		{
			onlineManager_.preferAchievementNotificationsAtBottom();
		}
	}
	
	public static void onlinePreferAchievementNotificationsAtTop()
	{
		if(onlineManager_ != null)
		{
			onlineManager_.preferAchievementNotificationsAtTop();
		}
	}
		
	/**
	 * The global flag is inverted before it is forwarded, so the manager's parameter in that
	 * position is true for non-global scores; onlineRetrieveLeaderboardTopScores does the same.
	 */
	public static void onlineRetrieveLeaderboardScoresAroundPlayer(String leaderboardID, int count, boolean global, boolean today, int sortorder) {
		if(onlineManager_ != null)
		{
			onlineManager_.retrieveLeaderboardScoresAroundPlayer(leaderboardID, count, !global, today, sortorder);
		}
    }
    
	public static void onlineRetrieveLeaderboardTopScores(String leaderboardID, int count, boolean global, boolean today, int sortorder) {
		if(onlineManager_ != null)
		{
			onlineManager_.retrieveLeaderboardTopScores(leaderboardID, count, !global, today, sortorder);
		}
    }
	
	public static void onlineSaveToCloud(String key, String data, String description)
	{
		if(onlineManager_ != null)
		{
			onlineManager_.saveToCloud(data, key, description);
		}

	}
	
	public static void onlineSetLeaderboardScore(String leaderBoardID, int score)
	{
		if(onlineManager_ != null)
		{
			onlineManager_.setLeaderboardScore(leaderBoardID, score);
		}
	}
	
	public static void onlineSetSignInMessages(String startup, String signOn, String offLine)
	{
		if(onlineManager_ != null)
		{
			onlineManager_.setSignInMessages(startup, signOn, offLine);
		}
	}
	
	public static void onlineSetupLeaderboardsAchievements(String androidProviderName) 
	{
		if(onlineManager_ != null)
		{
			onlineManager_.start(androidProviderName);
		}
	}
	
	public static void onlineShowAchievements() 
	{
		if(onlineManager_ != null)
		{
			onlineManager_.showAchievements();
		}
	}
	
	public static void onlineShowLeaderboard(String leaderBoardID) 
	{
		if(onlineManager_ != null)
		{
			onlineManager_.showLeaderboard(leaderBoardID);
		}
	}
	
	public static void onlineShowLeaderboards() 
	{
		if(onlineManager_ != null)
		{
			onlineManager_.showLeaderboards();
		}
	}
	
	/**
	 * Inverted on the way through: a silent request reaches the manager as false and a non-silent
	 * one as true.
	 */
	public static void onlineSignIn(boolean doSilently)
	{
		if(onlineManager_ != null)
		{
			onlineManager_.signIn(!doSilently);
		}
	}
	
	public static void onlineSignOut()
	{
		if(onlineManager_ != null)
		{
			onlineManager_.signOut();
		}
	}
	
	public static void onlineUnlockAchievement(String achievementID)
	{
		if(onlineManager_ != null)
		{
			onlineManager_.unlockAchievement(achievementID);
		}
	}	

    /**
     * Reads a bundled asset completely into memory and hands it to native code. A missing or
     * unreadable asset is logged and returns false; the stream is closed by try-with-resources on
     * every path.
     */
    public static boolean openAsset(String pathname) {
		AssetManager assetManager = activity_.getAssets();
		boolean success = true;
		try (InputStream is = assetManager.open(pathname)) {
			// available() is taken as the full asset length; readFully then reads exactly that
			// many bytes.
			int size = is.available();
	        byte[] buffer = new byte[size];
	        new DataInputStream(is).readFully(buffer);
	        
	        nativeIFStream(buffer, size);
	        buffer = null;
	    } catch (IOException e) {
	    	Log.v(TAG, "openAsset fail " + pathname);
			success = false;
	    }
		
		return success; 
	}
	
	/**
	 * Same flow as openAsset but reads from the app's private files directory, and failure is
	 * silent. Returns false if the file does not exist.
	 */
	public static boolean openPlayerDataAsset(String pathname)
	{
		boolean success = false;
		
        activity_.getAssets();
		try (FileInputStream is = activity_.openFileInput(pathname))
		{
			int size = is.available();
			byte[] buffer = new byte[size];
		    new DataInputStream(is).readFully(buffer);
			nativeIFStream(buffer, size);
			success = true;
		}
		catch (IOException e)
		{
		}
		
		return success; 
	}
	
	/**
	 * Opens the URL in whatever app handles ACTION_VIEW for it; does nothing when Java calls are
	 * minimized.
	 */
	public static void openURL(final String url) 
	{
		
		if(minimizeJavaCalls_ == false)
		{
        	activity_.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Opening URL " + url);
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					activity_.startActivity(intent);
				}
           });
		}
	}
	
	public static void purchaseAddItemToList(String itemID) 
	{
		if (purchaseManager_ != null)
		{
			purchaseManager_.addItemToList(itemID);
		}
		
	}
	
	public static void purchaseClearItemList() 
	{
		if (purchaseManager_ != null)
		{
			purchaseManager_.clearItemList();
		}
		
	}

	public static void purchaseConsumeItem(String itemID) 
	{
		if (purchaseManager_ != null)
		{
			purchaseManager_.consumeItem(itemID);
		}
		
	}
	
	/**
	 * Returns an empty string when there is no purchase manager.
	 */
	public static String purchaseGetItemPrice(String itemID) 
	{
		String ret = "";
		if (purchaseManager_ != null)
		{
			ret = purchaseManager_.getItemPrice(itemID);
		}

		return ret;
	}
	
	public static boolean purchaseIsSupported()
	{
		boolean ret = false;
		if (purchaseManager_ != null)
		{
			ret = purchaseManager_.isPurchaseSupported();
		}
		return ret;
	}

	public static void purchaseItem(String productID) 
	{
		if (purchaseManager_ != null)
		{
			purchaseManager_.purchase(productID);
		}
	}

	public static boolean purchaseQueryItemListDetails() 
	{
		boolean ret = false;
		if (purchaseManager_ != null)
		{
			ret = purchaseManager_.queryItemListDetails();
		}
		
		return ret;
	}
	
	public static void purchaseRestoreMissingPurchases() 
	{
		if (purchaseManager_ != null)
		{
			purchaseManager_.restoreMissingPurchases();
		}
	}
	
	public static void purchaseStart(String packageName, String vendorDevelperPayload)
	{
		if(purchaseManager_ != null)
		{
			purchaseManager_.start(packageName, vendorDevelperPayload);
		}
	}
	
	/**
	 * Downloads text on the calling thread and joins every line with a trailing space, so "a" and
	 * "b" on two lines become "a b ". Read errors are swallowed and return whatever was read so
	 * far, possibly an empty string.
	 */
	public static String readStringFromFileAtURL(final String url)
	{
		String ret = new String();
		try {
		    URL inURL = new URL(url);
		    BufferedReader in = new BufferedReader(
		            new InputStreamReader(inURL.openStream()));

		    String inputLine;

		    try {
		        while ((inputLine = in.readLine()) != null)
		        {
		            ret = ret + inputLine;
		            ret = ret + " ";
		        }
		     } catch (IOException e) {
		     }
		    finally
		    {
		    	try {
					in.close();
				} catch (IOException e) {
				}
		    }		
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}

		return ret;
	}

	/**
	 * Formats the current time with the default locale's date-time style.
	 */
	static String readableCurrentDate() {
		String ret = "";
		if(minimizeJavaCalls_ == false)
		{
			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			Calendar calendar = Calendar.getInstance();
			ret = dateFormat.format(calendar.getTime()); 
	    }
		return ret;
	}

	/**
	 * Expects seconds, matching getTimeStamp, and formats them in 24-hour time with the default
	 * locale's month names; any exception leaves the result empty.
	 */
	static String readableDateFromTimeStamp(long timestamp)
	{
		String ret = "";
		if(minimizeJavaCalls_ == false)
		{		
			try
			{
				Calendar calendar = Calendar.getInstance();
		
				// Scales seconds to the milliseconds Calendar expects.
				calendar.setTimeInMillis(timestamp * 1000);
				SimpleDateFormat formatter;
				formatter = new SimpleDateFormat("MMM d, yyyy, HH:mm:ss");
				
				ret = formatter.format(calendar.getTime());	
			}
			catch(Exception e)
			{
			}			
	    }

		return ret;
	}

	/**
	 * Both names resolve inside the app's private files directory, so the rename stays in that
	 * directory; false if the rename fails or Java calls are minimized.
	 */
	public static boolean renamePlayerDataAsset(String oldPathname, String newPathname)
	{
		boolean success = false;
		if(minimizeJavaCalls_ == false)
		{
			Log.v(TAG, "renamePlayerDataAsset " + oldPathname + " " + newPathname);
			File oldName = activity_.getFileStreamPath(oldPathname);
			oldName.setWritable(true);
			
			File newName = activity_.getFileStreamPath(newPathname);
			newName.setWritable(true);
	        success = oldName.renameTo(newName);
		}
		return success;
	}

	/**
	 * Pulls the bytes native code has staged for output and writes them to a private file,
	 * replacing any existing content. If native code has staged nothing, no file is written and
	 * true is returned; only an IOException returns false.
	 */
	public static boolean savePlayerDataAsset(String pathname)
	{
		boolean success = true;
		
		try
		{
			int streamSize = nativeOFStreamSize();
			if (streamSize > 0)
			{
				byte[] buffer = new byte[streamSize];
				nativeOFStreamRead(buffer);
	
				// MODE_PRIVATE truncates an existing file, so a shorter save does not leave stale
				// trailing bytes.
				try (FileOutputStream dataOS = activity_.openFileOutput(pathname, Context.MODE_PRIVATE))
				{
					dataOS.write(buffer);
					dataOS.flush();
				}
				buffer = null;
				success = true;
			}
	    } catch (IOException e) {
	    	Log.v(TAG, "savePlayerDataAsset fail");
	    	success = false;
	    }
		
		return success; 
	}
	
    /**
     * 0 turns the cap off; see sleepIfFrameCapped.
     */
    public static void setFrameRateLock(int frameRate)
    {
    	frameRateLock_ = frameRate;
    }
	
	
	/**
	 * Shows the system chooser titled "Share" with a plain-text ACTION_SEND intent carrying the
	 * subject and text.
	 */
	public static void shareText(final String subject, final String text) 
	{
      	activity_.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
            	Log.i(TAG, "Sharing " + text);
        		final Intent intent = new Intent();
        		intent.setAction(Intent.ACTION_SEND);
        		intent.setType("text/plain");
        		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        		intent.putExtra(Intent.EXTRA_TEXT, text);
        		activity_.startActivity(Intent.createChooser(intent, "Share"));
    		}
       });
		
	}
	
	/**
	 * True below API 21 (LOLLIPOP).
	 */
	public static boolean shouldUseSoundPoolForSounds()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}	

	/**
	 * Both branches run on the UI thread. Showing twice adds only one wheel, a wheel is added only
	 * once the overlay layout exists, and hiding clears the reference so a later show creates a
	 * fresh wheel.
	 */
	public static void showProgressWheel(boolean show)
	{
		
		if(show)
      	{
			activity_.runOnUiThread(new Runnable() {
		    	@Override
		        public void run() {
		    		if (progressBar_ == null)
		    		{
		    			if(matchParentLayout_ != null)
		    			{
		    				progressBar_ = new ProgressBar(activity_, null,  android.R.attr.progressBarStyleLarge);
		    				progressBar_.setIndeterminate(true);
		    				// A fixed 150 by 150 pixel box centred in the overlay.
		    				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(150, 150);
		    				params.addRule(RelativeLayout.CENTER_IN_PARENT);
		    				matchParentLayout_.addView(progressBar_, params);
		    			}
		    		}
		        }
	       });		
    	}
      	else
      	{
			activity_.runOnUiThread(new Runnable() {
		    	@Override
		        public void run() {
		    		if (progressBar_ != null)
		    		{
		    			if(matchParentLayout_ != null)
		    			{
		    				matchParentLayout_.removeView(progressBar_);
		    			}
		    			progressBar_ = null;
		    		}
		        }
	       });		
      	}
		
	}

	/**
	 * Returns 0 when there is no audio system; the other audio, voice and video wrappers below
	 * likewise fall back to 0, false or doing nothing.
	 */
	public static int soundLoad(String filepath, int streamType)
	{
		int ret = 0;
		if(audioSystem_ != null)
		{
			ret = audioSystem_.soundLoad(filepath, streamType);
		}
		return ret;
	}

	public static int soundPlay(int streamID, float volumeLeft, float volumeRight)
	{
		int ret = 0;
		if(audioSystem_ != null)
		{
			ret = audioSystem_.soundPlay(streamID, volumeLeft, volumeRight);
		}
		return ret;
	}

	public static void soundStop(int streamID)
	{
		if(audioSystem_ != null)
		{
			audioSystem_.soundStop(streamID);
		}
		return;
	}

	public static void soundUnload(int streamID)
	{
		if(audioSystem_ != null)
		{
			audioSystem_.soundUnload(streamID);
		}
		return;
	}

	public static void soundVolume(int streamID, float volume)
	{
		if(audioSystem_ != null)
		{
			audioSystem_.soundVolume(streamID, volume);
		}
		return;
	}

	public static void musicPause()
	{
		if(audioSystem_ != null)
		{
			audioSystem_.musicPause();
		}
		return;
	}

	public static boolean musicPlay(String filename, boolean loop)
	{
		boolean ret = false;
		if(audioSystem_ != null)
		{
			ret = audioSystem_.musicPlay(filename, loop);
		}
		return ret;
	}

	public static void musicResume()
	{
		if(audioSystem_ != null)
		{
			audioSystem_.musicResume();
		}
		return;
	}

	public static void musicStop()
	{
		if(audioSystem_ != null)
		{
			audioSystem_.musicStop();
		}
		return;
	}

	public static void musicVolume(float volume)
	{
		if(audioSystem_ != null)
		{
			audioSystem_.musicVolume(volume);
		}
		return;
	}

	/**
	 * Replaces any open web view with a new one loading url. Both removal and creation are posted
	 * to the UI thread in that order, so the old view is gone before the new one is added.
	 */
	public static void startWebView(final String url, final float left, final float top, final float right, final float bottom)
	{
		endWebView();
      	activity_.runOnUiThread(new Runnable() {
			@Override
    		public void run() {
    		  	if(matchParentLayout_ != null)
    		  	{
    		  		webView_ = new WebView(activity_);
    		  		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    		  		// The four values are insets from each edge of the overlay, truncated to whole
    		  		// pixels; for example 10.7 becomes 10.
    		  		params.setMargins((int)left, (int)top, (int)right, (int)bottom);
    		  		matchParentLayout_.addView(webView_, params);

    		  		webView_.setInitialScale(85);
    		  		webView_.loadUrl(url);
    		  		// Links clicked inside the page load in this same view instead of leaving the
    		  		// app.
    		  		webView_.setWebViewClient(new WebViewClient() {
    		  			@Override
    		  		    public boolean shouldOverrideUrlLoading(WebView view, String url) 
    		  			{
    		  				view.loadUrl(url);
    		  		        return false;
    		  		    }
    		  		});
    		  	}
    		}
       });
		
	}

	public static void systemChangeToFullscreenImmersive()
	{
		if(GLView_ != null)
		{
			GLView_.changeToFullscreenImmersive();
		}
	}

	public static void systemUILowProfile(boolean lowProfile)
    {
		if(GLView_ != null)
		{
			GLView_.setDimUI(lowProfile); 		
		}
    }
    
	public static void telemetryEvent(final String event)
	{
		FlurryAgent.logEvent(event);
	}

	/**
	 * Sends exactly one key-value pair with the event.
	 */
	public static void telemetryEventKeyValue(final String event, final String key, final String value)
	{
    	Map<String,String> parameters = new HashMap<String, String>();
    	parameters.put(key, value);
    	FlurryAgent.logEvent(event, parameters);
	}

	/**
	 * Analytics logging is switched off before the agent is initialised with the activity as
	 * context.
	 */
	public static void telemetryStart(String APIKey)
	{
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(activity_, APIKey);
	}
	
	public static boolean videoPlay(String filename)
	{
		boolean ret = false;
		if(audioSystem_ != null)
		{
			ret = audioSystem_.videoPlay(filename);
		}
		return ret;
	}
	
	public static void voicePause()
	{
		if(audioSystem_ != null)
		{
			audioSystem_.voicePause();
		}
		return;
	}

	public static boolean voicePlay(String filename, boolean loop)
	{
		boolean ret = false;
		if(audioSystem_ != null)
		{
			ret = audioSystem_.voicePlay(filename, loop);
		}
		return ret;
	}

	public static void voiceResume()
	{
		if(audioSystem_ != null)
		{
			audioSystem_.voiceResume();
		}
		return;
	}

	public static void voiceStop()
	{
		if(audioSystem_ != null)
		{
			audioSystem_.voiceStop();
		}
		return;
	}

	public static void voiceVolume(float volume)
	{
		if(audioSystem_ != null)
		{
			audioSystem_.voiceVolume(volume);
		}
		return;
	}

	public static boolean xperiaAreXOkeysSwapped() {
		boolean areSwapped = false;
		if(minimizeJavaCalls_ == false)
		{
			areSwapped = InputManager.xperiaAreXOkeysSwapped();
		}
		return areSwapped;
	}

	static void advertHideBanner()
	{
		if(advertManager_ != null)
		{
			advertManager_.hideBanner();
		}
	}
	
	static boolean advertIsInterstitialLoaded()
	{
		boolean ret = false;
		if(advertManager_ != null)
		{
			ret = advertManager_.isInterstitialLoaded();
		}
		return ret;
	}
	
	static void advertPlayVideo(boolean enableSound)
	{
		if(advertManager_ != null)
		{
			advertManager_.playVideo(enableSound);
		}
	}

	static void advertRefreshBanner()
	{
		if(advertManager_ != null)
		{
			advertManager_.refreshBanner();
		}
	}
	
	static void advertRequestInterstitial()
	{
		if(advertManager_ != null)
		{
			advertManager_.requestInterstitial();
		}
	}
	
	/**
	 * Coordinates are forwarded unchanged; only the log line is added here.
	 */
	static void advertSetBannerArea(float x, float y, float width, float height)
	{
		if(advertManager_ != null)
		{
			Log.i(TAG, "AdvertSetBannerArea");
			advertManager_.setBannerArea(x, y, width, height);
		}
	}

	static void advertSetupBanners(final String publisherID, 
			String testDevices,
			boolean enableTesting)
	{
		if(advertManager_ != null)
		{
			Log.i(TAG, "AdvertSetupBanners");
			advertManager_.setupBanners(publisherID, testDevices, enableTesting);
		}		
	}
	
	static void advertSetupInterstitials(final String publisherID, 
			String testDevices,
			String keywords)
	{
		if(advertManager_ != null)
		{
			advertManager_.setupInterstitials(publisherID, testDevices, keywords);
		}		
	}
	
	static void advertSetupVideos(String gameID, String placementTag)
	{
		if(advertManager_ != null)
		{
			advertManager_.setupVideos(gameID, placementTag);
		}		
	}
	
	static void advertShowBanner()
	{
		if(advertManager_ != null)
		{
			advertManager_.showBanner();
		}
	}
	
	static void advertShowInterstitial()
	{
		if(advertManager_ != null)
		{
			advertManager_.showInterstitial();
		}
	}

	static void advertStopBanners()
	{
		if(advertManager_ != null)
		{
			advertManager_.stopBanners();
		}
	}

	static void advertStopInterstitials()
	{
		if(advertManager_ != null)
		{
			advertManager_.stopInterstitials();
		}
	}
	
	static void advertStopVideos()
	{
		if(advertManager_ != null)
		{
			advertManager_.stopVideos();
		}
	}

	/**
	 * Runs on the first resumeGameInternal. The GL surface becomes the content view, then a
	 * transparent full-size RelativeLayout is layered on top with addContentView so native UI
	 * widgets can sit above the game.
	 */
	void createGLViewIfNeeded()
	{
		if(GLView_ == null)
		{
			Log.i(TAG, "creating engingGLSurfaceView");
			// The activity is passed twice, once as Context and once as the engine's activity.
			GLView_ = new EngineGLSurfaceView(this, this, libActivity.isUsingGL2());
			GLView_.setZOrderOnTop(false);
			setContentView(GLView_);

			matchParentLayout_ = new RelativeLayout(activity_);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			matchParentLayout_.setLayoutParams(params);
			activity_.getWindow().addContentView(matchParentLayout_, params);
			Log.i(TAG, "createGLViewIfNeeded completed");
		}
	}

	RelativeLayout getRelativeParentLayout() {
		return matchParentLayout_;
	}

	EngineGLSurfaceView getSurfaceView() {
		return GLView_;
	}

	boolean isAmazonStreambox() {
		return amazonStreambox_;
	}

	/**
	 * Builds the dialog directly rather than posting it, so the caller must already be on the UI
	 * thread. The dialog cannot be dismissed except with its OK button.
	 */
	public void launchToast(String text) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text)
		       .setCancelable(false)
		       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		builder.show();
	}

	public native void nativeDone();

	/**
	 * The advert manager gets the first chance to consume Back, then native code; only if both
	 * decline does the default behaviour close the activity.
	 */
	@Override
	public void onBackPressed() 
	{
		boolean passback = true;
		if (advertManager_ != null)
		{
			passback = !advertManager_.onBackPressed();
		}
		
		if(passback)
		{
			if(!nativeHandleBack())
			{
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Signature check, static state reset, native initialisation and flags, orientation choice,
	 * then creation of the audio, input, purchase, online and advert managers, in that order.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Runs before super.onCreate, so a failed check ends the process before any state is set
		// up.
		verifyAppSignature();
		Log.i(TAG, "onCreate " + getIntent() + " this=" + this);
		super.onCreate(savedInstanceState);

		// Resets the static state left by any previous instance, since statics outlive the
		// activity.
		activity_ = this;
		userRequestedQuit_ = false;
		windowHasFocus_ = true;
		GLView_ = null;
		lastTimeCount_ = System.currentTimeMillis();
		frameRateLock_ = 0;
		

        // setDefaultUncaughtExceptionHandler is static, so this handler applies to every thread,
        // not only the current one.
        Thread.currentThread()
        .setDefaultUncaughtExceptionHandler(
                new DefaultUncaughtExceptionHandler());
        
        // Native state is initialised before any flags are passed to it.
        nativeInit();
        
        Bundle bundle = getIntent().getExtras();
        // An empty flag string is always sent first; either the device-specific flag or the
        // intent's ANDROID_FLAGS extra may follow, never both.
        nativePassFlags("");        
        Log.v(TAG, "Model = " + android.os.Build.MODEL);
		Log.v(TAG, "SDK_INT = " + Build.VERSION.SDK_INT);
		// Devices whose model contains either substring receive the AMAZONSTREAMBOX_VERSION flag
		// instead of any intent flags.
		if(android.os.Build.MODEL.contains("bueller")
				|| android.os.Build.MODEL.contains("AFT"))
		{
			nativePassFlags("AMAZONSTREAMBOX_VERSION");
			amazonStreambox_ = true;
		}
		else
		{
			if (bundle != null) 
			{
				String flags = bundle.getString( "ANDROID_FLAGS" );
				if(flags != null)
				{
					nativePassFlags(flags);
				}
			}
		}

		// Portrait unless native code prefers landscape; both choices follow the sensor within
		// that orientation.
		requiredScreenOrientation_ = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		if(nativeDoesPreferLandscape())
		{
			requiredScreenOrientation_ = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}

		if(requiredScreenOrientation_ >= 0)
		{
			setRequestedOrientation(requiredScreenOrientation_);
		}
        
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		


        bitmapOptionsNonPremult_ = new BitmapFactory.Options();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    	{
    	}

        // Each manager receives the activity twice, as Context and as the engine activity.
        audioSystem_ = new AudioSystem(this, this);
        Log.i(TAG, "audioSystem created");
        
 		inputManager_ = new InputManager(this, this);
 		Log.i(TAG, "inputManager created");
 		inputManager_.setup();
		
        purchaseManager_ = new PurchaseManager(this, this);
        Log.i(TAG, "purchaseManager created");
        onlineManager_ = new OnlineManager(this, this);
        Log.i(TAG, "onlineManager created");
        advertManager_ = new AdvertManager(this, this);
        Log.i(TAG, "onCreate complete");
	}

	/**
	 * Returning true shows the options menu; it is shown only when native code did not handle the
	 * menu key itself.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    if(!nativeHandleMenu())
	    {
	    	return true;
	    }
	    return false;
	}

	/**
	 * The orientation listener is disabled before nativeDone so no orientation callback reaches
	 * native code after teardown; GLView_ is cleared so a later onCreate builds a fresh surface.
	 */
	@Override
	protected void onDestroy() {
		
		Log.i(TAG, "onDestroy");
		if(orientationListener_ != null)
		{
			orientationListener_.disable();
		}
		
		nativeDone();
		if(GLView_ != null)
		{
		}
		GLView_ = null;
		if(purchaseManager_ != null)
		{
			purchaseManager_.close();
		}
		if(onlineManager_ != null)
		{
			onlineManager_.close();
		}
		if(inputManager_ != null)
		{
			inputManager_.close();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) 
	{
	    super.onNewIntent(intent);
	    setIntent(intent);
	}
	
	/**
	 * Orientation is re-applied, the managers are paused, then the timer and GL view stop before
	 * the base class is told.
	 */
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		if(requiredScreenOrientation_ >= 0)
		{	
			Log.i(TAG, "setRequestedOrientation");
			
			setRequestedOrientation(requiredScreenOrientation_);
			Log.i(TAG, "after setRequestedOrientation");
		}
		if(inputManager_ != null)
		{
			inputManager_.pause();
		}
		
		if(onlineManager_ != null)
		{
			onlineManager_.pause();
		}

		if(advertManager_ != null)
		{
			advertManager_.pause();
		}

		Log.i(TAG, "pausing from onPause");
		pauseGameInternal();
    	super.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(requiredScreenOrientation_ >= 0)
		{
			setRequestedOrientation(requiredScreenOrientation_);
		}
	}
	/**
	 * The game resumes here only if the window still has focus; otherwise it waits for
	 * onWindowFocusChanged(true).
	 */
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume ");
		super.onResume();
		if(requiredScreenOrientation_ >= 0)
		{
			setRequestedOrientation(requiredScreenOrientation_);
		}
		
		if(windowHasFocus_)
		{
			resumeGameInternal();
		}
		
		if(inputManager_ != null)
		{
			inputManager_.resume();
		}
		

		if(advertManager_ != null)
		{
			advertManager_.resume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Losing focus, for example to a dialog, pauses the game just as onPause does, and regaining
	 * it resumes the game.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "onWindowFocusChanged " + hasFocus);
		
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus)
		{
			if(requiredScreenOrientation_ >= 0)
			{
				setRequestedOrientation(requiredScreenOrientation_);
			}
			
			resumeGameInternal();
		}
		else
		{
			Log.i(TAG, "pausing game from windowFocusChanged");
			pauseGameInternal();
		}
		// Stored after acting so onResume knows whether to resume immediately.
		windowHasFocus_ = hasFocus;
	}
	
	/**
	 * Stops the 500 ms UI timer and pauses the GL surface; safe to call before the surface exists.
	 */
	protected void pauseGameInternal()
	{
		Log.i(TAG, "pauseGameInternal");
		stopTimer();
		if(GLView_ != null)
		{
			GLView_.onPause();
		}
		Log.i(TAG, "Finished pauseGameInternal");
	}
	
	/**
	 * Creates the GL surface on first use, resumes it and restarts the UI timer.
	 */
	protected void resumeGameInternal()
	{
       	Log.i(TAG, "resumeGameInternal");
		createGLViewIfNeeded();
		if(GLView_ != null)
		{
			GLView_.onResume();
		}
		startTimer();
	}
	
	/**
	 * Queues work onto the GL thread; the runnable is silently dropped when no GL view exists.
	 */
	public void runOnRenderThread(Runnable runnable) {
		if(GLView_ != null)
		{
			GLView_.queueEvent(runnable);
		}
	}

	/**
	 * Replaces any previous listener so only one is active, then reports each new, known device
	 * angle in degrees to native code on the render thread.
	 */
	public void setupOrientationCheck()
	{
		if(orientationListener_ != null)
		{
			orientationListener_.disable();
		}
		orientationListener_ = new OrientationEventListener(this) {
			private int lastDegrees_ = ORIENTATION_UNKNOWN;

			@Override
			public void onOrientationChanged(final int degrees) {
				// Unknown readings and repeats of the last angle are ignored, so native code is
				// called only when the angle changes.
				if(degrees != ORIENTATION_UNKNOWN && degrees != lastDegrees_)
				{
					lastDegrees_ = degrees;
					runOnRenderThread(new Runnable() {
						@Override
						public void run() {
							nativeSetOrientationDegrees(degrees);
						}
					});
				}
			}
		};
		orientationListener_.enable();
	}

	/**
	 * Blocks the calling thread so frames arrive no faster than frameRateLock_ per second,
	 * measured from the last update() call. An interrupt ends the wait early.
	 */
	public void sleepIfFrameCapped() {
		if(libActivity.frameRateLock_ > 0)
		{
			long currentTimeMillis = System.currentTimeMillis();
			long tickDif = currentTimeMillis - lastTimeCount_;
			// Integer budget per frame; at 30 fps it is 1000 / 30 = 33 ms. Above 1000 fps the
			// budget is 0 and no sleep happens.
			if(tickDif < 1000 / libActivity.frameRateLock_)
			{
				// 3 ms is held back from the sleep; at 30 fps with 10 ms already used the thread
				// sleeps 33 - 10 - 3 = 20 ms.
				int sleepTime = 1000/libActivity.frameRateLock_ - (int)tickDif - 3;
				
				if(sleepTime > 0)
				{
					long endTime = currentTimeMillis + sleepTime;
					// Sleeps in 1 ms steps and rechecks the clock, so oversleeping is bounded by
					// one step.
					while(currentTimeMillis < endTime)
					{
						try {
							Thread.sleep(1);
							currentTimeMillis = System.currentTimeMillis();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Calls the GL view's updateUI every 500 ms on the UI thread and reposts itself until
	 * stopTimer removes it.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
  	   @Override
  	   public void run() {
	   	if (GLView_ != null)
	   	{
	    		GLView_.updateUI();
	    }
       	    
  	   updateTimeHandler_.postDelayed(this, 500);
  	   }
  	};
  	
  	/**
  	 * Removing first guarantees only one repeating chain, even if startTimer is called twice
  	 * without stopTimer.
  	 */
  	public void startTimer() {
  		updateTimeHandler_.removeCallbacks(mUpdateTimeTask);
        updateTimeHandler_.postDelayed(mUpdateTimeTask, 500);
    }
    
    public void stopTimer() {
    	updateTimeHandler_.removeCallbacks(mUpdateTimeTask);
    }
    
	/**
	 * Per-frame step: measures elapsed time, then either finishes the activity if exitGame was
	 * called or polls input and ticks adverts.
	 */
	public void update() {
		long currentTime = System.currentTimeMillis();
        // Milliseconds to seconds; a 16 ms gap gives 0.016.
        timePassed_ = (float) (currentTime - lastTimeCount_) / 1000;
        lastTimeCount_ = currentTime;
		
		if(userRequestedQuit_)
		{
			Log.i(TAG, "Finish");
			finish();
		}
		else
		{
			if(inputManager_ != null)
			{
				inputManager_.poll();
			}
			
			if(advertManager_ != null)
			{
				advertManager_.tick(timePassed_);
			}
		}
        
    }
    
	/**
	 * Compares the hashCode of the first signing certificate with a fixed constant and ends the
	 * process on a mismatch. Any exception, including a lookup failure, is rethrown unchecked
	 * through sneakyThrow.
	 */
	private void verifyAppSignature() {

        try {
            String packageName = getPackageName();
            Signature[] appSignatures = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            
            // Only the first signature is checked; any others in the array are ignored.
            Signature trueSignature = appSignatures[0];
            int appSignatureHash = trueSignature.hashCode();
            
            int trueSignatureCode = 1961694519;
            
            if (trueSignatureCode != appSignatureHash) {
                android.os.Process.killProcess(android.os.Process.myPid());
                // crash as well in case the process is not killed at once
                int i = 0/0;
            }

        } catch (Throwable  e) {
            // Written as throw so the compiler sees this path end, even though sneakyThrow itself
            // never returns.
            throw sneakyThrow(e);
        }
    }

	// rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked under erasure, so the original throwable is thrown unchanged;
		// the RuntimeException return type exists only so callers can write throw.
		throw (T) thrown;
	}
	
}
