/*
 * A course of an activity with its capacity rules, sign-in options, per-union quotas and optional
 * condition structure. Sessions link back through courseId, while hasRegisterNum and isSign have
 * no @Column and are filled in by findOne.
 */
package io.v.nutz.trainSignUp.models;

import io.v.nutz.data.model.MatchConditionStructure;

import java.util.List;

import org.nutz.lang.util.NutMap;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/**
 * 培训报名课程表
 */
@Data
@Table("train_sign_up_course")
public class TrainSignUpCourse {
    @Name
    @Comment("ID")
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @Comment("活动ID")
    private String activityId;

    @Column
    @Comment("课程名称")
    private String courseName;

    /**
     * Id of a TrainSignUpType; when it is null, the tests count people only and ignore family
     * answers.
     */
    @Column
    @Comment("课程类型ID")
    private String courseType;

    @Column
    @Comment("课程人数")
    private Integer coursePeopleNumber;

    @Column
    @Comment("预留人数")
    private Integer courseReservedNumber;

    /**
     * In the tests, mode 1 takes reserved seats out of coursePeopleNumber and still gives state 1
     * in a full course, while mode 2 adds reserved seats as extra places and puts sign-ups to a
     * full course on state 2.
     */
    @Column
    @Comment("预留模式(1占用课程人数 2候补)")
    private Integer reserveMode;

    @Column
    @Comment("排序")
    private Integer orderNum;

    @Column
    @Comment("校区")
    private String campus;

    @Column
    @Comment("上课地点")
    private String courseLocation;

    @Column
    @Comment("授课教师")
    private String courseInstructor;

    @Column
    @Comment("是否移动端签到")
    private Boolean isMobileSign;

    @Column
    @Comment("签到地点坐标")
    private String courseLocationCoordinates;

    @Column
    @Comment("签到方式")
    private String signType;

    @Column
    @Comment("是否领取礼品")
    private Boolean isReceiveGift;

    @Column
    @Comment("礼品类型")
    private String giftType;

    /**
     * JSON list of maps whose id key holds a union id and whose limitCount holds that union's
     * quota.
     */
    @Column
    @Comment("工会名额")
    @ColDefine(customType = "json", type = ColType.MYSQL_JSON)
    private List<NutMap> unionLimit;

    @Column
    @Comment("条件组合ID")
    private String conditionStructureId;

    @One(field = "conditionStructureId")
    private MatchConditionStructure conditionStructure;

    @Many(field = "courseId")
    private List<TrainSignUpActivityCourse> courseTimeList;

    @Comment("已报名人数")
    private Integer hasRegisterNum;

    @Comment("当前用户是否已报名")
    private Boolean isSign;
}
