/*
 * Assigns a SessionManager to the sessionController field of an existing SessionViewModel. The
 * create factory only wraps the provider, and each injectMembers call asks the provider again, so
 * the binding's scope decides whether view models share one manager.
 */
package ru.raltenor.cardscore.viewmodel;

import dagger.MembersInjector;
import javax.inject.Provider;
import ru.raltenor.cardscore.service.SessionManager;

public final class SessionViewModel_MembersInjector implements MembersInjector<SessionViewModel> {

    private final Provider<SessionManager> sessionService;

    public SessionViewModel_MembersInjector(
            Provider<SessionManager> sessionService) {
        // Java asserts run only with assertions enabled, so a null provider can still be stored
        // here.
        assert sessionService != null;
        this.sessionService = sessionService;
    }

    public static MembersInjector<SessionViewModel> create(
            Provider<SessionManager> sessionService) {
        return new SessionViewModel_MembersInjector(
                sessionService);
    }

    @Override
    public void injectMembers(SessionViewModel instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.sessionController = sessionService.get();
    }

}
