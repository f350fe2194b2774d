/*
 * One user's sign-up to a course, with its state, time, chosen session and mobile form answers.
 */
package io.v.nutz.trainSignUp.models;

import java.util.Date;
import java.util.List;

import org.nutz.lang.util.NutMap;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/**
 * 培训报名用户表
 */
@Data
@Table("train_sign_up_user")
public class TrainSignUpUser {
    @Name
    @Comment("ID")
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @Comment("活动ID")
    private String activityId;

    @Column
    @Comment("课程ID")
    private String courseId;

    @Column
    @Comment("用户ID")
    private String userId;

    /**
     * doSignUp sets 1 normally and 2 when a full course uses reserve mode 2.
     */
    @Column
    @Comment("报名状态(1已报名 2候补)")
    private Integer state;

    @Column
    @Comment("报名时间")
    private Date signUpTime;

    /**
     * When left null, every session of the course is booked, asynchronously.
     */
    @Column
    @Comment("活动课程时间ID")
    private String activityCourseId;

    @Column
    @Comment("移动端填报内容")
    @ColDefine(customType = "json", type = ColType.MYSQL_JSON)
    private List<NutMap> mobileColumnsValue;
}
