/*
 * Operators a match condition can apply; equality is the only one defined.
 */
package io.v.nutz.data.constant;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 条件运算符
 */
@Getter
@AllArgsConstructor
public enum ConditionalOperational {
    EQ("等于");

    private final String description;
}
