package exchange.ews;

import java.util.Date;
import java.util.Locale;

import exchange.NumberedRange;
import exchange.Recurrence;
import xml.XmlReader;

/**
 * A task (Task element): its dates, completion, importance, sensitivity, reminder and whether it
 * recurs, and its recurrence as read from XML (it is not written back).
 */
public class TaskItem extends EwsContact {
    // No initializers: the superclass constructor reads the fields in, and initializers would
    // run after it and wipe them.
    private Date startDate;
    private Date dueDate;
    private Date completedDate;
    private Date creationDate;
    private Date reminderDate;
    private boolean reminderSet;
    private boolean complete;
    private boolean recurring;
    private String status;
    private Importance importance;
    private Sensitivity sensitivity;
    private Recurrence recurrence;

    public TaskItem() {
    }

    TaskItem(XmlReader reader) {
        super(reader);
    }

    @Override
    void readField(XmlReader reader, String name) {
        if ("StartDate".equals(name)) {
            startDate = XmlUtils.parseDate(reader.getElementText());
        } else if ("DueDate".equals(name)) {
            dueDate = XmlUtils.parseDate(reader.getElementText());
        } else if ("CompleteDate".equals(name)) {
            completedDate = XmlUtils.parseDate(reader.getElementText());
        } else if ("DateTimeCreated".equals(name)) {
            creationDate = XmlUtils.parseDate(reader.getElementText());
        } else if ("ReminderDueBy".equals(name)) {
            reminderDate = XmlUtils.parseDate(reader.getElementText());
        } else if ("ReminderIsSet".equals(name)) {
            reminderSet = Boolean.parseBoolean(reader.getElementText());
        } else if ("IsComplete".equals(name)) {
            complete = Boolean.parseBoolean(reader.getElementText());
        } else if ("IsRecurring".equals(name)) {
            recurring = Boolean.parseBoolean(reader.getElementText());
        } else if ("Status".equals(name)) {
            status = reader.getElementText();
        } else if ("Importance".equals(name)) {
            importance = Importance.valueOf(reader.getElementText().toUpperCase(Locale.ROOT));
        } else if ("Sensitivity".equals(name)) {
            sensitivity = XmlUtils.parseSensitivity(reader.getElementText());
        } else if ("Recurrence".equals(name)) {
            recurrence = EwsCalendarItem.readRecurrence(reader);
        } else {
            super.readField(reader, name);
        }
    }

    @Override
    String getElementName() {
        return "Task";
    }

    /**
     * The item-level fields that follow the categories in the schema's order.
     */
    @Override
    void writeCategories(StringBuilder builder) {
        super.writeCategories(builder);
        if (importance != null && importance != Importance.NONE) {
            builder.append("<t:Importance>").append(EnumConverter.toXmlValue(importance)).append("</t:Importance>");
        }
        if (reminderDate != null) {
            builder.append("<t:ReminderDueBy>").append(XmlUtils.formatDate(reminderDate)).append("</t:ReminderDueBy>");
        }
        builder.append("<t:ReminderIsSet>").append(reminderSet).append("</t:ReminderIsSet>");
    }

    @Override
    void writeFields(StringBuilder builder) {
        super.writeFields(builder);
        if (completedDate != null) {
            builder.append("<t:CompleteDate>").append(XmlUtils.formatDate(completedDate)).append("</t:CompleteDate>");
        }
        if (dueDate != null) {
            builder.append("<t:DueDate>").append(XmlUtils.formatDate(dueDate)).append("</t:DueDate>");
        }
        if (startDate != null) {
            builder.append("<t:StartDate>").append(XmlUtils.formatDate(startDate)).append("</t:StartDate>");
        }
        builder.append("<t:Status>").append(complete ? "Completed"
                : status != null && !"Completed".equals(status) ? status : "NotStarted").append("</t:Status>");
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(Date completedDate) {
        this.completedDate = completedDate;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getReminderDate() {
        return reminderDate;
    }

    public void setReminderDate(Date reminderDate) {
        this.reminderDate = reminderDate;
    }

    public boolean hasReminder() {
        return reminderSet;
    }

    public void setReminderSet(boolean reminderSet) {
        this.reminderSet = reminderSet;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public void setHasRecurrence(boolean recurring) {
        this.recurring = recurring;
    }

    public Importance getImportance() {
        return importance;
    }

    public void setImportance(Importance importance) {
        this.importance = importance;
    }

    public Sensitivity getSensitivity() {
        return sensitivity;
    }

    /** The number of occurrences of a numbered series; 0 for any other series. */
    public int getOccurrenceCount() {
        return recurrence != null && recurrence.getRange() instanceof NumberedRange
                ? ((NumberedRange) recurrence.getRange()).getCount() : 0;
    }

    public Recurrence getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(Recurrence recurrence) {
        this.recurrence = recurrence;
    }
}
