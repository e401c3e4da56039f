/*
 * Abstract PresenterFragment subtype that adds no members and only carries the presenter type
 * bound.
 */
package ru.raltenor.maps.fragment;

import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.base.mvp.PresenterFragment;

public abstract class BaseMapFragment<P extends Presenter> extends PresenterFragment<P> {

}
