/*
 * Base activity that wraps an in-app billing helper. onCreate starts setup asynchronously, and any
 * SKU list or purchase requested before setup finishes is parked in fields and replayed from the
 * setup callback. updateIAPs stores the SKU list and queries inventory; the inventory listener
 * then pushes prices and owned items into the application object. purchaseIAP launches the buy
 * flow, guarded by a purchasing flag that the purchase listener clears. Both listeners hold a
 * back-reference to the activity that onDestroy nulls, and purchase-flow results reach the helper
 * through onActivityResult.
 */
package com.mirevio.bullseye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mirevio.bullseye.util.IabHelper;
import com.mirevio.bullseye.util.IabResult;
import com.mirevio.bullseye.util.Inventory;
import com.mirevio.bullseye.util.Purchase;
import com.mirevio.bullseye.util.SkuDetails;

import java.util.Iterator;
import java.util.List;

/// Allows subclasses to easily add IAPs to their activity. Subclasses should override iapsUpdated()
/// and perform the relevant UI work in that method.
public class IAPActivity extends Activity 
{
	IabHelper mHelper;
	
	InventoryFinished mQueryFinishedListener;
	PurchaseFinished mPurchaseFinishedListener;
	
	/**
	 * SKUs last passed to updateIAPs; the setup callback and the inventory listener both read it,
	 * so a list given before setup completes is still queried once setup succeeds.
	 */
	List 	 m_Skus;
	/**
	 * At most one of these two flags becomes true, set by the setup callback; purchaseIAP uses
	 * them to choose between deferring, reporting an error and buying.
	 */
	boolean  m_HelperHasStarted 	= false;
	boolean  m_HelperDidFail		= false;
	/**
	 * Set while a purchase flow is running so repeated taps don't launch a second flow; cleared by
	 * PurchaseFinished or when the launch throws.
	 */
	boolean	 m_Purchasing 			= false;
	/**
	 * A purchase requested before setup finished; the setup callback launches it and clears it.
	 */
	String 	 m_SkuToBuy;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mQueryFinishedListener    = new InventoryFinished(this);
		mPurchaseFinishedListener = new PurchaseFinished(this);
				
		String 	base64EncodedPublicKey  = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        
        // compute your public key and store it in base64EncodedPublicKey
		mHelper = new IabHelper(getApplicationContext(), base64EncodedPublicKey);
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
			   if (!result.isSuccess()) 
			   {				 
				  Log.d(getPackageName(), "Problem setting up In-app Billing: " + result);
				  m_HelperDidFail = true;
			   }		
				else
				{
					m_HelperHasStarted = true;
					
					if (m_Skus != null)
					{
						if (mQueryFinishedListener != null)
					        mHelper.queryInventoryAsync(true, m_Skus, mQueryFinishedListener);
					}
					
					// Replays a purchase parked by purchaseIAP while setup was still running.
					if (m_SkuToBuy != null)
					{
						if (mPurchaseFinishedListener != null)
						{
							mHelper.launchPurchaseFlow(IAPActivity.this, m_SkuToBuy, 10001, mPurchaseFinishedListener, "");
							m_SkuToBuy = null;
						}
					}					
				}			 
			}
		});	
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		 // very important:
	      if (mHelper != null) 
	    	  mHelper.dispose();
	      mHelper = null;
	 
	      // Clearing the back-references turns any listener callback that arrives after
	      // destruction into a no-op, since both listeners check activity for null.
	      mPurchaseFinishedListener.activity = null;
	      mPurchaseFinishedListener = null;
	      mQueryFinishedListener.activity = null;
	      mQueryFinishedListener = null;	      
	}
	
	public void updateIAPs(List skus)
	{
		m_Skus = skus;
		if (m_HelperHasStarted)
			mHelper.queryInventoryAsync(true, skus, mQueryFinishedListener);		
	}
	
	/**
	 * Before setup has finished the request is stored rather than dropped; if setup already
	 * failed, the user gets an error dialog instead.
	 */
	protected void purchaseIAP(String iap)
	{
		if (!m_HelperHasStarted)
		{
			if (m_HelperDidFail)
			{
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle("Error");
				alertBuilder.setMessage("There was an error connecting to the Google Play store. Check your connection and try again.");
				alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int id) 
				    {
				           dialog.dismiss();
				    }
				});
				
				AlertDialog alert = alertBuilder.create();
				alert.show();
			}
			else
				m_SkuToBuy = iap;
		}
		else if (!m_Purchasing)
		{
			m_Purchasing = true;
		
			try 
			{
				// 10001 is the purchase-flow request code, the same value used in the setup
				// callback.
				mHelper.launchPurchaseFlow(this, iap, 10001, mPurchaseFinishedListener, "");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				m_Purchasing = false;
			}
		}
	}
	
	/**
	 * Hook called after a successful purchase or inventory query; empty here.
	 */
	public void iapsUpdated()
	{
	}

	static class PurchaseFinished implements IabHelper.OnIabPurchaseFinishedListener 
	{
		IAPActivity activity;
		
		public PurchaseFinished(IAPActivity activity)
		{
			this.activity = activity;
		}
		
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			if (activity != null)
			{
				activity.m_Purchasing = false;
				if (result.isFailure()) 
				{
					Log.d(activity.getPackageName(), "Error purchasing: " + result);
				} 
				else 
				{		
					// successfully purchased something - give it to the user
					BullseyeApplication appDelegate = BullseyeApplication.g_App;
					appDelegate.unlockIAP(purchase.getSku());
					
					activity.iapsUpdated();
				}
			}
		}
	}
	
	static class InventoryFinished implements IabHelper.QueryInventoryFinishedListener 
	{
		public IAPActivity activity;
		
		public InventoryFinished(IAPActivity activity)
		{
			this.activity = activity;
		}
		
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			// On failure nothing is updated and iapsUpdated is not called.
			if (!result.isFailure() && activity != null) 
			{
				if (activity.m_Skus != null)
				{
					Iterator it = activity.m_Skus.iterator();
					while(it.hasNext()) 
					{
						String sku = (String) it.next();
						BullseyeApplication appDelegate = BullseyeApplication.g_App;
					
						// Prices are only updated for SKUs the query returned details for, while
						// ownership is checked separately, so an owned item is unlocked even
						// without details.
						SkuDetails details = inventory.getSkuDetails(sku);
						if (details != null)
							appDelegate.updateIAPPrice(sku, details.getPrice());
						
						if (inventory.hasPurchase(sku))
							appDelegate.unlockIAP(sku);
					}
				}
				// Runs even when no SKU list was set, so subclasses still refresh.
				activity.iapsUpdated();
			}

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	   // Pass on the activity result to the helper for handling
	   if (mHelper != null) 
	   {
		   super.onActivityResult(requestCode, resultCode, data);
		   // The helper receives every result after super has run.
		   mHelper.handleActivityResult(requestCode, resultCode, data);
	   } 
	   else 
	   {
	       super.onActivityResult(requestCode, resultCode, data);
	   }
	}
}
