/*
 * One session of a course; the tests show the stored start and end taking their day from
 * courseDate and their clock time from the start and end fields.
 */
package io.v.nutz.trainSignUp.models;

import java.util.Date;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/**
 * 培训报名活动课程时间表
 */
@Data
@Table("train_sign_up_activity_course")
public class TrainSignUpActivityCourse {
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
    @Comment("上课日期")
    private Date courseDate;

    @Column
    @Comment("开始时间")
    private Date courseStartTime;

    @Column
    @Comment("结束时间")
    private Date courseEndTime;
}
