package com.lorsara.util.connect2.gson.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * All three members default to NaN. NaN never equals anything, so an unset value has to be checked
 * with Double.isNaN, not with ==.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ARange {
    //range min (default NaN)
    double min() default Double.NaN;

    //range max (default NaN)
    double max() default Double.NaN;

    //value offset (x - offset) on each field values
    //example: int one to two => @ARange( min=1, max=2, off=1 )
    double off() default Double.NaN;
}
