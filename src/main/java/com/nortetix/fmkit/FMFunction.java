package com.nortetix.fmkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plug-in method as a FileMaker function of the same name. The prototype names its
 * parameters, separated by ';'; parameters from '{' on are optional, and "..." allows any number.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FMFunction {
    String prototype() default "";

    boolean showInScriptSteps() default true;
}
