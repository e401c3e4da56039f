/*
 * Dagger members injector built around a SessionManager provider. It writes the receiver's
 * sessionController field directly, so that field must be visible from this package, and it holds
 * nothing until injection runs. A null receiver throws NullPointerException.
 */
package ru.raltenor.cardscore.service;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the sessionController field of a SessionBroadcastReceiver from the provider given at
 * construction.
 */
public final class SessionBroadcastReceiver_MembersInjector implements MembersInjector<SessionBroadcastReceiver> {
  private final Provider<SessionManager> sessionProvider;

  public SessionBroadcastReceiver_MembersInjector(
      Provider<SessionManager> sessionProvider) {
    // Checked only with assertions on; otherwise a null provider fails at the first injection.
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
  }

  public static MembersInjector<SessionBroadcastReceiver> create(
      Provider<SessionManager> sessionProvider) {
    return new SessionBroadcastReceiver_MembersInjector(sessionProvider);
  }

  @Override
  public void injectMembers(SessionBroadcastReceiver instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A new get() runs on every injection, so the SessionManager binding's scope decides whether
    // receivers share one instance.
    instance.sessionController = sessionProvider.get();
  }
}
