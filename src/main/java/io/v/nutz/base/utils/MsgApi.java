package io.v.nutz.base.utils;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 消息接口
 */
@IocBean
public class MsgApi {
}
