/*
 * Per-activity cap on how many courses of one type each user may sign up for, applied when
 * restrictLimit is 2.
 */
package io.v.nutz.trainSignUp.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/**
 * 培训报名活动类型名额表
 */
@Data
@Table("train_sign_up_type_limit")
public class TrainSignUpTypeLimit {
    @Name
    @Comment("ID")
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @Comment("活动ID")
    private String activityId;

    @Column
    @Comment("类型ID")
    private String typeId;

    @Column
    @Comment("每人可报名数")
    private Integer limitNum;
}
