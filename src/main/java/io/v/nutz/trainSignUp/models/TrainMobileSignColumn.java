/*
 * A field of the mobile sign-up form, attached to a sign-up type through typeId; sign-ups answer
 * it in mobileColumnsValue under its columnCode.
 */
package io.v.nutz.trainSignUp.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/**
 * 培训报名移动端填报列表
 */
@Data
@Table("train_mobile_sign_column")
public class TrainMobileSignColumn {
    @Name
    @Comment("ID")
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @Comment("类型ID")
    private String typeId;

    @Column
    @Comment("列名")
    private String columnName;

    @Column
    @Comment("列编码")
    private String columnCode;

    @Column
    @Comment("列序号")
    private Integer columnIndex;
}
