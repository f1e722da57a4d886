/*
 * Marks a class as a persisted entity; EntityInspector uses a non-empty value as the Datastore
 * kind, else the simple class name.
 */
package io.github.quaralin.dorm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Inherited
public @interface Entity {
    String value() default "";
}
