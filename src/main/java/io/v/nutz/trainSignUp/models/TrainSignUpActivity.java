/*
 * Sign-up activity with its window, status and restrictions, linked to one condition structure,
 * its courses and its per-type limits through the key named in each annotation.
 */
package io.v.nutz.trainSignUp.models;

import io.v.nutz.data.model.MatchConditionStructure;

import java.util.Date;
import java.util.List;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/**
 * 培训报名活动表
 */
@Data
@Table("train_sign_up_activity")
public class TrainSignUpActivity {
    @Name
    @Comment("ID")
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @Comment("活动名称")
    private String activityName;

    @Column
    @Comment("年度")
    private Integer year;

    @Column
    @Comment("报名开始时间")
    private Date activitySignUpStartTime;

    @Column
    @Comment("报名结束时间")
    private Date activitySignUpEndTime;

    @Column
    @Comment("活动开始时间")
    private Date activityStartTime;

    @Column
    @Comment("活动结束时间")
    private Date activityEndTime;

    @Column
    @Comment("是否禁用")
    private Boolean isDisabled;

    /**
     * Unset, no cap applies; in the tests, 2 applies the per-type limits and 3 caps a user's
     * sign-ups in the activity at limitNum.
     */
    @Column
    @Comment("报名限制(1不限制 2按类型 3按活动)")
    private Integer restrictLimit;

    @Column
    @Comment("活动报名上限")
    private Integer limitNum;

    /**
     * add fills this in when conditionStructure is given.
     */
    @Column
    @Comment("条件组合ID")
    private String conditionStructureId;

    @One(field = "conditionStructureId")
    private MatchConditionStructure conditionStructure;

    @Many(field = "activityId")
    private List<TrainSignUpCourse> courseList;

    @Many(field = "activityId")
    private List<TrainSignUpTypeLimit> typeLimits;
}
