/*
 * Declares blacklist handling for training sign-ups, as implemented by TrainSignUpUserServiceImpl:
 * paging users by activity and course, toggling a user's blacklist entry, and listing a user's
 * class attendance.
 */
package io.v.nutz.trainSignUp.service;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.trainSignUp.models.TrainSignUpBlackList;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

/**
 * 培训报名黑名单Service类
 */
public interface TrainSignUpBlackListService extends ViService<TrainSignUpBlackList> {
    Pagination pageData(PageForm pageForm, Cnd cnd, String activityId,String courseId);

    void doHandleUser(String userId);

    List<NutMap> attendClassRecord(String userId);

}
