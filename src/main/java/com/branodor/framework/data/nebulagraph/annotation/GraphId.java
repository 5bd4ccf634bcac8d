/*
 * Field-level marker without attributes, retained at runtime so reflection can locate the
 * annotated field.
 */
package com.branodor.framework.data.nebulagraph.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GraphId {

}
