package com.lorsara.util.connect2.gson.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation members cannot be null, so enumSet defaults to the StubEnum placeholder and numbers
 * and tags default to empty arrays.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AEnum {
    //enum class, clazz must be enum class
    //enum class also can filter by numbers
    Class<? extends Enum<?>> enumSet() default AttributeValidator.StubEnum.class;

    //assign numbers if enum class difined
    //or checking value set
    int[] numbers() default {};//default means no check

    //assign text names if enum class difined
    //or checking value set
    String[] tags() default {};
}
