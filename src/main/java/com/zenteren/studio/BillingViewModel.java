package com.zenteren.studio;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import d.v.c.l;
import d.v.c.q;

public final class BillingViewModel extends ViewModel {
    static {
        q.b(BillingViewModel.class).a();
    }

    public BillingViewModel(BillingRepository tdr) {
        super();
        // The repository is null-checked only.
        l.e(tdr, "tdr");
    }

    public static final class BillingViewModelFactory implements ViewModelProvider.Factory {
        private final BillingRepository repository;

        public BillingViewModelFactory(BillingRepository billingRepository) {
            l.e(billingRepository, "billingRepository");
            this.repository = billingRepository;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            l.e(modelClass, "modelClass");
            // Succeeds for BillingViewModel or any supertype of it and throws for anything else.
            // That is what makes the unchecked cast below valid.
            if (!modelClass.isAssignableFrom(BillingViewModel.class)) {
                throw new IllegalArgumentException("Unknown ViewModel class");
            } else {
                return (T) (new BillingViewModel(repository));
            }
        }
    }
}
