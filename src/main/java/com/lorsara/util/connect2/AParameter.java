package com.lorsara.util.connect2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation defines an API method's parameter by its name (key) and its location
 * in the request.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface AParameter
{
    /** Parameter name (key) (optional): request parameter's name */
    String name() default "";
    
    /** Parameter location in the request */
    String location();
}
