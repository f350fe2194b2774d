/*
 * Exercises the activity service against the real container, one behaviour per test. The tests
 * cover storing and editing activities with their courses, sessions, limits and conditions;
 * counting registrants and seats; the sign-up states; the restriction checks; check-in; and how
 * conditions are matched and described. The signed-in user in every test is a woman in unit-1 with
 * no mobile.
 */
package io.v.nutz.trainSignUp;

import static org.junit.jupiter.api.Assertions.*;

import io.v.nutz.TrainSignUpTestBase;
import io.v.nutz.data.constant.ConditionalOperational;
import io.v.nutz.data.constant.MatchMethod;
import io.v.nutz.data.model.MatchCondition;
import io.v.nutz.data.model.MatchConditionStructure;
import io.v.nutz.trainSignUp.models.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

class TrainSignUpActivityServiceTest extends TrainSignUpTestBase {

    /**
     * fieldValues is read as field, value pairs, all using the equality operator, so it needs an
     * even count.
     */
    private MatchConditionStructure structure(MatchMethod method, String... fieldValues) {
        MatchConditionStructure s = new MatchConditionStructure();
        s.setMethod(method);
        s.setConditions(new ArrayList<>());
        for (int i = 0; i < fieldValues.length; i += 2) {
            MatchCondition c = new MatchCondition();
            c.setField(fieldValues[i]);
            c.setOperational(ConditionalOperational.EQ);
            c.setValue(fieldValues[i + 1]);
            s.getConditions().add(c);
        }
        return s;
    }

    /**
     * This only appends to the activity's own list, so the limit is stored by a later add or edit.
     */
    private void limit(TrainSignUpActivity act, TrainSignUpType type, int limitNum) {
        TrainSignUpTypeLimit limit = new TrainSignUpTypeLimit();
        limit.setTypeId(type.getId());
        limit.setLimitNum(limitNum);
        act.getTypeLimits().add(limit);
    }

    @Test
    void addStoresCoursesSessionsOnTheirDayLimitsAndCompleteConditions() {
        TrainSignUpType type = type(true, false);
        TrainSignUpCourse course = course(type, 10, 0, 1, 2);
        TrainSignUpActivity act = activity(course);
        act.setConditionStructure(structure(MatchMethod.AND, "sex", "女"));
        limit(act, type, 1);
        // This condition has a null value, and the final assertion shows add stores no structure
        // for the course.
        course.setConditionStructure(structure(MatchMethod.OR, "sex", null));
        activityService.add(act, course);

        List<TrainSignUpActivityCourse> times = dao.query(TrainSignUpActivityCourse.class, Cnd.where("courseId", "=", course.getId()).asc("courseStartTime"));
        // Each stored start takes its day from courseDate and 9:00 from the start time, so the two
        // are one day apart.
        assertEquals(List.of(new Date(130, 0, 1, 9, 0), new Date(130, 0, 2, 9, 0)), times.stream().map(TrainSignUpActivityCourse::getCourseStartTime).toList());
        assertEquals(new Date(130, 0, 2, 10, 0), times.get(1).getCourseEndTime());
        // The one limit put in the list is stored with the activity.
        assertEquals(1, dao.count(TrainSignUpTypeLimit.class, Cnd.where("activityId", "=", act.getId())));
        MatchConditionStructure stored = dao.fetchLinks(dao.fetch(MatchConditionStructure.class, act.getConditionStructureId()), "conditions");
        assertEquals("女", stored.getConditions().get(0).getValue());
        assertNull(dao.fetch(TrainSignUpCourse.class, course.getId()).getConditionStructureId());
    }

    @Test
    void editUpdatesCoursesRemovesUnlistedWithTheirSignUpsAndMovesUserSessions() throws Exception {
        TrainSignUpType type = type(true, false);
        TrainSignUpCourse kept = course(type, 10, 0, 1, 1);
        TrainSignUpCourse dropped = course(type, 10, 0, 1, 1);
        TrainSignUpActivity act = add(kept, dropped);
        // Both sign-ups are by the signed-in user, one to each course.
        signUp(kept, null, null);
        signUp(dropped, null, null);

        limit(act, type, 2);
        // The new list keeps one course, leaves out the other and adds a fresh one that edit must
        // insert.
        act.setCourseList(new ArrayList<>(List.of(kept, course(type, 5, 0, 1, 1))));
        kept.setCourseName("改名");
        // Only the clock time matters; the date part of these values is replaced by the session's
        // day.
        kept.getCourseTimeList().get(0).setCourseStartTime(new Date(100, 0, 1, 14, 0));
        kept.getCourseTimeList().get(0).setCourseEndTime(new Date(100, 0, 1, 15, 0));
        activityService.edit(act);

        assertEquals(List.of("改名", act.getCourseList().get(1).getCourseName()), dao.query(TrainSignUpCourse.class, Cnd.where("activityId", "=", act.getId())).stream().map(TrainSignUpCourse::getCourseName).sorted().toList());
        // add stored no limits and the list now holds one, so edit writes exactly the current
        // list.
        assertEquals(1, dao.count(TrainSignUpTypeLimit.class, Cnd.where("activityId", "=", act.getId())));
        // The left-out course takes its sessions, sign-ups and booked user sessions with it.
        assertEquals(0, dao.count(TrainSignUpActivityCourse.class, Cnd.where("courseId", "=", dropped.getId())));
        assertEquals(0, dao.count(TrainSignUpUser.class, Cnd.where("courseId", "=", dropped.getId())));
        assertEquals(0, dao.count(TrainSignUpUserCourse.class, Cnd.where("courseId", "=", dropped.getId())));
        TrainSignUpUserCourse moved = dao.fetch(TrainSignUpUserCourse.class, Cnd.where("courseId", "=", kept.getId()));
        // The user's booked session follows the new times on its own day.
        assertEquals(new Date(130, 0, 1, 14, 0), moved.getCourseStartTime());
        assertEquals(new Date(130, 0, 1, 15, 0), moved.getCourseEndTime());
    }

    @Test
    void updateActivityStatusWritesOnlyNonNullFields() {
        TrainSignUpActivity act = add(course(type(true, false), 10, 0, 1, 1));
        // Only id and isDisabled are set; the stored name surviving shows that null fields are
        // skipped.
        TrainSignUpActivity status = new TrainSignUpActivity();
        status.setId(act.getId());
        status.setIsDisabled(true);
        activityService.updateActivityStatus(status);

        TrainSignUpActivity stored = dao.fetch(TrainSignUpActivity.class, act.getId());
        assertTrue(stored.getIsDisabled());
        assertEquals("活动", stored.getActivityName());
    }

    @Test
    void findOneCountsRegistrantsWithFamilyAndMarksTheUsersCourses() throws Exception {
        // For this type, family both comes and counts.
        TrainSignUpType type = type(true, true);
        TrainSignUpCourse signed = course(type, 10, 0, 1, 2);
        TrainSignUpCourse other = course(type, 10, 0, 1, 1);
        TrainSignUpCourse untyped = course(type, 10, 0, 1, 1);
        untyped.setCourseType(null);
        TrainSignUpActivity act = activity(signed, other, untyped);
        act.setConditionStructure(structure(MatchMethod.AND, "sex", "女"));
        activityService.add(act, signed);
        // The signed-in user brings 2 family: 1 + 2 = 3 toward the signed course.
        signUp(signed, null, 2);
        // Another user without family makes 3 + 1 = 4, the count asserted below.
        signUp(signed, user("u").getId(), null);
        signUp(untyped, user("u").getId(), 2);

        NutMap one = activityService.findOne(act.getId(), null);
        // The activity's structure comes back with its conditions loaded.
        assertEquals(1, one.getAs("conditionStructure", MatchConditionStructure.class).getConditions().size());
        List<TrainSignUpCourse> courses = one.getAsList("courseList", TrainSignUpCourse.class);
        TrainSignUpCourse first = courses.stream().filter(c -> c.getId().equals(signed.getId())).findAny().orElseThrow();
        assertEquals(4, first.getHasRegisterNum());
        // True because the signed-in user made one of the course's two sign-ups.
        assertTrue(first.getIsSign());
        assertEquals(2, first.getCourseTimeList().size());
        TrainSignUpCourse second = courses.stream().filter(c -> c.getId().equals(other.getId())).findAny().orElseThrow();
        assertEquals(0, second.getHasRegisterNum());
        assertFalse(second.getIsSign());
        // a course without a type counts its registrants alone
        assertEquals(1, courses.stream().filter(c -> c.getId().equals(untyped.getId())).findAny().orElseThrow().getHasRegisterNum());
    }

    @Test
    void pageDataGivesActivitiesWithTheirCourses() {
        // Two courses with separate types; the query is narrowed to this activity's id.
        TrainSignUpActivity act = add(course(type(true, false), 10, 0, 1, 1), course(type(true, false), 10, 0, 1, 1));

        List<TrainSignUpActivity> rows = activityService.pageData(page(1), Cnd.where("id", "=", act.getId())).getList();
        // Both courses are loaded into the returned activity's courseList.
        assertEquals(2, rows.get(0).getCourseList().size());
    }

    @Test
    void mPageDataListsTheUsersEnabledActivitiesWithTheirConditions() throws Exception {
        TrainSignUpCourse course = course(type(true, false), 10, 0, 1, 1);
        TrainSignUpActivity act = add(course);
        // A second activity that the signed-in user never joins.
        TrainSignUpActivity notMine = add(course(type(true, false), 10, 0, 1, 1));
        signUp(course, null, null);

        // With "my", only activities the user signed up for come back; 2030 is the year the
        // builder sets.
        List<NutMap> mine = activityService.mPageData(page(1), 2030, 6, "my", null).getList();
        assertEquals(List.of(act.getId()), mine.stream().map(m -> m.getString("id")).toList());
        // An activity without a condition structure reports the same everyone text as
        // getActivityCnd.
        assertEquals("全体教职工", mine.get(0).getAs("cndMap", NutMap.class).getString("msg"));
        // Filtering by id, without "my", finds the activity the user never joined.
        assertEquals(1, activityService.mPageData(page(1), 2030, 6, null, notMine.getId()).getList().size());

        notMine.setIsDisabled(true);
        // updateActivityStatus persists the object's non-null fields, here the disabled flag.
        activityService.updateActivityStatus(notMine);
        // Once disabled, the activity is no longer listed.
        assertEquals(0, activityService.mPageData(page(1), 2030, 0, null, notMine.getId()).getList().size());
        // 报名中: no sign-up window is set, so nothing matches
        assertEquals(0, activityService.mPageData(page(1), 2030, 2, null, act.getId()).getList().size());
    }

    @Test
    void doSignUpDefaultsToTheUserAndStoresTheChosenSession() throws Exception {
        TrainSignUpCourse course = course(type(true, false), 10, 0, 1, 2);
        add(course);
        // No userId is given, and the first of two sessions is chosen.
        TrainSignUpUser signUp = signUp(course, null, null);

        TrainSignUpUser stored = dao.fetch(TrainSignUpUser.class, signUp.getId());
        // State 1: ten places and nobody else signed up.
        assertEquals(1, stored.getState());
        assertEquals(user.getId(), stored.getUserId());
        assertNotNull(stored.getSignUpTime());
        List<TrainSignUpUserCourse> sessions = dao.query(TrainSignUpUserCourse.class, Cnd.where("userId", "=", user.getId()));
        // Only the chosen session is booked, not both.
        assertEquals(List.of(course.getCourseTimeList().get(0).getId()), sessions.stream().map(TrainSignUpUserCourse::getActivityCourseId).toList());
        assertFalse(sessions.get(0).isAttend());
    }

    @Test
    void doSignUpWaitsInAFullCourseOnlyWithReserveMode2() throws Exception {
        TrainSignUpType type = type(true, false);
        TrainSignUpCourse waiting = course(type, 1, 0, 2, 1);
        TrainSignUpCourse plain = course(type, 1, 0, 1, 1);
        add(waiting, plain);
        // Other users fill the single place of each course.
        signUp(waiting, user("u").getId(), null);
        signUp(plain, user("u").getId(), null);

        // Mode 2 puts the second sign-up on the waiting state 2.
        assertEquals(2, signUp(waiting, null, null).getState());
        // Mode 1 still records state 1 though the course is full.
        assertEquals(1, signUp(plain, null, null).getState());
    }

    @Test
    void doSignUpWithoutSessionInsertsEverySessionAsynchronously() throws Exception {
        TrainSignUpCourse course = course(type(true, false), 10, 0, 1, 3);
        TrainSignUpActivity act = add(course);
        TrainSignUpUser signUp = new TrainSignUpUser();
        signUp.setActivityId(act.getId());
        signUp.setCourseId(course.getId());
        // With no activityCourseId, all three sessions are booked asynchronously.
        activityService.doSignUp(signUp);

        Cnd mine = Cnd.where("userId", "=", user.getId());
        // Polls up to 100 times at 50 ms, about 5 seconds, until the asynchronous inserts land.
        for (int i = 0; i < 100 && dao.count(TrainSignUpUserCourse.class, mine) < 3; i++) {
            Thread.sleep(50);
        }
        List<TrainSignUpUserCourse> sessions = dao.query(TrainSignUpUserCourse.class, mine.asc("courseStartTime"));
        assertEquals(3, sessions.size());
        // The third session ends at 10:00 on its own day and carries the activity id.
        assertEquals(new Date(130, 0, 3, 10, 0), sessions.get(2).getCourseEndTime());
        assertEquals(act.getId(), sessions.get(2).getActivityId());
    }

    @Test
    void isSignFullCountsFamilyAndReservedSeatsPerReserveMode() throws Exception {
        TrainSignUpType family = type(true, true);
        // mode 1: reserved seats come out of the course's places: 1 + 1 family + 2 reserved + new 1 > 4
        TrainSignUpCourse reserved = course(family, 4, 2, 1, 1);
        // mode 2: reserved seats are extra places: 1 + 1 family + new 1 + 1 family <= 2 + 2
        TrainSignUpCourse extra = course(family, 2, 2, 2, 1);
        // family answers don't count when the type doesn't add family: 1 + new 1 <= 2
        TrainSignUpCourse selfOnly = course(type(true, false), 2, 0, 1, 1);
        // without a type only people count: 1 + new 1 > 1
        TrainSignUpCourse untyped = course(family, 1, 0, 1, 1);
        untyped.setCourseType(null);
        add(reserved, extra, selfOnly, untyped);
        // Each course gets one other user's sign-up with the given family count.
        signUp(reserved, user("u").getId(), 1);
        signUp(extra, user("u").getId(), 1);
        signUp(selfOnly, user("u").getId(), 5);
        signUp(untyped, user("u").getId(), 5);

        // The second argument is the newcomer's family count.
        assertTrue(activityService.isSignFull(reserved.getId(), 0));
        assertFalse(activityService.isSignFull(extra.getId(), 1));
        // With 2 family: 1 + 1 + 1 + 2 = 5 > 4, so extra is full.
        assertTrue(activityService.isSignFull(extra.getId(), 2));
        assertFalse(activityService.isSignFull(selfOnly.getId(), 3));
        assertTrue(activityService.isSignFull(untyped.getId(), 0));
    }

    @Test
    void isSignFullByUnionIdHonoursTheUsersUnionQuota() throws Exception {
        TrainSignUpType family = type(true, true);
        TrainSignUpCourse unlimited = course(family, 10, 0, 1, 1);
        // No type and no union quotas.
        unlimited.setCourseType(null);
        TrainSignUpCourse limited = course(family, 10, 0, 1, 1);
        limited.setUnionLimit(List.of(NutMap.NEW().setv("id", user.getUnionid()).setv("limitCount", 3), NutMap.NEW().setv("id", "other").setv("limitCount", 9)));
        TrainSignUpCourse otherUnion = course(family, 10, 0, 1, 1);
        otherUnion.setUnionLimit(List.of(NutMap.NEW().setv("id", "other").setv("limitCount", 9)));
        add(unlimited, limited, otherUnion);

        // With no union quotas at all, the course is not full.
        assertFalse(activityService.isSignFullByUnionId(unlimited.getId(), 0));
        // Quotas exist but none for the user's union, so the course counts as full for them.
        assertTrue(activityService.isSignFullByUnionId(otherUnion.getId(), 0));
        // A sign-up from another union with 5 family doesn't touch this union's quota.
        signUp(limited, user("other").getId(), 5);
        // 0 + 1 newcomer + 1 family = 2 <= 3.
        assertFalse(activityService.isSignFullByUnionId(limited.getId(), 1));
        // A second user of the same union brings 2 family.
        signUp(limited, user(user.getUnionid()).getId(), 2);
        // 2 people + 2 family > 3
        assertTrue(activityService.isSignFullByUnionId(limited.getId(), 0));
    }

    @Test
    void isSignCourseAppliesTheActivitysRestriction() throws Exception {
        TrainSignUpType type = type(true, false);
        TrainSignUpCourse first = course(type, 10, 0, 1, 1);
        TrainSignUpCourse second = course(type, 10, 0, 1, 1);
        TrainSignUpActivity act = activity(first, second);
        // Each user may join one course of this type, and the activity allows two in all.
        limit(act, type, 1);
        act.setLimitNum(2);
        activityService.add(act, first);
        signUp(first, null, null);

        // restrictLimit is unset, so no cap applies.
        assertTrue(activityService.isSignCourse(second.getId(), act.getId()));
        act.setRestrictLimit(2);
        activityService.updateActivityStatus(act);
        // Mode 2: the first sign-up has used the type limit of 1.
        assertFalse(activityService.isSignCourse(second.getId(), act.getId()));
        act.setRestrictLimit(3);
        activityService.updateActivityStatus(act);
        // Mode 3: 1 of limitNum 2 is used.
        assertTrue(activityService.isSignCourse(second.getId(), act.getId()));
        signUp(second, null, null);
        // 2 of 2 are used.
        assertFalse(activityService.isSignCourse(second.getId(), act.getId()));
    }

    @Test
    void isSignCourseByUserTellsWhetherTheUserSignedUp() throws Exception {
        TrainSignUpCourse course = course(type(true, false), 10, 0, 1, 1);
        add(course);
        assertFalse(activityService.isSignCourseByUser(course.getId(), user.getId()));
        signUp(course, null, null);
        assertTrue(activityService.isSignCourseByUser(course.getId(), user.getId()));
    }

    @Test
    void doQdChecksInAndQdInfoByUserIdListsTheSessions() throws Exception {
        TrainSignUpCourse course = course(type(true, false), 10, 0, 1, 1);
        course.setIsMobileSign(true);
        // qdInfoByUserId echoes this signType below.
        course.setSignType("qrcode");
        TrainSignUpActivity act = add(course);
        signUp(course, null, null);
        // The sign-up booked one session, and doQd takes that row's id.
        TrainSignUpUserCourse session = dao.fetch(TrainSignUpUserCourse.class, Cnd.where("userId", "=", user.getId()));
        activityService.doQd(session.getId());

        TrainSignUpUserCourse attended = dao.fetch(TrainSignUpUserCourse.class, session.getId());
        assertTrue(attended.isAttend());
        assertNotNull(attended.getAttendTime());
        List<NutMap> info = activityService.qdInfoByUserId(user.getId(), act.getId());
        assertEquals(1, info.size());
        assertEquals("qrcode", info.get(0).getString("signType"));
        // Each info row joins the session with its sign-up's state and the course's sign-in type.
        assertEquals(1, info.get(0).getInt("state"));
        assertTrue(info.get(0).getBoolean("isAttend"));
    }

    @Test
    void getActivityCndDescribesWhoMayJoinAndChecksTheUser() {
        TrainSignUpActivity all = add(course(type(true, false), 10, 0, 1, 1));
        // No structure: everyone may join and the flag is true.
        NutMap everyone = activityService.getActivityCnd(all.getId());
        assertEquals("全体教职工", everyone.getString("msg"));
        assertTrue(everyone.getBoolean("flag"));

        TrainSignUpActivity and = activity(course(type(true, false), 10, 0, 1, 1));
        // The user is a woman in unit-1 without a mobile, so only the first condition holds.
        and.setConditionStructure(structure(MatchMethod.AND, "sex", "女", "unitid", "unit-2", "mobile", "13800000000"));
        activityService.add(and, and.getCourseList().get(0));
        NutMap andCnd = activityService.getActivityCnd(and.getId());
        assertFalse(andCnd.getBoolean("flag"));
        // Each line matches the field's column comment in Sys_user, then the operator's
        // description and the value, ended by a newline.
        assertTrue(andCnd.getString("msg").contains("性别等于女\n") && andCnd.getString("msg").contains("单位ID等于unit-2\n"));
        assertEquals(MatchMethod.AND.getDescription(), andCnd.getString("method"));

        and.getConditionStructure().setMethod(MatchMethod.OR);
        // edit saves the changed method on the same structure; with OR, the sex condition alone
        // passes.
        activityService.edit(and);
        assertTrue(activityService.getActivityCnd(and.getId()).getBoolean("flag"));
    }

    @Test
    void validConditionStructureChecksOneStructure() {
        TrainSignUpActivity act = activity(course(type(true, false), 10, 0, 1, 1));
        // the user has no mobile: that condition fails, the other passes
        act.setConditionStructure(structure(MatchMethod.OR, "unitid", "unit-1", "mobile", "13800000000"));
        activityService.add(act, act.getCourseList().get(0));

        // This checks one structure by its id rather than by activity, against the signed-in user.
        NutMap result = activityService.validConditionStructure(act.getConditionStructureId());
        assertTrue(result.getBoolean("flag"));
        // The message lists passing conditions as well as failing ones.
        assertTrue(result.getString("msg").contains("单位ID等于unit-1\n"));
    }
}
