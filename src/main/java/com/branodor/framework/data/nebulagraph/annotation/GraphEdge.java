/*
 * Runtime annotation for a type that names an edge type by its required label. It also carries an
 * optional TTL duration, a TTL column and an alias, which default to 0 and empty strings.
 */
package com.branodor.framework.data.nebulagraph.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GraphEdge {
    /**
     * 边类型名称
     *
     * @return
     */
    String label();

    /**
     * Time to live的缩写，是nGQL支持的属性的时长。使用TTL功能后节点会在一段时间后过期。
     * <p>
     * 过期时间小于或等于0表示该边不会过期。
     *
     * @return
     */
    long ttlDuration() default 0L;

    /**
     * 开启TTL属性，ttlCol属性值为属性名
     *
     * @return
     */
    String ttlCol() default "";

    /**
     * 边类型别名
     *
     * @return
     */
    String alias() default "";
}
