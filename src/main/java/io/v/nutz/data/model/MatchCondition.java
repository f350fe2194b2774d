/*
 * One condition row: a user property named by field is compared with value by the operator,
 * structureId places it under a MatchConditionStructure, and the id is a UUID set before insert.
 */
package io.v.nutz.data.model;

import io.v.nutz.data.constant.ConditionalOperational;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/**
 * 条件表
 */
@Data
@Table("match_condition")
public class MatchCondition {
    @Name
    @Comment("ID")
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @Comment("条件组合ID")
    private String structureId;

    @Column
    @Comment("用户字段")
    private String field;

    @Column
    @Comment("运算符")
    private ConditionalOperational operational;

    @Column
    @Comment("值")
    private String value;
}
