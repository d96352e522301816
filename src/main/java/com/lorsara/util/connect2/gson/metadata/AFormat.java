package com.lorsara.util.connect2.gson.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation members cannot be null, so validator defaults to the StubValidator placeholder.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AFormat {
    //validate string length 
    //-1 means ignore
    int minLength() default -1;
    /**
     * Like minLength, -1 leaves this bound unchecked. For example, minLength=1 with maxLength=-1
     * only requires a non-empty string.
     */
    int maxLength() default -1;

    //validate string pattern
    //see java.util.regex.Pattern#matches
    //empty pattern will be ignore
    String pattern() default "";

    //customize validator
    Class<? extends AttributeValidator.SomeValidator> validator() default AttributeValidator.StubValidator.class;
}
