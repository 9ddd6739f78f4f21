package app.cursor;

import com.garrobex.infrastructure.R;

/**
 * Titles of the task list sections (app.tasks.sections.TaskSectionSql).
 */
public final class SectionLabel {
    public static final int today = R.string.task_section_today;
    public static final int yesterday = R.string.task_section_yesterday;
    public static final int completed = R.string.task_section_completed;
    public static final int overdue = R.string.task_section_overdue;
    public static final int tomorrow = R.string.task_section_tomorrow;
    public static final int thisWeek = R.string.task_section_this_week;
    public static final int nextWeek = R.string.task_section_next_week;
    public static final int thisMonth = R.string.task_section_this_month;
    public static final int nextMonth = R.string.task_section_next_month;
    public static final int later = R.string.task_section_later;
    public static final int lowPriority = R.string.task_section_low_priority;
    public static final int highPriority = R.string.task_section_high_priority;
    public static final int normalPriority = R.string.task_section_normal_priority;
    public static final int other = R.string.task_section_other;
}
