/*
 * Runtime class annotation giving a request's URL and HTTP method, POST unless set.
 */
package ru.raltenor.base.services.request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Endpoint {
    String path();

    BaseRequest.HttpMethod method() default BaseRequest.HttpMethod.POST;
}
