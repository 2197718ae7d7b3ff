/*
 * Converts numbered time slots into clock-time labels, pads date parts, and maps the current hour
 * to a slot index. Slot numbers become millisecond offsets. gethour and gethour1 turn an offset
 * into hours and minutes, then add 5, so offset zero reads as 5:00.
 */
package com.dormemex.privatecoach.utils;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeUtil {
	/**
	 * endNum counts whole hours. For example, ("", "3") gives 2h to 3h, which is "7:00-8:00".
	 * ("3", "5") starts half an hour before 3h, giving "7:30-10:00". Both endNum branches compute
	 * the same values.
	 */
	public static String gethours(String startNum, String endNum) { // 根据时段序号计算显示的时间段
        String starthour = "";
        String endhour = "";
        if (startNum.equals("")) {// 如果为空则取前一个小时为开始时间

                long startTime = (Integer.parseInt(endNum) - 1) * 60 * 60
                                * 1000;
                long endTime = Integer.parseInt(endNum) * 60 * 60
                                * 1000;
                starthour = gethour(startTime);
                endhour = gethour(endTime);

        } else {
                if (Integer.parseInt(endNum) <= 9) {

                        long startTime = Integer.parseInt(startNum) * 60 * 60
                                        * 1000 - 30 * 60 * 1000;
                        long endTime = Integer.parseInt(endNum) * 60
                                        * 60 * 1000;
                        starthour = gethour(startTime);

                        endhour = gethour1(endTime);
                } else {
                        long startTime = Integer.parseInt(startNum) * 60 * 60
                                        * 1000 - 30 * 60 * 1000;
                        long endTime = Integer.parseInt(endNum) * 60 * 60
                                        * 1000;
                        starthour = gethour(startTime);
                        endhour = gethour1(endTime);
                }
        }
        return starthour + "-" + endhour;
	}

	/**
	 * Here the numbers count half-hours. For example, startNum "4" gives 4×30−30 = 90 minutes,
	 * which is "6:30". ("", "4") gives (4−1)×30 = 90 minutes, also "6:30".
	 */
	public static String getStartHour(String startNum, String endNum) {// 开始时间
        String starthour = "";
        if (startNum.equals("")) {// 如果为空则取前半个小时为开始时间
                long startTime = (Integer.parseInt(endNum) - 1)
                                * 30 * 60 * 1000;
                starthour = gethour(startTime);
        } else {

                long startTime = Integer.parseInt(startNum) * 30 * 60
                                * 1000 - 30 * 60 * 1000;
                long endTime = Integer.parseInt(endNum) * 30 * 60 * 1000;

                starthour = gethour(startTime);

        }
        return starthour;
	}

	/**
	 * Whole days are subtracted before the hour is taken, and the 5 is added without wrapping. An
	 * offset of 20h therefore gives "25:00". Minutes below 10 other than 0 are not padded, so 5
	 * minutes shows as ":5".
	 */
	public static String gethour(Long times) {

        long day = times / (24 * 60 * 60 * 1000);
        long hour = (times / (60 * 60 * 1000) - day * 24);
        long min = ((times / (60 * 1000)) - day * 24 * 60 - hour * 60);
        String minTest = "";
        if (min == 0)
                minTest = "00";
        else {
                minTest = min + "";
        }
        String hours = (5 + hour) + ":" + minTest;
        return hours;

	}

	public static String gethour1(Long times) {

        long day = times / (24 * 60 * 60 * 1000);
        long hour = (times / (60 * 60 * 1000) - day * 24);
        long min = ((times / (60 * 1000)) - day * 24 * 60 - hour * 60);
        String minTest = "";
        if (min == 0)
                minTest = "00";
        else {
                minTest = min + "";
        }
        String hours = (5 + hour) + ":" + minTest;
        return hours;
	}

	/**
	 * Splits each entry on "-" and pads parts below 10 with a leading zero, so parts 3 and 5
	 * become 03 and 05. Each entry needs at least three numeric parts. Otherwise parseInt or the
	 * indexing throws.
	 */
	public static ArrayList<String> doNormal(ArrayList<String> mList) {
        ArrayList<String> reList = new ArrayList<String>();

        for (int i = 0; i < mList.size(); i++) {
                String[] nums = mList.get(i).split("-");
                for (int j = 0; j < nums.length; j++) {
                        if (Integer.parseInt(nums[j]) < 10) {
                                nums[j] = "0" + nums[j];
                        }
                }
                String info = nums[0] + "-" + nums[1] + "-" + nums[2];
                reList.add(info);
        }
        return reList;
	}

	/**
	 * A year is a leap year if it is divisible by 4 but not by 100, or if it is divisible by 400.
	 */
	private static boolean isLeapYear(int year) {
        return ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0);
	}

	/**
	 * Hours up to 4 map to 0, and 5 maps to 2, so index 1 is never returned. From 6 to 21 the
	 * index is hour minus 3, so 14 gives 11. Hours 22 and 23 stay at 18.
	 */
	public static int getTimeIndex() {
        int TimeIndex = 0;

        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if (hour <= 4) {
                TimeIndex = 0;
        } else if (hour == 5) {
                TimeIndex = 2;
        } else if (hour == 6) {
                TimeIndex = 3;
        } else if (hour == 7) {
                TimeIndex = 4;
        } else if (hour == 8) {
                TimeIndex = 5;
        } else if (hour == 9) {
                TimeIndex = 6;
        } else if (hour == 10) {
                TimeIndex = 7;
        } else if (hour == 11) {
                TimeIndex = 8;
        } else if (hour == 12) {
                TimeIndex = 9;
        } else if (hour == 13) {
                TimeIndex = 10;
        } else if (hour == 14) {
                TimeIndex = 11;
        } else if (hour == 15) {
                TimeIndex = 12;
        } else if (hour == 16) {
                TimeIndex = 13;
        } else if (hour == 17) {
                TimeIndex = 14;
        } else if (hour == 18) {
                TimeIndex = 15;
        } else if (hour == 19) {
                TimeIndex = 16;
        } else if (hour == 20) {
                TimeIndex = 17;
        } else if (hour == 21) {
                TimeIndex = 18;
        } else if (hour == 22) {
                TimeIndex = 18;
        } else if (hour == 23) {
                TimeIndex = 18;
        }

        return TimeIndex;
	}
}
