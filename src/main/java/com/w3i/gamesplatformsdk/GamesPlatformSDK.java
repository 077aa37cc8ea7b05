package com.w3i.gamesplatformsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.w3i.gamesplatformsdk.device.DeviceManager;
import com.w3i.gamesplatformsdk.gcm.GamesPlatformGCMManager;
import com.w3i.gamesplatformsdk.marketv3.BillingListener;
import com.w3i.gamesplatformsdk.marketv3.MarketManagerV3;
import com.w3i.gamesplatformsdk.marketv3.Purchase;
import com.w3i.gamesplatformsdk.rest.RestClient;
import com.w3i.gamesplatformsdk.rest.RestServiceManager;
import com.w3i.gamesplatformsdk.rest.entities.Item;
import com.w3i.gamesplatformsdk.social.FacebookManager;

import java.net.URL;
import java.util.Hashtable;
import java.util.List;

/**
 * Games Platform SDK public API class. This class contains all public API
 * methods of the SDK hence it can be considered as a facade.
 * 
 */
public final class GamesPlatformSDK {
    /**
     * Singleton's private constructor.
     * 
     * @param publisherId
     *            Publisher id.
     * @param appId
     *            Application id.
     * @param gamesPlatformServiceURL
     *            Games Platform solution service URL.
     * @param context
     *            Current application context.
     */
    private GamesPlatformSDK(final int publisherId, final int appId,
            final String gamesPlatformServiceURL, final Context context) {
	// Only the application context is passed on, so an Activity given to createInstance is never
	// handed to any manager created here.
	DeviceManager.createInstance(context.getApplicationContext());
	PreferencesManager.createInstance(context.getApplicationContext());
	// A new RestClient is built for each SDK instance, so a destroy and re-create pair starts with
	// a fresh client.
	RestServiceManager.createInstance(gamesPlatformServiceURL,
		new RestClient());
	TaskManager.createInstance();
	SessionManager.createInstance(appId, publisherId);
	StoreManager.createInstance();
	TrackManager.createInstance();
	CurrencyManager.createInstance();
	LoginManager.createInstance();
	UserDataManager.createInstance();
	AppUserBalanceManager.createInstance();
	FacebookManager.createInstance();
	PushNotificationManager.createInstance();
	GamesPlatformGCMManager.createInstance(context.getApplicationContext());
    }

    /**
     * Creates Games Platform SDK singleton instance and initializes all
     * necessary SDK managers.
     * 
     * @param publisherId
     *            Publisher id.
     * @param appId
     *            Application id.
     * @param gamesPlatformServiceURL
     *            Games Platform solution service URL.
     * @param context
     *            Current application context.
     */
    public static synchronized void createInstance(final int publisherId,
	    final int appId, final String gamesPlatformServiceURL,
	    final Context context) {
	// While an instance exists, later calls are ignored along with their arguments. Changing the
	// publisher id, app id or service URL therefore needs destroyInstance first. Being
	// synchronized keeps two threads from both building the managers.
	if (gamesPlatformSDK == null) {
	    gamesPlatformSDK = new GamesPlatformSDK(publisherId, appId,
		    gamesPlatformServiceURL, context);
	}
    }

    /**
     * Destroys Games Platform SDK singleton instance and clears all
     * initialized SDK managers.
     */
    public static synchronized void destroyInstance() {
	// Does nothing when no instance exists, so repeated calls are harmless.
	if (gamesPlatformSDK != null) {
	    DeviceManager.destroyInstance();
	    PreferencesManager.destroyInstance();
	    TaskManager.destroyInstance();
	    RestServiceManager.destroyInstance();
	    SessionManager.destroyInstance();
	    StoreManager.destroyInstance();
	    TrackManager.destroyInstance();
	    CurrencyManager.destroyInstance();
	    // MarketManagerV3 is never created in the constructor; it is set up through
	    // initializeMarketManager, yet it is disposed here together with the other managers.
	    MarketManagerV3.dispose();
	    LoginManager.destroyInstance();
	    UserDataManager.destroyInstance();
	    AppUserBalanceManager.destroyInstance();
	    FacebookManager.destroyInstance();
	    PushNotificationManager.destroyInstance();
	    GamesPlatformGCMManager.destroyInstance();
	    // Cleared only after every manager is torn down, so getInstance keeps returning the old
	    // instance during teardown, and the next createInstance runs the constructor again from
	    // scratch.
	    gamesPlatformSDK = null;
	}
    }

    /**
     * Retrieves instance of games platform SDK.
     * 
     * @return Instance of games platform SDK.
     */
    public static GamesPlatformSDK getInstance() {
	// Returns null before createInstance and after destroyInstance. Unlike those two methods, this
	// one is not synchronized.
	return gamesPlatformSDK;
    }

    /**
     * Initializes MarketManagerV3 manager.
     * 
     * @param context
     *            An instance of application context.
     * @param base64EncodedPublicKey
     *            Google Play public key to use when validating marketplace
     *            signature.
     */
    public void initializeMarketManager(final Context context,
	    final String base64EncodedPublicKey) {
	// This and the other market methods call static MarketManagerV3 methods directly, so they do
	// not go through any manager built by the constructor.
	MarketManagerV3.initialize(context, base64EncodedPublicKey);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
	// Always throws, so the singleton cannot be duplicated through clone.
	throw new CloneNotSupportedException();
    }

    /**
     * Creates new session for the current publisher, app and device.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void createSession(final GamesPlatformListener listener) {
	// Each facade method looks up its manager's instance on every call instead of caching it, so
	// it always reaches the managers built by the most recent createInstance.
	SessionManager.getInstance().createSession(listener);
    }

    /**
     * Ends the current session.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void endSession(final GamesPlatformListener listener) {
	SessionManager.getInstance().endSession(listener);
    }

    /**
     * Retrieves list of currencies.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void getCurrencies(final GamesPlatformListener listener) {
	CurrencyManager.getInstance().getCurrencies(listener);
    }

    /**
     * Retrieves currency adjustments.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void getCurrencyAdjustments(final GamesPlatformListener listener) {
	CurrencyManager.getInstance().getCurrencyAdjustments(listener);
    }

    /**
     * Marks currency adjustments as redeemed.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void redeemAdjustment(final GamesPlatformListener listener) {
	CurrencyManager.getInstance().redeemAdjustment(listener);
    }

    /**
     * Retrieves the store.
     * 
     * @param storeIdentifier
     *            Store identifier type.
     * @param listener
     *            Listener instance to be notified.
     */
    public void getStore(final int storeIdentifier,
	    final GamesPlatformListener listener) {
	StoreManager.getInstance().getStore(storeIdentifier, listener);
    }

    /**
     * Tracks a store level event.
     * 
     * @param storeType
     *            Store type.
     * @param customStoreId
     *            The foreign key to the local store representation in the
     *            publishers system for the global store.
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackStore(final Integer storeType,
	    final String customStoreId, final GamesPlatformListener listener) {
	TrackManager.getInstance().trackStore(storeType, customStoreId,
		listener);
    }

    /**
     * Retrieves a category.
     * 
     * @param id
     *            Category id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void getCategory(final Long id, final GamesPlatformListener listener) {
	StoreManager.getInstance().getCategory(id, listener);
    }

    /**
     * Tracks a category.
     * 
     * @param categoryId
     *            Category id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackCategory(final Long categoryId,
	    final GamesPlatformListener listener) {
	TrackManager.getInstance().trackCategory(categoryId, listener);
    }

    /**
     * Retrieves an item.
     * 
     * @param id
     *            Item id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void getItem(final Long id, final GamesPlatformListener listener) {
	StoreManager.getInstance().getItem(id, listener);
    }

    /**
     * Tracks a list of items.
     * 
     * @param itemIds
     *            List of item ids.
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackItems(final List<Long> itemIds,
	    final GamesPlatformListener listener) {
	TrackManager.getInstance().trackItems(itemIds, listener);
    }

    /**
     * Tracks an item detail view.
     * 
     * @param itemId
     *            Item id to be tracked.
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackItem(final Long itemId, final GamesPlatformListener listener) {
	// Recorded as an item detail view, a separate event from trackItemClick and trackItems.
	TrackManager.getInstance().trackItemViewDetail(itemId, listener);
    }

    /**
     * Tracks an item click.
     * 
     * @param itemId
     *            Item id to be tracked.
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackItemClick(final Long itemId,
	    final GamesPlatformListener listener) {
	TrackManager.getInstance().trackItemClick(itemId, listener);
    }

    /**
     * Tracks an item purchase.
     * 
     * @param itemId
     *            Item id to be tracked.
     * @param quantity
     *            Quantity value of purchased item.
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackItemPurchase(final Long itemId, final Long quantity,
	    final GamesPlatformListener listener) {
	TrackManager.getInstance().trackItemPurchase(itemId, quantity,
		listener);
    }

    /**
     * Sets the {@link BillingListener}.
     * 
     * @param listener
     *            The {@link BillingListener} to be set.
     */
    public void setBillingListener(final BillingListener listener) {
	MarketManagerV3.setBillingListener(listener);
    }

    /**
     * Starts in-app billing purchase flow of standard item.
     * 
     * @param item
     *            {@link Item} to be purchased.
     * @param developerPayload
     *            Some extra information to keep with your purchase order.
     */
    public void buyStandardItemFromMarket(final Item item,
	    final String developerPayload) {
	MarketManagerV3.buyStandardItem(item, developerPayload);
    }

    /**
     * Starts in-app billing purchase flow of consumable item.
     * 
     * @param item
     *            {@link Item} to be purchased.
     * @param developerPayload
     *            Some extra information to keep with your purchase order.
     * @param consume
     *            Whether consume item right after purchase.
     */
    public void buyConsumableItemFromMarket(final Item item,
	    final String developerPayload, final boolean consume) {
	MarketManagerV3.buyConsumableItem(item, developerPayload, consume);
    }

    /**
     * Starts in-app billing purchase flow of subscription item.
     * 
     * @param item
     *            {@link Item} to be purchased.
     * @param developerPayload
     *            Some extra information to keep with your purchase order.
     */
    public void buySubscriptionFromMarket(final Item item,
	    final String developerPayload) {
	MarketManagerV3.buySubscription(item, developerPayload);
    }

    /**
     * Consumes purchased items from Google Play.
     * 
     * @param items
     *            Items to be consumed.
     */
    public void consumeItemsFromMarket(List<Item> items) {
	MarketManagerV3.consumeItems(items);
    }

    /**
     * Loads the list of owned items available to the user.
     * 
     * @return List of owned items available to the user.
     */
    public List<Purchase> getOwnedItemsFromMarket() {
	// The list comes straight from MarketManagerV3 and is not copied here.
	return MarketManagerV3.getOwnedItems();
    }

    /**
     * Determines whether {@link MarketManagerV3} has been initialized.
     * 
     * @return <code>true</code> if {@link MarketManagerV3} has been initialized
     *         and <code>false</code> otherwise.
     */
    public boolean isMarketManagerInitialized() {
	return MarketManagerV3.isInitialized();
    }

    /**
     * Determines whether in-app billing is supported.
     * 
     * @return <code>true</code> if in-app billing is supported and
     *         <code>false</code> otherwise.
     */
    public boolean isMarketBillingSupported() {
	return MarketManagerV3.isBillingSupported();
    }

    /**
     * Determines whether subscriptions are supported.
     * 
     * @return <code>true</code> if subscriptions are supported and
     *         <code>false</code> otherwise.
     */
    public boolean isMarketSubscriptionsSupported() {
	return MarketManagerV3.isSubscriptionsAvailable();
    }

    /**
     * Unbinds the market service.
     */
    public void unbindService() {
	MarketManagerV3.dispose();
    }

    /**
     * Creates new Facebook login for given app id.
     * 
     * @param context
     *            The Android Activity.
     * @param facebookAppId
     *            Facebook app id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void createFacebookLogin(final Activity context,
	    final String facebookAppId, final GamesPlatformListener listener) {
	LoginManager.getInstance().createFacebookLogin(context, facebookAppId,
		listener);
    }

    /**
     * Upgrades existing login to Facebook login.
     * 
     * @param context
     *            The Android Activity.
     * @param facebookAppId
     *            Facebook app id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void upgradeFacebookLogin(final Activity context,
	    final String facebookAppId, final GamesPlatformListener listener) {
	LoginManager.getInstance().upgradeToFacebookLogin(context,
		facebookAppId, listener);
    }

    /**
     * Creates new HMAC login.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void createHMACLogin(final GamesPlatformListener listener) {
	LoginManager.getInstance().createHMACLogin(listener);
    }

    /**
     * Sends local user login request.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void loginHMAC(final GamesPlatformListener listener) {
	LoginManager.getInstance().loginHMAC(listener);
    }

    /**
     * Logs out the local user.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void logoutHMAC(final GamesPlatformListener listener) {
	// Uses the same private logout as logoutFacebook, and nothing passed on identifies which login
	// type is ending.
	logout(listener);
    }

    /**
     * Sends Facebook login request.
     * 
     * @param activity
     *            <code>Activity</code> instance.
     * @param applicationId
     *            Facebook application id.
     * @param listener
     *            <code>GamesPlatformListener</code> instance.
     */
    public void loginFacebook(final Activity activity,
	    final String applicationId, final GamesPlatformListener listener) {
	LoginManager.getInstance().loginFacebook(activity, applicationId,
		listener);
    }

    /**
     * Logs out the Facebook user.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void logoutFacebook(final GamesPlatformListener listener) {
	logout(listener);
    }

    /**
     * Retrieves list of Facebook user friends.
     * 
     * @param appId
     *            Facebook app id.
     * @param listener
     *            Callback
     */
    public void getFacebookFriends(String appId,
	    GamesPlatformListener listener) {
	FacebookManager.getInstance().getFacebookFriends(
		appId, listener);
    }

    /**
     * Posts feed to Facebook user friends walls.
     * 
     * @param appId
     *            Facebook app id.
     * @param listener
     *            Callback
     * @param friends
     *            Friends to post to.
     * @param bundle
     *            Extra parameters to send
     * @param pictureUrl
     *            URL of the image to be shown in the message.
     * @param target
     *            URL to action
     */
    public void postToFacebookMultipleFriendsWalls(String appId,
	    GamesPlatformListener listener, Hashtable<Long, String> friends,
	    Bundle bundle, URL pictureUrl, final URL target) {
	FacebookManager.getInstance().postToMultipleFriendsWalls(
		appId, listener, friends, bundle, pictureUrl, target);
    }

    /**
     * Sends an app request to Facebook friends.
     * 
     * @param activity
     *            The application <code>Activity</code> instance.
     * @param appId
     *            Facebook app id.
     * @param bundle
     *            extra parameters to pass
     * @param listener
     *            Callback
     */
    public void sendFacebookAppRequestToFriends(Activity activity,
	    String appId, Bundle bundle, GamesPlatformListener listener) {
	FacebookManager.getInstance().sendFacebookAppRequestToFriends(
		activity, appId, bundle, listener);
    }

    /**
     * Logs out the current user.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    private void logout(final GamesPlatformListener listener) {
	// Shared by logoutHMAC and logoutFacebook.
	LoginManager.getInstance().logout(listener);
    }

    /**
     * Retrieves information about user stored on server.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void getAppUserData(final GamesPlatformListener listener) {
	UserDataManager.getInstance().getAppUserData(listener);
    }

    /**
     * Stores local data to server.
     * 
     * @param jsonStringToStore
     *            the data to store to the server
     * @param listener
     *            Listener instance to be notified.
     */
    public void storeAppUserData(final String jsonStringToStore,
	    final GamesPlatformListener listener) {
	// The JSON string is forwarded as given; it is not parsed or validated here.
	UserDataManager.getInstance()
		.storeAppUserData(jsonStringToStore, listener);
    }

    /**
     * Tracks user level.
     * 
     * @param level
     *            level to store
     * @param identification
     *            the item purchase id
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackAppUserLevel(final String level, final Long identification,
	    final GamesPlatformListener listener) {
	TrackManager.getInstance().trackAppUserLevel(level, identification,
		listener);
    }

    /**
     * Retrieves the app user balance.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void getAppUserBalance(final GamesPlatformListener listener) {
	AppUserBalanceManager.getInstance().getAppUserBalance(listener);
    }

    /**
     * Retrieves the app user balance changes.
     * 
     * @param count
     *            Number of currency changes to be returned.
     * @param listener
     *            Listener instance to be notified.
     */
    public void getAppUserBalanceChanges(final Integer count,
	    final GamesPlatformListener listener) {
	// count is passed on unchecked; a null or non-positive value reaches AppUserBalanceManager
	// unchanged.
	AppUserBalanceManager.getInstance().getAppUserBalanceChanges(count,
		listener);
    }

    /**
     * Stores the app user balance.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void putAppUserBalance(final GamesPlatformListener listener) {
	AppUserBalanceManager.getInstance().putAppUserBalance(listener);
    }

    /**
     * Stores device push notification token.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void storePushNotificationToken(final GamesPlatformListener listener) {
	PushNotificationManager.getInstance().storePushNotificationToken(
		listener);
    }

    /** Instance of Games Platform SDK. */
    private static GamesPlatformSDK gamesPlatformSDK;
}
