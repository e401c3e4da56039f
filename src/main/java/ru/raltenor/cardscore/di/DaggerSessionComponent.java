/*
 * Wires the session graph from Dagger's Provider and MembersInjector types. The Builder takes the
 * parent AppComponent and, optionally, a SessionModule. The constructor builds every provider
 * once, and the two inject methods fill a receiver or a view model from them. SessionManager comes
 * into being on the first injection and is kept for later ones.
 */
package ru.raltenor.cardscore.di;

import android.app.Application;

import java.util.concurrent.Executor;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ru.raltenor.cardscore.service.AppPreferences;
import ru.raltenor.cardscore.service.SessionBroadcastReceiver;
import ru.raltenor.cardscore.service.SessionBroadcastReceiver_MembersInjector;
import ru.raltenor.cardscore.service.SessionManager;
import ru.raltenor.cardscore.service.api.CardsRetrofit;
import ru.raltenor.cardscore.service.paging.TransactionRepository;
import ru.raltenor.cardscore.viewmodel.SessionViewModel;
import ru.raltenor.cardscore.viewmodel.SessionViewModel_MembersInjector;

/**
 * Session-level component on top of AppComponent. Five dependencies are read from the parent
 * component, and only SessionManager is built here.
 */
public final class DaggerSessionComponent implements SessionComponent {
  /**
   * All providers are assigned only in initialize and never again.
   */
  private Provider<Application> applicationProvider;

  private Provider<CardsRetrofit> retrofitProvider;

  private Provider<AppPreferences> preferencesProvider;

  private Provider<TransactionRepository> repositoryProvider;

  private Provider<Executor> executorProvider;

  private Provider<SessionManager> sessionServiceProvider;

  private MembersInjector<SessionBroadcastReceiver> receiverInjector;

  private MembersInjector<SessionViewModel> viewModelInjector;

  /**
   * Private: instances come only from Builder.build, after it has checked the parent component.
   */
  private DaggerSessionComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  /**
   * Each call gives a new Builder, and every build makes a separate component with its own
   * SessionManager.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Runs once, from the constructor. Order matters, because each call below stores the objects it
   * receives at that moment. The parent adapters must exist before SessionServiceFactory.create
   * gets them, and the scoped provider must exist before the injectors take it.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // These providers ask the parent component on every get. No caching happens here, so sharing
    // is the parent's concern.
    this.applicationProvider =
        new ApplicationProvider(builder.component);

    // SessionModule casts this CardsRetrofit to CardsRetrofitImpl, so the parent must return that
    // class or making SessionManager throws ClassCastException.
    this.retrofitProvider =
        new RetrofitProvider(builder.component);

    this.preferencesProvider =
        new PreferencesProvider(builder.component);

    this.repositoryProvider =
        new RepositoryProvider(builder.component);

    this.executorProvider =
        new ExecutorProvider(builder.component);

    // DoubleCheck makes SessionManager one per component instance: the first get builds it and
    // later gets return the same object.
    this.sessionServiceProvider =
        DoubleCheck.provider(
            SessionServiceFactory.create(
                builder.module,
                applicationProvider,
                retrofitProvider,
                preferencesProvider,
                repositoryProvider,
                executorProvider));

    // Both injectors share the same provider, so the receiver and the view model get the same
    // SessionManager.
    this.receiverInjector =
        SessionBroadcastReceiver_MembersInjector.create(sessionServiceProvider);

    this.viewModelInjector =
        SessionViewModel_MembersInjector.create(sessionServiceProvider);
  }

  /**
   * The first inject of either kind creates the SessionManager, so a failure in the parent's
   * getters or in the module surfaces here.
   */
  @Override
  public void inject(SessionBroadcastReceiver receiver) {
    receiverInjector.injectMembers(receiver);

  }

  /**
   * ComponentHolder keeps one component per AppComponent, so receivers and view models injected
   * through it share one SessionManager until the app component changes.
   */
  @Override
  public void inject(SessionViewModel model) {
    viewModelInjector.injectMembers(model);

  }

  public static final class Builder {
    /**
     * Stays null until setModule or build fills it.
     */
    private SessionModule module;

    private AppComponent component;

    private Builder() {}

    public SessionComponent build() {
      // The module is optional and defaults to a new SessionModule. The parent component has no
      // default and is required.
      if (module == null) {
        // The default is stored in the Builder, so a second build on the same Builder reuses this
        // SessionModule instance.
        this.module = new SessionModule();
      }
      if (component == null) {
        // The message begins with ru.raltenor.cardscore.di.AppComponent, the interface's canonical
        // name.
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerSessionComponent(this);
    }

    public Builder setModule(SessionModule sessionModule) {
      // Null is rejected at once with NullPointerException, not at build time.
      this.module = Preconditions.checkNotNull(sessionModule);
      return this;
    }

    /**
     * The last call wins; like setModule, it returns the Builder for chaining.
     */
    public Builder setComponent(AppComponent appComponent) {
      this.component = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  /**
   * Adapter for application(); the four classes below repeat its shape, each calling a different
   * getter.
   */
  private static class ApplicationProvider implements Provider<Application> {
    private final AppComponent component;

    ApplicationProvider(AppComponent component) {
      // No null check here: Builder.setComponent has already rejected null.
      this.component = component;
    }

    @Override
    public Application get() {
      // A null from the parent component throws NullPointerException instead of being injected.
      return Preconditions.checkNotNull(
          component.application(), "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class RepositoryProvider implements Provider<TransactionRepository> {
    private final AppComponent component;

    RepositoryProvider(AppComponent component) {
      this.component = component;
    }

    @Override
    public TransactionRepository get() {
      return Preconditions.checkNotNull(
          component.transactionRepository(), "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class PreferencesProvider implements Provider<AppPreferences> {
    private final AppComponent component;

    PreferencesProvider(AppComponent component) {
      this.component = component;
    }

    @Override
    public AppPreferences get() {
      return Preconditions.checkNotNull(
          component.cardsPreferences(), "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class RetrofitProvider implements Provider<CardsRetrofit> {
    private final AppComponent component;

    RetrofitProvider(AppComponent component) {
      this.component = component;
    }

    @Override
    public CardsRetrofit get() {
      return Preconditions.checkNotNull(
          component.cardsRetrofit(), "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class ExecutorProvider implements Provider<Executor> {
    private final AppComponent component;

    ExecutorProvider(AppComponent component) {
      this.component = component;
    }

    @Override
    public Executor get() {
      return Preconditions.checkNotNull(
          component.executor(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
