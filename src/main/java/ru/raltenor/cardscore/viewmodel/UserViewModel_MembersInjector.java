/*
 * Supplies an existing UserViewModel with three collaborators: AppPreferences goes into
 * cardsPreferences, CardsRetrofit into retrofit and TransactionRepository into transactions. The
 * providers are stored at construction and read only in injectMembers, where each is asked once
 * per call. Because this class writes the fields directly, they must stay visible within the
 * package.
 */
package ru.raltenor.cardscore.viewmodel;

import dagger.MembersInjector;
import javax.inject.Provider;
import ru.raltenor.cardscore.service.AppPreferences;
import ru.raltenor.cardscore.service.api.CardsRetrofit;
import ru.raltenor.cardscore.service.paging.TransactionRepository;

public final class UserViewModel_MembersInjector implements MembersInjector<UserViewModel> {

    private final Provider<AppPreferences> settingsService;
    private final Provider<CardsRetrofit> cardsRetrofit;
    private final Provider<TransactionRepository> transactionService;

    public UserViewModel_MembersInjector(Provider<AppPreferences> settingsService,
            Provider<CardsRetrofit> cardsRetrofit,
            Provider<TransactionRepository> transactionService) {
        // Each assert guards one provider, but only when assertions are enabled; with them off, a
        // null provider surfaces as a NullPointerException inside injectMembers.
        assert settingsService != null;
        this.settingsService = settingsService;
        assert cardsRetrofit != null;
        this.cardsRetrofit = cardsRetrofit;
        assert transactionService != null;
        this.transactionService = transactionService;
    }

    public static MembersInjector<UserViewModel> create(Provider<AppPreferences> settingsService,
            Provider<CardsRetrofit> cardsRetrofit,
            Provider<TransactionRepository> transactionService) {
        return new UserViewModel_MembersInjector(settingsService, cardsRetrofit, transactionService);
    }

    @Override
    public void injectMembers(UserViewModel instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.cardsPreferences = settingsService.get();
        instance.retrofit = cardsRetrofit.get();
        instance.transactions = transactionService.get();
    }

}
