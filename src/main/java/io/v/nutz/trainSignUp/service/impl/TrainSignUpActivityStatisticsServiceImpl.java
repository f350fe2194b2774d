/*
 * Builds reporting data for training sign-ups with raw NutDao SQL, each method running one query
 * and then reshaping the NutMap rows in memory. pageData pages an activity's courses and adds a
 * family head-count, summed from each registrant's stored mobile form answers. The
 * registerUserList overloads list a course's registrants. One flattens their mobile form answers
 * into row fields, and the other filters by union, unit and an optional LIKE on a checked column
 * name. getTaleColumnInfo supplies the label/prop header pairs that match those flattened fields.
 * getSignInfo groups attendance rows by session time, and baoMingUserList lists registrants across
 * all courses of an activity.
 */
package io.v.nutz.trainSignUp.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.trainSignUp.models.TrainMobileSignColumn;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpType;
import io.v.nutz.trainSignUp.models.TrainSignUpUser;
import io.v.nutz.trainSignUp.service.TrainSignUpActivityStatisticsService;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 培训报名活动统计服务实现类
 */
@IocBean(args = {"refer:dao"})
public class TrainSignUpActivityStatisticsServiceImpl extends ViServiceImpl<TrainSignUpUser> implements TrainSignUpActivityStatisticsService {
    private static final Logger log = LoggerFactory.getLogger(TrainSignUpActivityStatisticsServiceImpl.class);

    // Accepts a bare identifier or one dotted pair, e.g. "u.username" matches while "u.a.b" or
    // "name or 1" fail; registerUserList rejects any columnName that does not match before it
    // reaches the LIKE condition.
    private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?$");

    // Receives the dao bean named in @IocBean(args) and passes it to ViServiceImpl, which the
    // dao() calls below go through.
    public TrainSignUpActivityStatisticsServiceImpl(Dao dao) {
        super(dao);
    }

    // Pages one activity's courses in orderNum order; each row carries its type's family settings
    // and registerNum, a correlated count of train_sign_up_user rows for that course.
    @Override
    public Pagination pageData(PageForm pageForm, String activityId) {
        Sql sql = Sqls.create("SELECT\n" +
                "\ttsuc.id,\n" +
                "\ttsuc.courseName,\n" +
                "\ttsuc.coursePeopleNumber,\n" +
                "\ttsuc.courseReservedNumber,\n" +
                "\ttype.lxname as courseType,\n" +
                "\ttype.isBringFamily,\n" +
                "\ttype.isAddFamily,\n" +
                "\ttype.selfAddFamily,\n" +
                "\ttsuc.courseLocation,\n" +
                " \ttsuc.courseInstructor,\n" +
                " \ttsuc.reserveMode,\n" +
                " \ttsuc.isMobileSign,\n" +
                "\t( SELECT count( 1 ) FROM train_sign_up_user WHERE courseId = tsuc.id ) registerNum\n" +
                "FROM\n" +
                "\t`train_sign_up_course` tsuc\n" +
                "LEFT JOIN\n" +
                "    train_sign_up_type type on tsuc.courseType = type.id\n" +
                "WHERE\n" +
                "\ttsuc.activityId = @activityId\n" +
                "ORDER BY tsuc.orderNum\n");

        sql.setParam("activityId", activityId);
        // Paging limits only the course rows; the user query below loads every registrant of the
        // activity, whatever the page.
        Pagination pagination = list(pageForm, sql);
        List<NutMap> listMap = pagination.getList(NutMap.class);

        List<TrainSignUpUser> trainSignUpUsers = super.dao().query(TrainSignUpUser.class, Cnd.where("activityId", "=", activityId));
        // Grouping by courseId lets each course row find its own registrants; a course with nobody
        // registered gets null here and keeps familyCount 0.
        Map<String, List<TrainSignUpUser>> tsuByCourseId = trainSignUpUsers.stream().collect(Collectors.groupingBy(TrainSignUpUser::getCourseId));
        for (NutMap item : listMap) {
            // AtomicReference is only a mutable holder the forEach lambda may update; nothing here
            // runs concurrently.
            AtomicReference<Integer> familyPeoNumber = new AtomicReference<>(0);
            List<TrainSignUpUser> signUpUsers = tsuByCourseId.get(item.getString("id"));
            if (Lang.isNotEmpty(signUpUsers)){
                signUpUsers.forEach(signUpUser -> {
                    List<NutMap> mobileColumnsValue = signUpUser.getMobileColumnsValue();
                    if (Lang.isNotEmpty(mobileColumnsValue)){
                        // Only the first answer whose columnCode is "xdqsrs" counts for each
                        // registrant, and a blank value adds 0; e.g. registrants answering "2" and
                        // "" give familyCount 2.
                        NutMap nutMap = mobileColumnsValue.stream().filter(o -> "xdqsrs".equals(o.getString("columnCode"))).findFirst().orElse(null);
                        if (nutMap != null){
                            familyPeoNumber.updateAndGet(v -> v + (StrUtil.isNotBlank(nutMap.getString("columnValue")) ? nutMap.getInt("columnValue") : 0));
                        }
                    }
                });
            }
            item.setv("familyCount",familyPeoNumber.get());
        }
        // setList swaps in the enriched maps so familyCount reaches the caller along with the
        // paging data.
        pagination.setList(listMap);
        return pagination;
    }

    // Lists one course's registrants ordered by state 1, 3, 2, 4, then by union id and unit id
    // descending; FIELD returns 0 for any other state, so such rows sort first.
    @Override
    public List<NutMap> registerUserList(String id) {
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tu.sex,\n" +
                "\tu.mobile,\n" +
                "\ttsuu.signUpTime,\n" +
                "\ttsuu.state,\n" +
                "\ttsuu.mobileColumnsValue\n" +
                "FROM\n" +
                "\ttrain_sign_up_user tsuu\n" +
                "\tLEFT JOIN `user` u ON u.id = tsuu.userId\n" +
                "$condition\n" +
                "ORDER BY FIELD( tsuu.state, 1, 3, 2, 4 ),u.unionid desc, u.unitid desc\n");

        CndPlus cnd = new CndPlus();
        cnd.andEX("tsuu.courseId", "=", id);
        sql.setCondition(cnd);
        List<NutMap> list = listMap(sql);
        list.forEach(o ->{
            // mobileColumnsValue holds a JSON array of columnCode/columnValue entries. Each entry
            // becomes a row field named by its code, e.g. an entry with code "xdqsrs" and value
            // "2" adds xdqsrs=2, matching the prop keys from getTaleColumnInfo. A code equal to an
            // existing key such as "username" overwrites that field, and the raw JSON stays on the
            // row.
            List<NutMap> mobileColumnsValue = Json.fromJsonAsList(NutMap.class, o.getString("mobileColumnsValue", "[]"));
            if (Lang.isNotEmpty(mobileColumnsValue)){
                mobileColumnsValue.forEach(m -> {
                    o.put(m.getString("columnCode"),m.getString("columnValue"));
                });
            }
        });
        return list;
    }

    // Walks from the course to its type and then to the type's mobile sign columns, mapping each
    // column to a label (its name) and a prop (its code) for table headers.
    @Override
    public List<NutMap> getTaleColumnInfo(String courseId) {
        TrainSignUpCourse course = super.dao().fetch(TrainSignUpCourse.class, courseId);
        TrainSignUpType type = super.dao().fetch(TrainSignUpType.class, StrUtil.isNotBlank(course.getCourseType()) ? course.getCourseType() : "");
        // fetchLinks loads the linked column list into type, sorted by columnIndex, before the
        // getter below reads it; the header order therefore follows columnIndex.
        super.dao().fetchLinks(type,"trainMobileSignColumnList", Cnd.NEW().asc("columnIndex"));
        List<TrainMobileSignColumn> trainMobileSignColumnList = type != null ? type.getTrainMobileSignColumnList() : List.of();
        return trainMobileSignColumnList.stream().map(m -> NutMap.NEW().setv("label", m.getColumnName()).setv("prop", m.getColumnCode())).collect(Collectors.toList());
    }

    // Unlike the one-argument overload, this returns the sign-up and user ids instead of the
    // mobile form JSON, and adds union, unit and column filters.
    @Override
    public List<NutMap> registerUserList(String courseId, String unionId, String unitId, String columnName, String columnValue) {
        Sql sql = Sqls.create("SELECT\n" +
                "    tsuu.id,\n" +
                "    u.id as userId,\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tu.sex,\n" +
                "\tu.mobile,\n" +
                "\ttsuu.signUpTime,\n" +
                "    tsuu.state\n" +
                "FROM\n" +
                "\ttrain_sign_up_user tsuu\n" +
                "\tLEFT JOIN `user` u ON u.id = tsuu.userId\n" +
                "$condition\n" +
                "ORDER BY FIELD( tsuu.state, 1, 3, 2, 4 ),u.unionid desc, u.unitid desc\n");

        CndPlus cnd = new CndPlus();
        cnd.andEX("tsuu.courseId", "=", courseId);
        cnd.andEX("u.unionid","=",unionId);
        cnd.andEX("u.unitid","=",unitId);
        // The LIKE filter is added only when Vi.isNotBlank accepts both columnName and
        // columnValue. The name is checked first, so a bad name throws IllegalArgumentException
        // and the query never runs.
        if (Vi.isNotBlank(columnName, columnValue)){
            if (!COLUMN_NAME_PATTERN.matcher(columnName).matches()) {
                throw new IllegalArgumentException("Invalid column name: " + columnName);
            }
            cnd.where().andLike(columnName,columnValue);
        }

        sql.setCondition(cnd);
        return listMap(sql);
    }

    // Returns a course's attendance rows grouped by session, keyed "start 至 end", with the groups
    // in reverse string order of that key.
    @Override
    public Map<String, List<NutMap>> getSignInfo(String courseId) {
        Sql sql = Sqls.create("SELECT\n" +
                "\ttsuuc.courseStartTime,\n" +
                "\ttsuuc.courseEndTime,\n" +
                "\ttsuuc.isAttend,\n" +
                "\ttsuuc.attendTime,\n" +
                "\tu.username,\n" +
                "\tu.loginname,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname\n" +
                "FROM\n" +
                "\t`train_sign_up_user_course` tsuuc\n" +
                "\tLEFT JOIN `user` u ON u.id = tsuuc.userId\n" +
                "WHERE\n" +
                "\ttsuuc.courseId = @courseId\n");

        sql.setParam("courseId",courseId);
        List<NutMap> signInfo = listMap(sql);

        Map<String,List<NutMap>> courseTimeMap = signInfo.stream().map(v -> {
            // Each row also gains this courseTime field, which serves as the grouping key; a null
            // start or end time shows as "null" in the key.
            String courseTime = v.getString("courseStartTime") + " 至 " + v.getString("courseEndTime");
            v.put("courseTime",courseTime);
            return v;
        }).collect(Collectors.groupingBy(v -> v.getString("courseTime")));

        // LinkedHashMap keeps the sorted order in the returned map; the merge function never runs
        // because the groupingBy keys are already unique.
        return courseTimeMap.entrySet().stream()
                .sorted(Map.Entry.<String, List<NutMap>>comparingByKey(Comparator.reverseOrder()))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (e1, e2) -> e1,
                        LinkedHashMap::new
                ));
    }

    // RIGHT JOIN keeps every course of the activity, so a course without registrants still yields
    // one row with null user fields. Rows are ordered by unit code, union code, then sex.
    @Override
    public List<NutMap> baoMingUserList(String activityId) {
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tu.sex,\n" +
                "\tu.mobile,\n" +
                "\tuc.courseName,\n" +
                "\tuc.campus\n" +
                "FROM\n" +
                "\t`train_sign_up_user` uu\n" +
                "\tRIGHT JOIN train_sign_up_course uc ON uc.id = uu.courseId\n" +
                "\tLEFT JOIN `user` u ON u.id = uu.userId\n" +
                "WHERE\n" +
                "\tuc.activityId = @activityId\n" +
                "ORDER BY u.unitCode,u.unioncode,u.sex\n");

        sql.setParam("activityId",activityId);

        return listMap(sql);
    }


}
