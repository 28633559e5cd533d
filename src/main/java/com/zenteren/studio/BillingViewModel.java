/*
 * Supplies a ViewModel built from a BillingRepository through a ViewModelProvider factory; the
 * model only checks that the repository is non-null and keeps no reference to it.
 */
package com.zenteren.studio;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

public final class BillingViewModel extends ViewModel {

    public BillingViewModel(BillingRepository repository) {
        super();
        Intrinsics.checkNotNullParameter(repository, "repository");
    }

    public static final class BillingViewModelFactory implements ViewModelProvider.Factory {
        private final BillingRepository repository;

        public BillingViewModelFactory(BillingRepository billingRepository) {
            Intrinsics.checkNotNullParameter(billingRepository, "billingRepository");
            this.repository = billingRepository;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            Intrinsics.checkNotNullParameter(modelClass, "modelClass");
            // isAssignableFrom accepts BillingViewModel itself or any supertype of it, such as
            // ViewModel; any other requested class throws.
            if (!modelClass.isAssignableFrom(BillingViewModel.class)) {
                throw new IllegalArgumentException("Unknown ViewModel class");
            } else {
                return (T) (new BillingViewModel(repository));
            }
        }
    }
}
