/*
 * Tests the activity statistics service on types, courses and sign-ups that each test builds
 * itself through the shared base helpers. It checks course paging with counts, registrant lists
 * with flattened mobile answers and filters, attendance grouped by session, and the activity-wide
 * registrant list.
 */
package io.v.nutz.trainSignUp;

import static org.junit.jupiter.api.Assertions.*;

import io.v.nutz.TrainSignUpTestBase;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.trainSignUp.models.TrainMobileSignColumn;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpType;
import io.v.nutz.trainSignUp.service.TrainSignUpActivityStatisticsService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.nutz.lang.util.NutMap;

class TrainSignUpActivityStatisticsServiceTest extends TrainSignUpTestBase {
    /**
     * JUnit makes a new test instance for each method by default, so the service is fetched from
     * the container again for every test.
     */
    private final TrainSignUpActivityStatisticsService statistics = ioc.getByType(TrainSignUpActivityStatisticsService.class);

    @Test
    void pageDataPagesTheActivitysCoursesWithCounts() throws Exception {
        TrainSignUpType type = type(true, true);
        TrainSignUpCourse first = course(type, 10, 0, 1, 1);
        first.setOrderNum(1);
        TrainSignUpCourse second = course(type, 10, 0, 1, 1);
        second.setOrderNum(2);
        TrainSignUpActivity act = add(first, second);
        signUp(first, null, 2);
        signUp(first, user("u").getId(), null);
        // Page 2 with a page size of 1 holds the row at index 1. With the courses ordered by
        // orderNum 1 and 2, that row is the second course, as the next assertion expects.
        PageForm form = page(2);
        form.setPageSize(1);

        var page = statistics.pageData(form, act.getId());
        assertEquals(2, page.getTotalCount());
        NutMap row = page.<NutMap>getList().get(0);
        assertEquals(second.getId(), row.getString("id"));
        form.setPageNumber(1);
        row = statistics.pageData(form, act.getId()).<NutMap>getList().get(0);
        // Page 1 holds the first course, which has both sign-ups, so registerNum is 2 here.
        assertEquals(2, row.getInt("registerNum"));
        assertEquals(2, row.getInt("familyCount"));
        assertEquals("讲座", row.getString("courseType"));
        assertTrue(row.getBoolean("isBringFamily"));
    }

    @Test
    void registerUserListFlattensTheMobileAnswersAndNamesTheColumns() throws Exception {
        TrainSignUpType type = type(true, true);
        TrainMobileSignColumn column = new TrainMobileSignColumn();
        column.setTypeId(type.getId());
        // The column code is the key under which each registrant's answer appears in the flattened
        // row, and the column name becomes the table label.
        column.setColumnName("携带亲属人数");
        column.setColumnCode("xdqsrs");
        column.setColumnIndex(1);
        dao.insert(column);
        TrainSignUpCourse course = course(type, 10, 0, 1, 1);
        TrainSignUpCourse untyped = course(type, 10, 0, 1, 1);
        // With its course type cleared, this course has no columns to list, so getTaleColumnInfo
        // returns an empty list for it.
        untyped.setCourseType(null);
        add(course, untyped);
        signUp(course, null, 2);
        signUp(course, user("u").getId(), null);

        List<NutMap> users = statistics.registerUserList(course.getId());
        assertEquals(2, users.size());
        assertEquals("2", users.stream().filter(u -> user.getLoginname().equals(u.getString("loginname"))).findAny().orElseThrow().getString("xdqsrs"));
        assertEquals(List.of(NutMap.NEW().setv("label", "携带亲属人数").setv("prop", "xdqsrs")), statistics.getTaleColumnInfo(course.getId()));
        assertEquals(List.of(), statistics.getTaleColumnInfo(untyped.getId()));
    }

    @Test
    void filteredRegisterUserListNarrowsByUnionAndColumnAndRejectsBadNames() throws Exception {
        TrainSignUpCourse course = course(type(true, false), 10, 0, 1, 1);
        add(course);
        signUp(course, null, null);
        // This user shares the base user's union id, so the union filter below expects two rows
        // and leaves out the third user.
        signUp(course, user(user.getUnionid()).getId(), null);
        signUp(course, user("other").getId(), null);

        assertEquals(2, statistics.registerUserList(course.getId(), user.getUnionid(), "unit-1", null, null).size());
        // Filtering the column u.loginname by the base user's login name narrows the list to that
        // user alone.
        List<NutMap> liked = statistics.registerUserList(course.getId(), null, null, "u.loginname", user.getLoginname());
        assertEquals(List.of(user.getId()), liked.stream().map(u -> u.getString("userId")).toList());
        // A column name that is not a plain column reference must be refused with
        // IllegalArgumentException rather than placed in the query.
        assertThrows(IllegalArgumentException.class, () -> statistics.registerUserList(course.getId(), null, null, "username or 1", "x"));
    }

    @Test
    void getSignInfoGroupsAttendanceBySessionTime() throws Exception {
        TrainSignUpCourse course = course(type(true, false), 10, 0, 1, 2);
        add(course);
        signUp(course, null, null);
        signUp(course, user("u").getId(), null);

        Map<String, List<NutMap>> info = statistics.getSignInfo(course.getId());
        // Both sign-ups are for one session, so the map has a single key, the start and end times
        // joined by 至, and that key lists two registrants.
        assertEquals(List.of("2030-01-01 09:00:00 至 2030-01-01 10:00:00"), List.copyOf(info.keySet()));
        assertEquals(2, info.values().iterator().next().size());
    }

    @Test
    void baoMingUserListListsRegistrantsOfEveryCourse() throws Exception {
        TrainSignUpCourse signed = course(type(true, false), 10, 0, 1, 1);
        TrainSignUpActivity act = add(signed, course(type(true, false), 10, 0, 1, 1));
        signUp(signed, null, null);

        List<NutMap> rows = statistics.baoMingUserList(act.getId());
        // The course with no sign-up still yields a row. That gives two rows, and only one of them
        // carries the base user's login name.
        assertEquals(2, rows.size());
        assertEquals(1, rows.stream().filter(r -> user.getLoginname().equals(r.getString("loginname"))).count());
    }
}
