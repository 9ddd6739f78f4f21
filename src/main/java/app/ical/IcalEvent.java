package app.ical;

import android.util.Pair;

import app.common.Logger2;

import icalendar.CalendarUri;
import icalendar.SettingsRequest;

import icalendar.component.AttachmentWriter;
import icalendar.component.GroupIdHelper;

import icalendar.parameter.Body;
import icalendar.parameter.TimeZoneParameter;

import icalendar.property.AuthType;
import icalendar.property.ExDateProperty;
import icalendar.property.ExpiringCache;
import icalendar.property.MethodProperty;
import icalendar.property.ProductIdProperty;
import icalendar.property.SequenceProperty;
import icalendar.property.SetupBaseActivity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper for building a calendar from events
 */
public class IcalEvent {
    private final String logTag = "IcalEvent";
    public TimeZoneParameter timeZone = null;
    public String summary;
    public String description;
    /**
     * Keyed by span text, so adding a span whose text is already present replaces the earlier
     * span.
     */
    public final HashMap<String, TextSpan> spanByText;
    public final ArrayList<ExpiringCache> components;
    public final ArrayList<GroupIdHelper> timeZones;
    public final ArrayList<Pair<Boolean, AttachmentWriter>> events;
    public final ArrayList<ArrayList<ExpiringCache> > componentLists;

    public enum ItipMethod {
        NONE,
        REQUEST,
        CANCEL,
        REPLY
    }

    public ItipMethod method = ItipMethod.NONE;

    /**
     * NONE maps to null, so a lookup for NONE yields no METHOD property. The map cannot be changed
     * after class initialisation.
     */
    public final static Map<ItipMethod, MethodProperty> methodByType =
            Collections.unmodifiableMap(new HashMap<ItipMethod, MethodProperty>()
            {
                {
                    put(ItipMethod.NONE, null);
                    put(ItipMethod.REQUEST, MethodProperty.REQUEST);
                    put(ItipMethod.CANCEL, MethodProperty.CANCEL);
                    put(ItipMethod.REPLY, MethodProperty.REPLY);
                }
            });
    public final ArrayList<String> exDates;
    public final ArrayList<String> excludedExDates;

    public IcalEvent()
    {
        spanByText = new HashMap<String, TextSpan>();
        components = new ArrayList<ExpiringCache>();
        timeZones = new ArrayList<GroupIdHelper>();
        events = new ArrayList<Pair<Boolean, AttachmentWriter> >();
        componentLists = new ArrayList<ArrayList<ExpiringCache> >();
        exDates = new ArrayList<String>();
        excludedExDates = new ArrayList<String>();
    }

    public void addSpan(TextSpan span)
    {
        spanByText.put(span.text, span);
    }

    public void addComponents(ArrayList<ExpiringCache> components)
    {
        componentLists.add(components);
    }

    /**
     * Adds one EXDATE property per date not in excludedExDates. Each carries the event's time
     * zone, plus DATE for all-day events. A date that fails to parse is logged and skipped, and
     * the others are still added.
     */
    private void addExDates(AttachmentWriter event) {
        for (String exdate : exDates) {
            if (!excludedExDates.contains(exdate)) {
                SettingsRequest options = new SettingsRequest();
                if (timeZone != null) {
                    options.add(timeZone);
                }

                if (event.isAllDay()) {
                    options.add(Body.DATE);
                }

                try {
                    event.getProperties().add(new ExDateProperty(options, exdate));
                } catch (ParseException e) {
                    Logger2.warn(logTag, e, "Failed to parse exdates %s", exdate);
                }
            }
        }
    }

    private void addExDateLine(AttachmentWriter event) {
        // Builds one comma list. For example, exDates [a, b, c] with b excluded gives "a,c," and
        // the trailing comma is cut below to give "a,c".
        String exdates = "";
        for (String exdate : exDates) {
            if (!excludedExDates.contains(exdate)) {
                exdates += exdate + ",";
            }
        }

        // The check passes only if at least one date remains. A parse failure drops the whole
        // line, not just one date.
        if (exdates.length() > 1) {
            // remove the last comma
            try {
                SettingsRequest options = new SettingsRequest();
                if (timeZone != null) {
                    options.add(timeZone);
                }

                if (event.isAllDay()) {
                    options.add(Body.DATE);
                }

                event.getProperties().add(new ExDateProperty(options, exdates.substring(0, exdates.length() - 1)));
            } catch (ParseException e) {
                Logger2.warn(logTag, e, "Failed to parse exdates %s", exdates);
            }
        }
    }

    /**
     * Builds the calendar from the events.
     *
     * @param useIndexedComponent if true, the nth indexed component is added to the nth event,
     *                            otherwise the component lists are used.
     * @param addSequence if true, a sequence of "0" is added to each event.
     * @param singleExDateLine If true, the exdates, if any, are output as a single line,
     *                            otherwise one line per exdate.
     * @param includeExEvents if true and there is more than one event, only visible events are kept.
     * @return the calendar
     */
    public CalendarUri toCalendar(
        boolean useIndexedComponent, boolean addSequence,
        boolean singleExDateLine, boolean includeExEvents)
    {
        CalendarUri calendar = new CalendarUri();
        calendar.getProperties().add(new ProductIdProperty("-//Example Corp//PIM Apps 1.0//EN"));
        calendar.getProperties().add(AuthType.DEFAULT);
        calendar.getProperties().add(SetupBaseActivity.DEFAULT);

        ArrayList< Pair<Boolean, AttachmentWriter> > visible = new ArrayList<
            Pair<Boolean, AttachmentWriter> >();

        // Each event is copied, so the property and attendee changes below never touch the stored
        // events, and toCalendar can be called again. A failed copy is logged and the event
        // dropped, which shifts later indices against components and componentLists.
        for (Pair<Boolean, AttachmentWriter> event : events)
        {
            try {
                visible.add(new Pair<Boolean, AttachmentWriter>(event.first, (AttachmentWriter) event.second.copy()));
            }
            catch (ParseException e) {
                Logger2.error(logTag, e, "parser exception");
            }
            catch (IOException e) {
                Logger2.error(logTag, e, "IO exception");
            }
            catch (URISyntaxException e) {
                Logger2.error(logTag, e, "URI exception");
            }
        }

        // Filtering applies only when more than one copy exists, so a single invisible event is
        // always kept.
        boolean filterInvisible = includeExEvents && (visible.size() > 1);
        boolean allOfThem = true;
        ArrayList<AttachmentWriter> kept = new ArrayList<AttachmentWriter>();
        for (int i = 0; i < visible.size(); ++i) {
            boolean currentlyVisible = visible.get(i).first;
            if (filterInvisible && !currentlyVisible) {
                // skip events that are not visible
                continue;
            }

            AttachmentWriter event = visible.get(i).second;
            // Remains true only if every kept event is all-day. It is also true when no event is
            // kept.
            allOfThem &= event.isAllDay();
            // Exdates go only to the event at position 0 of visible. If that event is filtered
            // out, no exdates are written.
            if (i == 0 && !exDates.isEmpty()) {
                if (singleExDateLine) {
                    addExDateLine(event);
                }
                else {
                    addExDates(event);
                }
            }

            if (addSequence) {
                SequenceProperty sequence = new SequenceProperty();
                sequence.setValue("0");
                event.getProperties().add(sequence);
            }

            // Attendees are removed only from the copy, for both CANCEL and REPLY.
            if (method == ItipMethod.CANCEL || method == ItipMethod.REPLY) {
                // remove the attendees in the cancelled event
                event.getAttendees().clear();
            }
            // i counts positions in visible, including skipped events, so component i pairs with
            // the i-th copied event. Events past the end of components get none.
            if (useIndexedComponent) {
                if (components.size() > (int)i)
                    event.getProperties().add(components.get(i));
            }
            else if (componentLists.size() > 0) {
                // With fewer lists than events, the first list is reused for the rest, so the same
                // component objects are added to several events.
                ArrayList<ExpiringCache> components =
                    componentLists.size() > i ? componentLists.get(i) : componentLists.get(0);
                for (ExpiringCache component : components) {
                    event.getProperties().add(component);
                }
            }

            kept.add(event);
        }

        // Time zone components are added only when at least one kept event is timed, and they come
        // before the events.
        if (!allOfThem) {
            for (GroupIdHelper tz : timeZones) {
                calendar.getComponents().add(tz);
            }
        }

        for (AttachmentWriter event : kept) {
            calendar.getComponents().add(event);
        }

        return calendar;
    }

    public boolean hasComponentLists() {
        return !componentLists.isEmpty();
    }
 }
