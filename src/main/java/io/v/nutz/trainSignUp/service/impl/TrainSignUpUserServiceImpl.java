/*
 * Implements the blacklist service over train_sign_up_user and train_sign_up_black_list, despite
 * the class name. pageData pages one row per registered user, with their course names, session
 * count, absences and blacklist flag. doHandleUser toggles a user's blacklist entry, and
 * attendClassRecord lists all class sessions of a user along with attendance.
 */
package io.v.nutz.trainSignUp.service.impl;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.trainSignUp.models.TrainSignUpBlackList;
import io.v.nutz.trainSignUp.service.TrainSignUpBlackListService;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Criteria;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;

/**
 * 培训报名黑名单服务实现类
 */
@IocBean(args = {"refer:dao"})
public class TrainSignUpUserServiceImpl extends ViServiceImpl<TrainSignUpBlackList> implements TrainSignUpBlackListService {
    public TrainSignUpUserServiceImpl(Dao dao) {
        super(dao);
    }

    // The caller's cnd supplies the WHERE clause and is grouped here by tsuu.userId, so the
    // caller's Cnd object is changed. A user registered in several courses yields one row whose
    // courseNames are joined by group_CONCAT.
    @Override
    public Pagination pageData(PageForm pageForm, Cnd cnd, String activityId,String courseId) {

        // $var narrows both subqueries to the given activity and course: tourseTotal counts all
        // sessions, and absentCount counts sessions with isAttend = 0 whose end time has passed.
        Sql sql = Sqls.create("SELECT\n" +
                "    u.id AS userId,\n" +
                "\tu.username,\n" +
                "\tu.loginname,\n" +
                "\tu.mobile,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\ttsuc.courseName,\n" +
                "\ttsuu.state,\n" +
                "\t( SELECT count( 1 ) FROM train_sign_up_user_course WHERE userId = tsuu.userId $var) tourseTotal,\n" +
                "\t( SELECT count( 1 ) FROM train_sign_up_user_course WHERE userId = tsuu.userId AND isAttend = 0 AND now()> courseEndTime $var) AS absentCount,\n" +
                "\tif(tsubl.isDisabled=1,true,false) isDisabled,\n" +
                "\tgroup_CONCAT( tsuc.courseName ) AS courseNames\n" +
                "FROM\n" +
                "\t`train_sign_up_user` tsuu\n" +
                "\tLEFT JOIN `user` u ON u.id = tsuu.userId\n" +
                "\tLEFT JOIN train_sign_up_activity act on act.id = tsuu.activityId\n" +
                "\tLEFT JOIN train_sign_up_course tsuc ON tsuc.id = tsuu.courseId\n" +
                "\tLEFT JOIN train_sign_up_black_list tsubl on tsubl.userId = tsuu.userId\n" +
                "$condition\n" +
                "    ORDER BY FIELD( tsuu.state, 1, 3, 2, 4 )\n");
        cnd.groupBy("tsuu.userId");
        Criteria varCnd = Cnd.cri();
        // setTop(false) keeps the group from rendering its own WHERE, so its text can follow the
        // subqueries' existing condition after "and".
        varCnd.where().setTop(false);
        // andEX skips a null or empty value, so with neither id given the group stays empty, $var
        // is never set, and both subqueries count across all activities.
        varCnd.where().andEX("activityId","=",activityId);
        varCnd.where().andEX("courseId", "=", courseId);
        if (!varCnd.where().isEmpty()){
            sql.vars().set("var", "and " +varCnd.toSql(null));
        }


        sql.setCondition(cnd);


        return this.list(pageForm, sql);
    }

    @Override
    public void doHandleUser(String userId) {
        TrainSignUpBlackList user = dao().fetch(TrainSignUpBlackList.class, Cnd.where("userId","=",userId));
        if (Lang.isEmpty(user)){
            TrainSignUpBlackList trainSignUpBlackList = new TrainSignUpBlackList();
            trainSignUpBlackList.setUserId(userId);
            trainSignUpBlackList.setIsDisabled(true);
            dao().insert(trainSignUpBlackList);
        }else {
            dao().delete(user);
        }
    }

    @Override
    public List<NutMap> attendClassRecord(String userId) {
        Sql sql = Sqls.create("SELECT\n" +
                "\tc.courseName,\n" +
                "\tuc.courseStartTime,\n" +
                "\tcourseEndTime,\n" +
                "\tuc.isAttend,\n" +
                "\tuc.attendTime\n" +
                "FROM\n" +
                "\t`train_sign_up_user_course` uc\n" +
                "\tLEFT JOIN train_sign_up_course c ON c.id = uc.courseId\n" +
                "WHERE\n" +
                "\tuc.userId = @userId\n");

        sql.setParam("userId",userId);
        return listMap(sql);
    }

}
