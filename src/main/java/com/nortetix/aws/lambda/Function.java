package com.nortetix.aws.lambda;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Goes on a public method or on a class. The deployer reads it through reflection, hence RUNTIME
 * retention.
 */
@Target(value = {ElementType.METHOD, ElementType.TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Function {
    /**
     * @return Name the function.  Defaults to the method name, or to the simple class name for an annotated class.
     */
    String name() default "";

    /**
     * @return RoleArn to assume
     */
    String role();

    String description() default "";

    /**
     * @return 3 seconds by default
     */
    int timeoutSeconds() default 3;

    /**
     * 128mb by default
     */
    int memoryMegabytes() default 128;

    String vpcId() default "";

    // The defaults hold one empty string, not an empty array; the deployer skips blank entries.
    String[] subnetIds() default {""};

    String[] securityGroupIds() default {""};
}
