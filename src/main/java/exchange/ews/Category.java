package exchange.ews;

import java.util.Date;

import xml.XmlReader;

/**
 * One entry of a mailbox's master category list: its name, colour, the times it was last used and
 * its guid.
 */
public class Category {
    /**
     * The list's colour numbers 0 to 24 in order; -1 (or any other number) is NONE.
     */
    public enum Color {
        RED, ORANGE, PEACH, YELLOW, GREEN, TEAL, OLIVE, BLUE, PURPLE, MAROON, STEEL, DARK_STEEL,
        GRAY, DARK_GRAY, BLACK, DARK_RED, DARK_ORANGE, DARK_PEACH, DARK_YELLOW, DARK_GREEN,
        DARK_TEAL, DARK_OLIVE, DARK_BLUE, DARK_PURPLE, DARK_MAROON, NONE
    }

    private final String name;
    private final Color color;
    private final int lastSessionUsed;
    private final Date lastTimeUsed;
    private final Date lastTimeUsedCalendar;
    private final Date lastTimeUsedContacts;
    private final Date lastTimeUsedJournal;
    private final Date lastTimeUsedMail;
    private final Date lastTimeUsedNotes;
    private final Date lastTimeUsedTasks;
    private final int usageCount;
    private final String guid;

    /** Reads the attributes of the category element the reader stands on. */
    Category(XmlReader reader) {
        name = reader.getAttributeValue(null, "name");
        int colorNumber = parseInt(reader.getAttributeValue(null, "color"), -1);
        color = colorNumber >= 0 && colorNumber < Color.NONE.ordinal() ? Color.values()[colorNumber] : Color.NONE;
        lastSessionUsed = parseInt(reader.getAttributeValue(null, "lastSessionUsed"), 0);
        lastTimeUsed = parseDate(reader, "lastTimeUsed");
        lastTimeUsedCalendar = parseDate(reader, "lastTimeUsedCalendar");
        lastTimeUsedContacts = parseDate(reader, "lastTimeUsedContacts");
        lastTimeUsedJournal = parseDate(reader, "lastTimeUsedJournal");
        lastTimeUsedMail = parseDate(reader, "lastTimeUsedMail");
        lastTimeUsedNotes = parseDate(reader, "lastTimeUsedNotes");
        lastTimeUsedTasks = parseDate(reader, "lastTimeUsedTasks");
        usageCount = parseInt(reader.getAttributeValue(null, "usageCount"), 0);
        guid = reader.getAttributeValue(null, "guid");
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static Date parseDate(XmlReader reader, String attribute) {
        String value = reader.getAttributeValue(null, attribute);
        return value != null ? XmlUtils.parseDate(value) : null;
    }

    public String getName() {
        return name;
    }

    public Color getColor() {
        return color;
    }

    public int getLastSessionUsed() {
        return lastSessionUsed;
    }

    public Date getLastTimeUsed() {
        return lastTimeUsed;
    }

    public Date getLastTimeUsedCalendar() {
        return lastTimeUsedCalendar;
    }

    /** When the category was last used on a contact. */
    public Date getLastTimeUsedContacts() {
        return lastTimeUsedContacts;
    }

    /** When the category was last used on a journal entry. */
    public Date getLastTimeUsedJournal() {
        return lastTimeUsedJournal;
    }

    /** When the category was last used on mail. */
    public Date getLastTimeUsedMail() {
        return lastTimeUsedMail;
    }

    /** When the category was last used on a note. */
    public Date getLastTimeUsedNotes() {
        return lastTimeUsedNotes;
    }

    /** When the category was last used on a task. */
    public Date getLastTimeUsedTasks() {
        return lastTimeUsedTasks;
    }

    /** How often the category was used. */
    public int getUsageCount() {
        return usageCount;
    }

    public String getGuid() {
        return guid;
    }
}
