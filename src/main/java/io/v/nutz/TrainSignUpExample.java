/*
 * Runs one sign-up end to end in a fresh container. It stores a user and binds them as the current
 * Shiro subject, stores a lecture type, and builds an activity holding one course with one
 * session. After the activity service's add has stored these, the sign-up names the activity,
 * course and session by the ids add wrote back. Finally it prints findOne's JSON and disposes the
 * container.
 */
package io.v.nutz;

import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpActivityCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpType;
import io.v.nutz.trainSignUp.models.TrainSignUpUser;
import io.v.nutz.trainSignUp.service.TrainSignUpActivityService;

import java.util.Date;
import java.util.List;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.nutz.dao.Dao;
import org.nutz.ioc.Ioc;
import org.nutz.json.Json;

/**
 * 培训报名示例：报名一门课程并打印活动详情
 */
public class TrainSignUpExample {
    public static void main(String[] args) throws Exception {
        Ioc ioc = TrainSignUpLauncher.start();
        Dao dao = ioc.get(Dao.class, "dao");

        // 登录由宿主Web应用完成，这里只绑定当前用户
        Sys_user user = new Sys_user();
        user.setUsername("张老师");
        // Inserting first gives the user its generated UUID, so the principal bound next carries
        // an id that the sign-up can default to.
        dao.insert(user);
        signIn(user);

        TrainSignUpType type = new TrainSignUpType();
        type.setLxname("讲座");
        // The type counts the person but neither brings nor counts family, so the single sign-up
        // below shows as hasRegisterNum 1.
        type.setSelfAddFamily(true);
        type.setIsBringFamily(false);
        type.setIsAddFamily(false);
        dao.insert(type);

        TrainSignUpActivityCourse session = new TrainSignUpActivityCourse();
        session.setCourseDate(new Date());
        session.setCourseStartTime(new Date());
        session.setCourseEndTime(new Date());
        TrainSignUpCourse course = new TrainSignUpCourse();
        course.setCourseName("急救培训");
        course.setCourseType(type.getId());
        course.setCoursePeopleNumber(20);
        course.setCourseReservedNumber(0);
        course.setReserveMode(1);
        course.setCourseTimeList(List.of(session));
        TrainSignUpActivity activity = new TrainSignUpActivity();
        activity.setActivityName("示例活动");
        activity.setIsDisabled(false);
        activity.setCourseList(List.of(course));
        activity.setTypeLimits(List.of());

        TrainSignUpActivityService service = ioc.getByType(TrainSignUpActivityService.class);
        // add stores the activity, course and session and fills their ids into these same objects,
        // which the sign-up lines below read.
        service.add(activity, course);

        TrainSignUpUser signUp = new TrainSignUpUser();
        signUp.setActivityId(activity.getId());
        signUp.setCourseId(course.getId());
        signUp.setActivityCourseId(session.getId());
        // No userId is set, so doSignUp records the subject bound above.
        service.doSignUp(signUp);

        System.out.println(Json.toJson(service.findOne(activity.getId(), null)));
        ioc.depose();
    }

    /**
     * Binds an authenticated subject to the calling thread, with the Sys_user object itself as
     * principal, so ShiroUtil can read its fields by reflection and cast it back; the test base
     * calls this before every test.
     */
    public static void signIn(Sys_user user) {
        ThreadContext.bind(new Subject.Builder(new DefaultSecurityManager())
                .principals(new SimplePrincipalCollection(user, "host")).authenticated(true).buildSubject());
    }
}
