/*
 * Builds the Nutz IoC container from JS definitions under ioc/, annotated beans under io.v.nutz,
 * and transaction and async support, then creates any missing table for the package's entity
 * classes.
 */
package io.v.nutz;

import org.nutz.dao.Dao;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.impl.NutIoc;
import org.nutz.ioc.loader.combo.ComboIocLoader;

/**
 * 培训报名服务启动类：创建IoC容器并按实体类建表
 */
public class TrainSignUpLauncher {
    public static Ioc start() throws ClassNotFoundException {
        Ioc ioc = new NutIoc(new ComboIocLoader("*js", "ioc/", "*anno", "io.v.nutz", "*tx", "*async"));
        Daos.createTablesInPackage(ioc.get(Dao.class, "dao"), "io.v.nutz", false);
        return ioc;
    }
}
