/*
 * Dagger factory for AppPreferences. get hands the Application from its provider to the module's
 * provideCardsPreferences and null-checks the answer. create is the static way to build one.
 */
package ru.raltenor.cardscore.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ru.raltenor.cardscore.service.AppPreferences;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CardsPreferencesFactory implements Factory<AppPreferences> {
  private final CardsCoreModule module;

  private final Provider<Application> applicationProvider;

  public CardsPreferencesFactory(CardsCoreModule module, Provider<Application> applicationProvider) {
    // Asserts run only with assertions enabled; otherwise null arguments fail at get.
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public AppPreferences get() {
    return provideCardsPreferences();
  }

  // Runs the module method on every call, and the method's @Singleton annotation has no effect
  // here. Only a scoping wrapper such as DoubleCheck keeps one instance.
  public AppPreferences provideCardsPreferences() {
    // A null result throws NullPointerException.
    return Preconditions.checkNotNull(module.provideCardsPreferences(applicationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AppPreferences> create(CardsCoreModule module,
      Provider<Application> applicationProvider) {
    return new CardsPreferencesFactory(module, applicationProvider);
  }
}
