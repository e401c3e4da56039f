/*
 * Fills fields marked with BindView by looking up their ids in a View or Activity, and saves and
 * restores selected view state in a Bundle. The field list comes from AnnotatedFields and is
 * scanned once, so binding, saving, restoring and clearing all work on the same cached fields.
 * Views have to be bound before restoreState so the fields hold views to restore into; release
 * nulls the fields and drops the cache, so a later call rescans. getLayoutAnnotation reads the
 * LayoutRes annotation that picks the layout.
 */
package ru.raltenor.base.inject;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import ru.raltenor.util.Logger;

public class ViewBinder extends AnnotatedFields {

    private static final String TAG = ViewBinder.class.getCanonicalName();

    public ViewBinder(Object target) {
        super(target, BindView.class);
    }

    /**
     * Fields are nulled before the cache is dropped, because clearViews iterates the cached field
     * list.
     */
    public void release() {
        clearViews();
        reset();
    }

    public void reset() {
        clear();
    }

    public void bindViews(Object source) {
        if (!hasNoAnnotatedFields()) {
            for (Field field : getAnnotatedFields()) {
                // setAccessible lets private and protected annotated fields be written by
                // reflection.
                field.setAccessible(true);
                bindField(field, getTarget(), source);
            }
        }
    }

    public static LayoutRes findLayoutAnnotation(Class clazz) {
        if (clazz != null && clazz.isAnnotationPresent(LayoutRes.class)) {
            return (LayoutRes) clazz.getAnnotation(LayoutRes.class);
        } else {
            return null;
        }
    }

    /**
     * The target class is checked first; if it has no annotation or a non-positive layoutId, only
     * the direct superclass is checked and its annotation, or null, is returned as is. A subclass
     * without LayoutRes of an annotated fragment thus gets the parent's layout.
     */
    public LayoutRes getLayoutAnnotation() {
        Class clazz = getTarget().getClass();
        LayoutRes layout = findLayoutAnnotation(clazz);
        if (layout == null || layout.layoutId() <= 0) {
            return findLayoutAnnotation(clazz.getSuperclass());
        }
        return layout;
    }

    /**
     * Only fields whose BindView sets saveState are written; a null Bundle or no annotated fields
     * does nothing.
     */
    public void saveState(Bundle outState) {
        if (outState == null || hasNoAnnotatedFields()) {
            return;
        }

        for (Field field : getAnnotatedFields()) {
            if (field.isAnnotationPresent(BindView.class)) {
                field.setAccessible(true);
                BindView annotation = field.getAnnotation(BindView.class);
                if (annotation.saveState()) {
                    saveFieldState(field, outState);
                }
            }
        }
    }

    public void restoreState(Bundle inState) {
        if (inState == null || hasNoAnnotatedFields()) {
            return;
        }

        for (Field field : getAnnotatedFields()) {
            if (field.isAnnotationPresent(BindView.class)) {
                field.setAccessible(true);
                BindView annotation = field.getAnnotation(BindView.class);
                if (annotation.saveState()) {
                    restoreFieldState(field, inState);
                }
            }
        }
    }

    /**
     * Every annotated field is set to null regardless of saveState, dropping the references to
     * views.
     */
    public void clearViews() {
        if (hasNoAnnotatedFields()) {
            return;
        }

        for (Field field : getAnnotatedFields()) {
            if (field.isAnnotationPresent(BindView.class)) {
                field.setAccessible(true);
                try {
                    field.set(getTarget(), null);
                } catch (IllegalAccessException e) {
                    Logger.reportException(e);
                }
            }
        }
    }

    private static void bindField(Field field, Object target, Object source) {
        if (field.isAnnotationPresent(BindView.class)) {
            field.setAccessible(true);
            BindView annotation = field.getAnnotation(BindView.class);
            int id = annotation.id();
            try {
                assignView(field, target, findView(source, id));
            } catch (IllegalAccessException e) {
                Logger.reportException(e);
            }
        }
    }

    /**
     * Returns null for a source that is neither a View nor an Activity, and findViewById returns
     * null for unknown ids; either way assignView leaves the field untouched.
     */
    private static View findView(Object source, int id) {
        if (source instanceof View) {
            return ((View) source).findViewById(id);
        } else if (source instanceof Activity) {
            return ((Activity) source).findViewById(id);
        }
        return null;
    }

    private static void assignView(Field field, Object target, View view) throws IllegalAccessException {
        if (view != null) {
            field.set(target, view);
        }
    }

    /**
     * Keys are VIEW_BUNDLE_ plus the field name, so field titleView gives VIEW_BUNDLE_titleView;
     * text views store their text as a String, list views their instance-state Parcelable, other
     * view types nothing.
     */
    private void saveFieldState(Field field, Bundle outState) {
        try {
            // An unbound field reads as null, which fails every instanceof below, so nothing is
            // saved for it.
            View view = (View) field.get(getTarget());
            if (view instanceof TextView) {
                outState.putString("VIEW_BUNDLE_" + field.getName(), ((TextView) view).getText().toString());
            } else if (view instanceof EditText) {
                outState.putString("VIEW_BUNDLE_" + field.getName(), ((EditText) view).getText().toString());
            } else if (view instanceof ListView) {
                outState.putParcelable("VIEW_BUNDLE_" + field.getName(), ((ListView) view).onSaveInstanceState());
            }
        } catch (IllegalAccessException e) {
            Logger.reportException(e);
        }
    }

    private void restoreFieldState(Field field, Bundle inState) {
        try {
            View view = (View) field.get(getTarget());
            if (view instanceof TextView) {
                String key = "VIEW_BUNDLE_" + field.getName();
                // Only keys written by saveState are applied; an absent key leaves the view as it
                // is.
                if (inState.containsKey(key)) {
                    ((TextView) view).setText(inState.getString(key));
                }
            } else if (view instanceof EditText) {
                String key = "VIEW_BUNDLE_" + field.getName();
                if (inState.containsKey(key)) {
                    ((EditText) view).setText(inState.getString(key));
                }
            } else if (view instanceof ListView) {
                String key = "VIEW_BUNDLE_" + field.getName();
                if (inState.containsKey(key)) {
                    ((ListView) view).onRestoreInstanceState(inState.getParcelable(key));
                }
            }
        } catch (IllegalAccessException e) {
            Logger.reportException(e);
        }
    }
}
