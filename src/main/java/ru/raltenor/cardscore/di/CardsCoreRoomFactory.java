/*
 * Builds the CardsCoreRoom database object by passing the Application from its provider to
 * CardsCoreModule.provideCardsCoreRoom, and rejects a null result.
 */
package ru.raltenor.cardscore.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ru.raltenor.cardscore.service.db.CardsCoreRoom;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CardsCoreRoomFactory implements Factory<CardsCoreRoom> {
  private final CardsCoreModule module;

  private final Provider<Application> applicationProvider;

  public CardsCoreRoomFactory(CardsCoreModule module, Provider<Application> applicationProvider) {
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public CardsCoreRoom get() {
    return provideCardsCoreRoom();
  }

  public CardsCoreRoom provideCardsCoreRoom() {
    // The Application provider is queried on every call, and each call asks the module again; this
    // factory keeps no instance of its own.
    return Preconditions.checkNotNull(module.provideCardsCoreRoom(applicationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  // Static entry point that does the same as the constructor and returns the Factory interface
  // type.
  public static Factory<CardsCoreRoom> create(CardsCoreModule module,
      Provider<Application> applicationProvider) {
    return new CardsCoreRoomFactory(module, applicationProvider);
  }
}
