package com.lorsara.util.connect2.gson.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Repeatable, so one field can carry several claims, each for a different listensTo name. The
 * bounds default to NaN, which compares unequal to every number, so an unset bound can only be
 * detected with Double.isNaN.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(AClaims.class)
public @interface AClaim {
    //strings the claim must equal
    String[] matches () default {};

    //range max (default NaN)
    double rangeMax () default Double.NaN;

    //range min (default NaN)
    double rangeMin () default Double.NaN;

    //claim name
    String listensTo ();

    //reaction string
    String reaction () default "";

    //if excludes is true, field will be ignored if match claim
    boolean excludes () default false;
}
