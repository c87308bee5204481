// Stand-in for the engine SPI library, which cannot be had: marks exception types whose stack trace is not logged.
package com.torrotro.deployit.engine.spi.exception;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SuppressStackTrace {
    boolean suppressStackTrace() default true;
}
