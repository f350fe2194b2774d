/*
 * Reads the current Shiro principal of the thread, either any property by reflection or, after a
 * cast to Sys_user, the username; both need a subject bound first.
 */
package io.v.nutz.web.commons.utils;

import io.v.nutz.sys.models.Sys_user;

import org.apache.shiro.SecurityUtils;
import org.nutz.lang.Mirror;

/**
 * 当前登录用户工具类
 */
public class ShiroUtil {
    public static Object getPrincipalProperty(String name) {
        Object user = SecurityUtils.getSubject().getPrincipal();
        return Mirror.me(user).getValue(user, name);
    }

    public static String getPlatformUsername() {
        return ((Sys_user) SecurityUtils.getSubject().getPrincipal()).getUsername();
    }
}
