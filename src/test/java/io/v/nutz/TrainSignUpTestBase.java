/*
 * Shared fixture for the service tests: one container per JVM from the launcher, a fresh signed-in
 * user before each test, and builders for users, types, courses and activities. Generated names
 * and ids keep each test's data apart in the shared database. The add and signUp helpers go
 * through the real activity service.
 */
package io.v.nutz;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpActivityCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpType;
import io.v.nutz.trainSignUp.models.TrainSignUpUser;
import io.v.nutz.trainSignUp.service.TrainSignUpActivityService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.nutz.dao.Dao;
import org.nutz.ioc.Ioc;
import org.nutz.lang.util.NutMap;

/**
 * 测试基类：由启动类创建容器，每个测试一个新登录用户和自己的数据
 */
public abstract class TrainSignUpTestBase {
    protected static Ioc ioc;
    protected static Dao dao;
    protected static TrainSignUpActivityService activityService;
    protected Sys_user user;

    @BeforeAll
    static void start() throws Exception {
        // The guard lets one container serve every subclass, since @BeforeAll runs once per test
        // class while these statics live as long as the JVM.
        if (ioc == null) {
            ioc = TrainSignUpLauncher.start();
            dao = ioc.get(Dao.class, "dao");
            activityService = ioc.getByType(TrainSignUpActivityService.class);
        }
    }

    @BeforeEach
    void signIn() {
        // nanoTime gives each test its own union id, so union quota checks don't see other tests'
        // sign-ups.
        user = user("union-" + System.nanoTime());
        TrainSignUpExample.signIn(user);
    }

    protected Sys_user user(String unionid) {
        Sys_user u = new Sys_user();
        u.setUsername("老师");
        u.setLoginname("t" + System.nanoTime());
        u.setSex("女");
        // Every test user is in unit-1, which the condition tests match against.
        u.setUnitid("unit-1");
        u.setUnionid(unionid);
        // insert returns the same object with its generated id filled in.
        return dao.insert(u);
    }

    protected PageForm page(int number) {
        PageForm form = new PageForm();
        form.setPageNumber(number);
        form.setPageSize(10);
        return form;
    }

    /**
     * One flag sets both bringing and counting family, so true makes family answers count against
     * places.
     */
    protected TrainSignUpType type(boolean selfAddFamily, boolean bringAndAddFamily) {
        TrainSignUpType type = new TrainSignUpType();
        type.setLxname("讲座");
        type.setSelfAddFamily(selfAddFamily);
        type.setIsBringFamily(bringAndAddFamily);
        type.setIsAddFamily(bringAndAddFamily);
        return dao.insert(type);
    }

    /** A course of the given type with one session a day from 2030-01-01 9:00 to 10:00. */
    protected TrainSignUpCourse course(TrainSignUpType type, int people, int reserved, int reserveMode, int sessions) {
        TrainSignUpCourse course = new TrainSignUpCourse();
        course.setCourseName("课程" + System.nanoTime());
        course.setCourseType(type.getId());
        course.setCoursePeopleNumber(people);
        course.setCourseReservedNumber(reserved);
        course.setReserveMode(reserveMode);
        course.setCourseTimeList(new ArrayList<>());
        for (int i = 0; i < sessions; i++) {
            TrainSignUpActivityCourse time = new TrainSignUpActivityCourse();
            // Sessions fall on consecutive days; the fixed day in the start and end values is
            // dropped, as the add test shows by finding 9:00 and 10:00 on each session's own day.
            time.setCourseDate(new Date(130, 0, 1 + i));
            time.setCourseStartTime(new Date(100, 5, 5, 9, 0));
            time.setCourseEndTime(new Date(100, 5, 5, 10, 0));
            course.getCourseTimeList().add(time);
        }
        return course;
    }

    protected TrainSignUpActivity activity(TrainSignUpCourse... courses) {
        TrainSignUpActivity act = new TrainSignUpActivity();
        act.setActivityName("活动");
        act.setYear(2030);
        act.setIsDisabled(false);
        // Mutable copies let tests add limits or replace courses before edit.
        act.setCourseList(new ArrayList<>(Arrays.asList(courses)));
        act.setTypeLimits(new ArrayList<>());
        return act;
    }

    protected TrainSignUpActivity add(TrainSignUpCourse... courses) {
        TrainSignUpActivity act = activity(courses);
        // Only the first course is passed to add separately; the rest reach it through the
        // activity's course list.
        activityService.add(act, courses[0]);
        return act;
    }

    /** Signs the user up for the course's first session, answering the family count when given. */
    protected TrainSignUpUser signUp(TrainSignUpCourse course, String userId, Integer family) throws Exception {
        TrainSignUpUser signUp = new TrainSignUpUser();
        // These read the activity and session ids that add wrote back, so the course must have
        // been added first.
        signUp.setActivityId(course.getActivityId());
        signUp.setCourseId(course.getId());
        // A null userId leaves doSignUp to use the signed-in user.
        signUp.setUserId(userId);
        signUp.setActivityCourseId(course.getCourseTimeList().get(0).getId());
        if (family != null) {
            // The family count goes in as a string answer under that column code.
            signUp.setMobileColumnsValue(List.of(NutMap.NEW().setv("columnCode", "xdqsrs").setv("columnValue", "" + family)));
        }
        activityService.doSignUp(signUp);
        return signUp;
    }
}
