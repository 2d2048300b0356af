/*
 * Builds an in-memory task network for one project from the pmts_task rows, then prepares the work
 * calendars that the scheduler will read. The constructor loads all tasks and the top tasks (those
 * with no predecessor). execute then creates the top nodes, adds successor layers one at a time,
 * refreshes the cached calendars and stamps project-wide settings on every node. All steps share
 * keyMap: topids is the current layer, totalids holds every task already turned into a node,
 * calNodes holds all nodes, and calendarIds and endTime are filled during building and read
 * afterwards. Any exception is logged and reported on ctx through PmtsTaskHelper.hasError.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule.steps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.fmm.common.errorcode.FMMErrorCode;
import kd.pmc.pmts.business.helper.PmtsTaskHelper;
import kd.pmc.pmts.business.task.taskschedule.model.AbstractPmtsTask;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskPostInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskPreviousInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskScheduleParamter;
import kd.pmc.pmts.business.task.taskschedule.schedule.day.PmtsTask;
import kd.pmc.pmts.business.task.taskschedule.schedule.hour.PmtsNewTask;

public class PmtsTaskAoeBuilder extends PmtsTaskScheduleStep {
	private static final Log log = LogFactory.getLog(PmtsTaskAoeBuilder.class);
	/**
	 * Each calendar is stored as a JSON string keyed by its id. This cache is used in day mode,
	 * and HOUR_CACHE is used when ISCALBYHOUR is set.
	 */
	private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("pmts_workcalendar");
	private static final DistributeSessionlessCache HOUR_CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("pmts_workcalendar_hour");
	/**
	 * Writes and parses the cached modifytime, so the cached value and the database value can be
	 * compared to the millisecond.
	 */
	private SimpleDateFormat sdfDetail = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Shared between calls; updateCache uses it only to render workdate1.
	 */
	private Calendar c = Calendar.getInstance();
	private boolean ISCALBYHOUR = false;
	private PmtsTaskScheduleExcutor ex;
	private PmtsTaskScheduleParamter param;
	private PmtsTaskRunTimeInfo ctx;
	/**
	 * Holds the raw collections topids, totalids, calNodes, calendarIds and endTime, as created in
	 * buildKeyMap.
	 */
	private Map<String, Collection> keyMap;
	private DynamicObjectCollection allTasks;
	private DynamicObjectCollection topTasks;

	/**
	 * keyMap must exist before getTopTasks runs, because that method adds the project calendar id
	 * and end time to it. ISCALBYHOUR is set last, but neither query reads it.
	 */
	public PmtsTaskAoeBuilder(PmtsTaskScheduleExcutor ex, PmtsTaskScheduleParamter param, PmtsTaskRunTimeInfo ctx) {
		this.ex = ex;
		this.param = param;
		this.ctx = ctx;
		this.keyMap = buildKeyMap();
		this.allTasks = getAllTasks();
		this.topTasks = getTopTasks();
		this.ISCALBYHOUR = param.isCalbyhour();
	}

	@Override
	public Object execute() {
		// With no top tasks nothing is built and param's task list is left untouched.
		if(!this.topTasks.isEmpty()) {
			try {
				buildTopCalNode();
				buildNormalNode();
				buildCalendarCache();
				buildOtherInfo();
			}catch(Exception e) {
				log.error(e.getMessage(), e);
				String errMsg = ResManager.loadKDString("后台计算异常，请查看后台日志。", "PmtsTaskAoeBuilder_1", "mmc-pmts-business", new Object[0]);
				PmtsTaskHelper.hasError(ctx, errMsg);
			}
		}
		return null;
	}

	// 对其他需要的信息进行设置
	private void buildOtherInfo() {
		LinkedList<AbstractPmtsTask> nodes = (LinkedList<AbstractPmtsTask>) keyMap.get("calNodes");
		// calendarIds is never empty here, because getTopTasks always adds the project calendar
		// when top tasks exist. It is added first, so the insertion-ordered set gives it first,
		// and endTime holds the project finish time in epoch milliseconds.
		Long dfCalId = Long.parseLong(String.valueOf(keyMap.get("calendarIds").iterator().next()));
		Long endTime = Long.parseLong(String.valueOf(keyMap.get("endTime").iterator().next()));
		for(AbstractPmtsTask node:nodes) {
			node.setProjectcalenid(dfCalId);
			node.setProjectdate(param.getDatatime());
			node.setProjectenddate(endTime);
			node.setLogictype(param.getLogictype());
			node.setIsusehopetime(param.isIsusehopetime());
			node.setCrossgroup(param.getCrossgroup());
			// Nodes whose task had no calendar of its own fall back to the calendar taken above.
			if(node.getCalid() == 0l) {
				node.setCalid(dfCalId);
			}
			// Hands the same list to param on each pass, so param ends with every node.
			param.setTl(nodes);
		}
	}

	// 构建普通节点
	private void buildNormalNode() {
		// 构建除了起始/结束点外的其他节点以及关系
		final Collection topids = this.keyMap.get("topids");
		// Works breadth-first and recursively. Each call scans every task row and keeps rows whose
		// predecessor id is in topids, the layer built by the previous call. A task with several
		// predecessors arrives as several rows, one per predecessor entry.
		final Collection totalids = this.keyMap.get("totalids");
		Set currids = new HashSet();
		final LinkedList<AbstractPmtsTask> tl = (LinkedList<AbstractPmtsTask>) this.keyMap.get("calNodes");
		this.allTasks.forEach(task -> {
			// 前置任务属于上一层节点
			if(topids.contains(task.get("previd"))) {
				// 节点已存在（汇合点），只需要补充连接关系
				if(totalids.contains(task.get("id"))) {
					// Task already has a node, reached through another predecessor. This adds only
					// the extra edge, matching nodes on getPmtstaskid against the row's id and
					// previd. Example: A is a top task, B follows A, and C follows A and B. The
					// first pass creates B and C, and the second pass, with layer {B,C}, finds row
					// (C,B) and only adds B→C.
					tl.forEach(ta1 -> {
						if(ta1.getPmtstaskid() == task.getLong("id")) {
							tl.forEach(tt -> {
								if(tt.getPmtstaskid() == task.getLong("previd")) {
									ta1.getPreviousTasks().add(tt);
									tt.getNextTasks().add(ta1);
									PmtsTaskPreviousInfo pInfo1 = new PmtsTaskPreviousInfo();
									pInfo1.setPrevtask(tt);
									pInfo1.setDelayTime(task.getBigDecimal("delaytime"));
									pInfo1.setLogic(task.getString("logic"));
									pInfo1.setDelaytype(param.getDelaytype());
									ta1.getPreviousInfoTasks().add(pInfo1);
									PmtsTaskPostInfo poInfo1 = new PmtsTaskPostInfo();
									poInfo1.setPosttask(ta1);
									poInfo1.setLogic(task.getString("logic"));
									poInfo1.setDelayTime(task.getBigDecimal("delaytime"));
									poInfo1.setDelaytype(param.getDelaytype());
									tt.getPostTaskInfos().add(poInfo1);
								}
							});
						}
					});
					
				}else {
					// 构建当前下游任务节点并写入上游依赖/关联关系
					BigDecimal plantime = task.getBigDecimal("plantime").setScale(2, RoundingMode.HALF_UP);
					BigDecimal needtime = task.getBigDecimal("needtime").setScale(2, RoundingMode.HALF_UP);
					AbstractPmtsTask ts = null;
					// param.isCalbyhour() is the same flag as ISCALBYHOUR, so the node types match
					// those made in buildTopCalNode.
					if(param.isCalbyhour()) {
						ts = new PmtsNewTask(task.getString("name"), plantime, ctx);
					}else {
						ts = new PmtsTask(task.getString("name"), plantime, ctx);
					}
					ts.setPmtstaskid(task.getLong("id"));
					ts.setCalid(task.getLong("taskcalid"));
					ts.setNeeddut(needtime);
					ts.setTlunitid(task.getLong("projectunitid"));
					ts.setStatus(task.getString("executestatus"));
					// Only positive ids are collected, so buildCalendarCache covers every real
					// task calendar.
					if(task.getLong("taskcalid") > 0)
							this.keyMap.get("calendarIds").add(task.getLong("taskcalid"));
					// 循环上一个节点集合
					for(int i=0; i<tl.size(); i++) {
						AbstractPmtsTask ta = tl.get(i);
						if(ta.getPmtstaskid() == task.getLong("previd")) {
							ts.getPreviousTasks().add(ta);
							ta.getNextTasks().add(ts);
							// 依赖/关联关系
							PmtsTaskPreviousInfo pInfo = new PmtsTaskPreviousInfo();
							pInfo.setPrevtask(ta);
							pInfo.setDelayTime(task.getBigDecimal("delaytime"));
							pInfo.setLogic(task.getString("logic"));
							pInfo.setDelaytype(param.getDelaytype());
							ts.getPreviousInfoTasks().add(pInfo);
							PmtsTaskPostInfo poInfo = new PmtsTaskPostInfo();
							poInfo.setPosttask(ts);
							poInfo.setLogic(task.getString("logic"));
							poInfo.setDelayTime(task.getBigDecimal("delaytime"));
							poInfo.setDelaytype(param.getDelaytype());
							ta.getPostTaskInfos().add(poInfo);
						}
					}
					// 将当前结点添加到集合
					tl.add(ts);
					currids.add(task.get("id"));
					totalids.add(task.get("id"));
				}
			}
		});
		// When a pass creates no new node the recursion ends. Rows already linked are only
		// revisited while later layers keep appearing.
		if(!currids.isEmpty()) {
			// 构建下一层节点
			this.keyMap.put("topids", currids);
			buildNormalNode();
		}
	}
	
	// 判断缓存日历存在，不存在或已过期则更新缓存
	private void buildCalendarCache() {
		// Holds the project calendar, every positive top-task calendar and every positive task
		// calendar gathered during node building.
		Set calendarids = (HashSet)keyMap.get("calendarIds");
		Map<Object,DynamicObject> calMap = BusinessDataServiceHelper.loadFromCache("mpdm_calendar",
				"id, number, createorg.id, startdate, enddate, modifytime"
				, new QFilter("id","in",calendarids).toArray());
		for(Map.Entry<Object,DynamicObject> cal:calMap.entrySet()) {
			
			long caid = cal.getValue().getLong("id");
			// With no cached entry the calendar is built. Otherwise the cache is rebuilt only when
			// the database modifytime is later than the cached one.
			if(StringUtils.isEmpty(getCalendar(caid))) {
				updateCache(cal);
			}else {
				ArrayList<Map> calInfo = null;
				if(!ISCALBYHOUR) {
					calInfo = (ArrayList<Map>) SerializationUtils.fromJsonString((String) this.getNormalCache().get(String.valueOf(caid)), ArrayList.class);
				}else {
					calInfo = (ArrayList<Map>) SerializationUtils.fromJsonString((String) this.getHourCache().get(String.valueOf(caid)), ArrayList.class);
				}
				
				// Index 0 is the dayMap written by updateCache, which carries modifytime in
				// sdfDetail format.
				Map<String, String> cacheMap = calInfo.get(0);
				try {
					Date cacheMdtime = this.sdfDetail.parse(cacheMap.get("modifytime"));
					Date mdtime = cal.getValue().getDate("modifytime");
					if(cacheMdtime.getTime() < mdtime.getTime()) {
						updateCache(cal);
					}
				}catch(ParseException e) {
					// If the cached timestamp cannot be parsed, entries for all gathered calendar
					// ids are removed from the cache of the active mode, not just this one.
					Iterator it = calendarids.iterator();
					while(it.hasNext()) {
						if(!ISCALBYHOUR) {
							this.getNormalCache().remove(String.valueOf(it.next()));
						}else {
							this.getHourCache().remove(String.valueOf(it.next()));
						}
					}
					PmtsTaskAoeBuilder.log.error(e);
				}
			}
		}
	}
	
	// 更新日历缓存
	private void updateCache(Map.Entry<Object,DynamicObject> cal) {
		// The cached value is a one-element list whose map holds number, expirstartdate,
		// expirendate, modifytime, detail and detail_total. detail maps a day's midnight in
		// milliseconds to its list of time slots, and detail_total maps it to the total working
		// milliseconds for that day.
		try (AlgoContext context = Algo.newContext();) {
			// calInfo是层数据结构 ArrayList->Map->Map
			ArrayList<Map> calInfo = new ArrayList<>(8);
			Map<String, Object> dayMap = new HashMap<>();
			// 第一层Map 存放日历基础信息
			dayMap.put("number", cal.getValue().getString("number"));
			dayMap.put("expirstartdate", this.sdf.format(cal.getValue().getDate("startdate")));
			dayMap.put("expirendate", this.sdf.format(cal.getValue().getDate("enddate")));
			dayMap.put("modifytime", this.sdfDetail.format(cal.getValue().getDate("modifytime")));
			// 第二层Map 存放每天的开始结束时间
			Long calid = (Long) cal.getValue().getPkValue();
			// 查询日历明细
			DynamicObjectCollection dateentry = QueryServiceHelper.query("mpdm_calendar", "number, dateentry.workdate, dateentry.datetype", new QFilter[] {
					new QFilter("id", "=", calid) });
			// 日历明细不存在则报错
			if (CollectionUtils.isEmpty(dateentry)) {
				// The error is recorded on ctx and execution continues. With no rows, the loop
				// below adds nothing.
				PmtsTaskHelper.hasError(this.ctx, 
						String.format(ResManager.loadKDString("“%s”日历不存在。", "PmtsTaskAoeBuilder_0", "mmc-pmts-business", new Object[0]), cal.getValue().getString("number")));
			}
			List<Map<String, String>> transformedList = new ArrayList<>();
			// Passes isCalByDay as !ISCALBYHOUR. Day mode keeps every dated row, while hour mode
			// keeps only date types "1" and "2".
			processWorkdateentry(dateentry, !ISCALBYHOUR, transformedList);
			Stack<Long> wkSt = new Stack<>(); // 临时存放日历日期（无时间）
			long diftime = 0;
			Map<Long, List<Map>> detail = new HashMap<>(16);
			Map<Long, Long> detail_total = new HashMap<>(16);
			Iterator<Map<String, String>> cRow = transformedList.iterator();
			while (cRow.hasNext()) {
				Map<String, String> row = cRow.next();
				List<Map> expLs = null;
				// 将日期转换为毫秒作为key
				long wkt = 0l;
				String workdateStr = row.get("workdate");
				try {
					wkt = this.sdf.parse(workdateStr).getTime();
				} catch (ParseException e1) {
					throw new KDBizException(e1, FMMErrorCode.DEFAULT_VALUE_ERROR, new Object[] { e1.getMessage() });
				}
				long wst = wkt;
				long wft = wkt;
				// Rows from processWorkdateentry always start at 00:00:00 and finish at 23:59:59.
				// So wst equals wkt, and wft is wkt + 86,399,000 + 1,000, which gives each slot a
				// diftime of 86,400,000 ms, one full day.
				if (!"00:00:00".equals(row.get("workstarttime"))) {
					wst += convertTimeToMilliseconds(row.get("workstarttime"));
				}
				// 结束时间转为下一秒
				if (!"00:00:00".equals(row.get("workfinshtime"))) {
					// Adding one second makes the end exclusive, so 23:59:59 reaches the next
					// midnight.
					wft += convertTimeToMilliseconds(row.get("workfinshtime")) + 1000l;
				}
				String type = row.get("datetype");
				// 将时间转换为字符串
				this.c.setTimeInMillis(wkt);
				if (detail.containsKey(wkt)) {
					expLs = detail.get(wkt);
				} else {
					expLs = new ArrayList<>(8);
				}
				Map<String, Object> hourMap = new HashMap<String, Object>();
				hourMap.put("workdate", wkt);
				hourMap.put("workdate1", String.valueOf(this.c.getTime()));
				hourMap.put("datetype", type);
				hourMap.put("workstarttime", wst);
				hourMap.put("workfinshtime", wft);
				// 当前时段的耗时
				long curdif = wft - wst;
				hourMap.put("diftime", curdif);
				expLs.add(hourMap);
				// Totals are summed only when the same date appears in consecutive rows. Otherwise
				// the running total restarts with this slot.
				if (!wkSt.isEmpty() && wkSt.peek().equals(wkt)) {
					// 同一天多个时段累加耗时
					diftime += curdif;
				} else {
					diftime = curdif;
				}
				detail.put(wkt, expLs);
				detail_total.put(wkt, diftime);
				wkSt.push(wkt);
			}
			// Reorders by ascending day. An empty map comes back as null, which is what then gets
			// stored.
			detail = sortMapByKey(detail);
			detail_total = sortMapByKey(detail_total);
			dayMap.put("detail", detail);
			dayMap.put("detail_total", detail_total);
			calInfo.add(dayMap);
			// Stored under the calendar id in the cache that getCalendar reads for the same mode.
			setCacheValue(String.valueOf(calid), SerializationUtils.toJsonString(calInfo));
		}
	}

	// 将查询结果添加到result List中
	private void processWorkdateentry(DynamicObjectCollection dateentry, boolean isCalByDay, List<Map<String, String>> transformedList) {
		// Rows with a null date type are skipped in both modes. Every kept row gets fixed full-day
		// times.
		for (DynamicObject date : dateentry) {
			String datetype = date.getString("dateentry.datetype");
			// 不限模式或者工作类型为1或2才记录进行保存
			if ((datetype != null) && ((isCalByDay) || (datetype.equals("1")) || (datetype.equals("2")))) {
				Map<String, String> transformedEntry = new HashMap<>();
				transformedEntry.put("workdate", this.sdf.format(date.getDate("dateentry.workdate")));
				transformedEntry.put("workstarttime", "00:00:00");
				transformedEntry.put("workfinshtime", "23:59:59");
				transformedEntry.put("datetype", datetype);
				transformedList.add(transformedEntry);
			}
		}
	}
	
	//将时间转换为毫秒
	private long convertTimeToMilliseconds(String time) {
		// Expects "HH:mm:ss". For example, "08:30:15" gives 28,800,000 + 1,800,000 + 15,000 =
		// 30,615,000 ms.
		String[] timeParts = time.split(":");
		long hours = Long.parseLong(timeParts[0]);
		long minutes = Long.parseLong(timeParts[1]);
		long seconds = Long.parseLong(timeParts[2]);
		return hours * 3600000l + minutes * 60000l + seconds * 1000l;
	}
	
	//获取日历缓存
	private String getCalendar(Object calendarid) {
		if(!ISCALBYHOUR) {
			return (String) CACHE.get(String.valueOf(calendarid));
		}else {
			return (String) HOUR_CACHE.get(String.valueOf(calendarid));
		}
	}
	
	//设置日历缓存
	private void setCacheValue(String id, String value) {
		if(!ISCALBYHOUR) {
		   CACHE.put(id, value);
		}else {
		   HOUR_CACHE.put(id, value);
		}
	}
	
	// 根据方案和WBS获取所有任务节点
	private DynamicObjectCollection getAllTasks() {
		// The query joins the predecessor entries, so it returns one row per task and predecessor
		// pair. Rows with no predecessor have a null previd and never match topids.
		String selectProps = "id,name," + "durationunit," + "timeunit," + "taskcalendar.id as taskcalid," + "plantime,"
				+ "needtime," + "prepositiontaskentry.prepositiontask.id as previd,"
				+ "prepositiontaskentry.prepositiontask.name as prevname,"
				+ "prepositiontaskentry.taskrelation as logic," + "prepositiontaskentry.predelayed as delaytime,"
				+ "projectnum.pjcale.id as projectcalid," + "executestatus,"
				+ "projectnum.timeunit.id as projectunitid";
		List<QFilter> taskQF = getDefaultFilters();
		return QueryServiceHelper.query("pmts_task", selectProps,
				taskQF.toArray(new QFilter[taskQF.size()]), "number desc");
	}
	
	// 根据方案和WBS获取最顶层的任务节点
	private DynamicObjectCollection getTopTasks() {
		String selectProps = "id,name,projectnum.planstartdate as projectdate,"
				+ "projectnum.planfinshdate as projectenddate," + "taskcalendar.id as taskcalid," + "durationunit,"
				+ "timeunit," + "plantime,needtime," + "projectnum.pjcale.id as projectcalid," + "executestatus,"
				+ "projectnum.timeunit.id as  projectunitid";
		List<QFilter> topQF = getDefaultFilters();
		// 只取没有前置任务的任务
		topQF.add(new QFilter("prepositiontaskentry.prepositiontask.id", "is null", null));
		DynamicObjectCollection toptasks = QueryServiceHelper.query("pmts_task", selectProps,
				topQF.toArray(new QFilter[topQF.size()]), "number desc");
		if (!toptasks.isEmpty()) {
			// The first row supplies the project calendar id and the project finish time in
			// milliseconds. Both are read later by buildCalendarCache and buildOtherInfo.
			this.keyMap.get("calendarIds").add(toptasks.get(0).getLong("projectcalid"));
			this.keyMap.get("endTime").add(toptasks.get(0).getDate("projectenddate").getTime());
		}
		return toptasks;
	}
	
	private List<QFilter> getDefaultFilters() {
		// Limits rows to the project and to tasks whose version is null or 0. Plan type is added
		// only when positive, and WBS only when ids are given, so both queries see the same task
		// set.
		List<QFilter> taskQF = new ArrayList<>(8);
		taskQF.add(new QFilter("projectnum", "=", Long.valueOf(this.param.getProjectid())));
		taskQF.add(new QFilter("version", "is null", null).or("version", "=", Integer.valueOf(0)));
		if (this.param.getPlanTypeid() > 0) {
			taskQF.add(new QFilter("plantype", "=", Long.valueOf(this.param.getPlanTypeid())));
		}
		if (CollectionUtils.isNotEmpty(this.param.getWbsid())) {
			taskQF.add(new QFilter("wbs.id", "in", this.param.getWbsid()));
		}
		return taskQF;
	}
	
	// 各项结果集map
	private Map<String, Collection> buildKeyMap() {
		// The collections are raw and mutable, and the steps above add to them in place. topids is
		// later replaced by each new layer.
		Map map = new HashMap();
		map.put("topids", new HashSet());
		map.put("totalids", new HashSet());
		map.put("calNodes", new LinkedList());
		map.put("calendarIds", new LinkedHashSet());
		map.put("endTime", new HashSet());
		return map;
	}
	
	// 创建最顶层任务节点
	private void buildTopCalNode() {
		// When the task has no positive calendar, calid is not set here. buildOtherInfo fills it
		// when it reads 0.
		for (DynamicObject task : this.topTasks) {
			BigDecimal plantime = task.getBigDecimal("plantime").setScale(2, RoundingMode.HALF_UP);
			BigDecimal needtime = task.getBigDecimal("needtime").setScale(2, RoundingMode.HALF_UP);
			AbstractPmtsTask ts = null;
			if(!ISCALBYHOUR) {
				ts = new PmtsTask(task.getString("name"), plantime, ctx);
			}else {
				ts = new PmtsNewTask(task.getString("name"), plantime, ctx);
			}
			ts.setStatus(task.getString("executestatus"));
			ts.setPmtstaskid(task.getLong("id"));
			ts.setNeeddut(needtime);
			ts.setTlunitid(task.getLong("projectunitid"));
			if(task.getLong("taskcalid") > 0)
			ts.setCalid(task.getLong("taskcalid"));
			if(task.getLong("taskcalid") > 0)
			this.keyMap.get("calendarIds").add(task.getLong("taskcalid"));
			((LinkedList) this.keyMap.get("calNodes")).add(ts);
			// These ids form the first layer that buildNormalNode looks for in previd.
			this.keyMap.get("topids").add(task.getLong("id"));
			this.keyMap.get("totalids").add(task.getLong("id"));
		}
	}

	/**
	 * Returns a TreeMap ordered numerically. Long keys compare by value, and String keys compare
	 * by the number before the first "_", so "3_a" comes before "20_b". Keys with the same leading
	 * number count as equal and collapse into one entry. A null or empty map returns null.
	 */
	public static Map sortMapByKey(Map map) {
		if ((map == null) || (map.isEmpty())) {
			return null;
		}
		Map sortMap = new TreeMap(new Comparator() {
			public int compare(Object o1, Object o2) {
				long value = 0;
				if ((o1 instanceof Long)) {
					value = ((Long) o1).longValue() - ((Long) o2).longValue();
					if (value > 0)
						return 1;
					else if (value == 0)
						return 0;
					else
						return -1;
				} else {
					String s1 = (String) o1;
					String s2 = (String) o2;
					long l1 = PmtsTaskAoeBuilder.getLongValue(s1.split("_")[0]);
					long l2 = PmtsTaskAoeBuilder.getLongValue(s2.split("_")[0]);
					value = l1 - l2;
					if (value > 0)
						return 1;
					else if (value == 0)
						return 0;
					else
						return -1;
				}
			}
		});
		sortMap.putAll(map);
		return sortMap;
	}

	/**
	 * Throws NumberFormatException when the key prefix is not a whole number.
	 */
	private static long getLongValue(String s) {
		return Long.parseLong(s);
	}	
	/**
	 * Returns the same day-mode cache that getCalendar and setCacheValue use.
	 */
	private DistributeSessionlessCache getNormalCache() {
		return CACHE;
	}
	private DistributeSessionlessCache getHourCache() {
		return HOUR_CACHE;
	}
}
