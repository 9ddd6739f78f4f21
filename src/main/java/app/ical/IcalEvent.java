/*
 * Gathers events and their extras in public lists, then toCalendar builds an ical4j Calendar from
 * them. Callers fill events (each paired with a visibility flag), time zones, components,
 * component lists and exception dates, and set method and timeZone, before calling toCalendar. It
 * copies the events, may drop invisible ones, adds exception dates to the first, attaches
 * components, and adds the time zones only when some kept event is not all-day.
 */
package app.ical;

import android.util.Pair;

import app.common.Logger2;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;

import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;

import net.fortuna.ical4j.model.parameter.TzId;
import net.fortuna.ical4j.model.parameter.Value;

import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Sequence;
import net.fortuna.ical4j.model.property.Version;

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
    /**
     * When set, this TZID parameter is attached to every EXDATE property the class builds.
     */
    public TzId timeZone = null;
    public String summary;
    public String description;
    /**
     * Keyed by each span's text, so adding a second span with the same text replaces the first.
     */
    public final HashMap<String, TextSpan> spanByText;
    public final ArrayList<Property> components;
    public final ArrayList<VTimeZone> timeZones;
    /**
     * Each pair holds whether the event is visible (first) and the event itself (second);
     * toCalendar reads both.
     */
    public final ArrayList<Pair<Boolean, VEvent>> events;
    /**
     * Lists of properties for whole events; toCalendar gives event i list i, or list 0 once i runs
     * past the end.
     */
    public final ArrayList<ArrayList<Property> > componentLists;

    public enum ItipMethod {
        NONE,
        REQUEST,
        CANCEL,
        REPLY
    }

    public ItipMethod method = ItipMethod.NONE;

    public final static Map<ItipMethod, Method> methodByType =
            Collections.unmodifiableMap(new HashMap<ItipMethod, Method>()
            {
                {
                    put(ItipMethod.NONE, null);
                    put(ItipMethod.REQUEST, Method.REQUEST);
                    put(ItipMethod.CANCEL, Method.CANCEL);
                    put(ItipMethod.REPLY, Method.REPLY);
                }
            });
    /**
     * Exception date strings; any string that also appears in excludedExDates, compared with
     * equals, is skipped when EXDATE properties are built.
     */
    public final ArrayList<String> exDates;
    public final ArrayList<String> excludedExDates;

    public IcalEvent()
    {
        spanByText = new HashMap<String, TextSpan>();
        components = new ArrayList<Property>();
        timeZones = new ArrayList<VTimeZone>();
        events = new ArrayList<Pair<Boolean, VEvent> >();
        componentLists = new ArrayList<ArrayList<Property> >();
        exDates = new ArrayList<String>();
        excludedExDates = new ArrayList<String>();
    }

    public void addSpan(TextSpan span)
    {
        spanByText.put(span.text, span);
    }

    public void addComponents(ArrayList<Property> components)
    {
        componentLists.add(components);
    }

    /**
     * Adds one EXDATE property per remaining date, each with its own parameter list; a date that
     * fails to parse is logged and skipped while the rest still go in.
     */
    private void addExDates(VEvent event) {
        for (String exdate : exDates) {
            if (!excludedExDates.contains(exdate)) {
                ParameterList options = new ParameterList();
                if (timeZone != null) {
                    options.add(timeZone);
                }

                if (isAllDay(event)) {
                    options.add(Value.DATE);
                }

                try {
                    event.getProperties().add(new ExDate(options, exdate));
                } catch (ParseException e) {
                    Logger2.warn(logTag, e, "Failed to parse exdates %s", exdate);
                }
            }
        }
    }

    private void addExDateLine(VEvent event) {
        // Joins the kept dates with trailing commas, e.g. A and B give "A,B," which the substring
        // below trims to "A,B"; with none kept the string stays empty and nothing is added.
        String exdates = "";
        for (String exdate : exDates) {
            if (!excludedExDates.contains(exdate)) {
                exdates += exdate + ",";
            }
        }

        if (exdates.length() > 1) {
            // remove the last comma
            try {
                ParameterList options = new ParameterList();
                if (timeZone != null) {
                    options.add(timeZone);
                }

                if (isAllDay(event)) {
                    options.add(Value.DATE);
                }

                event.getProperties().add(new ExDate(options, exdates.substring(0, exdates.length() - 1)));
            } catch (ParseException e) {
                // A parse failure here drops the whole line, so no exception date is added for
                // this event.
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
    public Calendar toCalendar(
        boolean useIndexedComponent, boolean addSequence,
        boolean singleExDateLine, boolean includeExEvents)
    {
        Calendar calendar = new Calendar();
        calendar.getProperties().add(new ProdId("-//Example Corp//PIM Apps 1.0//EN"));
        calendar.getProperties().add(Version.VERSION_2_0);
        calendar.getProperties().add(CalScale.GREGORIAN);

        ArrayList< Pair<Boolean, VEvent> > visible = new ArrayList<
            Pair<Boolean, VEvent> >();

        for (Pair<Boolean, VEvent> event : events)
        {
            try {
                // Works on copies, so the exception dates, sequence, attendee removal and
                // components below change only the copies and not the stored events; an event
                // whose copy throws is logged and left out.
                visible.add(new Pair<Boolean, VEvent>(event.first, (VEvent) event.second.copy()));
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

        // Filtering applies only with more than one copy, so a lone event is kept even when
        // flagged invisible.
        boolean filterInvisible = includeExEvents && (visible.size() > 1);
        // Starts true and is ANDed with each kept event's all-day test; if nothing is kept it
        // stays true and no time zones are added.
        boolean allOfThem = true;
        ArrayList<VEvent> kept = new ArrayList<VEvent>();
        // i indexes the copied list, skipped events included, so indexed components and component
        // lists stay matched to each event's position.
        for (int i = 0; i < visible.size(); ++i) {
            boolean currentlyVisible = visible.get(i).first;
            if (filterInvisible && !currentlyVisible) {
                // skip events that are not visible
                continue;
            }

            VEvent event = visible.get(i).second;
            allOfThem &= isAllDay(event);
            // Only the event at position 0 gets exception dates, and only if it is kept; if it is
            // skipped as invisible, no event gets them.
            if (i == 0 && !exDates.isEmpty()) {
                if (singleExDateLine) {
                    addExDateLine(event);
                }
                else {
                    addExDates(event);
                }
            }

            if (addSequence) {
                Sequence sequence = new Sequence();
                sequence.setValue("0");
                event.getProperties().add(sequence);
            }

            if (method == ItipMethod.CANCEL || method == ItipMethod.REPLY) {
                // remove the attendees in the cancelled event
                event.getProperties().removeAll(event.getProperties(Property.ATTENDEE));
            }
            // With indexed components, event i gets components[i] when that index exists and
            // nothing otherwise; e.g. three events and two components leave the third without one.
            if (useIndexedComponent) {
                if (components.size() > i)
                    event.getProperties().add(components.get(i));
            }
            else if (componentLists.size() > 0) {
                ArrayList<Property> components =
                    componentLists.size() > i ? componentLists.get(i) : componentLists.get(0);
                for (Property component : components) {
                    event.getProperties().add(component);
                }
            }

            kept.add(event);
        }

        // Time zones are only needed when some kept event is timed; e.g. one all-day and one timed
        // event make allOfThem false, so every VTimeZone is added ahead of the events.
        if (!allOfThem) {
            for (VTimeZone tz : timeZones) {
                calendar.getComponents().add(tz);
            }
        }

        for (VEvent event : kept) {
            calendar.getComponents().add(event);
        }

        return calendar;
    }

    /** An event whose start is a date without a time lasts all day. */
    private static boolean isAllDay(VEvent event) {
        return event.getStartDate() != null && !(event.getStartDate().getDate() instanceof DateTime);
    }

    /** An event state is valid once it holds at least one event. */
    public boolean isValid() {
        return !events.isEmpty();
    }

    public boolean hasComponentLists() {
        return !componentLists.isEmpty();
    }
 }
