/*
 * Declares the service for training sign-up activities, on top of the generic ViService operations
 * for TrainSignUpActivity. It covers creating an activity together with its first
 * TrainSignUpCourse, editing the activity and changing its status, paging for admin and mobile
 * views, and a user signing up. It also covers capacity and duplicate checks per course or union,
 * and check-in (qd) actions and lookups.
 */
package io.v.nutz.trainSignUp.service;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpUser;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

/**
 * 培训报名活动表Service类
 */
public interface TrainSignUpActivityService extends ViService<TrainSignUpActivity> {
    void add(TrainSignUpActivity act, TrainSignUpCourse course);

    void edit(TrainSignUpActivity act);

    void updateActivityStatus(TrainSignUpActivity activity);

    NutMap findOne(String id, Cnd cnd);

    Pagination pageData(PageForm pageForm, Cnd cnd);

    /**
     * Unlike pageData, this takes a year, an activity status, a list type and an activity id instead
     * of a caller-built Cnd.
     */
    Pagination mPageData(PageForm pageForm, Integer year, int activityStatus, String type, String id);

    /**
     * The sign-up declares a checked Exception, so every caller must handle or rethrow a failed
     * sign-up.
     */
    public void doSignUp(TrainSignUpUser trainSignUpUser) throws Exception;

    public void asyncInsertUserCourse(String activityId, String courseId, String userId);

    public boolean isSignFullByUnionId(String courseId, Integer currentFamilyNumber);

    public boolean isSignFull(String courseId, Integer currentFamilyNumber);

    public boolean isSignCourse(String courseId, String activityId);
    public boolean isSignCourseByUser(String courseId, String userId);

    public void doQd(String id);

    public List<NutMap> qdInfoByUserId(String userId, String activityId);
    NutMap getActivityCnd(String activityId);

    NutMap validConditionStructure(String id);

}
