/*
 * A runtime annotation that lists alternative string names for a record component or parameter.
 */
package com.nortetix.fmkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.RECORD_COMPONENT, ElementType.PARAMETER})
public @interface OptionalParamAlias {
    String[] value();
}
