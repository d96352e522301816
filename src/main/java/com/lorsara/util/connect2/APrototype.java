package com.lorsara.util.connect2;

import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation defines the prototype of a declared API method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface APrototype
{
    /** URL (optional): API's URL */
    String url() default "";
    
    /** Path (optional): API's URL path */
    String path() default "/";

    /** Key set Enum (optional): keyset Enum of a returned map */
    Class<? extends Enum<?>> keyset() default AttributeValidator.StubEnum.class;

    /** Map's value type (optional): element type of a returned map */
    Class<?> maptype() default Void.class;

    /** (optional) apply PATCH command instead of POST */
    boolean allowPatch() default false;
}
