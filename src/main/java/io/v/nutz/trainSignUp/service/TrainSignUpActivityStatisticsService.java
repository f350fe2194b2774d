/*
 * Declares statistics queries over training sign-ups: course paging per activity, registrants per
 * course with optional filters, table column headers, attendance grouped by session time, and an
 * activity-wide registration list.
 */
package io.v.nutz.trainSignUp.service;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.trainSignUp.models.TrainSignUpUser;

import java.util.List;
import java.util.Map;

import org.nutz.lang.util.NutMap;

/**
 * 培训报名活动统计Service类
 */
public interface TrainSignUpActivityStatisticsService extends ViService<TrainSignUpUser> {

    Pagination pageData(PageForm pageForm,String activityId);

    List<NutMap> registerUserList(String id);


    List<NutMap> getTaleColumnInfo(String courseId);

    /**
     * The filtered overload narrows one course's registrants by union, unit and an optional column
     * match.
     */
    List<NutMap> registerUserList(String courseId, String unionId, String unitId, String columnName, String columnValue);

    Map<String, List<NutMap>> getSignInfo(String courseId);

    List<NutMap> baoMingUserList(String activityId);
}
