/*
 * Builds one AppContainer when the application is created, and that container wires a
 * GameStateRepository and a BillingDataSource into a single BillingRepository. All three share
 * GlobalScope, so the billing collector lives for the whole process.
 */
package com.zenteren.studio

import android.app.Application
import com.zenteren.studio.billing.BillingDataSource
import com.zenteren.studio.db.GameStateRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope

class MainApplication : Application() {
    lateinit var appContainer: AppContainer

    override fun onCreate() {
        super.onCreate()
        appContainer = AppContainer()
    }

    inner class AppContainer {
        private val scope: CoroutineScope = GlobalScope
        private val gameStateRepository = GameStateRepository(this@MainApplication)
        /**
         * The ID arrays are copied from the shared lists at this moment, and IDs added later reach
         * the data source through addProductId instead.
         */
        private val billingDataSource = BillingDataSource.create(
            this@MainApplication,
            scope,
            BillingRepository.inAppProductIds.toTypedArray(),
            BillingRepository.subscriptionProductIds.toTypedArray(),
            BillingRepository.extraProductIds.toTypedArray()
        )
        val billingRepository: BillingRepository = BillingRepository(billingDataSource, gameStateRepository, scope)
    }
}
