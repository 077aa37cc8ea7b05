package com.w3i.gamesplatformsdk.marketv3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.w3i.gamesplatformsdk.rest.entities.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * The main class for {@link BillingServiceV3}, handles purchases and subscriptions.
 */
public class MarketManagerV3
{

	// Fields
	private static MarketManagerV3 instance;
	private BillingListener alternativeListener;
	private BillingServiceV3 service;
	private List<Item> itemsToConsume;
	private Inventory inventory;

	private MarketManagerV3() {
		// The constructor publishes itself as the singleton, so initialize() can discard the
		// result of new and reach the object through instance.
		instance = this;
		inventory = new Inventory();
	}

	/** Check if service has been initialized */
	private static void checkInstance() {
		if ( instance == null )
			throw new IllegalStateException( "MarketManager not initialized" );
	}

	/** Gets and initializes MarketManager and starts the connection */
	public static void initialize( Context context, String googleKey ) {
		// Later calls are ignored, including their context and key, until dispose() clears the
		// instance.
		if ( instance != null )
			return;

		// Construct MarketManager, set utility links between BillingService and output classes
		new MarketManagerV3();
		// Passing the application context keeps the long-lived singleton from holding the caller's
		// Activity or other short-lived context.
		instance.service = new BillingServiceV3( context.getApplicationContext(), googleKey );
		// internalListener is a field initializer, and those run before the constructor body, so
		// it is already non-null here.
		instance.service.setBillingListener( instance.internalListener );
		instance.service.initialize();
	}

	/** Return true if MarketManager initialized and service is connected */
	public static boolean isInitialized() {
		if ( instance == null )
			return false;

		// Requires both the singleton and a connected service.
		return instance.service.isInitialized();
	}

	/** Returns whether in-app billing is supported for the user's device, fails if MarketManager isn't yet initialized */
	public static boolean isBillingSupported() {
		checkInstance();
		return instance.service.isInAppBillingAvailable();
	}

	/** Returns whether subscriptions are supported for the user's device, fails if MarketManager isn't yet initialized */
	public static boolean isSubscriptionsAvailable() {
		checkInstance();
		return instance.service.isSubscriptionsAvailable();
	}

	/** Sets an alternative billing listener */
	public static void setBillingListener( BillingListener output ) {
		checkInstance();
		instance.alternativeListener = output;
	}

	/**
	 * 
	 * @param item Item to be bought
	 * @param developerPayload : developer-specific payload to be included in order
	 */
	public static void buyStandardItem( Item item, String developerPayload ) {
		MarketManagerV3.buyItem( item, BillingServiceV3.ITEM_TYPE_INAPP, developerPayload, false );
	}
	
	public static void buyConsumableItem( Item item, String developerPayload, boolean shouldConsume ) {
		MarketManagerV3.buyItem( item, BillingServiceV3.ITEM_TYPE_INAPP, developerPayload, shouldConsume );
	}
	
	public static void buySubscription( Item item, String developerPayload ) {
		MarketManagerV3.buyItem( item, BillingServiceV3.ITEM_TYPE_SUBS, developerPayload, false );
	}

	/**
	 * Purchases an item if the billing service is initialized
	 * @param item : the item to be purchased
	 * @param type : the type of item to be purchased ("inapp" or "subs")
	 * @param developerPayload : developer-specific payload to be included in order
	 */
	static void buyItem( Item item, String type, String developerPayload, boolean shouldConsume ) {
		// A null item returns before checkInstance(), so it never throws, even when uninitialized.
		if ( item == null )
			return;

		checkInstance();
		// When the service is not connected the purchase is dropped without notice.
		if ( instance.service.isInitialized() )
			instance.service.startBillingActivity( item, type, developerPayload, shouldConsume );
	}

	/**
	 * Starts the purchase flow for a SKU, returns false if the service isn't initialized or the launch fails
	 * @param act : The current activity, required to send intents to Google
	 * @param sku : The SKU to buy
	 * @param type : The type of SKU to buy
	 * @param developerPayload : A developer-specific payload holding additional metadata for the purchase
	 */
	static boolean launchPurchaseFlow( Activity act, String sku, String type, int requestCode, String developerPayload ) {
		checkInstance();
		if ( instance.service.isInitialized() ) {
			try {
				return instance.service.launchPurchaseFlow( act, sku, type, requestCode, developerPayload );
			} catch ( Exception e ) {
				return false;
			}
		}
		else
			return false;
	}

	/** Checks that MarketManager is initialized; performs no purchase */
	public static void initializeSubscriptionPurchase() {
		checkInstance();
		if ( instance.service.isInitialized() ) {
		}
	}

	/** Consumes the owned purchases of the given items, or queues the items until the inventory is ready */
	public static void consumeItems( List<Item> items ) {
		checkInstance();
		if ( instance.service.isInitialized() ) {
			if ( instance.inventory != null && instance.inventory.isReady() ) {
				List<Purchase> purchases = new ArrayList<Purchase>();
				for ( Item item : items ) {
					// Items with no owned purchase for their product id are skipped.
					Purchase purchase = instance.inventory.getPurchase(item.getAndroidProductId());
					if ( purchase != null )
						purchases.add( purchase );
				}

				// An empty list means no consume request is sent.
				if ( !purchases.isEmpty() )
					instance.service.consumeAsyncInternal( purchases );
			}
			else
				instance.itemsToConsume = items;
		}
	}
	
	static void consumeItem( Purchase item ) {
		checkInstance();
		if ( instance.service.isInitialized() ) {
			List<Purchase> list = new ArrayList<Purchase>();
			list.add(item);
			instance.service.consumeAsyncInternal( list );
		}
	}

	/** Resets and re-queries the inventory */
	static void queryInventory() {
		try {
			checkInstance();
			if ( isInitialized() ) {
				// After reset the inventory presumably stops reporting ready until the async query
				// fills it, so getOwnedItems() returns an empty list in between.
				instance.inventory.reset();
				instance.service.queryInventoryAsync( null, instance.inventory );
			}
		} catch ( BillingServiceV3.BillingException e ) {
		} catch ( IllegalStateException e ) {
			// Another operation (a consume) is running; its end refreshes the inventory.
		}
	}

	/** Returns a list of owned items */
	public static List<Purchase> getOwnedItems() {
		checkInstance();
		if ( instance.inventory != null && instance.inventory.isReady() )
			return instance.inventory.getAllPurchases();
		else
			return new ArrayList<Purchase>( 1 );
	}

	/** Disposes of the entire service */
	public static void dispose() {
		if ( instance == null )
			return;

		instance.service.dispose();
		// Clearing the singleton lets initialize() build a new one.
		instance = null;
	}

	/** Hands an activity result to the billing service, which tells the listeners of the purchase */
	public static boolean handleActivityResult( int requestCode, int resultCode, Intent data, boolean shouldConsume ) throws BillingServiceV3.BillingException {
		checkInstance();
		return instance.service.handleActivityResult( requestCode, resultCode, data, shouldConsume );
	}

	/** Get the internal billing listener */
	static BillingListener getInternalListener() {
		checkInstance();
		return instance.internalListener;
	}

	/** The main billing listener for all purchase calls */
	private BillingListener internalListener = new BillingListener() {

		@Override
		public void onServiceInitialized( boolean successful, boolean billingSupported, boolean subscriptionSupported) {
			queryInventory();
			if ( alternativeListener != null )
				alternativeListener.onServiceInitialized( successful, billingSupported, subscriptionSupported );
		}

		@Override
		public void onServiceDisconnected() {
			if ( alternativeListener != null )
				alternativeListener.onServiceDisconnected();
		}

		@Override
		public void onServiceConnected( boolean connected ) {
			if ( alternativeListener != null )
				alternativeListener.onServiceConnected( connected );
		}

		@Override
		public void onItemPurchased( boolean itemClaimed, BillingResult result ) {
			// Ownership has changed, so the inventory is queried again before callers are told.
			queryInventory();
			if ( alternativeListener != null )
				alternativeListener.onItemPurchased( itemClaimed, result );
		}

		@Override
		public void onItemsConsumed( List<Purchase> purchasesConsumed ) {
			queryInventory();
			if ( alternativeListener != null )
				alternativeListener.onItemsConsumed( purchasesConsumed );
		}

		@Override
		public void onGetPurchasesCompleted( BillingResult result ) {
			if ( alternativeListener != null )
				alternativeListener.onGetPurchasesCompleted( result );
			
			// Consumption queued while the inventory was loading runs once purchases are known;
			// the alternative listener is told first.
			if ( instance.itemsToConsume != null && !instance.itemsToConsume.isEmpty() ) {
				MarketManagerV3.consumeItems( instance.itemsToConsume );
				instance.itemsToConsume.clear();
				instance.itemsToConsume = null;
			}
		}

		@Override
		public void onGetSkuDetailsCompleted( BillingResult result ) {
			if ( alternativeListener != null )
				alternativeListener.onGetSkuDetailsCompleted( result );
		}
	};

}
