/*
 * Maps each VTIMEZONE block of an iCalendar object to an IANA zone ID by comparing its rules with
 * ICU zones. mapVTimezonesToOlson first gets a time window from the events via computeEventRange
 * and widens it to at least 364 days. It then asks findOlsonMatch about each block. findOlsonMatch
 * parses the block into an ICU VTimeZone, repairing offset-5 weekday rules through
 * rewriteLastWeekRules when parsing fails, and tries candidates in a fixed order. matchesTimezone
 * decides each candidate, and getCachedVTimezone builds the candidates. The static tables are
 * filled once in the static block, and vtimezoneCache fills up as it is used.
 */
package app.caldav;

import android.util.SparseArray;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.VTimeZone;

import app.common.Logger2;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.WeekDay;

import net.fortuna.ical4j.model.component.Observance;
import net.fortuna.ical4j.model.component.VEvent;

import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.TzOffsetFrom;
import net.fortuna.ical4j.model.property.TzOffsetTo;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TimeZoneUtils {
    /**
     * Zone IDs that isUtcAlias reports as UTC; lookup is an exact, case-sensitive List.contains,
     * so "utc" or "Etc/GMT+00" are not aliases.
     */
    public static final ArrayList<String> utcAliases = new ArrayList();
    /**
     * Holds reparsed zones only for IDs listed in extraZones; getCachedVTimezone fills it on first
     * request and nothing here ever removes entries.
     */
    public static final HashMap<String, VTimeZone> vtimezoneCache;
    /**
     * Keyed by raw UTC offset in milliseconds (3600000 is one hour), giving the zone preferred
     * when several share an offset; offsets absent from the table, such as 20700000 (+5:45), yield
     * null from get(offset, null).
     */
    public static final SparseArray<String> offsetToZone;
    /**
     * Fallback from TZID text to IANA ID, used by findOlsonMatch only after ICU's own Windows-ID
     * lookup gave no match; keys must equal the TZID exactly.
     */
    public static final HashMap<String, String> windowsToOlson;
    /**
     * The only IDs whose VTimeZone getCachedVTimezone writes out, parses back and caches; every
     * other ID gets a freshly created zone on each call.
     */
    public static final List<String> extraZones;

    static {
        utcAliases.add("Etc/GMT");
        utcAliases.add("Etc/GMT+0");
        utcAliases.add("Etc/GMT-0");
        utcAliases.add("Etc/GMT0");
        utcAliases.add("Etc/Greenwich");
        utcAliases.add("Etc/UTC");
        utcAliases.add("Etc/UCT");
        utcAliases.add("Etc/Universal");
        utcAliases.add("Etc/Zulu");
        utcAliases.add("Factory");
        utcAliases.add("GMT");
        utcAliases.add("GMT+0");
        utcAliases.add("GMT-0");
        utcAliases.add("GMT0");
        utcAliases.add("Greenwich");
        utcAliases.add("Greenwich Standard Time");
        utcAliases.add("UTC");
        utcAliases.add("UCT");
        utcAliases.add("Universal");
        utcAliases.add("Zulu");
        offsetToZone = new SparseArray();
        offsetToZone.put(0, "Europe/London");
        offsetToZone.put(3600000, "Europe/Paris");
        offsetToZone.put(7200000, "Africa/Johannesburg");
        offsetToZone.put(10800000, "Europe/Moscow");
        offsetToZone.put(12600000, "Asia/Tehran");
        offsetToZone.put(14400000, "Asia/Dubai");
        offsetToZone.put(16200000, "Asia/Kabul");
        offsetToZone.put(18000000, "Asia/Karachi");
        offsetToZone.put(19800000, "Asia/Kolkata");
        offsetToZone.put(21600000, "Asia/Dhaka");
        offsetToZone.put(23400000, "Asia/Rangoon");
        offsetToZone.put(25200000, "Asia/Jakarta");
        offsetToZone.put(28800000, "Asia/Shanghai");
        offsetToZone.put(32400000, "Asia/Tokyo");
        offsetToZone.put(34200000, "Australia/Adelaide");
        offsetToZone.put(36000000, "Australia/Sydney");
        offsetToZone.put(39600000, "Pacific/Guadalcanal");
        offsetToZone.put(43200000, "Pacific/Auckland");
        offsetToZone.put(46800000, "Pacific/Enderbury");
        offsetToZone.put(-3600000, "Atlantic/Azores");
        offsetToZone.put(-7200000, "America/Noronha");
        offsetToZone.put(-10800000, "America/Sao_Paulo");
        offsetToZone.put(-12600000, "America/St_Johns");
        offsetToZone.put(-14400000, "America/Halifax");
        offsetToZone.put(-18000000, "America/New_York");
        offsetToZone.put(-21600000, "America/Chicago");
        offsetToZone.put(-25200000, "America/Denver");
        offsetToZone.put(-28800000, "America/Los_Angeles");
        offsetToZone.put(-32400000, "America/Anchorage");
        offsetToZone.put(-36000000, "Pacific/Honolulu");
        offsetToZone.put(-39600000, "Pacific/Pago_Pago");
        windowsToOlson = new HashMap();
        windowsToOlson.put("Dateline", "Etc/GMT-12");
        windowsToOlson.put("Samoa", "Pacific/Apia");
        windowsToOlson.put("Hawaiian", "Pacific/Honolulu");
        windowsToOlson.put("Alaskan", "America/Anchorage");
        windowsToOlson.put("Pacific", "America/Los_Angeles");
        windowsToOlson.put("Mountain", "America/Denver");
        windowsToOlson.put("Mexico 2", "America/Chihuahua");
        windowsToOlson.put("US Mountain", "America/Phoenix");
        windowsToOlson.put("Central", "America/Winnipeg");
        windowsToOlson.put("Mexico", "America/Mexico_City");
        windowsToOlson.put("Central America/Canada Central", "America/Regina");
        windowsToOlson.put("Eastern", "America/New_York");
        windowsToOlson.put("US Eastern/SA Pacific", "America/Indiana/Marengo");
        windowsToOlson.put("Atlantic", "America/Halifax");
        windowsToOlson.put("Pacific SA", "America/Bogota");
        windowsToOlson.put("SA Western", "America/La_Paz");
        windowsToOlson.put("Newfoundland", "America/St_Johns");
        windowsToOlson.put("E. South America", "America/Sao_Paulo");
        windowsToOlson.put("Greenland", "America/Godthab");
        windowsToOlson.put("SA Eastern", "America/Fortaleza");
        windowsToOlson.put("Mid-Atlantic", "Atlantic/South_Georgia");
        windowsToOlson.put("Azores", "Atlantic/Azores");
        windowsToOlson.put("Cape Verde", "Atlantic/Cape_Verde");
        windowsToOlson.put("GMT", "Europe/London");
        windowsToOlson.put("Greenwich", "Atlantic/Reykjavik");
        windowsToOlson.put("Western/Central Europe", "Europe/Belgrade");
        windowsToOlson.put("W. Central Africa", "Africa/Luanda");
        windowsToOlson.put("GMT+1", "Europe/Brussels");
        windowsToOlson.put("Eastern Europe", "Asia/Nicosia");
        windowsToOlson.put("Egypt", "Africa/Cairo");
        windowsToOlson.put("Israel/South Africa", "Africa/Harare");
        windowsToOlson.put("Russian", "Europe/Moscow");
        windowsToOlson.put("Arabic", "Asia/Baghdad");
        windowsToOlson.put("Arab/E. Africa", "Africa/Nairobi");
        windowsToOlson.put("Iran", "Asia/Tehran");
        windowsToOlson.put("Caucasus", "Asia/Tbilisi");
        windowsToOlson.put("Arabian", "Asia/Dubai");
        windowsToOlson.put("Afghanistan", "Asia/Kabul");
        windowsToOlson.put("Ekaterinburg", "Asia/Yekaterinburg");
        windowsToOlson.put("West Asia", "Asia/Karachi");
        windowsToOlson.put("India", "Asia/Calcutta");
        windowsToOlson.put("Nepal", "Asia/Katmandu");
        windowsToOlson.put("N. Central Asia", "Asia/Omsk");
        windowsToOlson.put("Central Asia/Sri Lanka", "Asia/Almaty");
        windowsToOlson.put("Myanmar", "Asia/Rangoon");
        windowsToOlson.put("SE Asia", "Asia/Bangkok");
        windowsToOlson.put("North Asia", "Asia/Krasnoyarsk");
        windowsToOlson.put("China/Singapore/Taiwan/W. Australia", "Asia/Kuala_Lumpur");
        windowsToOlson.put("North Asia East", "Asia/Irkutsk");
        windowsToOlson.put("Japan/Korea", "Asia/Tokyo");
        windowsToOlson.put("Yakutsk", "Asia/Yakutsk");
        windowsToOlson.put("Cen. Australia", "Australia/Adelaide");
        windowsToOlson.put("AUS Central", "Australia/Darwin");
        windowsToOlson.put("AUS Eastern", "Australia/Sydney");
        windowsToOlson.put("AUS Eastern/Tasmania", "Australia/Sydney");
        windowsToOlson.put("Vladivostok", "Asia/Vladivostok");
        windowsToOlson.put("Tasmania", "Australia/Hobart");
        windowsToOlson.put("E. Australia/West Pacific", "Pacific/Guam");
        windowsToOlson.put("Central Pacific", "Pacific/Guadalcanal");
        windowsToOlson.put("New Zealand", "Pacific/Auckland");
        windowsToOlson.put("Fiji", "Asia/Kamchatka");
        windowsToOlson.put("Tonga", "Pacific/Tongatapu");
        extraZones = new ArrayList();
        vtimezoneCache = new HashMap();
        extraZones.add("Asia/Gaza");
        extraZones.add("Asia/Hebron");
        extraZones.add("Asia/Amman");
    }

    /**
     * Rewrites, in the given component itself, each RRULE BYDAY entry with offset 5 (fifth
     * weekday, e.g. 5SU) to offset -1 (last weekday, -1SU) and parses the result into an ICU zone.
     * Returns null when no entry had offset 5, and also when the rewritten text still fails to
     * parse.
     */
    public static VTimeZone rewriteLastWeekRules(net.fortuna.ical4j.model.component.VTimeZone component) {
        ComponentList allComponents = component.getObservances();
        Iterator componentIterator = allComponents.iterator();
        boolean hasInvalidRules = false;

        while(componentIterator.hasNext()) {
            Observance cc = (Observance)componentIterator.next();
            Property rrule = cc.getProperty("RRULE");
            if (rrule != null) {
                RRule rrulex = (RRule)rrule;
                AbstractCollection<WeekDay> specialDays = rrulex.getRecur().getDayList();
                if (specialDays != null) {
                    List<WeekDay> oldDays = new ArrayList();
                    List<WeekDay> newDays = new ArrayList();
                    Iterator dayIterator = specialDays.iterator();

                    // Weekdays with an offset of 5 are replaced by the same weekday with offset -1
                    while(dayIterator.hasNext()) {
                        WeekDay workDay = (WeekDay)dayIterator.next();
                        // Matches are only collected here and applied after the loop, because
                        // removing from specialDays while its iterator is running would break the
                        // iteration.
                        if (workDay.getOffset() == 5) {
                            newDays.add(new WeekDay(workDay, -1));
                            oldDays.add(workDay);
                        }
                    }

                    if (newDays.size() > 0) {
                        hasInvalidRules = true;
                        specialDays.removeAll(oldDays);
                        specialDays.addAll(newDays);
                    }
                }
            }
        }

        if (hasInvalidRules) {
            // Serialising and reparsing lets ICU see the edited rules; ICU's create returns null
            // on text it cannot parse.
            return VTimeZone.create(new StringReader(component.toString()));
        } else {
            return null;
        }
    }

    public static String canonicalZoneId(String zoneId) {
        TimeZone timeZone = TimeZone.getTimeZone(zoneId);
        return timeZone.getID().equals("Etc/Unknown") ? null : timeZone.getID();
    }

    /**
     * Returns TZID to IANA ID; empty when there is no VTIMEZONE. A block with no match is only
     * logged and left out, so callers must expect missing keys, and a repeated TZID keeps the last
     * block's answer.
     */
    public static HashMap<String, String> mapVTimezonesToOlson(net.fortuna.ical4j.model.Calendar icalRoot) {
        HashMap<String, String> tzidToOlson = new HashMap();
        AbstractCollection<net.fortuna.ical4j.model.component.VTimeZone> vtimezones = icalRoot.getComponents("VTIMEZONE");
        if (vtimezones.size() == 0) {
            Logger2.debug("TimeZoneUtils", "No VTIMEZONES found");
            return tzidToOlson;
        } else {
            long[] eventRange = computeEventRange(icalRoot);
            // computeEventRange always returns two entries; -1 in either slot means that bound is
            // unknown.
            if (eventRange.length < 2) {
                eventRange = new long[]{-1L, -1L};
            }

            // No event start known: the window starts at the current time, in epoch milliseconds.
            if (eventRange[0] == -1L) {
                Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Etc/GMT"));
                calendar.setTimeInMillis(System.currentTimeMillis());
                eventRange[0] = calendar.getTimeInMillis();
            }

            // Open-ended recurrence or no end found: the window runs 364 days (31449600000 = 364 ×
            // 86400000 ms) from its start.
            if (eventRange[1] == -1L) {
                eventRange[1] = eventRange[0] + 31449600000L;
            }

            // Short windows are widened the same way; a single one-hour event at T gives [T, T +
            // 3600000], which becomes [T, T + 31449600000].
            if (eventRange[1] - eventRange[0] < 31449600000L) {
                eventRange[1] = eventRange[0] + 31449600000L;
            }

            Iterator vtimezoneIterator = vtimezones.iterator();

            while(vtimezoneIterator.hasNext()) {
                net.fortuna.ical4j.model.component.VTimeZone vtimezone = (net.fortuna.ical4j.model.component.VTimeZone)vtimezoneIterator.next();
                String olsonZoneId = findOlsonMatch(vtimezone, eventRange[0], eventRange[1]);
                // An empty result is treated like no result and not stored.
                if (olsonZoneId != null && olsonZoneId.length() > 0) {
                    tzidToOlson.put(vtimezone.getTimeZoneId().getValue(), olsonZoneId);
                } else {
                    Logger2.warn("TimeZoneUtils", "Could not find an Olson match for: %s", new Object[]{vtimezone.getTimeZoneId()});
                }
            }

            return tzidToOlson;
        }
    }

    /**
     * Null and empty IDs are rejected before the list lookup.
     */
    public static boolean isUtcAlias(String zoneId) {
        return zoneId != null && zoneId.length() != 0 && utcAliases.contains(zoneId);
    }

    /**
     * Returns the first candidate whose rules match tzUnderTest inside [start, end]. Candidates
     * are tried in this order: the TZID itself, ICU's Windows-ID mapping (also with duplicate
     * DAYLIGHT blocks stripped), the windowsToOlson table, the device default, the offsetToZone
     * entry, and then every zone with the same raw offset. Every path returns a non-null ID: a
     * block that cannot be parsed yields the device default, and a block with no match yields a
     * zone with its raw offset or the default.
     */
    public static String findOlsonMatch(net.fortuna.ical4j.model.component.VTimeZone vtimezone, long eventRangeStartInMs, long eventRangeEndInMs) {
        VTimeZone tzUnderTest = VTimeZone.create(new StringReader(vtimezone.toString()));
        if (tzUnderTest == null) {
            // Retry with the recurrence rules rewritten
            tzUnderTest = rewriteLastWeekRules(vtimezone);
            // rewriteLastWeekRules edits vtimezone itself, so every later step that reads
            // vtimezone sees the rewritten rules.
            if (tzUnderTest == null) {
                Logger2.warn("TimeZoneUtils", "Could not parse VTIMEZONE: %s", new Object[]{vtimezone});
                // A block that cannot be parsed is not compared at all; the device default zone is
                // returned as a best guess.
                return TimeZone.getDefault().getID();
            }
        }

        String tzid = vtimezone.getTimeZoneId().getValue();
        TimeZone canonicalTimeZone = TimeZone.getTimeZone(tzid);
        // ICU answers an unrecognised ID with a zone whose ID is "Etc/Unknown" rather than null,
        // so that ID marks failure.
        if (!canonicalTimeZone.getID().equals("Etc/Unknown")) {
            TimeZone canonicalVTimeZone = getCachedVTimezone(canonicalTimeZone.getID());
            if (matchesTimezone(tzUnderTest, canonicalVTimeZone, eventRangeStartInMs, eventRangeEndInMs, new StringBuilder())) {
                Logger2.debug("TimeZoneUtils", "We found a match: %s", canonicalVTimeZone);
                return canonicalVTimeZone.getID();
            }
        }

        // The TZID is tried as a Windows zone name; a null region asks ICU for its default mapping
        // of that name.
        String olsonZoneId = TimeZone.getIDForWindowsID(tzid, null);
        if (olsonZoneId != null && olsonZoneId.length() > 0) {
            TimeZone olsonTimeZone = TimeZone.getTimeZone(olsonZoneId);
            if (!olsonTimeZone.getID().equals("Etc/Unknown")) {
                VTimeZone olsonVTimeZone = getCachedVTimezone(olsonTimeZone.getID());
                StringBuilder buf = new StringBuilder();
                if (matchesTimezone(tzUnderTest, olsonVTimeZone, eventRangeStartInMs, eventRangeEndInMs, buf)) {
                    Logger2.debug("TimeZoneUtils", "We found a match: %s", olsonVTimeZone);
                    return olsonVTimeZone.getID();
                }

                // removeRedundantDaylight changes vtimezone in place. Only this comparison uses
                // the stripped rules; tzUnderTest, which the later steps use, was parsed before
                // the removal. If the stripped text fails to parse, olsonVTimeZoneAlt is null and
                // matchesTimezone returns false.
                net.fortuna.ical4j.model.component.VTimeZone stripped = removeRedundantDaylight(vtimezone);
                VTimeZone olsonVTimeZoneAlt = VTimeZone.create(new StringReader(stripped.toString()));
                if (matchesTimezone(olsonVTimeZoneAlt, olsonVTimeZone, eventRangeStartInMs, eventRangeEndInMs, buf)) {
                    Logger2.debug("TimeZoneUtils", "We found a match after removing redundant DST: %s", olsonVTimeZone);
                    return olsonVTimeZone.getID();
                }
            }
        }

        // The table lookup needs an exact key; the null and empty checks guard against an entry
        // without a usable value.
        if (windowsToOlson.containsKey(tzid)) {
            olsonZoneId = windowsToOlson.get(tzid);
            if (olsonZoneId != null && olsonZoneId.length() > 0) {
                VTimeZone tz = getCachedVTimezone(olsonZoneId);
                if (matchesTimezone(tzUnderTest, tz, eventRangeStartInMs, eventRangeEndInMs, null)) {
                    return olsonZoneId;
                }
            }
        }

        // The device zone is tried before any offset search, so among equally matching zones the
        // local one wins.
        TimeZone defaultTz = TimeZone.getDefault();
        String defaultZoneId = defaultTz.getID();
        if (matchesTimezone(tzUnderTest, getCachedVTimezone(defaultZoneId), eventRangeStartInMs, eventRangeEndInMs, null)) {
            Logger2.debug("TimeZoneUtils", "We found a match: %s", defaultTz);
            return defaultZoneId;
        }

        // Raw offset in milliseconds, ignoring DST; a block at UTC-5 gives -18000000, which
        // offsetToZone maps to "America/New_York" for a direct test.
        int offset = tzUnderTest.getRawOffset();
        olsonZoneId = offsetToZone.get(offset, null);
        if (olsonZoneId != null && olsonZoneId.length() > 0) {
            VTimeZone tz = getCachedVTimezone(olsonZoneId);
            if (matchesTimezone(tzUnderTest, tz, eventRangeStartInMs, eventRangeEndInMs, null)) {
                return olsonZoneId;
            }
        }

        ArrayList<VTimeZone> candidates = new ArrayList();
        ArrayList<String> candidateZoneIds = new ArrayList();
        // Every ICU zone with the same raw offset is tested, and all the matches are kept rather
        // than just the first.
        String[] availableZoneIds = TimeZone.getAvailableIDs(offset);
        int zoneCount = availableZoneIds.length;

        for(int index = 0; index < zoneCount; ++index) {
            String olsonZoneId2 = availableZoneIds[index];
            VTimeZone candidate = getCachedVTimezone(olsonZoneId2);
            if (matchesTimezone(tzUnderTest, candidate, eventRangeStartInMs, eventRangeEndInMs, null)) {
                candidates.add(candidate);
                candidateZoneIds.add(olsonZoneId2);
            }
        }

        // With one match it is returned. With several, pickPreferredZone picks the offsetToZone
        // zone if it is among them, or else the first. With no match but several zones at that
        // offset, the same choice is made from all of them, unmatched; with exactly one zone, that
        // zone is returned unmatched.
        if (candidateZoneIds.size() == 1) {
            Logger2.debug("TimeZoneUtils", "We found a match: %s", candidateZoneIds.get(0));
            return candidateZoneIds.get(0);
        } else if (candidateZoneIds.size() > 1) {
            olsonZoneId = pickPreferredZone(candidateZoneIds, offset);
            return olsonZoneId.length() > 0 ? olsonZoneId : candidateZoneIds.get(0);
        } else if (availableZoneIds.length == 1) {
            return availableZoneIds[0];
        } else {
            if (availableZoneIds.length > 1) {
                List<String> zoneIds = Arrays.asList(availableZoneIds);
                olsonZoneId = pickPreferredZone(zoneIds, offset);
                return olsonZoneId.length() > 0 ? olsonZoneId : zoneIds.get(0);
            } else {
                // ICU knows no zone at this raw offset, so the device default is the last resort.
                Logger2.warn("TimeZoneUtils", "Could not find any timezone match for: %s", new Object[]{vtimezone.getTimeZoneId()});
                return defaultZoneId;
            }
        }
    }

    /**
     * IDs in extraZones get one shared instance built by writing ICU's zone to iCalendar text and
     * parsing it back; callers asking twice get the same object. Any other ID is created anew on
     * each call.
     */
    public static VTimeZone getCachedVTimezone(String zoneId) {
        if (!extraZones.contains(zoneId)) {
            return VTimeZone.create(zoneId);
        } else if (vtimezoneCache.containsKey(zoneId)) {
            return vtimezoneCache.get(zoneId);
        } else {
            VTimeZone tz = VTimeZone.create(zoneId);
            StringWriter out = new StringWriter();

            try {
                tz.write(out);
                VTimeZone reparsed = VTimeZone.create(new StringReader(out.toString()));
                vtimezoneCache.put(zoneId, reparsed);
                return reparsed;
            } catch (Exception e) {
                // Only IOException is handled here; anything else (unchecked, as write throws no other checked exception) is rethrown
                if (!(e instanceof IOException)) {
                    throw (RuntimeException) e;
                }
                Logger2.warn("TimeZoneUtils", e, "Could not reparse vtimezone: %s", zoneId);
            }

            // Reached only after an IOException. The plain zone is returned uncached, so the next
            // call for this ID tries the write-and-parse again.
            return VTimeZone.create(zoneId);
        }
    }

    /**
     * Returns "" only for an empty list. Otherwise it returns the offsetToZone zone for rawOffset
     * if the list contains it, or else the first element. For example, ["America/Detroit",
     * "America/New_York"] at -18000000 gives "America/New_York", while an offset with no table
     * entry gives the first element.
     */
    public static String pickPreferredZone(List<String> zoneIds, int rawOffset) {
        if (zoneIds.size() == 0) {
            return "";
        } else {
            String defaultZoneId = offsetToZone.get(rawOffset, null);
            return defaultZoneId != null && zoneIds.contains(defaultZoneId) ? defaultZoneId : zoneIds.get(0);
        }
    }

    // Returns {earliest start, latest end} of the events; the end is -1 when an event recurs without end
    public static long[] computeEventRange(net.fortuna.ical4j.model.Calendar icalRoot) {
        // Both slots start at -1, which is what the caller receives when there are no VEVENTs or
        // no usable dates.
        long[] eventRange = new long[]{-1L, -1L};
        AbstractCollection<VEvent> vevents = icalRoot.getComponents().getComponents("VEVENT");
        if (vevents.size() == 0) {
            Logger2.debug("TimeZoneUtils", "No events found");
            return eventRange;
        } else {
            boolean foundOpenEndedEvent = false;
            // Long.MAX_VALUE and Long.MIN_VALUE are sentinels, so any real time replaces them and
            // an unchanged sentinel means nothing was found.
            long earliestEventStart = 9223372036854775807L;
            long latestEventEnd = -9223372036854775808L;

            Iterator eventIterator = vevents.iterator();
            while (eventIterator.hasNext()) {
                VEvent event = (VEvent)eventIterator.next();
                String dtstart = CalDavHelper.getPropertyValue(event, "DTSTART");
                if (dtstart != null && dtstart.length() > 0) {
                    long eventStart = CalDavHelper.toMillis(dtstart, "UTC");
                    if (eventStart < earliestEventStart) {
                        earliestEventStart = eventStart;
                    }
                }

                // Once an endless recurrence is seen, end tracking stops, because the final end is
                // forced to -1 anyway; starts are still collected from every event.
                if (!foundOpenEndedEvent) {
                    String dtend = CalDavHelper.getPropertyValue(event, "DTEND");
                    if (dtend != null && dtend.length() > 0) {
                        long eventEnd = CalDavHelper.toMillis(dtend, "UTC");
                        if (eventEnd > latestEventEnd) {
                            latestEventEnd = eventEnd;
                        }
                    }

                    Property rrule = event.getProperty("RRULE");
                    if (rrule instanceof RRule) {
                        RRule rrulex = (RRule)rrule;
                        Date end = rrulex.getRecur().getUntil();
                        long eventEnd;
                        // Without UNTIL, the last occurrence is estimated from COUNT times the
                        // length of one frequency period.
                        if (end == null) {
                            int count = rrulex.getRecur().getCount();
                            // ical4j reports an absent COUNT as -1; with neither UNTIL nor COUNT
                            // the rule repeats forever.
                            if (count == -1) {
                                foundOpenEndedEvent = true;
                                // Moves on to the next event; this event's start was already
                                // recorded above.
                                continue;
                            }

                            // Months count as 31 days and years as 364; an unrecognised frequency
                            // leaves 0.
                            String freq = rrulex.getRecur().getFrequency();
                            long intervalInMs = 0L;
                            if (freq.equalsIgnoreCase("SECONDLY")) {
                                intervalInMs = 1000L;
                            } else if (freq.equalsIgnoreCase("MINUTELY")) {
                                intervalInMs = 60000L;
                            } else if (freq.equalsIgnoreCase("HOURLY")) {
                                intervalInMs = 3600000L;
                            } else if (freq.equalsIgnoreCase("DAILY")) {
                                intervalInMs = 86400000L;
                            } else if (freq.equalsIgnoreCase("WEEKLY")) {
                                intervalInMs = 604800000L;
                            } else if (freq.equalsIgnoreCase("MONTHLY")) {
                                intervalInMs = 2678400000L;
                            } else if (freq.equalsIgnoreCase("YEARLY")) {
                                intervalInMs = 31449600000L;
                            }

                            // For example, FREQ=WEEKLY;COUNT=10 gives 10 × 604800000 = 6048000000
                            // ms, which is 70 days past DTSTART.
                            intervalInMs *= (long)count;
                            // A count of 0 or an unknown frequency would add nothing, so a 364-day
                            // span is used instead.
                            if (intervalInMs == 0L) {
                                intervalInMs = 31449600000L;
                            }

                            // Without DTSTART, the estimate runs from the current time.
                            Date lastEventStart = new Date(System.currentTimeMillis());
                            Property dtstartProp = event.getProperty("DTSTART");
                            if (dtstartProp != null) {
                                lastEventStart = ((DateProperty)dtstartProp).getDate();
                            }

                            eventEnd = CalDavHelper.toMillis(lastEventStart.toString(), "UTC") + intervalInMs;
                        } else {
                            eventEnd = CalDavHelper.toMillis(end.toString(), "UTC");
                        }

                        if (eventEnd > latestEventEnd) {
                            latestEventEnd = eventEnd;
                        }
                    }
                }
            }

            // If no event had a DTSTART, the start stays -1.
            if (earliestEventStart != 9223372036854775807L) {
                eventRange[0] = earliestEventStart;
            }

            if (latestEventEnd != -9223372036854775808L) {
                eventRange[1] = latestEventEnd;
            } else {
                // With no end found, the range collapses to its start, possibly -1;
                // mapVTimezonesToOlson widens it afterwards.
                eventRange[1] = eventRange[0];
            }

            // An endless recurrence overrides any end found, since the caller treats -1 as open.
            if (foundOpenEndedEvent) {
                eventRange[1] = -1L;
            }

            return eventRange;
        }
    }

    /**
     * Returns false if either zone is null. Otherwise it checks, in order of cost, the raw offset,
     * whether DST is used, and ICU's hasEquivalentTransitions over [start, end]. The first failing
     * check appends one phrase to mismatchReason, which may be null to skip reporting.
     */
    public static boolean matchesTimezone(VTimeZone tzUnderTest, TimeZone zoneInfo, long eventRangeStartInMs, long eventRangeEndInMs, StringBuilder mismatchReason) {
        if (tzUnderTest != null && zoneInfo != null) {
            if (tzUnderTest.getRawOffset() != zoneInfo.getRawOffset()) {
                if (mismatchReason != null) {
                    mismatchReason.append("does not have same raw offset");
                }

                return false;
            } else if (tzUnderTest.useDaylightTime() != zoneInfo.useDaylightTime()) {
                if (mismatchReason != null) {
                    mismatchReason.append("useDaylightTime does not match");
                }

                return false;
            } else if (!tzUnderTest.hasEquivalentTransitions(zoneInfo, eventRangeStartInMs, eventRangeEndInMs)) {
                if (mismatchReason != null) {
                    mismatchReason.append("does not have equivalent transitions");
                }

                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Compares DTSTART, TZOFFSETFROM, TZOFFSETTO, RRULE and RDATE with ical4j equals, treating two
     * nulls as equal. The observance name is not compared, which is what lets
     * removeRedundantDaylight pair a DAYLIGHT block with a STANDARD one.
     */
    public static boolean componentsEqual(Observance cc1, Observance cc2) {
        if (cc1 != null && cc2 != null) {
            if (!nullSafeEquals(cc1.getStartDate(), cc2.getStartDate())) {
                return false;
            } else if (!nullSafeEquals(cc1.getOffsetFrom(), cc2.getOffsetFrom())) {
                return false;
            } else if (!nullSafeEquals(cc1.getOffsetTo(), cc2.getOffsetTo())) {
                return false;
            } else if (!nullSafeEquals((RRule)cc1.getProperty("RRULE"), (RRule)cc2.getProperty("RRULE"))) {
                return false;
            } else {
                return nullSafeEquals((RDate)cc1.getProperty("RDATE"), (RDate)cc2.getProperty("RDATE"));
            }
        } else {
            return cc1 == null && cc2 == null;
        }
    }


    /**
     * All five overloads share one rule: both null gives true, exactly one null gives false, and
     * otherwise the result of equals.
     */
    public static boolean nullSafeEquals(DtStart a, DtStart b) {
        if (a != null && b != null) {
            return a.equals(b);
        } else {
            return a == null && b == null;
        }
    }

    public static boolean nullSafeEquals(TzOffsetFrom a, TzOffsetFrom b) {
        if (a != null && b != null) {
            return a.equals(b);
        } else {
            return a == null && b == null;
        }
    }

    public static boolean nullSafeEquals(TzOffsetTo a, TzOffsetTo b) {
        if (a != null && b != null) {
            return a.equals(b);
        } else {
            return a == null && b == null;
        }
    }

    public static boolean nullSafeEquals(RDate a, RDate b) {
        if (a != null && b != null) {
            return a.equals(b);
        } else {
            return a == null && b == null;
        }
    }

    public static boolean nullSafeEquals(RRule a, RRule b) {
        if (a != null && b != null) {
            return a.equals(b);
        } else {
            return a == null && b == null;
        }
    }

    /**
     * Removes from vtz's own observance list every DAYLIGHT block that componentsEqual finds
     * identical to some non-DAYLIGHT block, and returns the same modified object; a null list, or
     * one with fewer than two entries, is left untouched.
     */
    public static net.fortuna.ical4j.model.component.VTimeZone removeRedundantDaylight(net.fortuna.ical4j.model.component.VTimeZone vtz) {
        ComponentList components = vtz.getObservances();
        if (components == null) {
            return vtz;
        } else if (components.size() <= 1) {
            return vtz;
        } else {
            ComponentList daylight = new ComponentList();
            ComponentList nonDaylight = new ComponentList();

            for(int i = 0; i < components.size(); ++i) {
                Object component = components.get(i);
                if (component instanceof Observance) {
                    Observance cc = (Observance)component;
                    if ("DAYLIGHT".equalsIgnoreCase(cc.getName())) {
                        daylight.add(cc);
                    } else {
                        nonDaylight.add(cc);
                    }
                }
            }

            // Removals are collected first and applied after the scan, so the lists are not
            // changed while they are being iterated.
            ComponentList daylightToRemove = new ComponentList();

            int i;
            Object obj;
            for(i = 0; i < daylight.size(); ++i) {
                obj = daylight.get(i);
                if (obj instanceof Observance) {
                    Observance cc1 = (Observance)obj;

                    for(int j = 0; j < nonDaylight.size(); ++j) {
                        Object objx = nonDaylight.get(j);
                        if (objx instanceof Observance) {
                            Observance cc2 = (Observance)objx;
                            if (componentsEqual(cc2, cc1)) {
                                daylightToRemove.add(cc1);
                                // One identical non-DAYLIGHT block is enough to mark this DAYLIGHT
                                // block.
                                break;
                            }
                        }
                    }
                }
            }

            for(i = 0; i < daylightToRemove.size(); ++i) {
                obj = daylightToRemove.get(i);
                components.remove(obj);
            }

            return vtz;
        }
    }
}
