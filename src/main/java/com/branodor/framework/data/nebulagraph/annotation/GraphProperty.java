package com.branodor.framework.data.nebulagraph.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field to a graph property. Blank name and type fall back to the field name and "string".
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GraphProperty {

    /**
     * 图谱中的属性名称; 如为空, 则使用field的名称
     *
     * @return 图谱中的属性名称
     */
    String name() default "";

    /**
     * 图谱中的属性类型; 默认为string
     *
     * @return 图谱中的属性类型
     */
    String type() default "string";

    /**
     * 是否不为空
     *
     * @return
     */
    boolean notNull() default false;

    /**
     * 默认值
     *
     * @return
     */
    String defaultValue() default "undefined";


    /**
     * 属性备注
     *
     * @return
     */
    String comment() default "";

}
