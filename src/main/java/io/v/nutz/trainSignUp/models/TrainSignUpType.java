/*
 * Sign-up type shared by courses, whose flags decide whether family may come and whether family
 * and the person count against places; its mobile form columns link through typeId.
 */
package io.v.nutz.trainSignUp.models;

import java.util.List;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/**
 * 培训报名类型表
 */
@Data
@Table("train_sign_up_type")
public class TrainSignUpType {
    @Name
    @Comment("ID")
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @Comment("类型名称")
    private String lxname;

    @Column
    @Comment("是否可带家属")
    private Boolean isBringFamily;

    @Column
    @Comment("家属是否计入名额")
    private Boolean isAddFamily;

    @Column
    @Comment("本人是否计入名额")
    private Boolean selfAddFamily;

    @Many(field = "typeId")
    private List<TrainMobileSignColumn> trainMobileSignColumnList;
}
