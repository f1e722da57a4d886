/*
 * Runtime-retained marker for fields that carries no attributes, so only its presence on a field
 * can be detected.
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
public @interface Index {
}
