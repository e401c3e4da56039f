/*
 * Copies an object's public, non-static, non-final fields into an Android Bundle and back by
 * reflection, so subclasses can be saved and restored without hand-written keys. toBundle and
 * fromBundle walk the same getFields() list and build the same key: the declaring class's
 * canonical name, a dot, then the field name. Primitives, their boxed forms, strings and
 * Parcelables go into the bundle directly. Any other object is written as Gson JSON, with its
 * runtime class name under the key plus ".type". Any failure, including an unsupported type,
 * surfaces as a RuntimeException wrapping the cause.
 */
package ru.raltenor.core.bundle

import android.os.Bundle
import android.os.Parcelable
import com.google.gson.Gson
import java.lang.reflect.Field
import java.lang.reflect.Modifier

open class BundleSerializable {
    /**
     * One Gson instance is shared by toBundle, fromBundle and toString; being private, it is not
     * seen by getFields().
     */
    private val gson: Gson = Gson()

    fun toBundle(): Bundle {
        val result = Bundle()
        // getFields() returns only public fields, inherited ones included, so a property takes
        // part only if its backing field is public.
        val fields = javaClass.getFields()
        try {
            for (field in fields) {
                if (!isPlainField(field)) continue
                val type = field.type
                // For example, field count declared in class a.B gives key "a.B.count", so
                // same-named fields in a parent and a subclass do not collide.
                val key = field.declaringClass.canonicalName + "." + field.name
                // A null value writes no entry, so fromBundle later leaves that field as it is.
                val value = field.get(this) ?: continue
                // Each check accepts both the boxed class and the primitive type, because an Int?
                // field has type Integer while an Int field has type int.
                if (Int::class.java.isAssignableFrom(type) || Int::class.javaPrimitiveType!!.isAssignableFrom(type)) {
                    result.putInt(key, value as Int)
                } else if (Long::class.java.isAssignableFrom(type) || Long::class.javaPrimitiveType!!.isAssignableFrom(type)) {
                    result.putLong(key, value as Long)
                } else if (Double::class.java.isAssignableFrom(type) || Double::class.javaPrimitiveType!!.isAssignableFrom(type)) {
                    result.putDouble(key, value as Double)
                } else if (Float::class.java.isAssignableFrom(type) || Float::class.javaPrimitiveType!!.isAssignableFrom(type)) {
                    result.putFloat(key, value as Float)
                } else if (Boolean::class.java.isAssignableFrom(type) || Boolean::class.javaPrimitiveType!!.isAssignableFrom(type)) {
                    result.putBoolean(key, value as Boolean)
                } else if (stringClass.isAssignableFrom(type)) {
                    result.putString(key, value as String)
                } else if (parcelableClass.isAssignableFrom(type)) {
                    result.putParcelable(key, value as Parcelable)
                } else if (objectClass.isAssignableFrom(type)) {
                    // Other objects are stored as JSON together with their runtime class name
                    result.putString(key, gson.toJson(value))
                    // Storing the runtime class lets fromBundle rebuild a subclass held in a field
                    // declared as its parent type.
                    result.putString(typeKey(key), value.javaClass.name)
                } else {
                    throw RuntimeException("Unsupported type to serialization: " + type.canonicalName)
                }
            }
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

        return result
    }

    /**
     * For example, "a.B.item" becomes "a.B.item.type".
     */
    private fun typeKey(key: String): String {
        return key + ".type"
    }

    /**
     * Fills this object's fields in place; a field whose key is absent from the bundle keeps its
     * current value.
     */
    fun fromBundle(bundle: Bundle) {
        val fields = javaClass.getFields()
        try {
            for (field in fields) {
                if (!isPlainField(field)) continue
                val type = field.type
                val value = bundle.get(field.declaringClass.canonicalName + "." + field.name) ?: continue
                if (Int::class.java.isAssignableFrom(type)
                        || Int::class.javaPrimitiveType!!.isAssignableFrom(type)
                        || Long::class.java.isAssignableFrom(type)
                        || Long::class.javaPrimitiveType!!.isAssignableFrom(type)
                        || Double::class.java.isAssignableFrom(type)
                        || Double::class.javaPrimitiveType!!.isAssignableFrom(type)
                        || Float::class.java.isAssignableFrom(type)
                        || Float::class.javaPrimitiveType!!.isAssignableFrom(type)
                        || Boolean::class.java.isAssignableFrom(type)
                        || Boolean::class.javaPrimitiveType!!.isAssignableFrom(type)
                        || stringClass.isAssignableFrom(type)
                        || parcelableClass.isAssignableFrom(type))
                    // The bundle already holds the right boxed value, and field.set unboxes it for
                    // a primitive field.
                    field.set(this, value)
                else if (objectClass.isAssignableFrom(type)) {
                    var fieldValue: Any
                    // An interface field has no stored class to use, so it is parsed with the
                    // field's declared generic type.
                    if (type.isInterface) {
                        fieldValue = gson.fromJson<Any>(value as String, field.genericType)
                    } else {
                        try {
                            val innerClassName = bundle.get(typeKey(field.declaringClass.canonicalName + "." + field.name)) as String
                            // A value of the declared class is read with the field's generic type,
                            // so a typed collection gets its element type.
                            val valueClass = Class.forName(innerClassName)
                            // If field type ArrayList<Item> matches the stored class, the generic
                            // type is used so elements become Item; a stored subclass is parsed as
                            // its raw class instead.
                            fieldValue = gson.fromJson<Any>(value as String, if (valueClass == type) field.genericType else valueClass)
                        } catch (e: ClassNotFoundException) {
                            // If the stored class cannot be loaded, the declared field type is
                            // used.
                            fieldValue = gson.fromJson(value as String, type)
                        }

                    }
                    field.set(this, fieldValue)
                } else throw RuntimeException("Unsupported type to serialization: " + type.canonicalName)
            }
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    override fun toString(): String {
        // Serializes the whole object as JSON through the shared Gson instance.
        return gson.toJson(this)
    }

    companion object {

        private val stringClass = String::class.java
        private val parcelableClass = Parcelable::class.java
        private val objectClass = Any::class.java

        // Static and final fields are skipped
        private fun isPlainField(field: Field): Boolean {
            // A Kotlin val compiles to a final field, so only writable instance fields are copied.
            return field.modifiers and (Modifier.STATIC or Modifier.FINAL) == 0
        }
    }
}
