/*
 * One attendance row per user and booked session, with full start and end timestamps and the
 * check-in state that doQd sets.
 */
package io.v.nutz.trainSignUp.models;

import java.util.Date;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/**
 * 培训报名用户上课表
 */
@Data
@Table("train_sign_up_user_course")
public class TrainSignUpUserCourse {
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
    @Comment("活动课程时间ID")
    private String activityCourseId;

    @Column
    @Comment("用户ID")
    private String userId;

    /**
     * edit rewrites these when a session's times change.
     */
    @Column
    @Comment("开始时间")
    private Date courseStartTime;

    @Column
    @Comment("结束时间")
    private Date courseEndTime;

    /**
     * A primitive field, so a new row is stored as false until check-in.
     */
    @Column
    @Comment("是否签到")
    private boolean isAttend;

    @Column
    @Comment("签到时间")
    private Date attendTime;
}
