package com.lorsara.util.connect2.gson.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the flags can be read from fields by reflection; both are off unless set.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AAttrib {
    //read only
    boolean getOnly() default false;
    
    //can not be null or empty
    boolean nonNull() default false;
}
