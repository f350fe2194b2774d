/*
 * Blacklist entry for one user id with a disabled flag; the launcher test drops and recreates this
 * table.
 */
package io.v.nutz.trainSignUp.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/**
 * 培训报名黑名单表
 */
@Data
@Table("train_sign_up_black_list")
public class TrainSignUpBlackList {
    @Name
    @Comment("ID")
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @Comment("用户ID")
    private String userId;

    @Column
    @Comment("是否禁用")
    private Boolean isDisabled;
}
