/*
 * Field marker with no attributes, retained at runtime so reflective code can see it on a field.
 */
package com.branodor.framework.data.nebulagraph.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TransientGraphProperty {
}
