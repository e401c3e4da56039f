/*
 * Collects, lazily and once, every field of the target's class and all its superclasses that
 * carries the given annotation, using declared fields so private ones count. The list is cached
 * until clear, after which the next getAnnotatedFields rescans.
 */
package ru.raltenor.base.inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for view binder: collects the target's fields marked with the given annotation,
 * including the fields of its superclasses
 */
public class AnnotatedFields {

    private final Class<? extends Annotation> annotation;
    private final Object target;
    private List<Field> annotatedFields = null;

    public AnnotatedFields(Object target, Class<? extends Annotation> annotation) {
        this.target = target;
        this.annotation = annotation;
    }

    /**
     * Recurses up to Object, so subclass fields come before superclass fields in the result.
     */
    private void scanHierarchy(Class clazz) {
        collectAnnotatedFields(clazz);
        if (clazz.getSuperclass() != null) {
            scanHierarchy(clazz.getSuperclass());
        }
    }

    private void collectAnnotatedFields(Class clazz) {
        if (clazz != null) {
            final Field[] declaredFields = clazz.getDeclaredFields();
            if (declaredFields != null && declaredFields.length > 0) {
                for (Field field : declaredFields) {
                    if (field.isAnnotationPresent(annotation)) {
                        annotatedFields.add(field);
                    }
                }
            }
        }
    }

    public List<Field> getAnnotatedFields() {
        // The list is created before scanning because collectAnnotatedFields appends to it.
        if (annotatedFields == null) {
            annotatedFields = new ArrayList<>();
            scanHierarchy(target.getClass());
        }
        return annotatedFields;
    }

    public boolean hasNoAnnotatedFields() {
        return getAnnotatedFields().isEmpty();
    }

    public Object getTarget() {
        return target;
    }

    /**
     * Setting the cache to null makes the next getAnnotatedFields rescan the hierarchy.
     */
    public void clear() {
        annotatedFields.clear();
        annotatedFields = null;
    }
}
