/*
 * Keeps the app's subscription state in step with Google Play Billing, a backend server and the
 * local BillingDatabase. Results from the server or from Google are merged with the in-memory
 * `subscriptions` list and written to the database. A long-running collector reads the database
 * back, registers purchases the server has not confirmed yet, and publishes `subscriptions`,
 * `subscribed` and the VIP preference. A purchase starts in buySubscription, which stores the
 * pending sku and listener; onPurchasesUpdated then hands the result to processPendingSku, which
 * registers the token with the server. initInstance must run before getInstance.
 */
package com.tp.inappbilling.billing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.querySkuDetails
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.JsonObject
import com.tp.inappbilling.R
import com.tp.inappbilling.core.AccountHelper
import com.tp.inappbilling.core.ApiMetrics
import com.tp.inappbilling.core.AppIdProvider
import com.tp.inappbilling.core.AppSignature
import com.tp.inappbilling.core.ClientIdProvider
import com.tp.inappbilling.core.LiveEvent
import com.tp.inappbilling.model.ApiResult
import com.tp.inappbilling.model.RegisterSubsRequest
import com.tp.inappbilling.model.Status
import com.tp.inappbilling.model.SubscriptionStatus
import com.tp.inappbilling.network.ApiClient
import com.tp.inappbilling.prefs.BillingPrefs
import com.tp.inappbilling.room.BillingDatabase
import com.tp.inappbilling.ui.IAPActivity
import com.tp.inappbilling.ui.ViewIAPInfoActivity
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Serves as the billing client's purchase listener. Construction publishes the last signed-in
 * account and calls initialize, so creating the instance starts the database collector, a server
 * check and the billing connection.
 */
class BillingManager(val app: Application, val appId: String, val appName: String)
    : PurchasesUpdatedListener {

    companion object {
        /**
         * Holds the single shared manager; only initInstance assigns it, and it is never cleared.
         */
        private var instance: BillingManager? = null

        @JvmStatic
        fun initInstance(app: Application, appId: String, appName: String): Boolean {
            if (instance == null) {
                instance = BillingManager(app, appId, appName)
                return true
            }
            return false
        }

        @JvmStatic
        fun getInstance(): BillingManager {
            if (instance == null) {
                throw Exception("BillingManager has not initialized yet")
            }
            return instance!!
        }
    }

    /**
     * Callbacks for one purchase attempt: onStart after the billing flow launches, onSuccess or
     * onBuyError from processPendingSku on the main dispatcher, or onBuyError straight away when
     * the flow fails to launch.
     */
    interface BuyResultListener {
        fun onSuccess()
        fun onBuyError(code: Int, msg: String)
        fun onStart()
    }

    /**
     * Runs all database, network and billing work started here; nothing in this class cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Default + CoroutineName("BillingInApp"))

    /**
     * False both when `subscribed` holds false and when nothing has been posted to it yet.
     */
    val isSubscribed get() = subscribed.value == true
    /**
     * Only refreshConnection sets this, and only to true.
     */
    val billingReady = MutableLiveData<Boolean>()
    /**
     * Maps each sku to its details; each successful querySkuDetails replaces the whole map.
     */
    val skuDetails = MutableLiveData<HashMap<String, SkuDetails>>()
    /**
     * Stays null until the database collector posts its first value, and refreshConnection waits
     * for that.
     */
    val subscribed = MutableLiveData<Boolean>()
    /**
     * Database rows that need no server registration, as of the collector's last run; both merge
     * functions start from this list.
     */
    private var subscriptions = listOf<SubscriptionStatus>()

    private val repository = ApiClient.getInstance(app)
    /**
     * Looked up again on every access rather than stored.
     */
    private val database get() = BillingDatabase.getDatabase(app.applicationContext)

    val accountLiveData = MutableLiveData<GoogleSignInAccount?>()
    val subscriptionEvents = LiveEvent<BillingEvent>()
    private lateinit var billingClient: BillingClient

    /**
     * Sku of the billing flow in progress. It is set only after launchBillingFlow succeeds and
     * cleared once onPurchasesUpdated has processed it; updates that arrive while it is null are
     * ignored.
     */
    private var pendingSku: String? = null
    private var buyResultListener: BuyResultListener? = null

    /**
     * Email taken from a code 523 server error. While it is set and no account is known,
     * openPurchaseScreen emits EmailRequired instead of opening the purchase screen. A non-null
     * account or the start of loginServer clears it.
     */
    private var errorEmail: String? = null

    /**
     * Stored by openPurchaseScreen and readable by callers.
     */
    var requestCode = 0
        private set

    init {
        setAccount(GoogleSignIn.getLastSignedInAccount(app))
        initialize()
    }

    /**
     * Returns false rather than throwing when the billing client has not been built yet.
     */
    private fun isSubscriptionSupported(): Boolean {
        if (::billingClient.isInitialized) {
            val billingResult = billingClient.isFeatureSupported("subscriptions")
            if (billingResult.isSuccess) {
                return true
            }
        }
        return false
    }

    private fun listenDataFromDatabase() {
        // collect never completes, so this coroutine runs for the life of the scope. Each call to
        // initialize starts another collector.
        scope.launch {
            database.subscriptionDao().apply {
                observeAllSubscriptions()
                    .catch { error -> Timber.e(error) }
                    .collect { list ->
                        val localSubscriptions = mutableListOf<SubscriptionStatus>()
                        // Local purchases that are not yet entitled are sent to the server instead
                        // of being kept. For example, rows [A local and inactive, B active]
                        // register A and leave subscriptions as [B].
                        list.forEach {
                            if (it.isLocalPurchase && !it.isEntitlementActive) {
                                // register local subscription to server if it not registed yet
                                val res = withContext(Dispatchers.Default) {
                                    registerSubscription(it.sku, it.purchaseToken)
                                }
                                if (res.status == Status.SUCCESS) {
                                    // Writing the merged result back to the database makes this
                                    // collector run again with the new rows.
                                    updateSubscriptionsFromNetwork(res.data!!)
                                } else {
                                    ApiMetrics.companion.instance?.logAckFailure(res.code)

                                    // Code 516 deletes the row. Code 522 marks it active and
                                    // re-inserts it, so the next emission keeps it. For any other
                                    // code the row stays unchanged and is registered again on the
                                    // next emission.
                                    when (res.code) {
                                        516 -> {
                                            database.subscriptionDao().deleteById(it.primaryKey)
                                        }
                                        522 -> {
                                            it.isEntitlementActive = true
                                            database.subscriptionDao().insertSubscription(it)
                                        }
                                    }
                                }
                            } else {
                                // keep subscription that needs no registration
                                localSubscriptions.add(it)
                            }

                        }
                        subscriptions = localSubscriptions
                        // Only the first row decides `subscribed`; an empty list gives false.
                        val newSub = localSubscriptions.firstOrNull()?.isEntitlementActive == true

                        subscribed.postValue(newSub)
                        // Ready needs the client and this state: check again once it is set, whichever came last
                        withContext(Dispatchers.Main) { refreshConnection() }
                        // Persists the same flag so it can be read without this manager.
                        BillingPrefs.getInstance(app).setVip(newSub)
                    }
            }
        }
    }

    /**
     * Puts the server's status first, then every other local-purchase row with a different sku;
     * rows that are not local purchases are dropped. Example: list [A local, B not local, C local]
     * with status for sku A gives [status, C].
     */
    private fun mergeWithLocal(list: List<SubscriptionStatus>?, status: SubscriptionStatus)
            : List<SubscriptionStatus> = mutableListOf<SubscriptionStatus>().apply {
        add(status)

        list?.forEach {
            // Add remaining local subscriptions
            if (it.isLocalPurchase && status.sku != it.sku) {
                add(it)
            }
        }
    }

    /**
     * With no purchases, keeps only remote rows that are entitled and whose nonzero
     * activeUntilMillisec is still in the future. Otherwise it makes one local row per
     * acknowledged purchase, keyed by its first sku, adds such active remote rows whose sku
     * differs from that local row, and appends the local rows. Example: purchase A and remote [A
     * active, B active until tomorrow] give [B, A].
     */
    private fun mergeWithRemote(remoteSubscriptions: List<SubscriptionStatus>, purchases: List<Purchase>)
            : List<SubscriptionStatus> {
        val newList = mutableListOf<SubscriptionStatus>()
        if (purchases.isEmpty()) {
            //merge with Subscriptions, check local subscription expired chưa

            remoteSubscriptions.forEach { remoteSubs ->
                if (remoteSubs.isEntitlementActive
                    && remoteSubs.activeUntilMillisec != 0L
                    && remoteSubs.activeUntilMillisec > System.currentTimeMillis()) {
                    newList.add(remoteSubs)
                }
            }
        } else {
            //Merge with Purchases
            val localSubscription = mutableListOf<SubscriptionStatus>()
            purchases.forEach { purchase ->
                if (purchase.isAcknowledged) {
                    localSubscription.add(SubscriptionStatus(
                        sku = purchase.skus[0],
                        purchaseToken = purchase.purchaseToken,
                        isEntitlementActive = true,
                        isLocalPurchase = true))
                }
            }
            localSubscription.forEach { localSubs ->
                remoteSubscriptions.forEach { remoteSubs ->
                    if (localSubs.sku != remoteSubs.sku) {
                        if (remoteSubs.isEntitlementActive
                            && remoteSubs.activeUntilMillisec != 0L
                            && remoteSubs.activeUntilMillisec > System.currentTimeMillis()) {
                            newList.add(remoteSubs)
                        }

                    }
                }
            }

            newList.addAll(localSubscription)
        }
        return newList
    }

    /**
     * Writes the in-memory list to the database only when a local-purchase flag actually changed.
     */
    private fun savePurchaseToLocal(purchase: Purchase) {
        val needUpdate = updateLocalPurchaseFlags(purchase)
        if (needUpdate) {
            scope.launch {
                database.subscriptionDao().updateAll(subscriptions)
            }
        }
    }

    /**
     * A null account leaves errorEmail as it is, so a pending email request survives sign-out.
     */
    private fun setAccount(account: GoogleSignInAccount?) {
        accountLiveData.postValue(account)
        if (account != null) {
            errorEmail = null
        }

    }

    /**
     * Ready needs three things: it is not already ready, the subscription state has loaded, and
     * the client is connected. Both the database collector and the connect callback call this, so
     * whichever happens last sets the flag.
     */
    private fun refreshConnection() {
        //If Billing is Ready
        if (billingReady.value != true && subscribed.value != null && billingClient.isReady) {
            billingReady.postValue(true)
        }
    }

    /**
     * After the delete, the collector sees an empty list and posts `subscribed` as false.
     */
    private fun clearUserSubscription() {
        scope.launch { database.subscriptionDao().deleteAll() }
    }

    /**
     * Rows whose sku equals the purchase's first sku become local purchases with the purchase's
     * token, and all other rows lose the local flag. Only rows whose flag changes are touched, so
     * a row that is already local keeps its old token. Example: rows [A local, B not local] with a
     * purchase of B give A unflagged and B flagged with the new token, and the function returns
     * true.
     */
    private fun updateLocalPurchaseFlags(purchase: Purchase): Boolean {
        var hasUpdate = false
        subscriptions.forEach { item ->
            var token = item.purchaseToken
            val isLocal = item.sku == purchase.skus[0]

            if (isLocal) {
                token = purchase.purchaseToken
            }
            if (item.isLocalPurchase != isLocal) {
                item.isLocalPurchase = isLocal
                item.purchaseToken = token
                hasUpdate = true
            }
        }
        return hasUpdate
    }

    /**
     * Returns silently when no client has been built. After a successful setup it marks the
     * manager ready if the state has loaded, then, if subscriptions are supported, logs the
     * current purchases and requests details for the configured skus.
     */
    private fun connectBillingClient() {
        Timber.d("Connect billing client")
        if (!::billingClient.isInitialized) {
            return
        }
        billingClient.apply {
            startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    billingResult.takeIf {
                        it.isSuccess && billingClient.isReady
                    }?.also {
                        Timber.d("Connect success")
                        refreshConnection()
                        if (!isSubscriptionSupported()) {
                            return
                        }
                        scope.launch {
                            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)
                                .purchasesList
                                .forEach {
                                    Timber.d("Purchase: ${it.originalJson}")
                                }
                        }

                        querySkuDetails(ClientIdProvider.instance.skus.toList())
                    }
                }

                // Only logged and counted; nothing reconnects from this callback.
                override fun onBillingServiceDisconnected() {
                    Timber.d("Disconnected")
                    ApiMetrics.companion.instance?.logConnectFailure()
                }
            })
        }
    }

    /**
     * Returns the first stored row, or null when the table is empty.
     */
    suspend fun getLatestSubscription(): SubscriptionStatus? {
        return database.subscriptionDao()
            .getAllSubscriptions()
            .getOrNull(0)
    }

    /**
     * Returns false when billing is not available, which includes sku details not yet loaded, or
     * when the query fails. On success it merges Google's purchases with the current
     * subscriptions.
     */
    internal suspend fun loadSubscriptionFromGoogle(): Boolean {
        if (isBillingAvailable()) {
            val subscriptions = billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)
            return if (subscriptions.billingResult.isSuccess) {
                updateSubscriptionsFromGoogle(subscriptions.purchasesList)
                true
            } else {
                false
            }
        }
        return false
    }

    fun loadUserSubscription() {
        val mName = Thread.currentThread().stackTrace[3].methodName
        val cName = Thread.currentThread().stackTrace[4].methodName
        Timber.d("IAPFirebase $mName $cName")
        // Both timestamps record when the last check ran, before the request is sent.
        BillingPrefs.getInstance(app).lastCheckUserSubscription = System.currentTimeMillis()

        scope.launch {
            // An app that does not implement AppIdProvider sends an empty device id.
            val deviceId = if (app is AppIdProvider) (app as AppIdProvider).getMobileId() else ""

            // Set last checkVip
            BillingPrefs.getInstance(app).setLastCheckVip(System.currentTimeMillis())
            val email = GoogleSignIn.getLastSignedInAccount(app)?.email

            val result = withContext(Dispatchers.Default) {
                repository.fetchUserPurchases(
                    deviceId = deviceId,
                    appId = appId,
                    signature = AppSignature.getSignature(app.applicationContext),
                    packageName = app.packageName,
                    email = email
                )
            }
            if (result.status == Status.SUCCESS) {
                updateSubscriptionsFromNetwork(result.data!!)
            } else {
                Timber.e("Load User vip error code ${result.code}")
                //Server not get email to vip, get vip from Google instead
                if (!loadSubscriptionFromGoogle()) {
                    when (result.code) {
                        517 -> {
                            clearUserSubscription()
                        }
                        512 -> {
                            clearUserSubscription()
                            subscriptionEvents.postValue(BillingEvent.Unauthorized())
                        }
                        // Clears the rows and the account. If Google still reports subscription
                        // purchases and the server's dataError carries an email, that email is
                        // stored and an EmailRequired event is emitted.
                        523 -> {
                            clearUserSubscription()
                            setAccount(null)

                            val purchases = billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)
                            val error = result.dataError
                            if (purchases.purchasesList.isNotEmpty()
                                && error is JsonObject
                                && error.has("email")) {
                                val dataErrorEmail = error.get("email").asString
                                errorEmail = dataErrorEmail
                                Timber.e("Error email $dataErrorEmail")
                                subscriptionEvents.postValue(BillingEvent.EmailRequired(dataErrorEmail))
                            }
                        }
                        521, 513 -> {
                            subscriptionEvents.postValue(BillingEvent.RequireRelogin())
                        }
                    }
                }
            }
            // Runs whether or not the request succeeded.
            refreshConnection()
        }
    }

    /**
     * Blocks the calling thread until the sign-in request and its handling finish. It returns at
     * once when there is no signed-in account or its email is empty.
     */
    @Throws(InterruptedException::class)
    fun loginServer(): Unit = runBlocking {
        val deviceId = if (app is AppIdProvider) (app as AppIdProvider).getMobileId() else ""
        val account = GoogleSignIn.getLastSignedInAccount(app)
            ?: return@runBlocking

        val email = account.email
        if (email.isNullOrEmpty()) {
            return@runBlocking
        }
        errorEmail = null
        val result = withContext(Dispatchers.Default) {
            ApiClient.getInstance(app).signIn(
                deviceId = deviceId,
                appId = appId,
                signature = AppSignature.getSignature(app),
                email = email,
                packageName = app.packageName)
        }
        if (result.status == Status.SUCCESS) {
            setAccount(account)
            updateSubscriptionsFromNetwork(result.data!!)
        } else {
            Timber.e("Login failed code ${result.code} ${result.message}")
            //Server not get email to vip, get vip from Google instead
            if (loadSubscriptionFromGoogle()) {
                val googleAccount = GoogleSignIn.getLastSignedInAccount(app)
                accountLiveData.postValue(googleAccount)
            } else {
                // Codes 517, 516 and 514 republish the account and clear the rows. Code 512 emits
                // Unauthorized, and 523 is handled as in loadUserSubscription. Any other code
                // emits Error with the server's message.
                when (result.code) {
                    517 -> {
                        val googleAccount = GoogleSignIn.getLastSignedInAccount(app)
                        accountLiveData.postValue(googleAccount)
                        clearUserSubscription()
                    }
                    516 -> {
                        val googleAccount = GoogleSignIn.getLastSignedInAccount(app)
                        accountLiveData.postValue(googleAccount)
                        clearUserSubscription()
                    }
                    512 -> {
                        clearUserSubscription()
                        subscriptionEvents.postValue(BillingEvent.Unauthorized())
                    }
                    523 -> {
                        clearUserSubscription()
                        setAccount(null)

                        val purchases = billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)
                        val error = result.dataError
                        if (purchases.purchasesList.isNotEmpty()
                            && error is JsonObject
                            && error.has("email")) {
                            val dataErrorEmail = error.get("email").asString
                            errorEmail = dataErrorEmail
                            Timber.e("Error email $dataErrorEmail")
                            subscriptionEvents.postValue(BillingEvent.EmailRequired(dataErrorEmail))
                        }
                    }
                    514 -> {
                        val googleAccount = GoogleSignIn.getLastSignedInAccount(app)
                        accountLiveData.postValue(googleAccount)
                        clearUserSubscription()
                    }
                    else -> {
                        subscriptionEvents.postValue(BillingEvent.Error(Throwable(result.message)))
                    }
                }
            }
        }
    }

    /**
     * Looks for the first unacknowledged purchase of the pending sku. A failed result, a null list
     * or no match reports onBuyError(-1). Otherwise it flags matching rows as local, switches off
     * the sale-off flag and registers the token with the server.
     */
    internal suspend fun processPendingSku(sku: String, billingResult: BillingResult, purchases: List<Purchase>?) {
        if (!billingResult.isSuccess || purchases == null) {
            withContext(Dispatchers.Main) {
                buyResultListener?.onBuyError(-1, "Purchase not update in google client")
            }
            return
        }
        val pending = purchases.firstOrNull { it.skus[0] == sku && !it.isAcknowledged }

        // Purchase not update in google client
        if (pending == null) {
            withContext(Dispatchers.Main) {
                buyResultListener?.onBuyError(-1, "Purchase not update in google client")
            }
            return
        }

        Timber.d("PurchaseToken received")
        savePurchaseToLocal(pending)

        BillingPrefs.getInstance(app).runningSaleOff = false

        // Add subscriptions here
        val result = withContext(Dispatchers.Default) {
            registerSubscription(pending.skus[0], pending.purchaseToken)
        }

        if (result.status == Status.SUCCESS) {
            updateSubscriptionsFromNetwork(result.data!!)

            //Notify user subscription success
            withContext(Dispatchers.Main) {
                buyResultListener?.onSuccess()
                val msg = String.format(app.getString(R.string.success_subscribe_msg), appName)
                Toast.makeText(app, msg, Toast.LENGTH_LONG).show()
            }

            // Emits NotSubscribed after a successful purchase when no account is known.
            if (accountLiveData.value == null) {
                subscriptionEvents.postValue(BillingEvent.NotSubscribed())
            }

        } else {
            // Failure paths give the listener no callback. Only Status.ERROR emits events: codes
            // 521 and 513 clear the rows and ask for a new login, and any other code emits Failed.
            ApiMetrics.companion.instance?.logAckFailure(result.code)
            if (result.status == Status.ERROR) {
                Timber.e("Login failed code ${result.code} ${result.message}")

                when (result.code) {
                    521, 513 -> {
                        clearUserSubscription()
                        subscriptionEvents.postValue(BillingEvent.RequireRelogin())
                    }
                    else -> {
                        subscriptionEvents.postValue(BillingEvent.Failed())
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread. pendingSku is cleared only after processing, so each launched flow
     * is handled at most once.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        scope.launch {
            pendingSku?.also {
                processPendingSku(it, billingResult, purchases)
                pendingSku = null
            }
        }
    }

    // query sku details of subscriptions
    fun querySkuDetails(skuList: List<String>) {
        // A failed query or a null list leaves skuDetails as it was; otherwise a new map keyed by
        // sku replaces it.
        scope.launch {
            val skuDetailsResult = withContext(Dispatchers.Default) {
                billingClient.querySkuDetails(SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.SUBS)
                    .build()
                )
            }
            if (skuDetailsResult.billingResult.isSuccess) {
                skuDetailsResult.skuDetailsList?.also { skuDetailsList ->
                    val map = hashMapOf<String, SkuDetails>()
                    skuDetailsList.forEach {
                        map[it.sku] = it
                    }
                    skuDetails.postValue(map)
                }

            }
        }
    }

    /**
     * Sends the email of the last signed-in Google account, or null when there is none.
     */
    internal suspend fun registerSubscription(sku: String, purchaseToken: String)
            : ApiResult<SubscriptionStatus> {
        val deviceId = if (app is AppIdProvider) (app as AppIdProvider).getMobileId() else ""
        return repository.registerSubscription(deviceId, RegisterSubsRequest(
            deviceId = deviceId,
            appId = appId,
            signature = AppSignature.getSignature(app.applicationContext),
            purchaseToken = purchaseToken,
            packageName = app.packageName,
            productId = sku,
            email = GoogleSignIn.getLastSignedInAccount(app)?.email
        ))
    }

    /**
     * Afterwards processPendingSku still runs, but no callbacks reach the caller.
     */
    fun clearBuyResultListener() {
        buyResultListener = null
    }

    /**
     * Returns true only when the purchase screen was started. If billing is unavailable it shows a
     * toast and returns false. If the user is already subscribed it can open the info screen and
     * returns false. If an email is pending with no account it emits EmailRequired and returns
     * false.
     */
    fun openPurchaseScreen(context: Context, showUpgradeDialog: Boolean, showErrorBillingDialog: Boolean, requestCode: Int): Boolean {
        if (!isBillingAvailable()) {
            Toast.makeText(context, "Google Billing is not available on this device", Toast.LENGTH_LONG).show()
            return false
        }
        if (isSubscribed) {
            if (showUpgradeDialog) {
                context.startActivity(ViewIAPInfoActivity.createIntent(context))
            }
        } else {

            //Khi có lỗi email mới hiện thông báo
            if (accountLiveData.value == null
                && !errorEmail.isNullOrEmpty()) {
                subscriptionEvents.postValue(BillingEvent.EmailRequired(errorEmail!!))
                return false
            }

            if (!showUpgradeDialog) {
                // Opening without the upgrade dialog turns sale-off off for users flagged as
                // caring about it.
                if (BillingPrefs.getInstance(context).isUserCareSaleOff == true) {
                    //Turn Off sale off
                    AccountHelper.turnOffSaleOff(context)
                }
            }
            this.requestCode = requestCode

            context.startActivity(IAPActivity.createIntent(
                context,
                showUpgradeDialog,
                showErrorBillingDialog
            ))
            return true
        }
        return false
    }

    fun logout() {
        // Starts an asynchronous reload, which reads the Google sign-in account itself rather than
        // accountLiveData.
        loadUserSubscription()
        setAccount(null)
    }


    /**
     * Replaces every stored row with the merge of the current list and Google's purchases; the
     * collector then recomputes the state.
     */
    fun updateSubscriptionsFromGoogle(remoteSubscription: List<Purchase>) {
        val newList: List<SubscriptionStatus> = mergeWithRemote(subscriptions, remoteSubscription)

        scope.launch {
            database.subscriptionDao()
                .replaceAll(newList)
        }
    }

    /**
     * Replaces every stored row with the server's status plus the remaining local purchases.
     */
    fun updateSubscriptionsFromNetwork(remoteSubscription: SubscriptionStatus) {
        val newList: List<SubscriptionStatus> = mergeWithLocal(subscriptions, remoteSubscription)
        scope.launch {
            database.subscriptionDao().replaceAll(newList)
        }
    }

    /**
     * Returns the launch response code, or ITEM_UNAVAILABLE when sku details have not loaded or do
     * not contain the sku. The listener and pendingSku are kept only when the launch succeeds.
     */
    fun buySubscription(activity: Activity, sku: String, onBuyResultListener: BuyResultListener): Int {
        val skuInDetailsHashMap = skuDetails.value

        if (skuInDetailsHashMap != null) {
            val s = skuInDetailsHashMap[sku]
            if (s != null) {
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(s)
                    .build()
                val result = billingClient.launchBillingFlow(activity, billingFlowParams)
                val responseCode = result.responseCode

                if (result.isSuccess) {
                    buyResultListener = onBuyResultListener
                    onBuyResultListener.onStart()
                    pendingSku = sku
                } else {
                    onBuyResultListener.onBuyError(result.responseCode, "")
                    ApiMetrics.companion.instance?.logBuyFailure(result.responseCode)
                }
                return responseCode
            }
        }
        return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
    }

    fun cancelSubscription(onSuccess: () -> Unit, onError: () -> Unit) {
        scope.launch {
            val deviceId = if (app is AppIdProvider) (app as AppIdProvider).getMobileId() else ""

            // Sends an empty purchase token and product id, so only device, app and account
            // identify the subscription.
            val body = RegisterSubsRequest(
                deviceId = deviceId,
                appId = appId,
                signature = AppSignature.getSignature(app.applicationContext),
                purchaseToken = "",
                packageName = app.packageName,
                productId = "",
                email = GoogleSignIn.getLastSignedInAccount(app)?.email)
            val res = repository.cancelSubscription(deviceId, body)
            if (res.status == Status.SUCCESS) {
                // The returned status is stored with cancelReason set to "3" before it is merged.
                // Both callbacks run on the main dispatcher.
                val s = res.data!!
                s.cancelReason = "3"
                updateSubscriptionsFromNetwork(s)
                CoroutineScope(Dispatchers.Main).launch { onSuccess() }
            } else {
                CoroutineScope(Dispatchers.Main).launch { onError() }
            }
        }
    }

    /**
     * Returns true only when the client is ready and sku details are loaded. When details are
     * missing it starts a query and returns false, so calls made soon after connecting can return
     * false until the details arrive.
     */
    fun isBillingAvailable(): Boolean {
        if (::billingClient.isInitialized && billingClient.isReady) {
            if (skuDetails.value == null || skuDetails.value!!.isEmpty()) {
                querySkuDetails(ClientIdProvider.instance.skus.toList())
                return false
            }
            return true
        } else return false
    }

    /**
     * Starts the database collector, then builds a client if none exists or the old one is closed.
     * The server check starts before the connection, so the two run side by side.
     */
    fun initialize() {
        listenDataFromDatabase()

        if (!::billingClient.isInitialized) {
            billingClient = BillingClient.newBuilder(app.applicationContext)
                .setListener(this)
                .enablePendingPurchases().build()
        } else if (billingClient.connectionState == BillingClient.ConnectionState.CLOSED) {
            billingClient = BillingClient.newBuilder(app.applicationContext)
                .setListener(this)
                .enablePendingPurchases()
                .build()
        }

        loadUserSubscription()

        // Skips connecting when the client is already ready or still connecting.
        if (billingClient.isReady
            || billingClient.connectionState == BillingClient.ConnectionState.CONNECTING) {
            return
        }

        if (billingClient.connectionState != BillingClient.ConnectionState.CONNECTED) {
            try {
                connectBillingClient()
            } catch (e: IllegalArgumentException) {
                Timber.e("connectBillingClient error : $e")
            }
        }
    }

}
