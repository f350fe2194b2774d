/*
 * Tests the blacklist service: the per-user page of courses, totals, absences and blacklist flag,
 * the call that adds a user to or removes one from the blacklist, and the attendance record after
 * a sign-in.
 */
package io.v.nutz.trainSignUp;

import static org.junit.jupiter.api.Assertions.*;

import io.v.nutz.TrainSignUpTestBase;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpBlackList;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpType;
import io.v.nutz.trainSignUp.models.TrainSignUpUserCourse;
import io.v.nutz.trainSignUp.service.TrainSignUpBlackListService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

class TrainSignUpBlackListServiceTest extends TrainSignUpTestBase {
    private final TrainSignUpBlackListService blackList = ioc.getByType(TrainSignUpBlackListService.class);

    @Test
    void pageDataGivesOneRowPerUserWithCoursesAbsencesAndFlag() throws Exception {
        TrainSignUpType type = type(true, false);
        TrainSignUpCourse first = course(type, 10, 0, 1, 1);
        // The deprecated Date constructor counts years from 1900, so this session of the first
        // course lies in the past. That lets the test expect one absence for the base user.
        first.getCourseTimeList().get(0).setCourseDate(new java.util.Date(100, 0, 1));
        TrainSignUpCourse second = course(type, 10, 0, 1, 1);
        TrainSignUpActivity act = add(first, second);
        signUp(first, null, null);
        signUp(second, null, null);
        signUp(second, user("u").getId(), null);
        // One call puts the base user on the blacklist, so that user's row reports isDisabled as
        // true.
        blackList.doHandleUser(user.getId());
        PageForm form = page(1);

        // Under the activity scope, both signed-up users give a row. Under the course scope below,
        // only the base user, who signed up for the first course, remains.
        var page = blackList.pageData(form, Cnd.where("tsuu.activityId", "=", act.getId()), act.getId(), null);
        assertEquals(2, page.getTotalCount());
        NutMap row = page.<NutMap>getList().stream().filter(r -> user.getId().equals(r.getString("userId"))).findAny().orElseThrow();
        // courseNames joins names with commas, so the split gives one entry per course the user
        // signed up for.
        assertEquals(2, row.getString("courseNames").split(",").length);
        assertEquals(2, row.getInt("tourseTotal"));
        assertEquals(1, row.getInt("absentCount"));
        assertTrue(row.getBoolean("isDisabled"));
        assertEquals(1, blackList.pageData(form, Cnd.where("tsuu.courseId", "=", first.getId()), null, first.getId()).getTotalCount());
    }

    @Test
    void doHandleUserPutsOnAndTakesOffTheBlacklist() {
        blackList.doHandleUser(user.getId());
        assertTrue(dao.fetch(TrainSignUpBlackList.class, Cnd.where("userId", "=", user.getId())).getIsDisabled());
        // A second call on a blacklisted user deletes the record instead of clearing the flag, so
        // the fetch returns null.
        blackList.doHandleUser(user.getId());
        assertNull(dao.fetch(TrainSignUpBlackList.class, Cnd.where("userId", "=", user.getId())));
    }

    @Test
    void attendClassRecordListsAllSessionsOfTheUser() throws Exception {
        TrainSignUpCourse course = course(type(true, false), 10, 0, 1, 1);
        add(course);
        signUp(course, null, null);
        // Signing in on the user's only sign-up record marks that session as attended.
        activityService.doQd(dao.fetch(TrainSignUpUserCourse.class, Cnd.where("userId", "=", user.getId())).getId());

        List<NutMap> record = blackList.attendClassRecord(user.getId());
        assertEquals(1, record.size());
        assertEquals(course.getCourseName(), record.get(0).getString("courseName"));
        assertTrue(record.get(0).getBoolean("isAttend"));
    }
}
