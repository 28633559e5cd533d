/*
 * Exposes a BillingRepository to the UI layer: getState returns the repository's billing lifecycle
 * observer, and getCountLiveData turns the repository's message flow into LiveData. The nested
 * factory lets ViewModelProvider build it, passing the single repository it was given to each
 * model it creates.
 */
package com.zenteren.studio;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.FlowLiveDataConversions;
import androidx.lifecycle.LifecycleObserver;

import kotlin.jvm.internal.Intrinsics;

public final class SubscriptionViewModel extends ViewModel {

    private final BillingRepository repository;

    public SubscriptionViewModel(BillingRepository repository) {
        super();
        Intrinsics.checkNotNullParameter(repository, "repository");
        this.repository = repository;
    }

    public final LifecycleObserver getState() {
        return this.repository.getBillingLifecycle();
    }

    public final LiveData<Integer> getCountLiveData() {
        // Each call wraps the flow in a new LiveData; asLiveData collects the flow only while that
        // LiveData has active observers.
        return FlowLiveDataConversions.asLiveData(this.repository.getMessages());
    }

    public static final class SubscriptionViewModelFactory implements ViewModelProvider.Factory {
        private final BillingRepository repository;

        public SubscriptionViewModelFactory(BillingRepository billingRepository) {
            Intrinsics.checkNotNullParameter(billingRepository, "billingRepository");
            this.repository = billingRepository;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            Intrinsics.checkNotNullParameter(modelClass, "modelClass");
            // Accepts SubscriptionViewModel or any supertype of it; any other requested class
            // throws.
            if (!modelClass.isAssignableFrom(SubscriptionViewModel.class)) {
                throw new IllegalArgumentException("Unknown ViewModel class");
            } else {
                return (T)(new SubscriptionViewModel(this.repository));
            }
        }
    }
}
