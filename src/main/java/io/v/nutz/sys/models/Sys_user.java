/*
 * Platform user in table user; the same object is bound as the Shiro principal, so condition
 * fields such as sex, unitid and mobile name these properties.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/**
 * 系统用户表
 */
@Data
@Table("user")
public class Sys_user {
    @Name
    @Comment("ID")
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @Comment("工号")
    private String loginname;

    @Column
    @Comment("姓名")
    private String username;

    @Column
    @Comment("性别")
    private String sex;

    @Column
    @Comment("手机号")
    private String mobile;

    @Column
    @Comment("单位ID")
    private String unitid;

    @Column
    @Comment("单位")
    private String unitname;

    @Column
    @Comment("单位编码")
    private String unitCode;

    /**
     * A course's unionLimit entries are matched against this value by their id key.
     */
    @Column
    @Comment("工会ID")
    private String unionid;

    @Column
    @Comment("工会")
    private String unionname;

    @Column
    @Comment("工会编码")
    private String unioncode;
}
