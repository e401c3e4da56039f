/*
 * Injects a TransactionRepository into repository and AppPreferences into preferences on an
 * already built TransactionsViewModel. The static create method and the constructor do the same
 * thing and only store the two providers. Nothing is resolved until injectMembers runs, so the get
 * calls happen at injection time rather than at construction.
 */
package ru.raltenor.cardscore.viewmodel;

import dagger.MembersInjector;
import javax.inject.Provider;
import ru.raltenor.cardscore.service.AppPreferences;
import ru.raltenor.cardscore.service.paging.TransactionRepository;

public final class TransactionsViewModel_MembersInjector
        implements MembersInjector<TransactionsViewModel> {

    private final Provider<TransactionRepository> transactionService;
    private final Provider<AppPreferences> settingsService;

    public TransactionsViewModel_MembersInjector(
            Provider<TransactionRepository> transactionService,
            Provider<AppPreferences> settingsService) {
        assert transactionService != null;
        this.transactionService = transactionService;
        assert settingsService != null;
        this.settingsService = settingsService;
    }

    public static MembersInjector<TransactionsViewModel> create(
            Provider<TransactionRepository> transactionService,
            Provider<AppPreferences> settingsService) {
        return new TransactionsViewModel_MembersInjector(transactionService, settingsService);
    }

    @Override
    public void injectMembers(TransactionsViewModel instance) {
        // The target is checked before any provider is touched, so a null view model never
        // triggers a get call.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.repository = transactionService.get();
        instance.preferences = settingsService.get();
    }

}
