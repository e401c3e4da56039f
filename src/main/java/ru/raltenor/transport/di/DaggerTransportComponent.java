/*
 * Builds a dependency graph from one CardsCoreModule. Builder.build checks that the module is set,
 * the constructor calls initialize, and initialize wraps every factory in DoubleCheck so that each
 * dependency is created once per component, on its first get, and then reused. The accessor
 * methods return those shared instances, and the three inject methods fill view-model members from
 * the same providers. As a result, every consumer of one component sees the same CardsRetrofit,
 * CardsCoreRoom and TransactionRepository.
 */
package ru.raltenor.transport.di;

import android.app.Application;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import ru.raltenor.cardscore.di.ApplicationFactory;
import ru.raltenor.cardscore.di.CardsCoreModule;
import ru.raltenor.cardscore.di.CardsCoreRoomFactory;
import ru.raltenor.cardscore.di.CardsRetrofitFactory;
import ru.raltenor.cardscore.di.CardsPreferencesFactory;
import ru.raltenor.cardscore.di.ExecutorFactory;
import ru.raltenor.cardscore.di.RepositoryFactory;
import ru.raltenor.cardscore.service.AppPreferences;
import ru.raltenor.cardscore.service.api.CardsRetrofit;
import ru.raltenor.cardscore.service.db.CardsCoreRoom;
import ru.raltenor.cardscore.service.paging.TransactionRepository;
import ru.raltenor.cardscore.viewmodel.SettingsViewModel;
import ru.raltenor.cardscore.viewmodel.SettingsViewModel_MembersInjector;
import ru.raltenor.cardscore.viewmodel.TransactionsViewModel;
import ru.raltenor.cardscore.viewmodel.TransactionsViewModel_MembersInjector;
import ru.raltenor.cardscore.viewmodel.UserViewModel;
import ru.raltenor.cardscore.viewmodel.UserViewModel_MembersInjector;

/**
 * Each provider is created once in initialize; the accessors and inject methods only read those
 * fields.
 */
public final class DaggerTransportComponent implements TransportComponent {
    /**
     * All fields are assigned only in initialize, which the constructor runs, so they are set
     * before any accessor or inject method can be called.
     */
    private Provider<Application> applicationProvider;
    private Provider<AppPreferences> cardsPreferencesProvider;
    private Provider<Executor> executorProvider;
    private Provider<CardsRetrofit> cardsRetrofitProvider;
    private Provider<CardsCoreRoom> cardsRoomProvider;
    private Provider<TransactionRepository> cardsRepositoryProvider;
    private MembersInjector<UserViewModel> userViewModelInjector;
    private MembersInjector<TransactionsViewModel> transactionsViewModelInjector;
    private MembersInjector<SettingsViewModel> settingsViewModelInjector;

    private DaggerTransportComponent(Builder builder) {
        // Checked only when assertions are enabled; build() always passes a non-null builder.
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters: each provider must exist before a factory that takes it. Application comes
     * first, then preferences and executor, then retrofit and room, and finally the repository,
     * which needs three of them.
     */
    private void initialize(final Builder builder) {
        // DoubleCheck.provider memoizes: the first get() calls the factory under a lock, and later
        // calls return the same object.
        this.applicationProvider = DoubleCheck.provider(ApplicationFactory.create(builder.module));
        this.cardsPreferencesProvider = DoubleCheck.provider(CardsPreferencesFactory.create(builder.module, applicationProvider));
        this.executorProvider = DoubleCheck.provider(ExecutorFactory.create(builder.module));
        // Passing providers rather than instances defers creating the application, preferences and
        // executor until the retrofit itself is first requested.
        this.cardsRetrofitProvider = DoubleCheck.provider(CardsRetrofitFactory.create(builder.module, applicationProvider, cardsPreferencesProvider, executorProvider));
        this.cardsRoomProvider = DoubleCheck.provider(CardsCoreRoomFactory.create(builder.module, applicationProvider));
        // The repository depends on retrofit, room and preferences, so this line must come after
        // all three are assigned.
        this.cardsRepositoryProvider = DoubleCheck.provider(RepositoryFactory.create(builder.module, cardsRetrofitProvider, cardsRoomProvider, cardsPreferencesProvider));
        // The member injectors are given the wrapped providers, not the raw factories.
        this.userViewModelInjector = UserViewModel_MembersInjector.create(cardsPreferencesProvider, cardsRetrofitProvider, cardsRepositoryProvider);
        // This injector shares the same memoized repository and preferences with the other view
        // models, so they all observe one instance.
        this.transactionsViewModelInjector = TransactionsViewModel_MembersInjector.create(cardsRepositoryProvider, cardsPreferencesProvider);
        this.settingsViewModelInjector = SettingsViewModel_MembersInjector.create(cardsPreferencesProvider, cardsRetrofitProvider);
    }


    @Override
    public Application application() {
        // Every call returns the same Application for this component, because the provider is
        // memoized.
        return applicationProvider.get();
    }

    @Override
    public CardsRetrofit cardsRetrofit() {
        return cardsRetrofitProvider.get();
    }

    @Override
    public AppPreferences cardsPreferences() {
        return cardsPreferencesProvider.get();
    }

    @Override
    public TransactionRepository transactionRepository() {
        return cardsRepositoryProvider.get();
    }

    @Override
    public Executor executor() {
        return executorProvider.get();
    }

    @Override
    public void inject(UserViewModel userViewModel) {
        // The view model's members are taken from the shared providers, so a second inject
        // supplies the same instances again.
        userViewModelInjector.injectMembers(userViewModel);
    }

    @Override
    public void inject(TransactionsViewModel transactionsViewModel) {
        transactionsViewModelInjector.injectMembers(transactionsViewModel);
    }

    @Override
    public void inject(SettingsViewModel settingsViewModel) {
        settingsViewModelInjector.injectMembers(settingsViewModel);
    }

    /**
     * Builder is reachable only through builder(), and the component's constructor is private, so
     * build() is the only way to create a component.
     */
    public static final class Builder {
        /**
         * Stays null until setModule succeeds; build() checks it.
         */
        private CardsCoreModule module;

        private Builder() {
        }

        /**
         * CardsCoreModule is the only required input; build throws IllegalStateException if setModule
         * was never called.
         */
        public TransportComponent build() {
            if (module == null) {
                throw new IllegalStateException(CardsCoreModule.class.getCanonicalName() + " must be set");
            }
            // The factories receive the module reference during initialize, so a later setModule
            // on this builder does not change an already built component.
            return new DaggerTransportComponent(this);
        }

        /**
         * The module is null-checked before it is stored; returning this allows chaining.
         */
        public Builder setModule(CardsCoreModule module) {
            // Preconditions.checkNotNull throws NullPointerException on null, so a null module
            // fails here rather than later in build.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }
    }
}
