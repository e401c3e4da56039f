/*
 * Turns an office's weekly WorkTime entries into display text for a schedule table.
 * formatWorkTimes asks groupDays to split the seven days into runs of consecutive days with the
 * same hours and lunch. It then writes one line per run into each field of a WorkTimeText: day
 * labels, work hours, lunch hours, and shifted copies in which shiftHours adds the GeoPoint's
 * timeShiftInHour to each hour. Text resources come from the given Context through getString.
 */
package ru.raltenor.maps.ux.geopoints.office;

import android.content.Context;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.services.responses.geopoints.WorkTime;

public class WorkTimeFormatter {

    /**
     * Five parallel multi-line strings with one line per group of days, so line N of each field
     * describes the same group; lunch lines stay empty for groups without a lunch time.
     */
    public static class WorkTimeText {
        public String dayRanges = "";
        public String workHours = "";
        public String lunchHours = "";

        public String shiftedWorkHours = "";
        public String shiftedLunchHours = "";
    }

    /**
     * Captures two digits followed by a colon, so in "09:00-18:00" it finds "09:" and "18:", while
     * the minutes, which have no colon after them, are left alone.
     */
    private static final Pattern hourPattern = Pattern.compile("(\\d\\d):");

    private WorkTime[] workTimes;
    private GeoPoint geoPoint;
    private Context context;

    WorkTimeFormatter(Context context, WorkTime[] workTimes, GeoPoint geoPoint) {
        this.context = context;
        this.workTimes = workTimes;
        this.geoPoint = geoPoint;
    }

    public WorkTimeText formatWorkTimes() {
        LinkedList<LinkedList<WorkTime>> days = groupDays();

        WorkTimeText worktimeText = new WorkTimeText();

        for (int d = 0; d < days.size(); d++) {
            LinkedList<WorkTime> workTimeForDays = days.get(d);

            // A run of several days is shown as first-last, so days 1 to 5 become dayName(1) + "-"
            // + dayName(5); a single day shows only its own name.
            if (workTimeForDays.size() > 1) {
                if (worktimeText.dayRanges.length() > 0) {
                    worktimeText.dayRanges += "\n";
                }
                worktimeText.dayRanges += " " + dayName(workTimeForDays.getFirst().day) + "-" + dayName(workTimeForDays.getLast().day);
            } else {
                if (worktimeText.dayRanges.length() > 0) {
                    worktimeText.dayRanges += "\n";
                }
                worktimeText.dayRanges += " " + dayName(workTimeForDays.getFirst().day);
            }

            // Work lines get a line break before every group but the first. workHours gains text
            // for each group, so checking its length works the same as checking d > 0.
            if (worktimeText.workHours.length() > 0) {
                worktimeText.workHours += "\n";

                worktimeText.shiftedWorkHours += "\n";
            }

            // All entries in a group share one schedule, so the first entry stands for the whole
            // group. A null work time prints the vihodnoy string in both hour fields.
            if (workTimeForDays.getFirst().workTime == null) {
                worktimeText.workHours +=  " " + getString(MapResources.string.vihodnoy);

                worktimeText.shiftedWorkHours +=  " " + getString(MapResources.string.vihodnoy);

            } else {
                worktimeText.workHours += " " + workTimeForDays.getFirst().workTime;

                worktimeText.shiftedWorkHours += " " + shiftHours(workTimeForDays.getFirst().workTime, geoPoint.timeShiftInHour);
            }


            if (d > 0) {
                worktimeText.lunchHours += "\n";

                worktimeText.shiftedLunchHours += "\n";
            }

            // Without a lunch time the fields stay as they are, so this group adds only the line
            // break from above, which keeps its lines aligned with the other fields.
            if (workTimeForDays.getFirst().lunchTime == null) {
                worktimeText.lunchHours = "" + worktimeText.lunchHours;

                worktimeText.shiftedLunchHours = "" + worktimeText.shiftedLunchHours;
            } else {
                worktimeText.lunchHours += " " + getString(MapResources.string.obed) + " " + workTimeForDays.getFirst().lunchTime;

                worktimeText.shiftedLunchHours += " " + getString(MapResources.string.obed) + " " + shiftHours(workTimeForDays.getFirst().lunchTime, geoPoint.timeShiftInHour);

            }
        }

        return worktimeText;
    }

    // groups consecutive days of the week that share the same schedule
    private LinkedList<LinkedList<WorkTime>> groupDays() {
        // Walks days 1 to 7 by array position: entry d of workTimes is used for day d + 1, and
        // entries past index 6 are never read. Days past the array's end get a new WorkTime with
        // only its day set, which counts as having neither hours nor lunch. Each day joins the
        // current run when sameSchedule matches the run's last day; otherwise it starts a new run.
        // Example: five identical weekday entries in an array of length 5 give the runs [1-5] and
        // [6-7].
        LinkedList<LinkedList<WorkTime>> result = new LinkedList<>();

        LinkedList<WorkTime> currentSchedule = null;
        for (int d = 0; d < 7; d++) {
            WorkTime workDay;
            if (currentSchedule == null) {
                currentSchedule = new LinkedList<>();
                result.add(currentSchedule);
                if (workTimes.length > d) {
                    workDay = workTimes[d];
                    currentSchedule.add(workDay);
                } else {
                    workDay = new WorkTime();
                    workDay.day = (long) d + 1;
                    currentSchedule.add(workDay);
                }
            } else {
                if (workTimes.length > d) {
                    workDay = workTimes[d];
                } else {
                    workDay = new WorkTime();
                    workDay.day = (long) d + 1;
                }
                if (sameSchedule(currentSchedule.getLast(), workDay)) {
                    currentSchedule.add(workDay);
                } else {
                    currentSchedule = new LinkedList<>();
                    result.add(currentSchedule);
                    currentSchedule.add(workDay);
                }
            }
        }

        return result;
    }

    /**
     * Two days match when both have neither lunch nor work time, or when their lunch times are
     * equal (both null counts as equal) and their work times are both set and equal. Example: the
     * same hours with lunch on one day and none on the other give false, and equal lunch times
     * with both work times null also give false.
     */
    private boolean sameSchedule(WorkTime workTime1, WorkTime workTime2) {
        boolean result = true;


        if (workTime1.lunchTime == null && workTime2.lunchTime == null && workTime1.workTime == null && workTime2.workTime == null) {
            result = true;
        } else if (workTime1.lunchTime != null && workTime2.lunchTime != null && workTime1.lunchTime.equals(workTime2.lunchTime) ||
                (workTime1.lunchTime == null && workTime2.lunchTime == null)) {
            result = workTime1.workTime != null && workTime2.workTime != null && workTime1.workTime.equals(workTime2.workTime);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Maps day numbers 1 to 7 to names from MapResources strings; any other number is printed as
     * its digits, and null gives an empty string.
     */
    private String dayName(Long day) {
        String result = "";
        if (day == null) {
            result = "";
        } else {
            switch ((int) day.longValue()) {
                case 1: {
                    result = getString(MapResources.string.pn);
                    break;
                }
                case 2: {
                    result = getString(MapResources.string.vt);
                    break;
                }
                case 3: {
                    result = getString(MapResources.string.sr);
                    break;
                }
                case 4: {
                    result = getString(MapResources.string.cht);
                    break;
                }
                case 5: {
                    result = getString(MapResources.string.pt);
                    break;
                }
                case 6: {
                    result = getString(MapResources.string.sb);
                    break;
                }
                case 7: {
                    result = getString(MapResources.string.vs);
                    break;
                }
                default: {
                    result = day.toString();
                }
            }
        }
        return result;
    }

    // adds the shift to every "hh:" hour in the interval
    private String shiftHours(String workTimeInterval, Integer shift) {
        // A null shift returns the interval unchanged, so both hour fields then show the same
        // text.
        String result = workTimeInterval;

        if (shift == null) {
            return result;
        }

        // Example: "09:00-18:00" with shift 2 finds "09:" and "18:" and replaces them with "11:"
        // and "20:"; appendTail then copies the rest, giving "11:00-20:00".
        final Matcher matcher = hourPattern.matcher(workTimeInterval);
        StringBuffer shifted = new StringBuffer();
        while (matcher.find()) {
            String hoursString = matcher.group(1);
            String newHours = hoursString;
            if (hoursString != null) {
                try {
                    int hour = Integer.parseInt(hoursString);

                    newHours = String.valueOf(hour + shift);
                    // Pads one-digit results back to two digits: "08" plus 1 gives "9", which
                    // becomes "09".
                    if (newHours.length() == 1) {
                        newHours = "0" + newHours;
                    }

                } catch (Exception e) {
                }
            }
            // The colon consumed by the match is added back after the new hour.
            matcher.appendReplacement(shifted, newHours + ":");
        }
        matcher.appendTail(shifted);
        result = shifted.toString();

        return result;
    }

    private String getString(int stringResId) {
        return context.getString(stringResId);
    }

}
