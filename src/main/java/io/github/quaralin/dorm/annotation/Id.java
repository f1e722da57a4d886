/*
 * Marks the numeric identity field; EntityInspector requires its type to be exactly Long and
 * accepts only one per class.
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
public @interface Id {
}
