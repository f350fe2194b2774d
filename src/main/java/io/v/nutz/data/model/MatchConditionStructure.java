/*
 * A set of conditions combined by one method; the link loads every MatchCondition whose
 * structureId equals this id, and activities and courses point here through conditionStructureId.
 */
package io.v.nutz.data.model;

import io.v.nutz.data.constant.MatchMethod;

import java.util.List;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/**
 * 条件组合表
 */
@Data
@Table("match_condition_structure")
public class MatchConditionStructure {
    @Name
    @Comment("ID")
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @Comment("组合方式")
    private MatchMethod method;

    @Many(field = "structureId")
    private List<MatchCondition> conditions;
}
