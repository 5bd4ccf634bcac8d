package com.branodor.framework.data.nebulagraph.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 索引注解，用于标注实体中的字段是否是索引
 */

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Indexed {

    /**
     * 索引的字段名
     *
     * @return 索引的字段名
     */
    String name() default "";

    /**
     * 前缀索引时仅考虑每个属性的前多个字节, 取值为1到255之间的正整数
     *
     * @return
     */
    int indexLength() default 32;
}
