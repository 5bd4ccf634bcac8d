package com.branodor.framework.data.nebulagraph.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 组合索引为至少应用在两个Tag或Edge的组合属性上，由最左前缀匹配规则生效。
 * 例如，在一个链表上创建的 p1和p2的组合索引idx_p1_p2，只有在属性p1上的查询或者在p1和p2两个属性上的联合查询才会提升效率。例如：
 * <p>
 * MATCH (v:player) WHERE v.player.p1 = "Joe"
 * RETURN v.player.age;
 * lookup on player where player.p1 == "Joe" YIELD player.name, player.age
 * 以上方式只有在同时使用p1和p2时生效：
 * <p>
 * MATCH (v:player) WHERE v.player.p2 = "Joe"
 * RETURN v.player.name, v.player.team, v.player.age;
 * lookup on player where player.p2 == "Joe" yield player.name, player.team, player.age
 */
@Repeatable(ComposeIndexes.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ComposeIndex {

    /**
     * 联合索引名称
     *
     * @return
     */
    String name() default "";

    /**
     * 联合索引包含的字段
     *
     * @return
     */
    Indexed[] indexes();
}
