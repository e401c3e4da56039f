/*
 * Produces the CardsRetrofit client by pulling an Application, AppPreferences and an Executor from
 * their providers and passing them to CardsCoreModule.provideCardsRetrofit. Every get repeats this
 * with fresh provider values, and a null client raises a NullPointerException from Preconditions.
 */
package ru.raltenor.cardscore.di;

import android.app.Application;

import java.util.concurrent.Executor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ru.raltenor.cardscore.service.AppPreferences;
import ru.raltenor.cardscore.service.api.CardsRetrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CardsRetrofitFactory implements Factory<CardsRetrofit> {
  private final CardsCoreModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<AppPreferences> preferencesProvider;

  private final Provider<Executor> executorProvider;

  // All four arguments must be non-null; the asserts check this only when assertions are enabled,
  // and otherwise a null provider fails on the first get.
  public CardsRetrofitFactory(CardsCoreModule module, Provider<Application> applicationProvider,
      Provider<AppPreferences> preferencesProvider, Provider<Executor> executorProvider) {
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
    assert executorProvider != null;
    this.executorProvider = executorProvider;
  }

  @Override
  public CardsRetrofit get() {
    return provideCardsRetrofit();
  }

  public CardsRetrofit provideCardsRetrofit() {
    // Arguments are evaluated left to right, so on each call the application, preferences and
    // executor providers are queried in that order.
    return Preconditions.checkNotNull(module.provideCardsRetrofit(applicationProvider.get(), preferencesProvider.get(), executorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CardsRetrofit> create(CardsCoreModule module,
      Provider<Application> applicationProvider, Provider<AppPreferences> preferencesProvider,
      Provider<Executor> executorProvider) {
    return new CardsRetrofitFactory(module, applicationProvider, preferencesProvider, executorProvider);
  }
}
