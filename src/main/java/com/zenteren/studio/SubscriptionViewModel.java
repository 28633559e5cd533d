package com.zenteren.studio;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.h;
import androidx.lifecycle.p;

import d.v.c.l;
import d.v.c.q;

public final class SubscriptionViewModel extends ViewModel {

    static {
        String tag = "ExampleApp:" + q.b(BillingViewModel.class).a();
    }

    private final BillingRepository repository;

    /**
     * The repository is held for the model's lifetime. Its factory passes the same instance to
     * every model it creates.
     */
    public SubscriptionViewModel(BillingRepository tdr) {
        super();
        l.e(tdr, "tdr");
        this.repository = tdr;
    }

    public final p getState() {
        return this.repository.asLifecycleOwner();
    }

    public final LiveData<Integer> getCountLiveData() {
        return h.b(this.repository.getMessageChannel(), null, 0L, 3, null);
    }

    public static final class SubscriptionViewModelFactory implements ViewModelProvider.Factory {
        private final BillingRepository repository;

        public SubscriptionViewModelFactory(BillingRepository billingRepository) {
            l.e(billingRepository, "billingRepository");
            this.repository = billingRepository;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            l.e(modelClass, "modelClass");
            // Accepts SubscriptionViewModel or any supertype of it. Any other class throws, which
            // keeps the cast below valid.
            if (!modelClass.isAssignableFrom(SubscriptionViewModel.class)) {
                throw new IllegalArgumentException("Unknown ViewModel class");
            } else {
                return (T)(new SubscriptionViewModel(this.repository));
            }
        }
    }
}
