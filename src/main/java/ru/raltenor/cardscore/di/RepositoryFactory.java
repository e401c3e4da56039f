/*
 * Assembles a TransactionRepository from a CardsRetrofit client, a CardsCoreRoom database and
 * AppPreferences, each taken from its own provider and passed to
 * CardsCoreModule.provideTransactionRepository. Because get queries all three providers every
 * time, the repository built here shares whatever scoping those providers give their values.
 */
package ru.raltenor.cardscore.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ru.raltenor.cardscore.service.AppPreferences;
import ru.raltenor.cardscore.service.api.CardsRetrofit;
import ru.raltenor.cardscore.service.db.CardsCoreRoom;
import ru.raltenor.cardscore.service.paging.TransactionRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RepositoryFactory implements Factory<TransactionRepository> {
  private final CardsCoreModule module;

  private final Provider<CardsRetrofit> retrofitProvider;

  private final Provider<CardsCoreRoom> roomProvider;

  private final Provider<AppPreferences> preferencesProvider;

  // The asserts catch null arguments only when assertions are enabled; otherwise a null shows up
  // as a NullPointerException on the first get.
  public RepositoryFactory(CardsCoreModule module, Provider<CardsRetrofit> retrofitProvider,
      Provider<CardsCoreRoom> roomProvider, Provider<AppPreferences> preferencesProvider) {
    assert module != null;
    this.module = module;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
    assert roomProvider != null;
    this.roomProvider = roomProvider;
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public TransactionRepository get() {
    return provideRepository();
  }

  public TransactionRepository provideRepository() {
    // A null repository from the module is reported as a NullPointerException carrying the message
    // shown.
    return Preconditions.checkNotNull(module.provideTransactionRepository(retrofitProvider.get(), roomProvider.get(), preferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  // Static equivalent of the constructor, taking the same four arguments in the same order.
  public static Factory<TransactionRepository> create(CardsCoreModule module,
      Provider<CardsRetrofit> retrofitProvider, Provider<CardsCoreRoom> roomProvider,
      Provider<AppPreferences> preferencesProvider) {
    return new RepositoryFactory(module, retrofitProvider, roomProvider, preferencesProvider);
  }
}
