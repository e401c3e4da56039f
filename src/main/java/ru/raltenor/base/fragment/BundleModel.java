/*
 * Converts the public, non-static, non-final fields of a model subclass to and from an Android
 * Bundle by reflection. toBundle stores primitives, Strings and Parcelables directly, and any
 * other object as Gson JSON plus its runtime class name; fromBundle reads the same keys back, and
 * create builds a fresh instance and fills it through fromBundle. Both directions build each key
 * from the declaring class and field name, so values are matched by name, not by position.
 */
package ru.raltenor.base.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import ru.raltenor.util.GsonUtils;

/**
 * Base class for bundle wrapper
 */
public class BundleModel {

  private static final Class<String> stringClass = String.class;
  private static final Class<Parcelable> parcelableClass = Parcelable.class;
  private static final Class<Object> objectClass = Object.class;

  /**
   * Returns the model transformed to Bundle. Serializable fields only.
   */
  public Bundle toBundle() {
    Bundle extras = new Bundle();
    // getFields returns only public fields, inherited ones included, so private or protected
    // fields are never stored.
    Field[] fields = getClass().getFields();
    try {
      Gson gson = null;
      for (Field field : fields) {
        if (isSerializable(field)) {
          Class fieldClass = field.getType();
          // Example: a field count declared in com.example.Model gets key com.example.Model.count,
          // whichever subclass is being serialized.
          String key = field.getDeclaringClass().getCanonicalName() + "." + field.getName();
          Object value = field.get(this);
          // A null value writes no entry, so fromBundle later leaves that field at its current
          // value instead of setting null.
          if (value != null) {
            // These checks match only primitive field types; a boxed Integer field is not
            // assignable to int.class and goes through the JSON branch. Every reference type is
            // assignable to Object, so the exception below is reached only by primitives not
            // listed here, such as char or short.
            if (int.class.isAssignableFrom(fieldClass) || int.class.isAssignableFrom(fieldClass))
              extras.putInt(key, (Integer) value);
            else if (long.class.isAssignableFrom(fieldClass) || long.class.isAssignableFrom(fieldClass))
              extras.putLong(key, (Long) value);
            else if (double.class.isAssignableFrom(fieldClass) || double.class.isAssignableFrom(fieldClass))
              extras.putDouble(key, (Double) value);
            else if (float.class.isAssignableFrom(fieldClass) || float.class.isAssignableFrom(fieldClass))
              extras.putFloat(key, (Float) value);
            else if (boolean.class.isAssignableFrom(fieldClass) || boolean.class.isAssignableFrom(fieldClass))
              extras.putBoolean(key, (Boolean) value);
            else if (stringClass.isAssignableFrom(fieldClass))
              extras.putString(key, (String) value);
            else if (parcelableClass.isAssignableFrom(fieldClass))
              extras.putParcelable(key, (Parcelable) value);
            else if (objectClass.isAssignableFrom(fieldClass)) {
              if (gson == null)
                gson = GsonUtils.getGson();
              String json = gson.toJson(value);
              extras.putString(key, json);
              // The runtime class name goes under key plus .type, e.g.
              // com.example.Model.item.type, so fromBundle can rebuild a subclass of the declared
              // type.
              String type = value.getClass().getName();
              extras.putString(typeKeyOf(key), type);
            } else
              throw new RuntimeException("Unsupported type to serialization: " + fieldClass.getCanonicalName());
          }
        }
      }
    } catch (Exception e) {
      // Reflection failures and the unsupported-type exception both leave as a RuntimeException
      // wrapping the cause.
      throw new RuntimeException(e);
    }
    return extras;
  }

  private static boolean isSerializable(Field field) {
    return (field.getModifiers() & Modifier.STATIC) == 0 &&
        (field.getModifiers() & Modifier.FINAL) == 0;
  }

  private String typeKeyOf(String key) {
    return key + ".type";
  }

  /**
   * Fills the model fields from Bundle.
   */
  public void fromBundle(Bundle extras) {
    Field[] fields = getClass().getFields();
    try {
      Gson gson = null;
      for (Field field : fields) {
        if (isSerializable(field)) {
          Class fieldClass = field.getType();
          String key = field.getDeclaringClass().getCanonicalName() + "." + field.getName();
          // A key missing from the Bundle yields null, and the field keeps its current value.
          Object value = extras.get(key);
          if (value != null) {
            // Bundle.get returns the boxed value, which Field.set unboxes for primitive fields.
            if (int.class.isAssignableFrom(fieldClass)
                || int.class.isAssignableFrom(fieldClass)
                || long.class.isAssignableFrom(fieldClass)
                || long.class.isAssignableFrom(fieldClass)
                || double.class.isAssignableFrom(fieldClass)
                || double.class.isAssignableFrom(fieldClass)
                || float.class.isAssignableFrom(fieldClass)
                || boolean.class.isAssignableFrom(fieldClass)
                || boolean.class.isAssignableFrom(fieldClass)
                || stringClass.isAssignableFrom(fieldClass)
                || parcelableClass.isAssignableFrom(fieldClass))
              field.set(this, value);
            else if (objectClass.isAssignableFrom(fieldClass)) {
              if (gson == null)
                gson = GsonUtils.getGson();
              Object object;
              // For interface types the stored class name is not read; the field's generic type
              // drives Gson.
              if (fieldClass.isInterface()) {
                object = gson.fromJson((String) value, field.getGenericType());
              } else {
                try {
                  String typeKey = typeKeyOf(key);
                  String typeValue = (String) extras.get(typeKey);
                  // When the stored class equals the declared one, the generic type is used so
                  // type parameters survive; otherwise the raw runtime class is used, so a Shape
                  // field that held a Circle comes back as a Circle.
                  Class realClass = Class.forName(typeValue);
                  object = gson.fromJson((String) value, realClass == fieldClass ? field.getGenericType() : realClass);
                } catch (ClassNotFoundException e) {
                  // If the recorded class cannot be loaded, parsing falls back to the field's
                  // declared generic type.
                  object = gson.fromJson((String) value, field.getGenericType());
                }
              }
              field.set(this, object);
            } else
              throw new RuntimeException("Unsupported type to serialization: " + fieldClass.getCanonicalName());
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Create the model object from bundle
   */
  public static <T extends BundleModel> T create(Bundle extras, Class<? extends T> clz) {
    try {
      // newInstance needs an accessible no-argument constructor on clz.
      BundleModel model = clz.newInstance();
      model.fromBundle(extras);
      return (T) model;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    return GsonUtils.getGson().toJson(this);
  }
}
