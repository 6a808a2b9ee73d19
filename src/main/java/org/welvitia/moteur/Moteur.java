/*
 * Game activity that connects the engine's native library to Android services: in-app purchases
 * through Google Play's IabHelper or Amazon's PurchasingService, overlay web views, a list popup,
 * a single text field, toasts, URLs and a short-lived orientation lock. The static s-prefixed
 * methods forward to the instance stored in shared by onCreate. Results flow back through the
 * native methods updateBilling, popupSelect and the text-field callbacks. Every billing path
 * merges owned SKUs into mOwned, which saveData writes to the activity's preferences. Most view
 * methods post a Runnable to the UI thread and poll isJobDone every 20 ms until it finishes,
 * unless the activity is paused.
 */
package org.welvitia.moteur;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Moteur extends Cocos2dxActivity implements PurchasingListener {
	
	// Activer le mode InApp
	private enum paiementType {
		PAIEMENT_FULLVERSION,
		PAIEMENT_GOOGLEPLAY,		
		PAIEMENT_AMAZON
	}
	 /**
	  * Selects the billing back end for the whole activity; each billing method checks it, and
	  * PAIEMENT_FULLVERSION makes isPurchased report every SKU as owned without any store.
	  */
	 paiementType paiement = paiementType.PAIEMENT_GOOGLEPLAY;
	
	
	/**
	 * Base64 key handed to IabHelper when Google Play billing is set up in InitInApp.
	 */
	public String getPublicKey() {
		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}
	
	
	
	@Override
	protected void onPause() {
		// Setting isJobDone releases any thread still polling in a wait loop, and isOnPause makes
		// later calls start with isJobDone already true so they do not wait while paused.
		// Resetting the counter lets the timer re-apply the orientation lock for ten more ticks.
		isJobDone = true;
		isOnPause = true;
		super.onPause();
		doStartupOrientation = 0;
	}
	@Override
	protected void onResume() {
		super.onResume();
		isOnPause = false;
		// Amazon user data is requested on every resume; the answer arrives in onUserDataResponse.
		if (paiement == paiementType.PAIEMENT_AMAZON) {
			PurchasingService.getUserData();
		}		
		doStartupOrientation = 0;
	}

	/**
	 * Maps the current display rotation and configuration to a requested orientation. Both port
	 * and landscape hold SCREEN_ORIENTATION_LANDSCAPE, and revP and revL hold REVERSE_LANDSCAPE
	 * unless isFire270 is true, when they become LANDSCAPE too. For example, rotation 270 in a
	 * landscape configuration gives REVERSE_LANDSCAPE normally, and LANDSCAPE on a device where
	 * isLandscape270 holds.
	 */
	private int getOrientation () {
		boolean isFire270;
		int port = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, landscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
			// reverse orientations are not available before API 9
			isFire270 = true;
		} else {
			isFire270 = isLandscape270();
		}
		int revP = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, revL = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		if(isFire270) {
			revP = port;
			revL = landscape;
		}
		Display display = this.getWindowManager().getDefaultDisplay();
	    boolean isLandscape = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		switch (display.getRotation())
		{
	        case Surface.ROTATION_0: //Normal view
	            if(isLandscape) {
	            	return landscape;
	            }
				return port;
		    case Surface.ROTATION_90: //Rotated 90 degrees
		    	if(isLandscape) {
		    		return landscape;
		    	}
		    	return revP;	            
            case Surface.ROTATION_180: //Upside down
                if(isLandscape) {
                	return revL;
                }
				return revP;
            case Surface.ROTATION_270: //Rotated 270 degrees
					if(isLandscape) {
						return revL;
					}
					return port;
			default:
			// getRotation yields one of the four Surface constants, so this branch is reached only
			// for any other value.
			throw new AssertionError();
		}		
	}

	
	/**
	 * True only when the manufacturer string is exactly "Amazon" and the model is neither of the
	 * two listed; on those devices getOrientation uses non-reversed values for every rotation.
	 */
	private static boolean isLandscape270()
	{
	return (android.os.Build.MANUFACTURER.equals("Amazon"))
			&& ((!(android.os.Build.MODEL.equals("KFOT")))
				&& ((!(android.os.Build.MODEL.equals("Kindle Fire")))));
	}

	
	
	
	
	/**
	 * Counts lockOrientation ticks; it stops acting at 10, and onPause and onResume reset it to 0.
	 */
	int doStartupOrientation = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The timer calls lockOrientation every 100 ms, starting 100 ms from now, on the timer's
        // own thread until onDestroy cancels it.
        myTimer = new Timer();
        myTimerTask = new MyTimerTask();
 	    myTimer.scheduleAtFixedRate(myTimerTask, 100, 100); 
        
        
        // shared must be set before the static wrappers or the timer task use it.
        Moteur.shared = this;
        if(mActiveWebView == null)
        	mActiveWebView =  new ArrayList<Object>();
        
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "Creating IAB helper.");
        // mOwned and requestPending must exist before loadData fills mOwned and before InitInApp
        // starts store callbacks that write to them.
        mOwned = new CopyOnWriteArrayList<String>();
        requestPending = new HashMap<String,String>();
        loadData();
        InitInApp(); 
    }
    
    /**
     * Runs on the Timer thread and reaches the activity through the static shared field.
     */
    private class MyTimerTask extends TimerTask {
        public void run() {
    	  Moteur.shared.lockOrientation();	
        }
    }
    
    
    Timer myTimer;
    MyTimerTask myTimerTask;
    
    
    public void onDestroy() {
    	// Cancelling stops the lockOrientation ticks before billing resources are released.
    	myTimer.cancel();
    	myTimer = null;
    	myTimerTask = null;
		CleanupInApp();
		super.onDestroy();
	}

    
	

  	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		// Only logs the result; product data is not stored.
		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			for (String s : response.getUnavailableSkus())
				Log.v(TAG, "Unavailable SKU:" + s);

			final Map<String, Product> products = response.getProductData();
			for (final String key : products.keySet()) {
				final Product product = products.get(key);
				Log.v(TAG,
						String.format(
								"Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
								product.getTitle(), product.getProductType(),
								product.getSku(), product.getPrice(),
								product.getDescription()));
			}
			break;

		case FAILED:
			Log.v(TAG, "ProductDataRequestStatus: FAILED");
			break;
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		switch (response.getRequestStatus()) {
		// SUCCESSFUL and ALREADY_PURCHASED both grant the SKU that requestPurchase recorded under
		// this request id. An unknown id grants nothing, and an SKU already in mOwned is not added
		// or saved again.
		case SUCCESSFUL:
		case ALREADY_PURCHASED:
			String rqId = response.getRequestId().toString();
			if (requestPending.containsKey(rqId)) {
				String sku = requestPending.get(rqId);
				if (mOwned.indexOf(sku) == -1) {
					mOwned.add(sku);
					saveData();
				}
			}
			break;
		case FAILED:
		case INVALID_SKU:
		case NOT_SUPPORTED:
			break;
		}
		// updateBilling runs for every status, failures included.
		updateBilling();
	}

	boolean reset = false;

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			// Receipts are applied in order: a cancelled receipt removes its SKU, any other adds
			// it if absent.
			for (final Receipt receipt : response.getReceipts()) {
				String sku = receipt.getSku();
				int idx = mOwned.indexOf(sku);
				if (receipt.isCanceled()) {
					if (idx != -1) {
						mOwned.remove(idx);
					}
				} else {
					if (idx == -1) {
						mOwned.add(sku);
					}
				}
			}
			// When more pages remain the next page is requested and this method runs again; saving
			// and notifying happen only after the last page.
			if(response.hasMore()) {
	        	PurchasingService.getPurchaseUpdates(reset);
			} else {
				saveData();
				updateBilling();
		    }
			break;

		case NOT_SUPPORTED:		
		case FAILED:	
	        updateBilling();
			break;
		}
	}

	
	private String currentUserId = null;
	private String currentMarketplace = null;
	
	@Override
	public void onUserDataResponse(UserDataResponse response) {
		final UserDataResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
		case SUCCESSFUL:
			// A successful response overwrites user id and marketplace; failures leave the earlier
			// values.
			currentUserId = response.getUserData().getUserId();
			currentMarketplace = response.getUserData().getMarketplace();
	        break;
		case FAILED:
		case NOT_SUPPORTED:
			break;
		}
	}


	// The helper object
	IabHelper mHelper = null;

	
	// Debug tag, for logging
	private static final String TAG = "IN APP DEBUG";
	
	
	/**
	 * Sets up only the store chosen by paiement. For Amazon it registers this activity as the
	 * listener for all PurchasingService responses. For Google Play it creates the helper and,
	 * once asynchronous setup succeeds, queries inventory into mGotInventoryListener; a failed
	 * setup returns without querying.
	 */
	void InitInApp() {

		if (paiement == paiementType.PAIEMENT_AMAZON) {
			PurchasingService.registerListener(this.getApplicationContext(), this);			
		}

		if (paiement == paiementType.PAIEMENT_GOOGLEPLAY) {
			final String base64EncodedPublicKey = getPublicKey();
			mHelper = new IabHelper(this, base64EncodedPublicKey);
			
			mHelper.enableDebugLogging(true);

			Log.d(TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");
	
					if (!result.isSuccess()) {
						return;
					}
	
					Log.d(TAG, "Setup successful. Querying inventory.");
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		}
	}
	
	/**
	 * Disposes the Google Play helper and clears mHelper; onDestroy calls it before the superclass
	 * teardown.
	 */
	void CleanupInApp() {
		if (paiement == paiementType.PAIEMENT_GOOGLEPLAY) {
			Log.d(TAG, "Destroying helper.");
			
			if (mHelper != null) {
				mHelper.dispose();
			}
	    	mHelper = null;
		}
	}
	
	
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// A null inventory leaves mOwned untouched and skips updateBilling. Owned SKUs are
			// only merged in, never removed, so an item absent from the inventory stays owned
			// locally.
			if (inventory != null) {
				List<String> newOwned = inventory.getAllOwnedSkus();
				for(String s: newOwned) {
					if (mOwned.indexOf(s) == -1) {
						mOwned.add(s);
					}
				}
				saveData();
				updateBilling();
			}
		}
	};
	
	
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)	{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
		
			// The SKU is recorded only when the result is not a failure and the payload matches
			// getPayLoad; updateBilling runs in every case.
			if (!result.isFailure() && verifyDeveloperPayload(purchase)) {
				Log.d(TAG, "Purchase successful.");
		
				mOwned.add(purchase.getSku());
				saveData();
			}
		
			updateBilling();
		}
	};
	
	
	
	/**
	 * Request code passed to launchPurchaseFlow and matched in onActivityResult to route the
	 * purchase result to the helper.
	 */
	public int getRequestID() {
		return 425136;
	}
	/**
	 * Payload is the package name followed by the task id; a package a.b in task 12 gives a.b12,
	 * and verifyDeveloperPayload expects the same string back.
	 */
	public String getPayLoad() {
		return (this.getPackageName() + this.getTaskId());
	}
	
	
	/**
	 * Google Play reports the outcome through onActivityResult and mPurchaseFinishedListener, and
	 * needs mHelper from InitInApp. Amazon returns a request id at once, stored with the SKU so
	 * onPurchaseResponse can tell which SKU was bought.
	 */
	public void requestPurchase(String sku) {
		if (paiement == paiementType.PAIEMENT_GOOGLEPLAY) {
			mHelper.launchPurchaseFlow(this, sku, this.getRequestID(),mPurchaseFinishedListener, this.getPayLoad());	
		}
		if (paiement == paiementType.PAIEMENT_AMAZON) {			
			String requestId = PurchasingService.purchase(sku).toString();
			requestPending.put(requestId, sku);
		}
	}
		
	
	/**
	 * Re-reads ownership from the active store; results land in mGotInventoryListener or
	 * onPurchaseUpdatesResponse, which merge, save and call updateBilling.
	 */
	public void restoreTransactions() {
		if (paiement == paiementType.PAIEMENT_GOOGLEPLAY) {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		}
		if (paiement == paiementType.PAIEMENT_AMAZON) {
			PurchasingService.getPurchaseUpdates(reset);
		}
	}
		
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// With Google Play, only results carrying getRequestID go to the helper, and the
		// superclass receives them when the helper declines. With other stores every result goes
		// to the superclass.
		if (paiement == paiementType.PAIEMENT_GOOGLEPLAY) {
			if (requestCode == this.getRequestID()) {
				if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
					// not handled by the helper, so pass it on
					super.onActivityResult(requestCode, resultCode, data);
				}
				else {
					Log.d(TAG, "onActivityResult handled by IABUtil.");
				}
			}	
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}
	
	/**
	 * Verifies the developer payload of a purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		// A match needs the same package name and task id as when the purchase was launched,
		// because getPayLoad is rebuilt on each call.
		String payload = p.getDeveloperPayload();
	
		return payload.equals(this.getPayLoad());
	}
	
	
	

	public boolean isPurchased(String sku) {
		// Full-version mode reports every SKU as owned. Otherwise a linear scan uses exact,
		// case-sensitive equality, so a null sku throws when mOwned is not empty.
		if (paiement == paiementType.PAIEMENT_FULLVERSION) {
			return true;
		}

		for (String s : mOwned) {
			Log.d(TAG, "Owned : " + s);
			if(sku.equals(s)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Maps Amazon request ids to the SKU asked for; requestPurchase adds entries and
	 * onPurchaseResponse reads them.
	 */
	private HashMap<String,String> requestPending = null;
	/**
	 * A CopyOnWriteArrayList lets isPurchased and saveData iterate while store callbacks add or
	 * remove SKUs without a ConcurrentModificationException.
	 */
	List<String> mOwned = null;

	

	/**
	 * Stores the count under OWNEDNB and each SKU under OWNED plus its index, so ["a","b"] becomes
	 * OWNEDNB=2, OWNED0=a, OWNED1=b. Keys past a smaller new count stay behind, but loadData never
	 * reads beyond OWNEDNB. commit writes synchronously.
	 */
	void saveData() {
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("OWNEDNB", mOwned.size());
		int i = 0;
	    for (String s : mOwned) {
			spe.putString("OWNED" + i, s);
			i++;
		}
		spe.commit();
	}

	/**
	 * Rebuilds mOwned from the keys saveData wrote. A missing count gives no entries, and missing
	 * or empty strings are skipped. mOwned must already exist, as onCreate ensures.
	 */
	void loadData() {
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		 
		mOwned.clear();
		int nb = sp.getInt("OWNEDNB", 0);
		for(int i = 0; i < nb; i++) {
			String sku = sp.getString("OWNED" + i, "");
			if (sku.length() > 0) {
				mOwned.add(sku);
			}
		}	
	}
	
	
	
	
	/**
	 * Implemented in the loaded native library and called after each billing result or refresh.
	 */
	native void updateBilling();

	
	
	
	
	
	
	// Sert pour les Promises
	private volatile boolean isJobDone = false;
	private volatile boolean isOnPause = false;
	/**
	 * Holds the Runnable of the call in progress and is cleared once the wait ends.
	 */
	private Runnable job = null;
	
	
	
	/**
	 * Handle table shared by web views and the text field: an entry's index is the handle returned
	 * to callers. Destroyed web views leave an empty string so later indices stay valid.
	 */
	private ArrayList<Object> mActiveWebView = null;
	
	/**
	 * Creates a transparent, software-rendered web view at the given pixel rectangle on the decor
	 * view and returns its index. Trailing entries that are not web views are dropped first, so
	 * [web, "", ""] shrinks to [web] and the new view gets index 1. While paused the wait is
	 * skipped and the index comes from the list as it stands.
	 */
	public int WebViewCreate(float _x, float _y, float _width, float _height) {
		final int x = (int) _x;
		final int y = (int) _y;
		final int w = (int) _width;
		final int h = (int) _height;
		isJobDone = isOnPause;
		
		final Moteur moteur = this;
		
	    job = new Runnable() {
	        @Override
	        public void run() {
	        	while(mActiveWebView.size() > 0) {
					Object obj = mActiveWebView.get(mActiveWebView.size() - 1 );
			    	if (obj instanceof NIWebView) {
			    		break;
			    	}
			    	mActiveWebView.remove(mActiveWebView.size() - 1);
	        	}
				NIWebView htmlView =  new NIWebView(moteur);
	            htmlView.setId(0x100);
	            htmlView.setScrollContainer(false);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
				params.leftMargin = x;
				params.topMargin = y;
				htmlView.setLayoutParams(params);
				ViewGroup view = (ViewGroup)getWindow().getDecorView();
				view.addView(htmlView);
				mActiveWebView.add(htmlView);
	    		isJobDone = true;
	    		htmlView.setBackgroundColor(Color.TRANSPARENT);
				htmlView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);

	    		
	        }
	    };
	    runOnUiThread(job);
	    // Blocks the calling thread, polling every 20 ms, until the UI job sets isJobDone;
	    // interruptions are swallowed and the loop goes on.
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
		return mActiveWebView.size() - 1;
	}
	
	public void WebViewDestroy(int _idx) {
		assert(_idx >= 0);
		final int idx = _idx;		
		isJobDone = isOnPause;
		
	    job = new Runnable() {
	        @Override
	        public void run() {
	        	// Out-of-range indices and non-web-view slots are ignored, but isJobDone is still
	        	// set so the caller stops waiting.
	        	if(mActiveWebView.size() > idx && idx >= 0) {
	        		Object obj = mActiveWebView.get(idx);
	        		if(obj instanceof NIWebView)
	        		{
	        			NIWebView htmlView = (NIWebView)obj;
	    				((ViewGroup)htmlView.getParent()).removeView(htmlView);
	    				// The slot becomes an empty string instead of being removed, so other
	    				// handles keep their indices.
	    				mActiveWebView.set(idx, "");
	        		}
	        	}
	    		isJobDone = true;
	        }
	    };
	    runOnUiThread(job);
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
	}
	
	public void WebViewSetContent(int _idx, String _content, String _path) {
		assert(_idx >= 0);
		final int idx = _idx;	
		final String content = _content;
		final String path = _path;
		isJobDone = isOnPause;

	    job = new Runnable() {
	        @Override
	        public void run() {
	        	if(mActiveWebView.size() > idx && idx >= 0) {
	        		Object obj = mActiveWebView.get(idx);
	        		if(obj instanceof NIWebView)
	        		{
	        			NIWebView htmlView = (NIWebView)obj;
	        			htmlView.loadDataWithBaseURL("file:///android_asset/" + (path.length()>0?path.substring(7)+"/":""), content, "text/html" , "UTF-8", "about:blank");
		        		htmlView.setBackgroundColor(Color.TRANSPARENT);
						htmlView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
	        		}
	        	}
	    		isJobDone = true;
	        }
	    };
	    runOnUiThread(job);
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
	}

	public void WebViewSetAlpha(int _idx, float _alpha) {
		assert(_idx >= 0);
		final int idx = _idx;	
		final float alpha = _alpha;
		isJobDone = isOnPause;

	    job = new Runnable() {
	        @Override
	        public void run() {
	        	if(mActiveWebView.size() > idx && idx >= 0) {
	        		Object obj = mActiveWebView.get(idx);
	        		if(obj instanceof NIWebView)
	        		{
	        			NIWebView htmlView = (NIWebView)obj;
	        			// Alpha only toggles visibility: any value below 1, such as 0.5, hides the
	        			// view, and 1 or more shows it.
	        			htmlView.setVisibility(alpha<1 ? android.view.View.INVISIBLE:android.view.View.VISIBLE);
	            		htmlView.setBackgroundColor(Color.TRANSPARENT);
						htmlView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
	        		}
	        	}
	    		isJobDone = true;
	        }
	    };
	    runOnUiThread(job);
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
	}
	
	public void WebViewSetFrame(int _idx, float _x, float _y, float _width, float _height) {
		assert(_idx >= 0);
		final int idx = _idx;
		final int x = (int) _x;
		final int y = (int) _y;
		final int width = (int) _width;
		final int height = (int) _height;
		isJobDone = isOnPause;

	    job = new Runnable() {
	        @Override
	        public void run() {
	        	if(mActiveWebView.size() > idx && idx >= 0) {
	        		Object obj = mActiveWebView.get(idx);
	        		if(obj instanceof NIWebView)
	        		{
	        			NIWebView htmlView = (NIWebView)obj;
	        			// The cast expects the attached view to hold FrameLayout.LayoutParams; any
	        			// other params type makes it throw.
	        			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)htmlView.getLayoutParams();
	        			params.width = width;
	        			params.height = height;
	        			params.leftMargin = x;
	        			params.topMargin = y;
	        			htmlView.setLayoutParams(params);
	        		}
	        	}
	    		isJobDone = true;
	        }
	    };
	    runOnUiThread(job);
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
	}
	
	public void WebViewUserInteraction(int _idx, boolean _enable) {
		assert(_idx >= 0);
		final int idx = _idx;	
		final boolean enable = _enable;
		isJobDone = isOnPause;

	    job = new Runnable() {
	        @Override
	        public void run() {
	        	if(mActiveWebView.size() > idx && idx >= 0) {
	        		Object obj = mActiveWebView.get(idx);
	        		if(obj instanceof NIWebView)
	        		{
	        			NIWebView htmlView = (NIWebView)obj;
	        			htmlView.setEnabled(enable);
	        		}
	        	}
	    		isJobDone = true;
	        }
	    };
	    runOnUiThread(job);
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
	}
	
	
	/**
	 * Static scratch value that carries an int from a UI-thread job back to the waiting caller;
	 * several methods reuse it.
	 */
	static int javascriptResult = 0;
	
	public int WebViewExecuteJavascript(int _idx, String _javascript) {
		assert(_idx >= 0);
		javascriptResult = 0;
		final int idx = _idx;	
		final String javascript = _javascript;
		isJobDone = isOnPause;

	    job = new Runnable() {
	        @Override
	        public void run() {
	        	if(mActiveWebView.size() > idx && idx >= 0) {
	        		Object obj = mActiveWebView.get(idx);
	        		if(obj instanceof NIWebView)
	        		{
	        			NIWebView htmlView = (NIWebView)obj;
	        			try {
	            			// Integer.decode accepts decimal, 0x or # hex and leading-zero octal,
	            			// so "12" gives 12, "0x1F" gives 31 and "010" gives 8; anything else,
	            			// null included, leaves 0.
	            			javascriptResult = Integer.decode(htmlView.stringByEvaluatingJavaScript(javascript));	        			
	        			} catch(Exception ex) {
		        			javascriptResult = 0;            				
	        			}
	        		}
	        	}
	    		isJobDone = true;
	        }
	    };
	    runOnUiThread(job);
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
		return javascriptResult;
	}

	public int WebViewGetHeight(int _idx) {
		assert(_idx >= 0);
		javascriptResult = 0;
		final int idx = _idx;	
		isJobDone = isOnPause;

	    job = new Runnable() {
	        @Override
	        public void run() {
	        	if(mActiveWebView.size() > idx && idx >= 0) {
	        		Object obj = mActiveWebView.get(idx);
	        		if(obj instanceof NIWebView)
	        		{
	        			NIWebView htmlView = (NIWebView)obj;
	        			// Height in pixels as currently laid out; a view not yet laid out reports
	        			// 0.
	        			javascriptResult = htmlView.getHeight();	        			
	        		}
	        	}
	    		isJobDone = true;
	        }
	    };
	    runOnUiThread(job);
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
		return javascriptResult;
	}
	
	
	/**
	 * True only when the index refers to a live web view; destroyed slots, the text field's entry
	 * and out-of-range indices give false.
	 */
	public boolean WebViewIsLive(int _idx) {
		assert(_idx >= 0);
		javascriptResult = 0;
		final int idx = _idx;	
		isJobDone = isOnPause;

	    job = new Runnable() {
	        @Override
	        public void run() {
	        	if(mActiveWebView.size() > idx && idx >= 0) {
	        		Object obj = mActiveWebView.get(idx);
	        		if(obj instanceof NIWebView)
	        			javascriptResult = 1;
	        	}
	    		isJobDone = true;
	        }
	    };
	    runOnUiThread(job);
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
		return (javascriptResult != 0);
	}
	
	
	/**
	 * Popup state built by PopupCreate, filled by PopupSetTitle and PopupAddButton, and consumed
	 * by PopupShow; PopupClear drops all of it.
	 */
	AlertDialog.Builder dialogBuilder;
	Dialog activeDialog;
	
	ArrayList<String> buttonList;
	
	
	/**
	 * Must run before the other popup calls; without it they return early, and PopupAddButton
	 * skips the button.
	 */
	void PopupCreate() {
		dialogBuilder = new AlertDialog.Builder(this);
		activeDialog = null;
		buttonList = new ArrayList<String>();
	}
	
	void PopupClear() {
		dialogBuilder = null;
		activeDialog = null;
		buttonList = null;
	}
	
	native void popupSelect(int index) ;

	
	void PopupSetTitle(String title) {
		if(dialogBuilder != null)
			dialogBuilder.setTitle(title);
	}

	void PopupAddButton(String button) {
		if(buttonList != null)
			buttonList.add(button);
	}
	
	void PopupShow() {
		// A popup is shown at most once per PopupCreate: activeDialog stays set after PopupShow,
		// even once hidden, so a second PopupShow returns at once.
		if(activeDialog != null || dialogBuilder == null)
			return;
		
		isJobDone = isOnPause;
	    job = new Runnable() {
	        @Override
	        public void run() {
	        	// Buttons become list items in insertion order, so the first added button reports
	        	// index 0 to popupSelect.
	        	CharSequence[] buttons = buttonList.toArray(new CharSequence[buttonList.size()]);
	        	dialogBuilder.setItems(buttons, new DialogInterface.OnClickListener() {
	        	    public void onClick(DialogInterface dialog, int which) {
	        	    	shared.popupSelect(which);
	        	    }
	        	});
	        	activeDialog = dialogBuilder.create();
	    		activeDialog.show();
	    		isJobDone = true;
	        }
	    };
	    
	    runOnUiThread(job);
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
	    


	}
	

	void PopupHide() {
		// dismiss hides the dialog but activeDialog keeps the reference, so PopupIsEnabled then
		// reports false through isShowing.
		if(activeDialog == null || dialogBuilder == null)
			return;
		isJobDone = isOnPause;
	    job = new Runnable() {
	        @Override
	        public void run() {
	    		activeDialog.dismiss();	    				
	    		isJobDone = true;
	        }
	    };
	    
	    runOnUiThread(job);
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
	}
	
	boolean PopupIsEnabled() {
		if(activeDialog == null || dialogBuilder == null)
			return false;
		javascriptResult = 0;
		isJobDone = isOnPause;
		
	    job = new Runnable() {
	        @Override
	        public void run() {
	        	// isShowing is read on the UI thread and passed back through javascriptResult as 1
	        	// or 0.
	        	javascriptResult = (activeDialog.isShowing() ? 1:0);
	    		isJobDone = true;
	        }
	    };
	    runOnUiThread(job);
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
		return (javascriptResult == 1);
	}	
	
	
	
	
	
	
	void URLOpen(String url)
	{
		// Empty URLs are ignored, and the intent starts only when some activity can handle it, so
		// no ActivityNotFoundException is raised.
		if (url.length() > 0) {			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			    startActivity(browserIntent);
			}
		}
	}
	
	
	/**
	 * Removes the single text field from its parent and clears textView. On the UI thread, as when
	 * TxtViewCreate calls it, runOnUiThread runs the job immediately.
	 */
	void TxtViewDestroy() {
		if(textView != null)
		{
			isJobDone = isOnPause;
		    job = new Runnable() {
		        @Override
		        public void run() {
		    		if(textView != null){
		    			((ViewGroup)textView.getParent()).removeView(textView);			
		    			textView = null;
		    		}
		    		isJobDone = true;
		        }
		    };
		    runOnUiThread(job);
		    while(!isJobDone) {
		    	try
		    	{
		    	    Thread.sleep(20);
		    	}
		    	catch(Exception e)
		    	{
		    	}
		    }
		    job = null;
	    }
	}
	
	
	/**
	 * Builds one single-line, transparent EditText at the given rectangle with the named typeface
	 * and size, replacing any existing field. It is also appended to mActiveWebView, where a later
	 * WebViewCreate drops it from the list if it is the last entry.
	 */
	void TxtViewCreate(float _x, float _y, float _w, float _h, String fontName, int fontSize) {
		final int x = (int) _x;
		final int y = (int) _y;
		final int w = (int) _w;
		final int h = (int) _h;
		final String fn = fontName;
		final int fs = fontSize;

		isJobDone = isOnPause;
		
		final Moteur moteur = this;
	    job = new Runnable() {
	        @Override
	        public void run() {
	    		// This job already runs on the UI thread, so TxtViewDestroy's job runs at once and
	    		// the old field is removed before the new one is built.
	    		if(textView != null)
	    			TxtViewDestroy();
	    		textView = new EditText(moteur);
	    		textView.setTypeface(Typeface.create(fn, Typeface.NORMAL));
	    		textView.setTextSize(fs);
	    		textView.setId(x+y);
	    		textView.setSingleLine();
	    		textView.setBackgroundColor(Color.TRANSPARENT);
	    		textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
				textView.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// Every edit passes the full current text to the native validator.
						txtViewCallIsValidCharaters(textView.getText().toString());
					}
				});
				textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Any editor action passes the text to native code; returning false leaves
						// the default action handling in place.
						txtViewCallReturn(textView.getText().toString());
						return false;
					}
				});
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
				params.leftMargin = x;
				params.topMargin = y;
				textView.setLayoutParams(params);
				ViewGroup view = (ViewGroup)getWindow().getDecorView();
				view.addView(textView);
				mActiveWebView.add(textView);				
	    		isJobDone = true;
	    		}
	    };
	    
	    runOnUiThread(job);
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
	}
	
	
	/**
	 * Does nothing when no text field exists; otherwise asks the input method manager, on the UI
	 * thread, to show the keyboard for it.
	 */
	void TxtViewStartKeyboard() {
		if(textView != null)
		{
			isJobDone = isOnPause;
		    job = new Runnable() {
		        @Override
		        public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(textView, 0);
					isJobDone = true;
		        }
		    };
		    
		    runOnUiThread(job);
		    while(!isJobDone) {
		    	try
		    	{
		    	    Thread.sleep(20);
		    	}
		    	catch(Exception e)
		    	{
		    	}
		    }
		    job = null;
	    }
	}

	void TxtViewStopKeyboard() {
		isJobDone = isOnPause;
	    job = new Runnable() {
	        @Override
	        public void run() {
	            // Hides the keyboard for whichever view has focus, not only the text field; with
	            // no focused view nothing happens.
	            View view = shared.getCurrentFocus();
	            if (view != null) {  
	                InputMethodManager inputManager = (InputMethodManager)shared.getSystemService(Context.INPUT_METHOD_SERVICE); 
	                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 
	                        InputMethodManager.HIDE_NOT_ALWAYS);
	            }
				isJobDone = true;
	        }
	    };
	    
	    runOnUiThread(job);
	    while(!isJobDone) {
	    	try
	    	{
	    	    Thread.sleep(20);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	    job = null;
	}
	
	/**
	 * Static, so at most one text field exists at a time.
	 */
	static EditText textView = null;
	
	
	native boolean txtViewCallIsValidCharaters(String text);
	
	void TxtViewSetFrame(float _x, float _y, float _w, float _h) {
		final int x = (int) _x;
		final int y = (int) _y;
		final int width = (int) _w;
		final int height = (int) _h;
		if(textView != null)
		{
			isJobDone = isOnPause;
		    job = new Runnable() {
		        @Override
		        public void run() {
	    			// Same layout-params cast rule as in WebViewSetFrame.
	    			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)textView.getLayoutParams();
					params.width = width;
					params.height = height;
					params.leftMargin = x;
					params.topMargin = y;
					textView.setLayoutParams(params);
		    		isJobDone = true;
		        }
		    };
		    runOnUiThread(job);
		    while(!isJobDone) {
		    	try
		    	{
		    	    Thread.sleep(20);
		    	}
		    	catch(Exception e)
		    	{
		    	}
		    }
		    job = null;
	    }
	}
	
	
	
	
	
	
	
	
	void ShowToast(String msg) {
		// Empty messages are skipped; otherwise a short toast is shown with the application
		// context.
		if (msg.length() > 0) {
			Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	

	// --------------------------------------------------------------------------
	// Statics
	// --------------------------------------------------------------------------
	
	public static Moteur shared;

	
	static {
        // Loads the native library behind updateBilling, popupSelect and the text-field callbacks
        // before any instance exists.
        System.loadLibrary("game");
    }
	
	/**
	 * Static entry points forward to shared, so they need an activity that has passed onCreate.
	 */
	public static void sbuyFeature(String sku) {
		shared.requestPurchase(sku);
	}
	
	public static void sRestoreTransactions() {
		shared.restoreTransactions();
	}
	
	public static boolean sisPurchased(String sku) {
		return shared.isPurchased(sku);
	}
	
	
	/**
	 * Runs on the timer thread every 100 ms but acts only for the first 10 ticks after onCreate,
	 * onPause or onResume, about one second. From API 18 the computed orientation is requested and
	 * then replaced by SCREEN_ORIENTATION_LOCKED, which holds the current orientation.
	 */
	public void lockOrientation() {
		if(doStartupOrientation < 10)
        {
			doStartupOrientation++;
        	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        		setRequestedOrientation(getOrientation());
        	} else {
				setRequestedOrientation(getOrientation());
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        	}
        }
	}

	public static int sWebViewCreate(float x, float y, float width, float height) {
		return shared.WebViewCreate(x, y, width, height);
	}
	public static void sWebViewDestroy(int idx) {
		shared.WebViewDestroy( idx);
	}
	public static void sWebViewSetContent(int idx, String content, String path) {
		shared.WebViewSetContent(idx, content, path);
	}
	public static void sWebViewSetAlpha(int idx, float alpha) {
		shared.WebViewSetAlpha(idx, alpha);
	}
	public static void sWebViewSetFrame(int idx, float x, float y, float width, float height) {
		shared.WebViewSetFrame(idx, x, y, width, height);
	}
	public static void sWebViewUserInteraction(int idx, boolean enable) {
		shared.WebViewUserInteraction(idx, enable);
	}
	public static int sWebViewExecuteJavascript(int idx, String javascript) {
		return shared.WebViewExecuteJavascript(idx, javascript);
	}
	public static int sWebViewGetHeight(int idx) {
		return shared.WebViewGetHeight(idx);
	}
	public static boolean sWebViewIsLive(int idx) {
		return shared.WebViewIsLive(idx);
	}

	public static void sPopupCreate() {
		shared.PopupCreate();
	}
	public static void sPopupClear() {
		shared.PopupClear();
	}
	public static void sPopupSetTitle(String title) {
		shared.PopupSetTitle(title);
	}
	public static void sPopupAddButton(String button) {
		shared.PopupAddButton(button);
	}
	public static void sPopupShow() {
		shared.PopupShow();
	}
	public static void sPopupHide() {
		shared.PopupHide();
	}
	public static boolean sPopupIsEnabled() {
		return shared.PopupIsEnabled();
	}



	public static void sURLOpen(String url) {
		shared.URLOpen(url);		
	}
	
	
	public static void sTxtViewCreate(float x, float y, float w, float h, String fontName, int fontSize) {
		shared.TxtViewCreate(x, y, w, h, fontName, fontSize);
	}
	public static void sTxtViewDestroy() {
		shared.TxtViewDestroy();
	}
	public static void sTxtViewStartKeyboard() {
		shared.TxtViewStartKeyboard();
	}
	public static void sTxtViewStopKeyboard() {
		shared.TxtViewStopKeyboard();
	}
	public static void sTxtViewSetFrame(float x, float y, float w, float h) {
		shared.TxtViewSetFrame(x, y, w, h);
	}
	static void sShowToast(String  msg) {
		shared.ShowToast(msg);
	}
	
	/**
	 * Returns the default locale's language name in that same language, for example "français" for
	 * a French locale; getLangage is the static form.
	 */
	public String sGetLangage() {
		return Locale.getDefault().getDisplayLanguage();
	}
	
	public static String getLangage() { 
		return shared.sGetLangage();
	}
	
	native void txtViewCallReturn(String text);
	
}
