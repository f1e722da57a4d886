/*
 * Marks an instance method that DORM.save calls with no arguments on the object just before
 * converting and writing it.
 */
package io.github.quaralin.dorm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Inherited
public @interface OnSave {
}
