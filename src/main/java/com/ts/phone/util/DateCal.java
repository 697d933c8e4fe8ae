package com.ts.phone.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 日期计算: 统计的时间区间(startDay / endDay, "yyyy-MM-dd"), 日期格式化
 */
public class DateCal {

	private static final String[] WEEK_DAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	private static SimpleDateFormat dayFormat() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	}

	/** "yyyy-MM-dd" 的毫秒数 */
	public static long getTimeByDay(String day) {
		try {
			return dayFormat().parse(day).getTime();
		} catch (ParseException e) {
			return new Date().getTime();
		}
	}

	/** 如 "2025年10月08日 星期三" */
	public static String formatDateWeek(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(date) + " "
				+ WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
	}

	public static void calcToday(Map<String, Object> map) {
		putArea(map, Calendar.getInstance(), Calendar.getInstance());
	}

	public static void calcYesterday(Map<String, Object> map) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		putArea(map, day, day);
	}

	/** 本周一至今天 */
	public static void calcThisWeek(Map<String, Object> map) {
		putArea(map, monday(0), Calendar.getInstance());
	}

	/** 上周一至上周日 */
	public static void calcLastWeek(Map<String, Object> map) {
		Calendar end = monday(-1);
		end.add(Calendar.DAY_OF_MONTH, 6);
		putArea(map, monday(-1), end);
	}

	/** 上月第一天至最后一天 */
	public static void calcLastMonth(Map<String, Object> map) {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MONTH, -1);
		start.set(Calendar.DAY_OF_MONTH, 1);
		Calendar end = (Calendar) start.clone();
		end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		putArea(map, start, end);
	}

	/** 本周(weeks = 0)或前几周的星期一 */
	private static Calendar monday(int weeks) {
		Calendar c = Calendar.getInstance();
		int fromMonday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		c.add(Calendar.DAY_OF_MONTH, weeks * 7 - fromMonday);
		return c;
	}

	private static void putArea(Map<String, Object> map, Calendar start, Calendar end) {
		map.put("startDay", dayFormat().format(start.getTime()));
		map.put("endDay", dayFormat().format(end.getTime()));
	}
}
