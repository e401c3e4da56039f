/*
 * Fills two fields of an existing SettingsViewModel: preferences from an AppPreferences provider
 * and retrofit from a CardsRetrofit provider. Both providers are captured at construction and read
 * on every injectMembers call, so injecting the same view model twice overwrites both fields.
 */
package ru.raltenor.cardscore.viewmodel;

import dagger.MembersInjector;
import javax.inject.Provider;
import ru.raltenor.cardscore.service.AppPreferences;
import ru.raltenor.cardscore.service.api.CardsRetrofit;

public final class SettingsViewModel_MembersInjector implements MembersInjector<SettingsViewModel> {

    private final Provider<AppPreferences> settingsService;
    private final Provider<CardsRetrofit> cardsRetrofit;

    public SettingsViewModel_MembersInjector(Provider<AppPreferences> settingsService,
            Provider<CardsRetrofit> cardsRetrofit) {
        assert settingsService != null;
        this.settingsService = settingsService;
        assert cardsRetrofit != null;
        this.cardsRetrofit = cardsRetrofit;
    }

    public static MembersInjector<SettingsViewModel> create(Provider<AppPreferences> settingsService,
            Provider<CardsRetrofit> cardsRetrofit) {
        return new SettingsViewModel_MembersInjector(settingsService, cardsRetrofit);
    }

    @Override
    public void injectMembers(SettingsViewModel instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Assignments run in this order, so if the first get throws, retrofit stays unset.
        instance.preferences = settingsService.get();
        instance.retrofit = cardsRetrofit.get();
    }

}
