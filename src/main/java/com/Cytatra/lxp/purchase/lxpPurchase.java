/*
 * Wraps an in-app billing helper so that a native main loop can start billing setup, query product
 * details, launch a purchase, and consume or acknowledge purchases, then read the outcomes later
 * as queued notices. Each Request method checks its input and starts an asynchronous helper call
 * with a listener object. Each listener adds itself to a pending-request list when it is
 * constructed and removes itself when its last callback ends, after pushing a NoticeData (status
 * name, success flag, string parameters) onto a waiting queue. The caller polls GetNoticeNum,
 * PopNoticeList and GetRequestNum, and both lists are guarded by this object's monitor. Setup must
 * run first to create the helper, and Release disposes it, after which every Request call returns
 * false and no notice is queued.
 */
package com.Cytatra.lxp.purchase;

import billing.IabHelper;
import billing.IabResult;
import billing.Inventory;
import billing.Purchase;
import billing.SkuDetails;

import android.content.Intent;

import com.Cytatra.lxp.lxpEventData;
import com.Cytatra.lxp.lxpHelper;
import com.Cytatra.lxp.lxpNativeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Google Purchase Plugin for lxpEngine
 * @note init process is initialize -> payment -> consume
 *       Please call RequestStartSetup() before RequestPayment(), RequestConsume().
 */
public class lxpPurchase
{
	/**
	 * Hosts the purchase flow and the activity-result event; set by Setup and cleared by Release.
	 */
	private lxpNativeActivity	m_this_activity = null;
	/**
	 * Null until Setup and again after Release; isReady tests only this field, so it gates every
	 * public request, every notice and the request list.
	 */
	private IabHelper			m_this_helper	= null;

	// Initialized as a false for this variable, after completing all initialize part of GooglePlayBilling, initialized to true.
	private boolean				m_is_helper_setup_done	= false;

	// List for PostNotice, this List can use between main_loop thread and UI_thread
	private final LinkedList<NoticeData>	m_waiting_notice_list	= new LinkedList<>();

	// List element is Request Object, so I can know how many requests are.
	private final LinkedList<Object>		m_requestState_list		= new LinkedList<>();

	// Receives the activity's onActivityResult through the event system.
	private final lxpEventData	m_activity_event	= new lxpEventData();

	/**
	 * Written by the setup listener from a billing callback and read by GetSubscriptionStatus
	 * without a lock; reset to false each time RequestStartSetup begins a new setup.
	 */
	private boolean				m_subscription_is_ok	= false;

	//-------------------------------------------------------//
	// Queue for Synchronizing between main_loop and ui_thread

	public class NoticeData {
		/**
		 * Name of the request kind that produced the notice, such as "OnInitialize" or
		 * "OnResponsePayment".
		 */
		private String				f_status		= null;
		private boolean				f_result		= false;
		/**
		 * Either a flat sequence of tagged strings like "[sku]..." or one marker such as
		 * "<other>"; an empty array when addNotice gets no extra arguments, as with OnInitialize.
		 */
		private String[]			f_paramators	= null;

		public String[] GetParamators(){ return f_paramators; }
		public boolean GetResult(){ return f_result; }
		public String  GetStatus(){ return f_status; }
	}

	//-------------------------------------------------------//
	// Constructor and Destructor~

	public lxpPurchase()
	{
		// Regist Activity Event
		m_activity_event.param = this;
		// The event carries this instance in param, so the callback reaches the helper through the
		// cast below rather than through a captured outer reference.
		m_activity_event.onActivityResult = new lxpEventData.EventOnActivityResult() {
			@Override public void run(Object param, int requestCode, int resultCode, Intent data) {
				lxpHelper.Log("lxpPurchase[onActivityResult]: Start");

				lxpPurchase common = (lxpPurchase)param;

				// Results that arrive before Setup or after Release are ignored because the helper
				// is null.
				if ( common.m_this_helper != null ) {
					// When the helper does not claim the result, the activity's
					// ReserveCancelCallParentActivityResult is called; a result the helper handles
					// is only logged.
					if ( !common.m_this_helper.handleActivityResult(requestCode, resultCode, data) ) {
						common.m_this_activity.ReserveCancelCallParentActivityResult();
					} else {
						lxpHelper.Log("lxpPurchase[onActivityResult]: handled by IABUtil.");
					}
				}

				lxpHelper.Log("lxpPurchase[onActivityResult]: End");
			}
		};
	}

	//-------------------------------------------------------//
	// NativeActivity similar functions

	public boolean Setup( lxpNativeActivity activity )
	{
		boolean result = true;

        try {
			// Initialize All member variables
			m_this_activity = activity;

			// Creating the helper is what makes isReady true; if this constructor throws, the
			// field keeps its previous value and Setup returns false.
			m_this_helper = new IabHelper( m_this_activity, lxpHelper.GetRsaPublicKey() );
			// Create Helper enable log by debug mode
			m_this_helper.enableDebugLogging(lxpHelper.IsDebugMode());

			// RegistActivityEvent
			m_this_activity.RegistEvent(this, m_activity_event);

		} catch ( Exception e ) {
			result = false;
			lxpHelper.LogError(e);
		}

		return result;
	}

	/**
	 * Precondition: Setup must have set m_this_activity, since it is dereferenced before any null
	 * check.
	 */
	public void Release()
	{
		// Remove Event First
		m_this_activity.RemoveEvent(this);

		// we dispose
		if (m_this_helper != null)
			m_this_helper.dispose();

		// Clearing the flag makes the next RequestStartSetup run the full setup again; nulling the
		// helper makes isReady false, so callbacks still pending queue no notices and leave the
		// request list unchanged.
		m_is_helper_setup_done  = false;
		m_this_helper           = null;
		m_this_activity         = null;
	}

	/**
	 * Returns false only before Setup or after Release, otherwise true; it does no per-frame work.
	 */
	public boolean Update()
	{
		boolean result = true;

		if ( !isReady() )
			return false;

		return result;
	}

	//-------------------------------------------------------//
	// Helper similar functions

	public boolean RequestStartSetup( final String f_subscription_id )
	{
		// The subscription id may be null; SetupListener maps it to "", which skips the
		// subscription query and leaves the subscription flag false.
		boolean result = true;

		if ( !isReady() )
			return false;

		lxpHelper.Log("lxpPurchase[RequestStartSetup]: Start");

		// Can skip IabHelper_Setup, if already setup.
		if ( !m_is_helper_setup_done )
		{
			//----- SetSubscription
			m_subscription_is_ok = false;
			//----------------

			try {
				// Once a setup has succeeded this block is skipped, so a repeat call queues no new
				// OnInitialize notice and still returns true.
				m_this_helper.startSetup( new SetupListener(this, f_subscription_id) );
			} catch (Exception e) {
				result = false;
				lxpHelper.LogError(e);
			}
		}

		lxpHelper.Log("lxpPurchase[RequestStartSetup]: End");

		return result;
	}

	/**
	 * True means only that the flow was launched; the outcome arrives later as an
	 * OnResponsePayment notice, and the flag decides whether PurchaseListener acknowledges the
	 * purchase before reporting it.
	 */
	public boolean RequestPayment( String f_sku_id, boolean f_use_acknowledge_on_android )
	{
		boolean result = true;

		if ( !isReady() )
			return false;

		// launchPurchaseFlow starts an activity whose result returns through the event handler
		// registered in the constructor, which passes it to handleActivityResult.
		lxpHelper.Log("lxpPurchase[RequestPayment]: Start");

		// Error Check
		if ( f_sku_id == null )
		{
			lxpHelper.LogError("lxpPurchase[RequestPayment]: null product _product_id");
			return false;
		}
		else
		{
			// Because, IabHelper supported only activity, So I must to use Activity's OnActivityResult function
			m_this_helper.launchPurchaseFlow( m_this_activity, f_sku_id, 0, new PurchaseListener(this,f_sku_id,f_use_acknowledge_on_android) );
		}

		lxpHelper.Log("lxpPurchase[RequestPayment]: End");

		return result;
	}

	/**
	 * The outcome arrives later as one OnResponseProduct notice covering all the requested ids.
	 */
	public boolean RequestProduct( String[] _product_list )
	{
		boolean result = true;

		if ( !isReady() )
			return false;

		lxpHelper.Log("lxpPurchase[RequestProduct]: Start");

		// Error Check
		if ( _product_list == null )
		{
			lxpHelper.LogError("lxpPurchase[RequestProduct]: null _product_list");
			return false;
		}
		else
		{
			// A zero-length array is rejected here, so the listener always gets a non-empty id
			// list.
			if ( _product_list.length <= 0 )
			{
				lxpHelper.LogError("lxpPurchase[RequestProduct]: product_list is zero");
				return false;
			}
			else
			{
				// Request Products
				final List<String> skuList = Arrays.asList(_product_list) ; 
				// Arrays.asList wraps the caller's array without copying, so the array should not
				// be changed until the callback has run.
				m_this_helper.queryInventoryAsync(true, skuList, new ProductQueryListener(this, skuList));
			}
		}

		lxpHelper.Log("lxpPurchase[RequestProduct]: End");

		return result;
	}

	/**
	 * Consuming takes two steps, an inventory query and then consumeAsync on the owned purchases;
	 * the result is an OnResponseConsume notice.
	 */
	public boolean RequestConsume( String[] _product_list )
	{
		boolean result = true;

		if ( !isReady() )
			return false;

		lxpHelper.Log("lxpPurchase[RequestConsume]: Start");

		// Error Check
		if ( _product_list == null )
		{
			lxpHelper.LogError("lxpPurchase[RequestConsume]: null _product_list");
			return false;
		}
		else
		{
			if ( _product_list.length <= 0 )
			{
				lxpHelper.LogError("lxpPurchase[RequestConsume]: product_list is zero");
				return false;
			}
			else
			{
				final List<String> skuList = Arrays.asList(_product_list) ; 
				m_this_helper.queryInventoryAsync(true, skuList, new ConsumeQueryListener(this, skuList));
			}
		}

		lxpHelper.Log("lxpPurchase[RequestConsume]: End");

		return result;
	}

	/**
	 * Queries the inventory and then acknowledges only the owned purchases not yet acknowledged;
	 * the result is an OnResponseAcknowledge notice.
	 */
	public boolean RequestAcknowledge( String[] _product_list )
	{
		boolean result = true;

		if ( !isReady() )
			return false;

		lxpHelper.Log("lxpPurchase[RequestAcknowledge]: Start");

		// Error Check
		if ( _product_list == null )
		{
			lxpHelper.LogError("lxpPurchase[RequestAcknowledge]: null _product_list");
			return false;
		}
		else
		{
			if ( _product_list.length <= 0 )
			{
				lxpHelper.LogError("lxpPurchase[RequestAcknowledge]: product_list is zero");
				return false;
			}
			else
			{
				final List<String> skuList = Arrays.asList(_product_list) ; 
				m_this_helper.queryInventoryAsync(true, skuList, new AcknowledgeListener(this, skuList));
			}
		}

		lxpHelper.Log("lxpPurchase[RequestAcknowledge]: End");

		return result;
	}

	//-------------------------------------------------------//
	// Extension

	/**
	 *	@brief  Get Notice Count
	 */
	public int GetNoticeNum()
	{
		// Uses the same monitor as addNotice and PopNoticeList, so the count never catches a
		// half-finished push or drain.
		synchronized(this)
		{
			return m_waiting_notice_list.size();
		}	/// synchronized
	}

	/**
	 *	@brief  Notice_Clearing Queue_Function
	 *  @return Notice List
	 */
	public NoticeData[] PopNoticeList()
	{
		// Returns null, not an empty array, when nothing is waiting, so callers must check for
		// null; notices come out in the order they were added.
		NoticeData[] result = null;

		// Using Synchnounus, between main thread and ui thread.
		synchronized(this)
		{
			// Pop out from Waiting List
			int i = 0;
			if ( m_waiting_notice_list.size() > 0 )
			{
				// The size is read under the lock, so the array exactly fits the notices drained;
				// a notice added after the lock is released waits for the next pop.
				result = new NoticeData[ m_waiting_notice_list.size() ];
				while(m_waiting_notice_list.size() > 0)
				{
					result[i] = m_waiting_notice_list.removeFirst();
					i = i + 1;
				}/// while (m_waiting_notice_list.size() > 0)
			}	/// if	( m_waiting_notice_list.size() > 0 )
		}/// synchronized(this)

		return result;
	}

	/**
	 *	@brief  Get Request State
	 */
	public int GetRequestNum()
	{
		// Counts listener objects still waiting for a callback; zero means no asynchronous request
		// is being tracked.
		synchronized(this)
		{
			return m_requestState_list.size();
		}	/// synchronized
	}

	/**
	 * Meaningful only after an OnInitialize notice; true only when the subscription id had a
	 * purchase whose state equals 1.
	 */
	public boolean GetSubscriptionStatus()
	{
		return m_subscription_is_ok;
	}

	//-------------------------------------------------------//
	// Internal functions

	private void addNotice(String f_status, boolean f_result, String... f_paramators)
	{
		// Notices produced after Release are dropped here.
		if ( !isReady() )
			return;

		// Using Synchnounus, between main thread and ui thread.
		synchronized(this)
		{
			// Push into waiting List
			NoticeData notice		 = new NoticeData();
			notice.f_status		 = f_status;
			notice.f_result		 = f_result;
			notice.f_paramators	 = f_paramators;
			m_waiting_notice_list.addLast(notice);
		}/// synchronized(this)
	}/// addNotice(...)

	//-------------------------------------------------------//
	// Internal Data functions

	private boolean isReady()
	{
		// Only requires that Setup created a helper; it does not mean billing setup has finished,
		// which m_is_helper_setup_done tracks.
		return m_this_helper != null;
	}

	//-------------------------------------------------------//
	// Product Query Listener

	/**
	 * Callback for Response Query Result Async.
	 */
	private static class ProductQueryListener
		implements IabHelper.InventoryListener
	{
		/**
		 * A static nested class, so it keeps an explicit reference to the owner; the listener
		 * stays in the request list from construction until its callback ends.
		 */
		private lxpPurchase m_purchase;
		private List<String> m_skuList;
	
		ProductQueryListener( lxpPurchase activity, List<String> skuList )
		{
			m_purchase = activity;
			m_skuList = skuList;
			m_purchase.addRequest(this);
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			// The notice is queued before the request is removed, so a poller that sees the
			// request count reach zero will already find the notice waiting.
			reportProducts(result, inventory);
			m_purchase.removeRequest(this);
		}

		private void reportProducts(IabResult result, Inventory inventory)
		{
			lxpHelper.Log("lxpPurchase[OnQueryInventoryFinished]: Start");

			if (result.isFailure()) {
				// fail!!
				lxpHelper.LogError(result.getMessage());
				// A failed query gives a false notice with the single marker "<other>".
				m_purchase.addNotice("OnResponseProduct", false, "<other>");
				return ;
			} else {
				List<String> productList = new ArrayList<>();

				// Ids are walked in request order, and ids without details are skipped; each found
				// id adds exactly nine strings, so a reader can step through the parameters in
				// groups of nine.
				for (String productId : m_skuList) {
					if (inventory.hasDetails(productId)) {
						SkuDetails skuDetails = inventory.getSkuDetails(productId);
						String  amount         = String.valueOf(skuDetails.getPriceAmountMicros());
						String  price          = skuDetails.getPrice();
						String  itemName       = skuDetails.getTitle();
						String  description    = skuDetails.getDescription();
						// With getPriceAmountMicros of 1990000, amount becomes "1990000" and
						// price_amount becomes 1.99, sent as "[price_amount]1.99".
						double  price_amount   = (double)skuDetails.getPriceAmountMicros() / 1000000.0;
						String  currency_code  = skuDetails.getPriceCurrencyCode();

						productList.add("[sku]" + productId);
						productList.add("[name]" + itemName);
						productList.add("[desc]" + description);
						productList.add("[price]" + price);
						productList.add("[amount]" + amount);
						productList.add("[price_amount]" + price_amount);
						productList.add("[currency_code]" + currency_code);
						if (inventory.hasPurchase(productId)) {
							Purchase purchase = inventory.getPurchase(productId);
							productList.add("[purchase_token]" + purchase.getToken());
							productList.add("[status]" + purchase.getPurchaseState());
						} else {
							// An id that is not owned keeps the same layout, with an empty token
							// and status -1.
							productList.add("[purchase_token]");
							productList.add("[status]" + -1);
						}

					}	/// if inventory.hasDetails
				}	/// for productId

				if (productList.size() > 0) {
					lxpHelper.Log("lxpPurchase[OnQueryInventoryFinished]: Success");
					m_purchase.addNotice("OnResponseProduct", true, productList.toArray(new String[0]));
				} else {
					lxpHelper.LogError("lxpPurchase[OnQueryInventoryFinished]: Result Empty");
					// If no requested id had details the notice still succeeds, carrying only
					// "<empty>".
					m_purchase.addNotice("OnResponseProduct", true, "<empty>");
				}
			}

			lxpHelper.Log("lxpPurchase[OnQueryInventoryFinished]: End");
		}

	}

	//-------------------------------------------------------//
	// Consume Listeners

	/**
	 * Callback for Response Query Result Async.
	 */
	private static class ConsumeQueryListener
		implements IabHelper.InventoryListener
	{
		private lxpPurchase m_purchase;
		private List<String> m_skuList;

		ConsumeQueryListener( lxpPurchase activity, List<String> skuList )
		{
			m_purchase = activity;
			m_skuList = skuList;
			m_purchase.addRequest(this);
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			// As in the product listener, the notice or the follow-up consume call is issued
			// before this request leaves the pending list.
			onConsumeInventory(result, inventory);
			m_purchase.removeRequest(this);
		}

		private void onConsumeInventory(IabResult result, Inventory inventory)
		{
			lxpHelper.Log("lxpPurchase[OnQueryInventoryFinished]: Start");

			if (result.isFailure()) {
				// fail!!
				lxpHelper.LogError(result.getMessage());
				m_purchase.addNotice("OnResponseConsume", false, "<other>");
				return ;
			} else {
				List<Purchase> consumeList = new ArrayList<>();

				for (String sku : m_skuList) {
					// Only owned purchases are collected; requested ids without a purchase are
					// left out with no separate report.
					if (inventory.hasPurchase(sku)) {
						// make consume list, has purchase
						consumeList.add(inventory.getPurchase(sku));
					} 
				}

				if (consumeList.size() > 0) {
					lxpHelper.Log("lxpPurchase[OnQueryInventoryFinished]: Success");
					// The consume call is handed to RunMainLoopSync with this instance and the
					// purchase array as the task's two parameters, which the run body casts back.
					lxpHelper.RunMainLoopSync(m_purchase.m_this_activity, new lxpHelper.IntrTask(m_purchase, consumeList.toArray(new Purchase[0]), new lxpHelper.IntrRun(){
						@Override
						public void run( Object param1, Object param2 ) {
							lxpPurchase        base = (lxpPurchase)param1;
							Purchase[] consumeList  = (Purchase[])param2;

							// Consume all product
							base.m_this_helper.consumeAsync( Arrays.asList(consumeList), new ConsumeListener(base) );
						}	/// run
					}) );
				} else {
					lxpHelper.Log("lxpPurchase[OnQueryInventoryFinished]: Result Empty");
					// No owned purchase among the ids gives a false notice with
					// "<already_consume>".
					m_purchase.addNotice("OnResponseConsume", false, "<already_consume>");
				}
			}	/// else	(result.isFailure())

			lxpHelper.Log("lxpPurchase[OnQueryInventoryFinished]: End");
		}	/// onConsumeInventory

	}	/// ConsumeQueryListener

	/**
	 * Callback for Consume Result Async.
	 */
	private static class ConsumeListener
		implements	IabHelper.ConsumeMultiListener
	{
		private lxpPurchase m_purchase;

		ConsumeListener( lxpPurchase activity )
		{
			m_purchase = activity;
			m_purchase.addRequest(this);
		}

		@Override
		public void onConsumeMulti(List<Purchase> purchases, List<IabResult> results)
		{
			reportConsumeResults(purchases, results);
			m_purchase.removeRequest(this);
		}

		private void reportConsumeResults(List<Purchase> purchaseList, List<IabResult> resultList)
		{
			lxpHelper.Log("lxpPurchase[onConsumeMultiFinished]: Start");

			// A null list from the helper gives a false notice with "<other>".
			if (purchaseList == null || resultList == null) {
				m_purchase.addNotice("OnResponseConsume", false, "<other>");
			} else {
				List<String> consumeList = new ArrayList<String>();

				// The two lists are paired by index, so resultList must be at least as long as
				// purchaseList.
				for (int index = 0; index < purchaseList.size(); ++index) {
					Purchase purchase = purchaseList.get(index);
					IabResult result = resultList.get(index);

					// Failed consumes are left out; each success adds three strings with an empty
					// token and status -1, so two successes and one failure give six strings.
					if (result.isFailure() == false) {
						// make consume result
						consumeList.add("[sku]" + purchase.getSku());
						consumeList.add("[purchase_token]");
						consumeList.add("[status]" + -1);
					}	/// if	(!result.isFailure())

				}	/// for index

				if (consumeList.size() > 0) {
					lxpHelper.Log("lxpPurchase[onConsumeMultiFinished]: Success");
					m_purchase.addNotice("OnResponseConsume", true, consumeList.toArray(new String[0]));
				} else {
					lxpHelper.LogError("lxpPurchase[onConsumeMultiFinished]: Result Empty");
					// When every consume failed the notice is false with "<already_consume>".
					m_purchase.addNotice("OnResponseConsume", false, "<already_consume>");
				}

				lxpHelper.Log("lxpPurchase[onConsumeMultiFinished]: End");
			}
		}	/// reportConsumeResults

	}	/// ConsumeListener

	//-------------------------------------------------------//
	// Acknowledge Listeners

	/**
	 * Callback Acknowledge list Result Async.
	 */
	private static class AcknowledgeListener
		implements	IabHelper.InventoryListener,
					IabHelper.AcknowledgeMultiListener
	{
		private lxpPurchase	m_purchase;
		private List<String>	m_skuList;
		/**
		 * Carries the query's inventory over to the acknowledge callback; it is set only when an
		 * acknowledge call is started.
		 */
		private Inventory	m_inventory;	/// Inventory from the query, used when acknowledge finishes.

		AcknowledgeListener( lxpPurchase activity, List<String> skuList )
		{
			m_purchase		= activity;
			m_skuList		= skuList;
			m_inventory	= null;
			m_purchase.addRequest(this);
		}
		//----------------------------------//
		//   OnQueryInventoryFinished

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			lxpHelper.Log("lxpPurchase[onQueryInventoryFinished]: Start");

			// The listener removes itself here because no second callback follows a failed query.
			if (result.isFailure()) {
				lxpHelper.LogError(result.getMessage());
				m_purchase.addNotice("OnResponseAcknowledge", false, "<other>");
				m_purchase.removeRequest(this);
				return ;
			}

			// find purchases of the requested skus.
			List<Purchase> purchases = new ArrayList<Purchase>();
			for (String sku : m_skuList) {
				if (!inventory.hasPurchase(sku)) {
					continue ;
				}
				purchases.add(inventory.getPurchase(sku));
			}

			// For requested [a, b, c] where a and b are owned and only b is unacknowledged, only b
			// is sent to acknowledgePurchasesAsync.
			List<Purchase> UnAcknowledgedItems = new ArrayList<Purchase>();
			for (Purchase purchase : purchases) {
				if (purchase.isAcknowledged()) {
					continue ;
				}
				UnAcknowledgedItems.add(purchase);
			}

			if (UnAcknowledgedItems.size() > 0) {
				m_inventory = inventory;
				m_purchase.m_this_helper.acknowledgePurchasesAsync(UnAcknowledgedItems, this);
			} else {
				// With nothing to acknowledge, each owned purchase adds three strings with its
				// state; unowned ids add nothing, so if none is owned the notice has an empty
				// parameter array.
				lxpHelper.Log("lxpPurchase[onQueryInventoryFinished]: Already Purchase Acknowledged");
				// notify list = all purchases
				List<String> product_list = new ArrayList<String>();
				for (Purchase purchase : purchases) {
					product_list.add("[sku]" + purchase.getSku());
					product_list.add("[purchase_token]");
					product_list.add("[status]" + purchase.getPurchaseState());
				}

				m_purchase.addNotice("OnResponseAcknowledge", true, product_list.toArray(new String[0]));
				m_purchase.removeRequest(this);

				lxpHelper.Log("lxpPurchase[OnQueryInventoryFinished]: End");
			}
		}

		//----------------------------------//
		//   onAcknowledgePurchaseFinished

		@Override
		public void onAcknowledgeMulti(List<Purchase> purchaseList, List<IabResult> resultList)
		{
			lxpHelper.Log("lxpPurchase[onAcknowledgePurchaseMultiFinished]: Start");	

			// Starts from all the requested ids and removes those sent for acknowledgment; in the
			// example above a and c remain, c is not owned, so only a is reported here with its
			// stored state.
			List<String> removedItems = new ArrayList<String>(m_skuList);
			for (Purchase purchase : purchaseList) {
				removedItems.remove(purchase.getSku());
			}

			List<String> product_list = new ArrayList<String>();
			for (String sku : removedItems) {
				if (!m_inventory.hasPurchase(sku)) {
					continue ;
				}
				Purchase purchase = m_inventory.getPurchase(sku);
				product_list.add("[sku]" + purchase.getSku());
				product_list.add("[purchase_token]");
				product_list.add("[status]" + purchase.getPurchaseState());
			}

			// Pairs purchases and results by index; a failed acknowledgment is still listed, with
			// status -1, and the notice's result is true either way.
			for (int i = 0; i < purchaseList.size(); i++) {
				IabResult result = resultList.get(i);
				Purchase purchase = purchaseList.get(i);

				if (result.isSuccess()) {
					product_list.add("[sku]" + purchase.getSku());
					product_list.add("[purchase_token]");
					product_list.add("[status]" + purchase.getPurchaseState());
				} else {
					lxpHelper.LogError(result.getMessage());
					product_list.add("[sku]" + purchase.getSku());
					product_list.add("[purchase_token]");
					product_list.add("[status]" + -1);
				}
			}

			m_purchase.addNotice("OnResponseAcknowledge", true, product_list.toArray(new String[0]));
			m_purchase.removeRequest(this);

			lxpHelper.Log("lxpPurchase[onAcknowledgePurchaseMultiFinished]: End");
		}

	}

	//-------------------------------------------------------//
	// Setup Listener

	/**
	 * Callback for setup process. This listener's onSetupFinished method is called
	 * when the setup process is complete.
	 */
	private static class SetupListener
		implements IabHelper.SetupFinishedListener
	{
		/**
		 * Never null; a null id from the caller is stored as "".
		 */
		private String m_sku_id;
		private lxpPurchase m_purchase;

		SetupListener( lxpPurchase activity, String _sku_id )
		{
			m_sku_id = (_sku_id==null) ? "" : _sku_id;
			m_purchase = activity;
			m_purchase.addRequest(this);
		}	/// SetupListener( lxpPurchase activity )

		@Override
		public void onSetupFinished( IabResult result )
		{
			lxpHelper.Log("lxpPurchase[onIabSetupFinished]: Start");

			// A failed setup or an empty subscription id goes straight to the notice with the
			// subscription flag false.
			if (result.isSuccess() == false || m_sku_id.equals("")) {
				notifySetupFinished(result, false);
			}
			else
			{
				final List<String> skuList = Collections.singletonList(m_sku_id) ; 
				// This listener stays pending through the second query, since only
				// notifySetupFinished removes it.
				m_purchase.m_this_helper.queryInventoryAsync(false, skuList, new IabHelper.InventoryListener() { 
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						onSubscriptionChecked(result, inventory);
					}
				});
			}

			lxpHelper.Log("lxpPurchase[onIabSetupFinished]: End");
		}

		//----------------------------------//
		//   OnQueryInventoryFinished

		private void onSubscriptionChecked(IabResult result, Inventory inventory)
		{
			lxpHelper.Log("lxpPurchase[OnCheckSubscriptionStatusFinished]: Start");

			boolean subscription_is_ok = false;
			try {
				// An empty id or a failed query leaves the flag false; any exception while reading
				// the inventory is also caught and treated as false.
				if (result.isSuccess() == false || m_sku_id.equals("") == true) {
					subscription_is_ok = false;
					lxpHelper.LogError(result.getMessage());
				} else {
					// The subscription counts only when a purchase exists and its state equals 1.
					subscription_is_ok	= (inventory.hasPurchase(m_sku_id) && 
										  inventory.getPurchase(m_sku_id).getPurchaseState() == 1);
				}
			} catch ( Exception e ) { 
				subscription_is_ok = false;
				lxpHelper.LogError(e);
			}

			// A new result replaces the query's result, so the query's outcome is carried only by
			// subscription_is_ok and not by the OnInitialize success flag.
			notifySetupFinished(new IabResult(0, "onIabSetupFinished Success"), subscription_is_ok);

			lxpHelper.Log("lxpPurchase[OnCheckSubscriptionStatusFinished]: End");
		}

		private void notifySetupFinished(IabResult result, boolean subscription_is_ok)
		{
			lxpHelper.Log("lxpPurchase[OnSetupFinished]: Start");

			if ( result.isFailure() ) {
				m_purchase.addNotice("OnInitialize", false);
				lxpHelper.LogError(result.getMessage());
			} else {
				m_purchase.addNotice("OnInitialize", true);
				// Only success sets the setup-done flag that RequestStartSetup checks to skip
				// setup; after a failure the next call tries setup again.
				m_purchase.m_is_helper_setup_done = true;
			}

			// Written on both paths, so a failed setup also clears any earlier subscription
			// status.
			m_purchase.m_subscription_is_ok = subscription_is_ok;
			m_purchase.removeRequest(this);

			lxpHelper.Log("lxpPurchase[OnSetupFinished]: End");
		}

	}	/// SetupListener implements IabHelper.SetupFinishedListener

	//-------------------------------------------------------//
	// Purchase Listener

	/**
	 * Callback for when a purchase is finished
	 */
	private static class PurchaseListener
		implements IabHelper.OnIabPurchaseFinishedListener
	{
		private String m_sku;
		/**
		 * Decides whether the purchase is acknowledged before it is reported.
		 */
		private boolean m_autoAcknowledgeOnAndroid;
		private lxpPurchase m_purchase;

		PurchaseListener( lxpPurchase activity, String _sku, boolean autoAcknowledgeOnAndroid )
		{
			m_sku = _sku;
			m_autoAcknowledgeOnAndroid = autoAcknowledgeOnAndroid;
			m_purchase = activity;
			m_purchase.addRequest(this);
		}	/// PurchaseListener( lxpPurchase activity )

		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase)
		{
			lxpHelper.Log("lxpPurchase[OnIabPurchaseFinished]: Start");
			lxpHelper.Log("lxpPurchase[OnIabPurchaseFinished]: Result >> Responce(" + result.getResponse() +")[" + result + "] Purchase(" + purchase + ")");

			// Response codes are checked in order: 7 gives "<already_payment>", 1 or 3 gives
			// "<cancelled>", and any other failure gives "<other>"; each of these ends the request
			// at once.
			if ( result.getResponse() == 7 )
			{
				m_purchase.addNotice("OnResponsePayment", false, "<already_payment>");
				m_purchase.removeRequest(this);
				return ;
			}

			if ( (result.getResponse() == 1)
			  || (result.getResponse() == 3) )
			{
				m_purchase.addNotice("OnResponsePayment", false, "<cancelled>");
				m_purchase.removeRequest(this);
				return ;
			}

			if (result.isFailure()) {
				lxpHelper.LogError(result.getMessage());
				m_purchase.addNotice("OnResponsePayment", false, "<other>");
				m_purchase.removeRequest(this);
				return ;
			}

			// A mismatched sku is only logged; the purchase is still reported under its own sku.
			if (purchase.getSku().equals(m_sku) == false) {
				lxpHelper.Log("lxpPurchase[OnIabPurchaseFinished]: getSku >> " + purchase.getSku());
				lxpHelper.Log("lxpPurchase[OnIabPurchaseFinished]: f_sku_id >> " + m_sku);
			}

			lxpHelper.Log("lxpPurchase[OnIabPurchaseFinished]: Json >> " + purchase.getOriginalJson());
			lxpHelper.Log("lxpPurchase[OnIabPurchaseFinished]: Signature >> " + purchase.getSignature());

			// Acknowledge now if requested by the caller.
			if (m_autoAcknowledgeOnAndroid == true && purchase.isAcknowledged() == false) {
				// The request stays pending until the acknowledgment callback, which reports the
				// purchase on success and a false "<other>" notice on failure; the early return
				// below skips the direct report.
				m_purchase.m_this_helper.acknowledgePurchaseAsync(purchase, new IabHelper.AcknowledgeListener() {
					@Override
					public void onAcknowledgeFinished(Purchase purchase, IabResult result) {	
						lxpHelper.Log("lxpPurchase[onAcknowledgePurchaseFinished]: Start");
						if (result.isSuccess() == true) {
							reportPurchase(purchase);
						} else {
							lxpHelper.LogError(result.getMessage());
							m_purchase.addNotice("OnResponsePayment", false, "<other>");
							// PurchaseListener.this is needed because plain this inside the
							// anonymous class refers to the acknowledge listener.
							m_purchase.removeRequest(PurchaseListener.this);
						}
						lxpHelper.Log("lxpPurchase[onAcknowledgePurchaseFinished]: End");
					}
				} );
				return ;
			}

			lxpHelper.Log("lxpPurchase[OnIabPurchaseFinished]: End");

			reportPurchase(purchase);
		}/// onPurchaseFinished(result, purchase)

		//----------------------------------//
		//    OnAcknowledged

		private void reportPurchase(Purchase purchase)
		{
			// Adds six tagged strings; here status comes before the token, unlike the order in the
			// product notice.
			List<String> receivedData = new ArrayList<>();
			receivedData.add("[sku]" + purchase.getSku());
			receivedData.add("[status]" + purchase.getPurchaseState());
			receivedData.add("[purchase_token]" + purchase.getToken());
			receivedData.add("[signature]" + purchase.getSignature());
			receivedData.add("[order_id]" + purchase.getOrderId());
			receivedData.add("[original_json]" + purchase.getOriginalJson());
			m_purchase.addNotice("OnResponsePayment", true, receivedData.toArray(new String[0]));
			m_purchase.removeRequest(this);
		}

	}	/// PurchaseListener implements IabHelper.OnIabPurchaseFinishedListener

	//-------------------------------------------------------//
	// Request Object Manage Functions

	private void addRequest(Object scheduled_object)
	{
		// Listeners created before Setup or after Release are not tracked; the contains check
		// keeps each listener object in the list at most once.
		if ( !isReady() )
			return ;

		// Using Synchnounus, between main thread and ui thread.
		synchronized(this)
		{
			// Push into request List
			if ( m_requestState_list.contains(scheduled_object) == false )
				m_requestState_list.add(scheduled_object);
		}/// synchronized(this)
	}/// addRequest(...)

	/**
	 * Removing an object that is not listed does nothing; Release does not clear this list, so
	 * entries still pending at Release stay counted by GetRequestNum.
	 */
	private void removeRequest(Object scheduled_object)
	{
		if ( !isReady() )
			return ;

		// Using Synchnounus, between main thread and ui thread.
		synchronized(this)
		{
			// Remove from request List
			if ( m_requestState_list.contains(scheduled_object) )
				m_requestState_list.remove(scheduled_object);
		}/// synchronized(this)
	}/// removeRequest(...)

	//-------------------------------------------------------//

}
