package ru.raltenor.cardscore.service.api

import java.lang.reflect.Method

import retrofit2.http.POST

// Finds the last method whose POST path ends uri (an absolute URL) and returns its annotation of the given class.
fun <T : Annotation> Class<out Any>.findAnnotationForUri(uri: String, c: Class<T>): T? {
    var m: Method? = null
    for (method in methods) {
        for (ann in method.annotations) {
            // There is no break, so when several paths match, the match found last in methods
            // order wins.
            if (ann is POST && uri.endsWith(ann.value)) {
                m = method
            }
        }
    }
    // No matching method throws; null is returned only when the matched method lacks an annotation
    // of class c.
    if (m == null) {
        throw RuntimeException("Не найден вызываемый метод retrofit для $uri")
    }
    for (ann in m.annotations) {
        if (c.isInstance(ann)) {
            @Suppress("UNCHECKED_CAST")
            return ann as T
        }
    }
    return null
}
