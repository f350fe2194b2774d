/*
 * Shortcuts for the current principal's unionid property and for checking that none of several
 * strings is blank.
 */
package io.v.nutz.base.utils;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.web.commons.utils.ShiroUtil;

/**
 * 通用工具类
 */
public class Vi {
    public static String getUnionId() {
        return (String) ShiroUtil.getPrincipalProperty("unionid");
    }

    public static boolean isNotBlank(String... values) {
        return !StrUtil.hasBlank(values);
    }
}
