/*
 * Hosts a map page bundled as an app asset inside a web view, driving it by loading javascript:
 * URLs and hearing back through a JavaScript object registered as "Android". Most setters only
 * forward to page functions. The cached center, zoom and bounds change only through loadMap or the
 * page's setBounds callback, so the getters return the last values loaded or reported. loadMap
 * loads the page and, when loading finishes, starts the map either from bounds or from center and
 * zoom. Most page callbacks are posted to the current activity's UI thread and relayed to the
 * MapEventsListener, and tag taps are matched against the list from the latest non-empty addPins.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.BuildConfig;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.ConnectionManager;
import com.microsoft.bing.maps.CaptureScreenShotListener;
import com.microsoft.bing.maps.GeoboundingBox;
import com.microsoft.bing.maps.Location;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewMapControl extends WebView {

	/**
	 * Starting center, used until loadMap supplies one or the page reports its own.
	 */
	public static final Location DEFAULT_LOCATION = new Location(47.6811981201172, -122.120697021484);
	public static final int DEFAULT_ZOOM_LEVEL = 11;
	public static final int SHOW_CLUSTER_MIN_ZOOM = 9;

	/**
	 * Holds the list from the latest non-empty addPins; selectTag looks ids up here, and clear
	 * swaps in an empty list.
	 */
	protected List<HashTag> mAllTags = new ArrayList<>();

	/**
	 * Read when the map starts from center and zoom; setZoom does not update it, since setZoom
	 * only forwards to the page.
	 */
	protected double mZoom = DEFAULT_ZOOM_LEVEL;
	protected Location mCenter = DEFAULT_LOCATION;
	/**
	 * Null means the next page load starts from center and zoom.
	 */
	public GeoboundingBox mBounds;
	/**
	 * Set by onMapReady and never reset here, so it stays true across later loadMap calls.
	 */
	private boolean mIsReady;

	public enum MapStyle {
		ROAD, AERIAL
	}
	private MapStyle mCurrentMapStyle = MapStyle.ROAD;

	/**
	 * The ordinals reach the page as the pin "type" number (NONE 0, SAVED 1, VISITED 2), so
	 * reordering these constants changes what the page receives.
	 */
	public enum PinType {
		NONE, SAVED, VISITED
	}

	protected MapEventsListener mMapEventsListener;

	private Context mContext;
	/**
	 * Replaced by each captureImage call, so an earlier capture that answers late goes to the
	 * newest listener.
	 */
	private CaptureScreenShotListener mScreenShotListener;

	public WebViewMapControl(Context context) {
		super(context);
		// Must come before init, which reads mContext for the connection check.
		setContext(context);
		init();
	}

	public WebViewMapControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
		init();
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setPreviewCardToMapHeightRatio(double ratio) {
		loadUrl("javascript:setPreviewCardToMapHeightRatio("+ratio+")");
	}

	public void setMapEventsListener (MapEventsListener newMapEventsListener) {
		mMapEventsListener = newMapEventsListener;
	}

	public double getZoom() {
		return mZoom;
	}
	public void setZoom(int zoom) {
		loadUrl("javascript:setZoom("+zoom+")");
	}
	public Location getCenter() {
		return mCenter;
	}
	public void setCenterAndZoom(double latitude, double longitude, float zoom) {
		loadUrl("javascript:setCenterAndZoom(" + latitude + "," + longitude + "," + zoom + ")");
	}
	public GeoboundingBox getBounds() {
		return mBounds;
	}
	public void setBounds(GeoboundingBox bounds) {
		// Argument order is north, west, south, east, the same order loadMapBounds uses.
		loadUrl("javascript:setBounds("+bounds.north+","+bounds.west+","+bounds.south+","+bounds.east+")");
	}
	public void setBounds(List<Location> locations) {
		// A location whose values JSONObject rejects, such as NaN, is logged and left out; an
		// empty list sends [].
		JSONArray jsonArray = new JSONArray();
		for (Location location : locations) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("latitude", location.getLatitudeInDegrees());
				jsonObject.put("longitude", location.getLongitudeInDegrees());
				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				Instrumentation.LogException(e);
			}
		}
		loadUrl("javascript:setLocations(" + jsonArray + ")");
	}

	public MapStyle getMapStyle() {
		return mCurrentMapStyle;
	}

	public void setMapStyle(MapStyle mapStyle){
		mCurrentMapStyle = mapStyle;
		// Any style other than AERIAL, meaning ROAD, selects the light canvas.
		if (mCurrentMapStyle == MapStyle.AERIAL) {
			loadUrl("javascript:setMapAerial()");
		} else
			loadUrl("javascript:setMapCanvasLight()");
	}

	/**
	 * Normally reached from the page's mapReady callback, already on the UI thread.
	 */
	public void onMapReady() {
		mIsReady = true;
		if (mMapEventsListener != null)
			mMapEventsListener.onMapReady();
	}

	public boolean isMapReady() {
		return mIsReady;
	}

	private void init() {
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		final String appCachePath = App.getApplication().getCacheDir().getAbsolutePath();
		webSettings.setAppCachePath(appCachePath);
		// On a slow or absent connection, cached content is used when present, even if stale,
		// before going to the network.
		if (ConnectionManager.isConnectedFast(mContext))
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		else
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setAppCacheEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		setVerticalScrollBarEnabled(false);
		// The page calls WebAppInterface through this name; only its @JavascriptInterface methods
		// are exposed.
		addJavascriptInterface(new WebAppInterface(), "Android");

		// Every console message, whatever its level, shows the error bar and is logged; returning
		// false keeps default handling.
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				App.currentActivityContext.showErrorBar(AsyncResponse.ErrorType.REQUEST_FAIL);
				Instrumentation.LogException(new Throwable(consoleMessage.message()));
				return false;
			}
		});
	}

	/**
	 * A null center keeps the previous one, while the zoom is always replaced.
	 */
	public void loadMap(Location center, double zoom) {
		if (center != null)
			mCenter = center;

		mZoom = zoom;
		// Cleared, or the bounds the page last reported would win over this center and zoom.
		mBounds = null;
		loadMap();
	}
	/**
	 * A null bounds falls through to the center-and-zoom start.
	 */
	public void loadMap(GeoboundingBox bounds) {
		mBounds = bounds;
		loadMap();
	}
	public void loadMap() {
		// Each call installs a new client, and onPageFinished reads the fields when loading ends,
		// so changes made between this call and then still take effect.
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Bounds win over center and zoom whenever mBounds is set. The page's setBounds
				// callback sets it, so a later loadMap() reopens the last reported view.
				if (mBounds != null)
					loadUrl("javascript:loadMapBounds('"+BuildConfig.BING_MAPS_KEY+"',"
							+mBounds.north+","
							+mBounds.west+","
							+mBounds.south+","
							+mBounds.east+")");
				else
					loadUrl("javascript:loadMapCenterZoom('"+BuildConfig.BING_MAPS_KEY+"',"
							+mCenter.getLatitudeInDegrees()+","
							+mCenter.getLongitudeInDegrees()+","
							+mZoom+")");
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				App.currentActivityContext.showErrorBar(AsyncResponse.ErrorType.REQUEST_FAIL);
				Instrumentation.LogException(new Throwable(error.toString()));
			}
		});

		// Loading restarts the page, so pins and markers set earlier are not carried over by this
		// class.
		loadUrl("file:///android_asset/Map.html");
	}

	/**
	 * A non-empty list is kept by reference as mAllTags and sent to the page; a null or empty list
	 * clears pins, keeps default markers, and reports onPinsAdded directly.
	 */
	public void addPins(List<HashTag> result) {
		if (result != null && !result.isEmpty()) {
			mAllTags = result;
			JSONArray jsonArray = new JSONArray();
			for (HashTag hashtag : mAllTags) {
				// Null entries stay in mAllTags but are not sent.
				if (hashtag != null) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("id", hashtag.id);
						jsonObject.put("name", hashtag.entity.Name);
						jsonObject.put("latitude", hashtag.position.getLatitudeInDegrees());
						jsonObject.put("longitude", hashtag.position.getLongitudeInDegrees());
						// Visited wins over saved: a tag with both flags is sent as type 2.
						if (hashtag.visited)
							jsonObject.put("type", PinType.VISITED.ordinal());
						else if (hashtag.saved)
							jsonObject.put("type", PinType.SAVED.ordinal());
						else
							jsonObject.put("type", PinType.NONE.ordinal());
						jsonArray.put(jsonObject);
					} catch (JSONException e) {
						Instrumentation.LogException(e);
					}
				}
			}

			loadUrl("javascript:addPins(" + jsonArray + ")");
		} else {
			clear(false);
			mMapEventsListener.onPinsAdded();
		}
	}

	public void clear(boolean clearDefaultMarkers) {
		mAllTags = new ArrayList<>();
		// The boolean is written as true or false into the call, choosing whether default markers
		// are removed too.
		loadUrl("javascript:clear("+clearDefaultMarkers+")");
	}

	public void unselectPin() {
		// Padding is removed before the pin is unselected.
		loadUrl("javascript:removePreviewCardViewportPadding()");
		loadUrl("javascript:unselectPin()");
	}

	public void selectPin(String entityId) {
		// String.valueOf turns a null id into the text "null", and quote makes a JavaScript string
		// literal, so an id holding a quote cannot end the argument.
		loadUrl("javascript:selectPin(" + JSONObject.quote(String.valueOf(entityId)) + ")");
	}

	public void addPreviewCardViewportPaddingAndRefresh() {
		loadUrl("javascript:addPreviewCardViewportPaddingAndRefresh()");
	}

	public void captureImage(CaptureScreenShotListener screenShotListener) {
		mScreenShotListener = screenShotListener;
		// The result arrives later through the captureScreenshot callback, not from this call.
		loadUrl("javascript:captureScreenshot()");
	}

	public void addLocateMePin(Location location) {
		loadUrl("javascript:addLocateMePin(" + location.getLatitudeInDegrees() + "," + location.getLongitudeInDegrees() + ")");
	}

	/**
	 * The page calls these methods on a background bridge thread, which is why most of them post
	 * their work to the UI thread.
	 */
	private class WebAppInterface {

		// Call Backs from HTML

		@JavascriptInterface
		public void setBounds(double north, double west, double south, double east, double centerLat, double centerLng, double zoom)
		{
			// The page's north-west and south-east corners become the box, and center and zoom are
			// kept too, so getters and the next loadMap reproduce the reported view; this runs on
			// the bridge thread.
			mBounds = new GeoboundingBox(new Location(north, west), new Location(south, east));
			mZoom = zoom;
			mCenter = new Location(centerLat,centerLng);
		}

		@JavascriptInterface
		public void selectTag(String id)
		{
			App.currentActivityContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only tags from the latest addPins are found, and the first match wins. An
					// unknown id, or no listener, does nothing. Null entries are skipped, as in
					// addPins.
					for (HashTag hashTag : mAllTags) {
						if (hashTag != null && hashTag.id.equals(id)) {
							if (null != mMapEventsListener) {
								mMapEventsListener.onTagTap(hashTag);
								return;
							}
						}
					}
				}
			});
		}

		@JavascriptInterface
		public void onMapDrag()
		{
			App.currentActivityContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mMapEventsListener != null)
						mMapEventsListener.onMapDrag();
				}
			});
		}

		@JavascriptInterface
		public void onMapChange()
		{
			App.currentActivityContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mMapEventsListener != null)
						mMapEventsListener.onMapChange(false);
				}
			});
		}

		@JavascriptInterface
		public void captureScreenshot(String mapBase64, String overlayBase64)
		{
			try {
				// Drops a data-URL prefix up to the first comma, so "data:image/png;base64,AAAA"
				// becomes "AAAA"; with no comma, indexOf gives -1 and the whole string is decoded.
				String data = mapBase64.substring(mapBase64.indexOf(",") + 1);
				InputStream mapStream = new ByteArrayInputStream(Base64.decode(data.getBytes(), Base64.DEFAULT));
				Bitmap mapBitmap = BitmapFactory.decodeStream(mapStream);

				data = overlayBase64.substring(overlayBase64.indexOf(",") + 1);
				InputStream overlayStream = new ByteArrayInputStream(Base64.decode(data.getBytes(), Base64.DEFAULT));
				Bitmap overlayBitmap = BitmapFactory.decodeStream(overlayStream);

				// The overlay image is merged with the map image so the result shows both.
				Bitmap combineBitmap = StaticHelpers.combineBitmaps(mapBitmap, overlayBitmap);

				// Called on the bridge thread, not the UI thread.
				mScreenShotListener.onCaptureScreenShot(combineBitmap);

			} catch (Exception e){
				Instrumentation.LogException(e);
				// Any failure while decoding or combining still answers the listener, with null.
				mScreenShotListener.onCaptureScreenShot(null);
			}
		}

		@JavascriptInterface
		public void mapReady()
		{
			App.currentActivityContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onMapReady();
				}
			});
		}

		@JavascriptInterface
		public void onMapTap()
		{
			App.currentActivityContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mMapEventsListener != null)
						mMapEventsListener.onMapTap(null);
				}
			});
		}

		@JavascriptInterface
		public void onPinsAdded()
		{
			App.currentActivityContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mMapEventsListener != null)
						mMapEventsListener.onPinsAdded();
				}
			});
		}
	}

}
