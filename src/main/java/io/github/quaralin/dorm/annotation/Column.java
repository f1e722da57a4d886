/*
 * Runtime-retained annotation for fields that carries one optional string value, which defaults to
 * the empty string.
 */
package io.github.quaralin.dorm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@Inherited
public @interface Column {
    String value() default "";
}
