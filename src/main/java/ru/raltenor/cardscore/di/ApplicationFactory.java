/*
 * Hands the Application held by CardsCoreModule to dependency injection, and rejects a null value
 * with a NullPointerException.
 */
package ru.raltenor.cardscore.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ApplicationFactory implements Factory<Application> {
  private final CardsCoreModule module;

  public ApplicationFactory(CardsCoreModule module) {
    // The assert runs only when assertions are enabled; otherwise a null module shows up later as
    // a NullPointerException in provideApplication.
    assert module != null;
    this.module = module;
  }

  @Override
  public Application get() {
    return provideApplication();
  }

  public Application provideApplication() {
    return Preconditions.checkNotNull(module.getApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Application> create(CardsCoreModule module) {
    return new ApplicationFactory(module);
  }
}
