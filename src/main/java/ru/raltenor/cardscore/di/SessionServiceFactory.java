/*
 * Wires a SessionManager from five dependencies: the Application, the CardsRetrofit client,
 * AppPreferences, the TransactionRepository and an Executor. Unlike the factories beside it, it
 * calls SessionModule rather than CardsCoreModule, while all of its inputs arrive through
 * providers. get only delegates to provideSessionService, which pulls one value from each provider
 * and hands them to the module.
 */
package ru.raltenor.cardscore.di;

import android.app.Application;

import java.util.concurrent.Executor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ru.raltenor.cardscore.service.AppPreferences;
import ru.raltenor.cardscore.service.SessionManager;
import ru.raltenor.cardscore.service.api.CardsRetrofit;
import ru.raltenor.cardscore.service.paging.TransactionRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SessionServiceFactory implements Factory<SessionManager> {
  // Module whose provideSessionService builds the SessionManager; apart from the providers, it is
  // the only object this factory calls.
  private final SessionModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<CardsRetrofit> retrofitProvider;

  private final Provider<AppPreferences> preferencesProvider;

  private final Provider<TransactionRepository> repositoryProvider;

  private final Provider<Executor> executorProvider;

  // Stores the module and five providers without reading them, so no dependency is created until
  // get runs; each assert rejects a null only when assertions are enabled.
  public SessionServiceFactory(SessionModule module, Provider<Application> applicationProvider,
      Provider<CardsRetrofit> retrofitProvider, Provider<AppPreferences> preferencesProvider,
      Provider<TransactionRepository> repositoryProvider, Provider<Executor> executorProvider) {
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
    assert executorProvider != null;
    this.executorProvider = executorProvider;
  }

  @Override
  public SessionManager get() {
    return provideSessionService();
  }

  public SessionManager provideSessionService() {
    // Every call builds a new SessionManager from fresh dependency values. Single-instance
    // behaviour comes only from the DoubleCheck wrapper in DaggerSessionComponent. A null result throws
    // NullPointerException.
    return Preconditions.checkNotNull(module.provideSessionService(applicationProvider.get(), retrofitProvider.get(), preferencesProvider.get(), repositoryProvider.get(), executorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  // Static factory that takes the same six arguments in the same order as the constructor and
  // returns the Factory interface type, so callers need not refer to this class.
  public static Factory<SessionManager> create(SessionModule module,
      Provider<Application> applicationProvider, Provider<CardsRetrofit> retrofitProvider,
      Provider<AppPreferences> preferencesProvider, Provider<TransactionRepository> repositoryProvider,
      Provider<Executor> executorProvider) {
    return new SessionServiceFactory(module, applicationProvider, retrofitProvider, preferencesProvider, repositoryProvider, executorProvider);
  }
}
