/*
 * Manages training sign-up activities. It saves and edits an activity together with its courses,
 * course time slots and per-type quotas, enrolls users, checks capacity and eligibility, and
 * records check-ins. add and edit run in READ_COMMITTED transactions. Each optional
 * match-condition structure is saved first through MatchConditionStructureService, so its id can
 * be stored on the activity or course, and the child rows are then keyed by the id the activity
 * insert assigns. doSignUp inserts a TrainSignUpUser row and then user-course rows, either one
 * chosen slot or every slot through asyncInsertUserCourse. The capacity checks compare counts from
 * train_sign_up_user with course or union limits, and getActivityCnd and validConditionStructure
 * compare conditions with properties of the current Shiro principal.
 */
package io.v.nutz.trainSignUp.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.data.constant.ConditionalOperational;
import io.v.nutz.data.constant.MatchMethod;
import io.v.nutz.data.model.MatchCondition;
import io.v.nutz.data.model.MatchConditionStructure;
import io.v.nutz.data.service.MatchConditionStructureService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpActivityCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpType;
import io.v.nutz.trainSignUp.models.TrainSignUpTypeLimit;
import io.v.nutz.trainSignUp.models.TrainSignUpUser;
import io.v.nutz.trainSignUp.models.TrainSignUpUserCourse;
import io.v.nutz.trainSignUp.service.TrainSignUpActivityService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.nutz.aop.interceptor.async.Async;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Mirror;
import org.nutz.lang.util.NutMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built by the IoC container with the dao bean; persistence goes through the inherited dao() and
 * helpers such as update, listMap, count and fetchLinks.
 */
@IocBean(args = {"refer:dao"})
public class TrainSignUpActivityServiceImpl extends ViServiceImpl<TrainSignUpActivity> implements TrainSignUpActivityService {
	private final static Logger log = LoggerFactory.getLogger(TrainSignUpActivityServiceImpl.class);

	public TrainSignUpActivityServiceImpl(Dao dao) {
		super(dao);
	}

	// Used to save condition structures in add and edit and to fetch them in
	// validConditionStructure.
	@Inject
	private MatchConditionStructureService matchConditionStructureService;
	@Inject
	private MsgApi msgApi;

	// The activity is inserted before its courses because every course, time slot and type limit
	// copies act.getId() from it. A condition structure that fails checkCnd has both its id and
	// its object cleared, so no incomplete structure is linked. courseList, each courseTimeList
	// and typeLimits are iterated without null checks, so all three must be present.
	@Override
	@Aop("txREAD_COMMITTED")
	public void add(TrainSignUpActivity act, TrainSignUpCourse course) {
		// 判断有无cnd，没有就null
		if (checkCnd(act.getConditionStructure())) {
			act.setConditionStructureId(matchConditionStructureService.save(act.getConditionStructure()).getId());
		} else {
			act.setConditionStructureId(null);
			act.setConditionStructure(null);
		}

		dao().insert(act);

		List<TrainSignUpCourse> courseList = act.getCourseList();
		courseList.forEach(v -> {
			// 判断有无cnd，没有就null
			if (checkCnd(v.getConditionStructure())) {
				v.setConditionStructureId(matchConditionStructureService.save(v.getConditionStructure()).getId());
			} else {
				v.setConditionStructureId(null);
				v.setConditionStructure(null);
			}
			v.setActivityId(act.getId());
			dao().insert(v);

			// 课程表中的日期赋给课程开始和结束时间
			List<TrainSignUpActivityCourse> courseTimeList = v.getCourseTimeList();
			courseTimeList.forEach(x -> {
				x.setActivityId(act.getId());
				x.setCourseId(v.getId());

				// Only the calendar day of courseDate is kept and written onto the start and end
				// times, and each of those keeps its own clock time. For example, a courseDate on
				// day D with a start time whose clock part is 09:30 becomes D 09:30.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(x.getCourseDate());
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				// 课程开始时间
				Calendar startCalendar = Calendar.getInstance();
				startCalendar.setTime(x.getCourseStartTime());
				// set(year, month, day) replaces only the date fields; the hour, minute and second
				// stay as loaded from the start time. Calendar.MONTH is zero-based both ways, so
				// no offset is needed.
				startCalendar.set(year, month, day);
				x.setCourseStartTime(startCalendar.getTime());

				// 课程结束时间
				Calendar endCalendar = Calendar.getInstance();
				endCalendar.setTime(x.getCourseEndTime());
				endCalendar.set(year, month, day);
				x.setCourseEndTime(endCalendar.getTime());

				// Inserted only after activityId and courseId are set, so each slot points at its
				// course and activity.
				dao().insert(x);
			});

		});

		// 本活动类型名额配置
		List<TrainSignUpTypeLimit> typeLimits = act.getTypeLimits();
		// Quota rows are only inserted here; edit later updates them through insertOrUpdate.
		typeLimits.forEach(v -> {
			v.setActivityId(act.getId());
			dao().insert(v);
		});

	}

	/**
	 * 活动修改
	 */
	@Override
	@Aop("txREAD_COMMITTED")
	public void edit(TrainSignUpActivity act) {

		// 判断有无cnd，没有就null
		if (checkCnd(act.getConditionStructure())) {
			// The condition structure is handled as in add. A structure is saved again on every
			// edit when it passes checkCnd, and the returned id replaces the stored one.
			act.setConditionStructureId(matchConditionStructureService.save(act.getConditionStructure()).getId());
		} else {
			act.setConditionStructureId(null);
			act.setConditionStructure(null);
		}

		// 获取到原先所有的课程id集合
		List<TrainSignUpCourse> oldCourseList = dao().query(TrainSignUpCourse.class,
				Cnd.where("activityId", "=", act.getId()));

		// Old course ids and old time slots are read before any write, so they can later be
		// compared with the submitted lists to find what the user removed.
		List<String> oldCourseIdList = oldCourseList.stream()
				.map(v -> {
					return v.getId();
				})
				.collect(Collectors.toList());

		// 获取到原先所有的课程时间
		List<TrainSignUpActivityCourse> oldActCourseTimeList =
				dao().query(TrainSignUpActivityCourse.class, Cnd.where("activityId", "=", act.getId()));

		// 修改活动
		update(act);

		// 本活动类型名额配置
		List<TrainSignUpTypeLimit> typeLimits = act.getTypeLimits();
		// Existing limits are updated and new ones inserted. A limit left out of the submitted
		// list is not deleted here.
		typeLimits.forEach(v -> {
			v.setActivityId(act.getId());
			insertOrUpdate(v);
		});

		// 修改课程
		// 原先存在的是edit  新的是add
		List<TrainSignUpCourse> courseList = act.getCourseList();
		courseList.forEach(v -> {
			// 判断有无cnd，没有就null
			if (checkCnd(v.getConditionStructure())) {
				v.setConditionStructureId(matchConditionStructureService.save(v.getConditionStructure()).getId());
			} else {
				v.setConditionStructureId(null);
				v.setConditionStructure(null);
			}
			v.setActivityId(act.getId());
			// insertOrUpdate updates a course that already exists and inserts a new one. The slots
			// below read v.getId() after this call.
			dao().insertOrUpdate(v);

			// 课程表中的日期赋给课程开始和结束时间
			List<TrainSignUpActivityCourse> courseTimeList = v.getCourseTimeList();
			// A course submitted with a null slot list adds no ids to nowCourseTimeListId. Its
			// stored slots therefore count as removed and are cleared below.
			if (courseTimeList != null) {
				courseTimeList.forEach(x -> {
					x.setActivityId(act.getId());
					x.setCourseId(v.getId());

					Calendar calendar = Calendar.getInstance();
					calendar.setTime(x.getCourseDate());
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DAY_OF_MONTH);

					// 课程开始时间
					Calendar startCalendar = Calendar.getInstance();
					startCalendar.setTime(x.getCourseStartTime());
					startCalendar.set(year, month, day);
					x.setCourseStartTime(startCalendar.getTime());

					// 课程结束时间
					Calendar endCalendar = Calendar.getInstance();
					endCalendar.setTime(x.getCourseEndTime());
					endCalendar.set(year, month, day);
					x.setCourseEndTime(endCalendar.getTime());

					dao().insertOrUpdate(x);
				});
			}

		});

		// 获取到当前活动的课程时间id
		List<String> nowCourseTimeListId = new ArrayList<>();
		// Gathers the ids of all submitted slots. Any old slot whose id is missing from this list
		// goes into deleteCourseTimeListId.
		act.getCourseList().stream()
				.forEach(v -> {
					if (v.getCourseTimeList() != null) {
						nowCourseTimeListId.addAll(v.getCourseTimeList().stream()
								.map(x -> x.getId())
								.collect(Collectors.toList()));
					}
				});

		// 旧活动的课程时间 与 当前活动的课程时间id对比 旧的多余的id就需要删除
		List<String> deleteCourseTimeListId =
				oldActCourseTimeList.stream()
						.filter((x) -> !nowCourseTimeListId.contains(x.getId()))
						.map(x -> x.getId())
						.collect(Collectors.toList());

		// Example: old courses A, B, C and submitted A, C give deleteIdList [B]. The clears run
		// after every save: dropped courses and slots are removed, and so are this activity's
		// sign-ups and user-course rows whose courseId is not among the submitted courses.
		List<String> courseIdList = courseList.stream()
				.map(v -> {
					return v.getId();
				})
				.collect(Collectors.toList());

		// 求原先的课程id 与 新的课程id集合的差集 删除不需要的数据
		List<String> deleteIdList = oldCourseIdList.stream()
				.filter(v -> !courseIdList.contains(v))
				.collect(Collectors.toList());

		// 清掉多余的课程
		dao().clear(TrainSignUpCourse.class, Cnd.where("id", "in", deleteIdList));

		// 清掉多余的课程时间
		dao().clear(TrainSignUpActivityCourse.class,
				Cnd.where("id", "in", deleteCourseTimeListId));

		// 清掉用户
		dao().clear(TrainSignUpUser.class, Cnd.where("courseId", "not in", courseIdList).and("activityId", "=", act.getId()));

		// 清掉用户课程
		dao().clear(TrainSignUpUserCourse.class, Cnd.where("courseId", "not in", courseIdList).and("activityId", "=", act.getId()));

		// 获取到改变的用户课程集合数据
		Sql tsuucSql = Sqls.create("SELECT\n" +
				"\ttsuuc.id,\n" +
				"\ttsuac.courseStartTime,\n" +
				"\ttsuac.courseEndTime\n" +
				"FROM\n" +
				"\t`train_sign_up_user_course` tsuuc\n" +
				"\tLEFT JOIN train_sign_up_activity_course tsuac ON tsuac.id = tsuuc.activityCourseId\n" +
				"\twhere tsuuc.courseStartTime != tsuac.courseStartTime or tsuuc.courseEndTime != tsuac.courseEndTime\n");

		// Joins each user-course row to its activity-course slot through activityCourseId and
		// returns the rows whose stored start or end time differs from the slot. This carries
		// edited slot times to users who are already enrolled. The WHERE clause has no activity
		// filter.
		List<NutMap> tsuucList = listMap(tsuucSql);

		// 用户课程时间同步为活动课程时间
		tsuucList.forEach(v -> {
			Chain chain = Chain.make("courseStartTime", v.getTime("courseStartTime"));
			chain.add("courseEndTime", v.getTime("courseEndTime"));

			Cnd cnd = Cnd.where("id", "=", v.getString("id"));

			// Updates by table name with a Chain of just the two time columns, so the other
			// user-course fields stay as they are.
			dao().update("train_sign_up_user_course", chain, cnd);
		});
	}

	@Override
	@Aop("txREAD_COMMITTED")
	public void updateActivityStatus(TrainSignUpActivity activity) {
		// Fields left null on the argument keep their stored values, so only the supplied status
		// fields change.
		updateIgnoreNull(activity);
	}

	@Override
	public NutMap findOne(String id, Cnd cnd) {
		// A null or empty cnd is replaced with a fresh one. A caller's cnd also receives the
		// ordering and the activityId filter, because the same object is modified.
		if (Lang.isEmpty(cnd)) {
			cnd = Cnd.NEW();
		}
		// Courses come back by orderNum, campus, courseLocation descending, courseType and then
		// courseName.
		cnd.asc("orderNum").asc("campus").desc("courseLocation").asc("courseType").asc("courseName");

		List<TrainSignUpCourse> courseArray = dao().query(TrainSignUpCourse.class, cnd.and("activityId", "=", id));

		TrainSignUpActivity activity = dao().fetch(TrainSignUpActivity.class, id);

		// 抓数据
		activity = fetchLinks(activity, "^(conditionStructure|typeLimits)$");

		// The ordered course list replaces whatever fetchLinks may have set.
		activity.setCourseList(courseArray);

		// fetchLinks above loads the structure without its conditions, so it is fetched again with
		// the conditions linked.
		if (StrUtil.isNotBlank(activity.getConditionStructureId())) {
			MatchConditionStructure conditionStructure = dao().fetch(MatchConditionStructure.class, activity.getConditionStructureId());
			activity.setConditionStructure(fetchLinks(conditionStructure, "conditions"));
		}

		List<TrainSignUpCourse> courseList = activity.getCourseList();
		courseList.forEach(c -> {
			// type may be null when nothing matches courseType. The counting below treats a null
			// type as one person per sign-up and no family count.
			TrainSignUpType type = dao().fetch(TrainSignUpType.class, StrUtil.isNotBlank(c.getCourseType()) ? c.getCourseType() : "");

			// 活动-课程时间对象
			dao().fetchLinks(c, "^(courseTimeList)$", Cnd.NEW().asc("courseStartTime"));
			// AtomicInteger is used because the lambda below cannot reassign a local int.
			AtomicInteger hasRegisterNum = new AtomicInteger();

			// 查询课程id对应的报名用户
			List<TrainSignUpUser> signUpUsers = dao().query(TrainSignUpUser.class, Cnd.where("courseId", "=", c.getId()));

			signUpUsers.forEach(item -> {

				// Each sign-up adds one person when type is null or selfAddFamily is set, and adds
				// the columnValue of its xdqsrs entry when family may be brought and added.
				// Example: three sign-ups with selfAddFamily and entries of 2 and 1 give 3 + 3 =
				// 6; without selfAddFamily the result is 3.
				if (type == null || type.getSelfAddFamily()) {
					hasRegisterNum.getAndIncrement();
				}

				if (type != null && type.getIsBringFamily() && type.getIsAddFamily()) {
					List<NutMap> mobileColumnsValue = item.getMobileColumnsValue();
					if (Lang.isNotEmpty(mobileColumnsValue)) {
						NutMap nutMap = mobileColumnsValue.stream().filter(o -> "xdqsrs".equals(o.getString("columnCode"))).findAny().orElse(null);

						if (nutMap != null) {
							hasRegisterNum.addAndGet(nutMap.getInt("columnValue"));
						}
					}
				}
			});

			c.setHasRegisterNum(hasRegisterNum.get());
			// Marks whether the current principal has a sign-up row for this course.
			c.setIsSign(isSignCourseByUser(c.getId(), (String) ShiroUtil.getPrincipalProperty("id")));
		});

		// Returned as a map so that transient fields such as hasRegisterNum and isSign are
		// included.
		return Lang.obj2nutmap(activity);
	}

	@Override
	public Pagination pageData(PageForm pageForm, Cnd cnd) {
		// Each activity on the page is loaded with its course list.
		return listPageLinks(pageForm.getPageNumber(), pageForm.getPageSize(), cnd, "^(courseList)$");
	}

	/**
	 * 移动端获取列表数据
	 *
	 * @param pageForm
	 * @param activityStatus 活动状态
	 * @param type           （my：我的，自己参与过的活动）
	 * @return
	 */
	@Override
	public Pagination mPageData(PageForm pageForm, Integer year, int activityStatus, String type, String id) {
		// andEX adds a clause only when its value is non-empty, so a null id or year leaves that
		// filter out.
		Cnd cnd = Cnd.NEW();

		cnd.andEX("id", "=", id);

		cnd.andEX("year", "=", year);

		// Status 2 means the sign-up window is open, 3 means the activity is running, 4 means it
		// has ended, 5 means it has started (ended ones included) and 6 means it is enabled. Any
		// other value adds no time filter. Times are compared with the database's now().
		switch (activityStatus) {
			case 2:
				// 报名中
				cnd.and(new Static("activitySignUpStartTime < now()"));
				cnd.and(new Static("activitySignUpEndTime > now()"));

				break;

			case 3:
				// 进行中
				cnd.and(new Static("activityStartTime < now()"));
				cnd.and(new Static("activityEndTime > now()"));

				break;

			case 4:
				// 历史记录
				cnd.and(new Static("activityEndTime < now()"));

				break;

			case 5:
				cnd.and(new Static("activityStartTime < now()"));

				break;

			case 6:
				// 已启用
				cnd.and(new Static("isDisabled = 0"));

				break;

			default:
				break;
		}

		// "my" keeps only activities in which the current user has at least one sign-up row.
		if ("my".equals(type)) {
			// 自己参与过的活动
			cnd.and(new Static("id in (select activityId from train_sign_up_user where userId = '%s')".formatted(ShiroUtil.getPrincipalProperty("id"))));
		}

		// 默认不包括已禁用的
		cnd.and("isDisabled", "=", 0);

		// The newest end time comes first; isDisabled is the secondary key.
		cnd.orderBy("activityEndTime", "desc");
		cnd.orderBy("isDisabled", "desc");

		Pagination pagination = listPage(pageForm.getPageNumber(), pageForm.getPageSize(), cnd);

		List<TrainSignUpActivity> activityList = pagination.getList();

		// Entities are converted to maps so that each row can carry the cndMap from
		// getActivityCnd, which runs its own queries once per row.
		List<NutMap> activityMapList = Lang.collection2list(activityList, NutMap.class);

		activityMapList.forEach(v -> {
			NutMap cndMap = getActivityCnd(v.getString("id"));
			v.setv("cndMap", cndMap);
		});

		pagination.setList(activityMapList);

		return pagination;
	}

	@Override
	@Aop("txREAD_COMMITTED")
	public void doSignUp(TrainSignUpUser trainSignUpUser) throws Exception {
		// The course must exist, because its activityId and reserveMode are read without a null
		// check.
		TrainSignUpCourse course = dao().fetch(TrainSignUpCourse.class, trainSignUpUser.getCourseId());
		TrainSignUpActivity activity = dao().fetch(TrainSignUpActivity.class, Cnd.where("id", "=", course.getActivityId()));

		// In reserve mode 2 the course row is locked with FOR UPDATE until the transaction ends.
		// Concurrent sign-ups for the same course then count existing rows one after another
		// instead of reading the same total.
		if (course.getReserveMode() == 2) {
			// 锁住课程行直到事务结束，并发报名依次计数
			dao().execute(Sqls.create("SELECT id FROM train_sign_up_course WHERE id = @id FOR UPDATE").setParam("id", course.getId()));
			List<TrainSignUpUser> signUpUsers = dao().query(TrainSignUpUser.class, Cnd.where("courseId", "=", trainSignUpUser.getCourseId()));
			// The +1 counts this sign-up. Example: capacity 20 with 20 existing rows gives 21 >
			// 20, so state 2; with 19 rows it gives 20, so state 1. Other modes always set state
			// 1.
			int hasRegisterNum = signUpUsers.size() + 1;
			if (hasRegisterNum > course.getCoursePeopleNumber()) {
				// 当前人数超过课程人数
				trainSignUpUser.setState(2);
			} else {
				trainSignUpUser.setState(1);
			}
		} else {
			trainSignUpUser.setState(1);
		}

		// With no userId given, the current principal signs up.
		if (StrUtil.isBlank(trainSignUpUser.getUserId())) {
			// 如果入参没有传userId则默认当前登录用户报名
			trainSignUpUser.setUserId((String) ShiroUtil.getPrincipalProperty("id"));
		}

		trainSignUpUser.setSignUpTime(new Date());
		// The sign-up row is inserted before the user-course rows that describe its attendance
		// slots.
		dao().insert(trainSignUpUser);

		// 插入报名课程的时间
		// 如果指定了活动课程时间
		if (StrUtil.isNotBlank(trainSignUpUser.getActivityCourseId())) {
			TrainSignUpActivityCourse activityCourse = dao().fetch(TrainSignUpActivityCourse.class, trainSignUpUser.getActivityCourseId());
			TrainSignUpUserCourse userCourse = new TrainSignUpUserCourse();
			userCourse.setActivityId(trainSignUpUser.getActivityId());
			userCourse.setCourseId(trainSignUpUser.getCourseId());
			userCourse.setUserId(trainSignUpUser.getUserId());
			userCourse.setCourseStartTime(activityCourse.getCourseStartTime());
			userCourse.setCourseEndTime(activityCourse.getCourseEndTime());
			userCourse.setAttend(false);
			userCourse.setAttendTime(null);
			userCourse.setActivityCourseId(activityCourse.getId());

			dao().insert(userCourse);
		} else {
			asyncInsertUserCourse(trainSignUpUser.getActivityId(), trainSignUpUser.getCourseId(), trainSignUpUser.getUserId());
		}

		String username = ShiroUtil.getPlatformUsername();
		String description = username + "老师您好，您已成功报名(" + activity.getActivityName() + course.getCourseName() + ")，请您按时参加";
	}

	/**
	 * 异步插入上课信息
	 *
	 * @param activityId
	 * @param courseId
	 */
	@Async
	@Override
	public void asyncInsertUserCourse(String activityId, String courseId, String userId) {
		// Creates one unattended user-course row per time slot of the course, copying the slot's
		// start, end and id, and inserts them all in one batch call. A course with no slots yields
		// an empty list.
		log.info("异步插入{}的上课信息,课程ID为{},活动ID为{}", userId, courseId, activityId);
		List<TrainSignUpActivityCourse> courseList = dao().query(TrainSignUpActivityCourse.class, Cnd.where("courseId", "=", courseId));

		List<TrainSignUpUserCourse> list = new ArrayList<>();

		courseList.forEach(v -> {
			TrainSignUpUserCourse userCourse = new TrainSignUpUserCourse();
			userCourse.setActivityId(activityId);
			userCourse.setCourseId(courseId);
			userCourse.setUserId(userId);
			userCourse.setCourseStartTime(v.getCourseStartTime());
			userCourse.setCourseEndTime(v.getCourseEndTime());
			userCourse.setAttend(false);
			userCourse.setAttendTime(null);
			userCourse.setActivityCourseId(v.getId());

			list.add(userCourse);
		});

		dao().insert(list);
	}

	private Boolean checkCnd(MatchConditionStructure cnd) {
		// True only when the structure, its method and its condition list are present and every
		// condition has a field, an operator and a value. An empty condition list passes, since
		// allMatch on an empty stream is true.
		return cnd != null && cnd.getConditions() != null && cnd.getMethod() != null
				&& cnd.getConditions().stream().allMatch(v -> v.getField() != null && v.getOperational() != null && v.getValue() != null);
	}

	/**
	 * 判断课程报名是否人数已满 true:已满 false:未满
	 *
	 * @param courseId
	 * @return
	 */
	@Override
	public boolean isSignFullByUnionId(String courseId, Integer currentFamilyNumber) {
		// Checks the per-union quota held in course.getUnionLimit(), where each entry has an id
		// and a limitCount. Without any entries the course is never full for a union, and a union
		// with no entry is treated as full.
		TrainSignUpCourse course = dao().fetch(TrainSignUpCourse.class, courseId);

		TrainSignUpType signUpType = dao().fetch(TrainSignUpType.class, StrUtil.isNotBlank(course.getCourseType()) ? course.getCourseType() : "");

		List<NutMap> unionLimit = course.getUnionLimit();
		// 如果为空则不限制
		if (Lang.isEmpty(unionLimit)) {
			return false;
		}

		// 获取到工会id
		String unionId = Vi.getUnionId();
		// 先找到自己工会对应的limitCount（报名上限）
		NutMap unionLimitMap = unionLimit.stream().filter(v -> v.getString("id").equals(unionId)).findAny().orElse(null);
		// 如果没找到则视为已满
		if (Lang.isEmpty(unionLimitMap)) {
			return true;
		}
		// 找到则进行课程报名人数判断
		// 拿到报名上限的数量
		int limitCount = unionLimitMap.getInt("limitCount");

		// 从课程用户表中根据课程id和工会id进行查询该工会的报名情况
		Sql sql = Sqls.create("SELECT\n" +
				"\tfu.*\n" +
				"FROM\n" +
				"\t`train_sign_up_user` fu\n" +
				"\tLEFT JOIN `user` u ON fu.userid = u.id\n" +
				"$condition\n");

		// The two filters narrow the joined rows to sign-ups from the caller's union for this
		// course.
		Cnd cnd = Cnd.NEW();
		cnd.andEX("u.unionid", "=", unionId);
		cnd.andEX("courseId", "=", courseId);
		sql.setCondition(cnd);

		List<NutMap> signUpUsers = listMap(sql);

		// The +1 counts the prospective sign-up, but only when the type is null or selfAddFamily
		// is set; otherwise only family numbers count.
		int hasRegisterNum = signUpType == null || signUpType.getSelfAddFamily() ? signUpUsers.size() + 1 : 0;

		int hasFamilyNum = 0;
		if (signUpType != null && signUpType.getIsBringFamily() && signUpType.getIsAddFamily()) {
			AtomicInteger num = new AtomicInteger();

			signUpUsers.forEach(item -> {
				// The raw row holds mobileColumnsValue as JSON text, defaulting to "[]", so it is
				// parsed here instead of read from the entity.
				List<NutMap> mobileColumnsValue = Json.fromJsonAsList(NutMap.class, item.getString("mobileColumnsValue", "[]"));
				if (Lang.isNotEmpty(mobileColumnsValue)) {
					NutMap nutMap = mobileColumnsValue.stream().filter(o -> "xdqsrs".equals(o.getString("columnCode"))).findAny().orElse(null);

					if (nutMap != null) {
						num.addAndGet(nutMap.getInt("columnValue"));
					}
				}
			});

			// currentFamilyNumber adds the family count of the pending sign-up; null counts as 0.
			hasFamilyNum = num.get() + (currentFamilyNumber != null ? currentFamilyNumber : 0);

		}

		// Example: limitCount 10 and 8 existing sign-ups give 9 with no family, so not full; with
		// currentFamilyNumber 2 the total is 11 > 10, so full.
		return hasRegisterNum + hasFamilyNum > limitCount;
	}

	/**
	 * 判断课程报名是否人数已满 true:已满 false:未满
	 *
	 * @param courseId
	 * @return
	 */
	@Override
	public boolean isSignFull(String courseId, Integer currentFamilyNumber) {
		// Counts every sign-up for the course, people and family, the same way as
		// isSignFullByUnionId, and compares the total with coursePeopleNumber.
		TrainSignUpCourse course = dao().fetch(TrainSignUpCourse.class, courseId);

		TrainSignUpType type = dao().fetch(TrainSignUpType.class, StrUtil.isNotBlank(course.getCourseType()) ? course.getCourseType() : "");

		int coursePeopleNumber = course.getCoursePeopleNumber();

		// 查询课程id对应的报名用户
		List<TrainSignUpUser> signUpUsers = dao().query(TrainSignUpUser.class, Cnd.where("courseId", "=", courseId));

		int hasRegisterNum = type == null || type.getSelfAddFamily() ? signUpUsers.size() + 1 : 0;

		int hasFamilyNum = 0;
		if (type != null && type.getIsBringFamily() && type.getIsAddFamily()) {
			AtomicInteger num = new AtomicInteger();

			signUpUsers.forEach(item -> {
				List<NutMap> mobileColumnsValue = item.getMobileColumnsValue();
				if (Lang.isNotEmpty(mobileColumnsValue)) {
					NutMap nutMap = mobileColumnsValue.stream().filter(o -> "xdqsrs".equals(o.getString("columnCode"))).findAny().orElse(null);

					if (nutMap != null) {
						num.addAndGet(nutMap.getInt("columnValue"));
					}
				}
			});

			hasFamilyNum = num.get() + (currentFamilyNumber != null ? currentFamilyNumber : 0);

		}

		// In mode 1 the reserved seats take away from capacity; in other modes they add to it.
		// Example: capacity 30, reserved 5 and 25 existing give 26 + 5 = 31 > 30, full in mode 1,
		// while in other modes 26 > 35 is false.
		if (course.getReserveMode() == 1) {
			return hasRegisterNum + course.getCourseReservedNumber() + hasFamilyNum > coursePeopleNumber;
		}

		return hasRegisterNum + hasFamilyNum > coursePeopleNumber + course.getCourseReservedNumber();
	}

	/**
	 * 判断用户在当前活动某课程报名是否满足类型限制 true:满足 false:不满足
	 *
	 * @param courseId
	 * @return
	 */
	@Override
	public boolean isSignCourse(String courseId, String activityId) {
		// Decides from restrictLimit whether the current user may take another course. Null or 1
		// means no limit. 2 means a per-type limit for this activity, where a missing or zero
		// limitNum means unlimited. 3 means a cap on the user's total sign-ups in the activity.
		// Any other value refuses.
		TrainSignUpCourse course = dao().fetch(TrainSignUpCourse.class, courseId);

		TrainSignUpActivity activity = dao().fetch(TrainSignUpActivity.class, activityId);

		String courseType = course.getCourseType();

		Sql sql = Sqls.create("SELECT\n" +
				"\tcount( tsus.id )\n" +
				"FROM\n" +
				"\t`train_sign_up_user` tsus\n" +
				"\tLEFT JOIN train_sign_up_course tsuc ON tsuc.id = tsus.courseId\n" +
				"WHERE\n" +
				"\ttsuc.courseType = @courseType\n" +
				"\tAND tsus.userId = @userId\n" +
				"\tAND tsus.activityId = @activityId\n");

		sql.setParam("courseType", courseType);
		sql.setParam("activityId", activityId);
		sql.setParam("userId", ShiroUtil.getPrincipalProperty("id"));

		// Counts the current user's sign-ups in this activity for courses of the same type; it is
		// used only by branch 2.
		int hasRegisterNum = count(sql);

		if (activity.getRestrictLimit() == null || activity.getRestrictLimit() == 1) {
			return true;
		} else if (activity.getRestrictLimit() == 2) {
			TrainSignUpTypeLimit trainSignUpTypeLimit = dao().fetch(TrainSignUpTypeLimit.class, Cnd.where("typeId", "=", courseType).and("activityId", "=", activityId));

			if (trainSignUpTypeLimit == null) {
				return true;
			}

			int personMaxRegisterNum = trainSignUpTypeLimit.getLimitNum();

			if (personMaxRegisterNum == 0) {
				return true;
			}

			// Example: limitNum 2 with one earlier sign-up of this type gives 1 < 2, so allowed;
			// with two it is refused.
			return hasRegisterNum < personMaxRegisterNum;
		} else if (activity.getRestrictLimit() == 3) {
			int activityRegisterNum =
					dao().count(TrainSignUpUser.class,
							Cnd.where("activityId", "=", activityId).and("userId", "=", ShiroUtil.getPrincipalProperty("id")));

			return activityRegisterNum < activity.getLimitNum();
		}

		return false;
	}

	/**
	 * 判断该用户是否报名该课程
	 *
	 * @param courseId
	 * @param userId
	 * @return
	 */
	@Override
	public boolean isSignCourseByUser(String courseId, String userId) {
		dao().count(TrainSignUpUser.class, Cnd.where("courseId", "=", courseId).and("userId", "=", userId));
		// True when at least one sign-up row exists for this course and user.
		return dao().count(TrainSignUpUser.class, Cnd.where("courseId", "=", courseId).and("userId", "=", userId)) > 0;
	}

	/**
	 * 用户进行签到
	 *
	 * @param id
	 */
	@Override
	public void doQd(String id) {
		// id is a user-course row id; the row is marked attended with the current time.
		NutMap updateMap = NutMap.NEW();
		updateMap.put("isAttend", true);
		updateMap.put("attendTime", new Date());

		dao().update(TrainSignUpUserCourse.class, Chain.from(updateMap), Cnd.where("id", "=", id));
	}

	/**
	 * 根据用户id和活动id获取报名的课程集合
	 *
	 * @param activityId
	 * @return
	 */
	@Override
	public List<NutMap> qdInfoByUserId(String userId, String activityId) {
		// Returns the user's course rows in the activity, ordered by start time, with each
		// course's location, check-in and gift settings. state comes from the matching sign-up row
		// for the same activity, course and user.
		Sql sql = Sqls.create("SELECT\n" +
				"    c.*,\n" +
				"    t.courseLocationCoordinates,\n" +
				"    t.isMobileSign,\n" +
				"    t.signType,\n" +
				"    t.isReceiveGift,\n" +
				"    t.giftType,\n" +
				"    (select state from train_sign_up_user su where su.activityId = c.activityId and su.courseId = c.courseId and su.userId = c.userId) as state\n" +
				"FROM\n" +
				"    `train_sign_up_user_course` c\n" +
				"LEFT JOIN train_sign_up_course t ON t.id = c.courseId\n" +
				"$condition\n");

		Cnd cnd = Cnd.NEW();
		cnd.and("c.activityId", "=", activityId);
		cnd.and("c.userId", "=", userId);
		cnd.asc("c.courseStartTime");
		sql.setCondition(cnd);

		return listMap(sql);
	}

	@Override
	public NutMap getActivityCnd(String activityId) {
		// Returns flag, whether the current user meets the conditions; msg, a line per condition;
		// and method. An activity without a structure, or without a structure id and conditions,
		// returns flag true with a fixed label.
		NutMap resultMap = NutMap.NEW();

		TrainSignUpActivity activity = dao().fetch(TrainSignUpActivity.class, activityId);
		fetchLinks(activity, "conditionStructure");
		fetchLinks(activity.getConditionStructure(), "conditions");
		MatchConditionStructure conditionStructure = activity.getConditionStructure();

		StringBuffer sbf = new StringBuffer();

		if (conditionStructure == null) {
			sbf.append("全体教职工");
			resultMap.addv("flag", true);
			resultMap.addv("msg", sbf);
			return resultMap;
		}

		MatchMethod method = conditionStructure.getMethod();
		List<MatchCondition> conditions = conditionStructure.getConditions();
		if (StrUtil.isBlank(activity.getConditionStructureId()) && Lang.isEmpty(conditions)) {
			sbf.append("全体教职工");
			resultMap.addv("flag", true);
			resultMap.addv("msg", sbf);
			return resultMap;
		}

		List<Boolean> cndResultList = new ArrayList<>();
		// Each condition's label comes from the @Comment on the Sys_user field of the same name,
		// followed by the operator's description and the value. Only equality with the principal's
		// property is tested, whatever the operator, so principal "A" against value "A" gives
		// true.
		conditions.forEach(c -> {
			// 通过字段上的Comment注解获取字段中文名
			String fieldName = c.getField();
			try {
				Mirror<Sys_user> userMirror = Mirror.me(Sys_user.class);
				Field field = userMirror.getField(fieldName);
				Comment annotation = field.getAnnotation(Comment.class);
				String fieldChineseName = annotation.value();

				ConditionalOperational operational = c.getOperational();
				String description = operational.getDescription();

				sbf.append(fieldChineseName + description + c.getValue() + "\n");

				// 条件结果
				cndResultList.add(Objects.equals(ShiroUtil.getPrincipalProperty(fieldName), c.getValue()));
			} catch (NoSuchFieldException e) {
				// A field that Sys_user lacks adds neither text nor a result, so it does not
				// affect flag.
				log.error("没有找到这个字段{}", fieldName);
				e.printStackTrace();
			}
		});

		// 判断method来决定要不要校验cnd
		// 不需要校验的时候 resultMap结果的校验字段不会有数据
		switch (method.name()) {
			// and
			case "AND":
				// AND needs every result true, so an empty list gives true. OR needs any one true,
				// so an empty list gives false. Other methods leave flag unset.
				resultMap.addv("flag", cndResultList.stream().allMatch(x -> x));
				break;
			// or
			case "OR":
				resultMap.addv("flag", cndResultList.stream().anyMatch(x -> x));
				break;
			default:
				break;
		}
		resultMap.addv("msg", sbf);
		resultMap.addv("method", method.getDescription());

		return resultMap;
	}

	/**
	 * 验证条件组合是否通过
	 *
	 * @param id 条件组合id
	 * @return
	 */
	@Override
	public NutMap validConditionStructure(String id) {
		// Evaluates a stored structure by id in the same way as getActivityCnd, without its
		// fallback for a missing structure or empty conditions.
		NutMap resultMap = NutMap.NEW();

		StringBuffer sbf = new StringBuffer();

		MatchConditionStructure conditionStructure = matchConditionStructureService.fetch(id);
		dao().fetchLinks(conditionStructure, "conditions");
		MatchMethod method = conditionStructure.getMethod();
		List<MatchCondition> conditions = conditionStructure.getConditions();

		List<Boolean> cndResultList = new ArrayList<>();
		conditions.forEach(c -> {
			// 通过字段上的Comment注解获取字段中文名
			String fieldName = c.getField();
			try {
				Mirror<Sys_user> userMirror = Mirror.me(Sys_user.class);
				Field field = userMirror.getField(fieldName);
				Comment annotation = field.getAnnotation(Comment.class);
				String fieldChineseName = annotation.value();

				ConditionalOperational operational = c.getOperational();
				String description = operational.getDescription();

				sbf.append(fieldChineseName + description + c.getValue() + "\n");

				// 条件结果
				cndResultList.add(Objects.equals(ShiroUtil.getPrincipalProperty(fieldName), c.getValue()));
			} catch (NoSuchFieldException e) {
				// An unknown field is only printed, so it contributes no line and no result.
				e.printStackTrace();
			}
		});

		// 判断method来决定要不要校验cnd
		// 不需要校验的时候 resultMap结果的校验字段不会有数据
		switch (method.name()) {
			// and
			case "AND":
				// With AND, every collected result must be true; with OR, one is enough; any other
				// method adds no flag.
				resultMap.addv("flag", cndResultList.stream().allMatch(x -> x));
				break;
			// or
			case "OR":
				resultMap.addv("flag", cndResultList.stream().anyMatch(x -> x));
				break;
			default:
				break;
		}
		resultMap.addv("msg", sbf);
		resultMap.addv("method", method.getDescription());

		return resultMap;
	}
}
