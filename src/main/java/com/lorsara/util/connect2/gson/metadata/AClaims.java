/*
 * Container that lets AClaim repeat on one field; the runtime sees the repeated claims through
 * value().
 */
package com.lorsara.util.connect2.gson.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AClaims {
    AClaim[] value();
}
