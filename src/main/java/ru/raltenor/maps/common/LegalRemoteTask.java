/*
 * Presenter whose work intent targets LegalRemoteService and is built from the host's context.
 */
package ru.raltenor.maps.common;

import android.content.Intent;

import ru.raltenor.base.mvp.BasePresenter;
import ru.raltenor.base.mvp.ViewHost;
import ru.raltenor.maps.services.LegalRemoteService;

public class LegalRemoteTask extends BasePresenter {
    public LegalRemoteTask(ViewHost view) {
        super(view);
    }

    @Override
    protected Intent createIntent() {
        // getHost must return a host with a usable context at the moment the intent is built.
        return new Intent(getHost().getContext(), LegalRemoteService.class);
    }

    @Override
    public void disposePreviousView() {
        // do nothing
    }
}
