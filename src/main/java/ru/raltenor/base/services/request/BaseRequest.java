/*
 * Turns a request subclass into an OkHttp Request by reflection. The class-level Endpoint
 * annotation supplies the URL and method, ServiceBinding fields become headers, and Param fields
 * become form-encoded body entries. buildRequest first fills userAgent from a static cache, then
 * sets the URL, adds headers and attaches the body. Values pass through case conversion, and a
 * collection expands into one entry per non-null element. A null value is allowed only on fields
 * also marked OptionalParam.
 */
package ru.raltenor.base.services.request;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

import ru.raltenor.base.inject.AnnotatedFields;
import ru.raltenor.base.inject.ServiceBinding;
import ru.raltenor.util.ArrayUtils;
import ru.raltenor.util.Logger;

/**
 * Base class for sending and compose data to the server
 */
@SuppressWarnings({"unchecked", "WeakerAccess", "SameParameterValue"})
public abstract class BaseRequest implements Serializable {
    // Shared by every instance and subclass. The first non-empty computeUserAgent result is reused
    // for all later requests; an empty result is computed again next time.
    static String USER_AGENT = null;
    public final static String HEADER_CONTENT_ENCODING = "Content-Encoding";
    public final static String HEADER_CONTENT_ENCODING_GZIP = "gzip";
    private Context context;

    // buildRequest overwrites this before headers are collected, so a value set earlier is lost.
    @ServiceBinding(name = "User-Agent")
    public String userAgent;

    @ServiceBinding(name = "Content-Type")
    public String contentType = "application/x-www-form-urlencoded;charset=UTF-8";

    // An empty string still adds an Accept-Encoding header with an empty value, since only null
    // values are skipped or rejected.
    @ServiceBinding(name = "Accept-Encoding")
    public String acceptEncoding = "";

    public enum HttpMethod {
        POST,
        DELETE
    }

    public abstract String computeUserAgent(Context context);

    public String resolveUserAgent(Context context) {
        if (TextUtils.isEmpty(USER_AGENT)) {
            USER_AGENT = computeUserAgent(context);
        }
        return USER_AGENT;
    }

    // A missing non-optional value or an unknown method throws UnsupportedOperationException.
    // Reflection access failures are logged and rethrown as that same exception.
    public Request buildRequest(Context context) {
        userAgent = resolveUserAgent(context);
        this.context = context;
        Request.Builder builder;
        try {
            builder = createBuilder();
            applyHeaders(builder);
            applyBody(builder);
        } catch (IllegalAccessException e) {
            Logger.reportException(e);
            throw new UnsupportedOperationException(e);
        }
        return builder.build();
    }

    public String getPath() {
        return getEndpoint().path();
    }

    private void applyBody(Request.Builder builder) {
        RequestBody body = buildBody();
        HttpMethod method = getMethod();
        switch (method) {
            case POST:
                builder.post(body);
                break;
            case DELETE:
                builder.delete(body);
                break;
            default:
                throw new UnsupportedOperationException("method unsupported");
        }
        // build() is called here only to read the URL for logging; the logged params come from
        // writing the body a second time.
        Logger.debugPaced(method.name() + ".URL", builder.build().url().toString());
        Logger.debugPaced(method.name() + ".PARAMS", bodyToString(body));
    }

    // Writes the body into an in-memory buffer and decodes it with the platform default charset. A
    // write failure is logged and the bytes written so far are decoded. An empty body gives "".
    public String bodyToString(RequestBody body) {
        Buffer sink = new Buffer();
        try {
            body.writeTo(sink);
        } catch (IOException e) {
            Logger.reportException(e);
        }
        byte[] buffer = sink.readByteArray();
        if (ArrayUtils.isEmptyArray(buffer)) return "";
        return new String(buffer);
    }

    /**
     * Builds form-encoded request body
     */
    protected RequestBody buildBody() {
        // An IllegalAccessException leaves the returned body null.
        RequestBody body = null;
        try {
            FormBody.Builder build = new FormBody.Builder();
            List<FormField> list = collectParams(FieldResolver.paramResolver, Param.class);
            for (FormField field : list) {
                if (field.value != null)
                    build.add(field.name, field.value);
            }
            body = build.build();
        } catch (IllegalAccessException e) {
            Logger.reportException(e);
        }
        return body;
    }

    // Names come from ServiceBinding.name or the field name. addHeader keeps duplicates, so a
    // collection field yields one header line per element.
    private void applyHeaders(Request.Builder builder) throws IllegalAccessException {
        List<FormField> list = collectParams(FieldResolver.annotationResolver, ServiceBinding.class);
        for (FormField field : list) {
            builder.addHeader(field.getName(), field.getValue());
        }
    }

    private Request.Builder createBuilder() {
        HttpMethod method = getMethod();
        switch (method) {
            case POST:
            case DELETE:
                // The Endpoint path is used as the whole URL for both methods.
                return new Request.Builder().url(getPath());
            default:
                throw new UnsupportedOperationException("Unknown request method " + method);
        }
    }

    private HttpMethod getMethod() {
        return getEndpoint().method();
    }

    private Endpoint getEndpoint() {
        // Endpoint has no Inherited meta-annotation, so every concrete request class needs its
        // own, or getPath and getMethod hit a null annotation.
        return getClass().getAnnotation(Endpoint.class);
    }

    // Both resolvers fall back to the Java field name when the annotation name is empty, and apply
    // the annotation's case style to the value.
    protected interface FieldResolver {
        FieldResolver paramResolver = new FieldResolver() {
            @Override
            public String resolveName(Field field) {
                Param paramAnnotation = field.getAnnotation(Param.class);
                String tag = paramAnnotation.name();
                return TextUtils.isEmpty(tag) ? field.getName() : tag;
            }

            @Override
            public Object resolveValue(Field field, BaseRequest request) throws IllegalAccessException {
                Param paramAnnotation = field.getAnnotation(Param.class);
                return convertValue(field.get(request), paramAnnotation.caseStyle());
            }

        };

        FieldResolver annotationResolver = new FieldResolver() {
            @Override
            public String resolveName(Field field) {
                ServiceBinding paramAnnotation = field.getAnnotation(ServiceBinding.class);
                String tag = paramAnnotation.name();
                return TextUtils.isEmpty(tag) ? field.getName() : tag;
            }

            @Override
            public Object resolveValue(Field field, BaseRequest request) throws IllegalAccessException {
                ServiceBinding paramAnnotation = field.getAnnotation(ServiceBinding.class);
                return convertValue(field.get(request), paramAnnotation.caseStyle());
            }
        };

        String resolveName(Field field);

        Object resolveValue(Field field, BaseRequest request)
                throws IllegalAccessException;
    }

    // Example: a Param field named t holding ["a", null, "b"] gives entries t=a and t=b. A null
    // field without OptionalParam throws with a message naming the class and parameter.
    protected List<FormField> collectParams(FieldResolver resolver, Class<? extends Annotation> annotationClass) throws IllegalAccessException {
        AnnotatedFields annotatedFields = new AnnotatedFields(this, annotationClass);
        List<FormField> params = new ArrayList<>();
        for (Field field : annotatedFields.getAnnotatedFields()) {
            String name = resolver.resolveName(field);
            Object value = resolver.resolveValue(field, this);
            if (value == null) {
                if (field.getAnnotation(OptionalParam.class) != null) {
                    continue;
                }
                String message = getClass().getSimpleName() + "." + name + " parameter value can not be null";
                throw new UnsupportedOperationException(message);
            }
            if (!(value instanceof Collection)) {
                params.add(new FormField(name, String.valueOf(value)));
                continue;
            }
            Collection<?> collection = (Collection<?>) value;
            for (Object object : collection) {
                if (object == null)
                    continue;
                params.add(new FormField(name, String.valueOf(object)));
            }
        }
        return params;
    }

    // Non-collection values are turned into their String.valueOf text before casing. Collections
    // become a new list of converted non-null items.
    private static Object convertValue(Object value, CaseStyle caseStyle) {
        if (value == null)
            return value;
        if (!(value instanceof Collection)) {
            String encoded = String.valueOf(value);
            return applyCase(encoded, caseStyle);
        }
        Collection collection = (Collection) value;
        List list = new ArrayList();
        for (Object item : collection) {
            if (item == null) {
                continue;
            }
            list.add(applyCase(String.valueOf(item), caseStyle));
        }
        return list;
    }

    private static String applyCase(String value, CaseStyle caseStyle) {
        // DEFAULT, a null style and an empty string all leave the value unchanged. The case
        // conversions use the default locale.
        if (!TextUtils.isEmpty(value) && caseStyle != null) {
            String resolvedValue = value;
            switch (caseStyle) {
                case UPPER_CASE:
                    resolvedValue = resolvedValue.toUpperCase();
                    break;
                case LOWER_CASE:
                    resolvedValue = resolvedValue.toLowerCase();
                    break;
            }
            return resolvedValue;
        }
        return value;
    }

    // Name and value pair produced by collectParams. As an inner class, each instance holds a
    // reference to its request.
    protected class FormField {
        private String name;
        private String value;

        public FormField(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

}
