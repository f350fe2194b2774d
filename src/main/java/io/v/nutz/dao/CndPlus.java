package io.v.nutz.dao;

import org.nutz.dao.Cnd;

/**
 * 条件构造类
 */
public class CndPlus extends Cnd {
}
