/*
 * How a structure combines its conditions: AND needs every one to hold, OR needs any one.
 */
package io.v.nutz.data.constant;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 条件组合方式
 */
@Getter
@AllArgsConstructor
public enum MatchMethod {
    AND("满足全部条件"),
    OR("满足任一条件");

    private final String description;
}
