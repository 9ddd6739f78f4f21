/*
 * Adapts a CalDAV server to the generic DavSource sync for calendar events. Discovery turns a
 * property response into a calendar resource only when it is a CalDAV calendar that accepts
 * VEVENT. listResponses maps event hrefs to ETags with a time-ranged calendar-query,
 * parseResources fetches event bodies with a multiget REPORT, toPair creates events with a
 * conditional PUT, and getResourcePath overwrites one with an ETag-matched PUT. Requests run on
 * the inherited client, and the event methods build their paths from the inherited currentUri,
 * which must already point at the calendar collection.
 */
package app.caldav;

import android.accounts.Account;
import android.content.Context;
import android.util.Pair;

import app.draterix.DavPropertyResponse;
import app.draterix.request.AbstractMultigetRequest;

import app.common.Logger2;

import app.ical.CalendarEntry;
import app.ical.ExportItem;

import org.apache.commons.lang3.time.DateUtils;

import dav.source.DavSource;

import dav.properties.DavProperties;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;

import dav.error.DavException;
import dav.error.HttpStatusException;
import dav.error.PreconditionException;

import dav.method.OptionsRequest;
import methods.PutMethod;
import dav.method.QueryRequest;
import dav.method.ReportRequest;

import dav.query.CalendarDataFilter;
import dav.query.CalendarQuery;
import dav.query.CalendarQueryReport;
import dav.query.ComponentFilter;
import dav.query.TimeRange;

import dav.response.MultiStatusResponse;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.errors.CodedException;

import lombok.SneakyThrows;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import org.apache.commons.lang3.StringUtils;

import davmodel.DavProperty;

public class CalDavCalendarSource
        extends DavSource<MultiStatusResponse, CalendarEntry> {
    /**
     * Days before now where the event query window opens; buildEtagQuery replaces a negative value
     * with 180 and keeps it.
     */
    private int daysBack;
    /**
     * Supplies the numeric suffixes toPair adds to file names on retries.
     */
    private Random random = new Random();

    public CalDavCalendarSource(Context context, Account account, int daysBack) {
        super(context, account);
        this.daysBack = daysBack;
    }

    /**
     * Builds a calendar resource from one discovery response, or returns null to skip it. Property
     * names are matched by suffix, so any namespace prefix works. The result needs both a calendar
     * resourcetype and VEVENT in the supported component set; displayname and the privilege set
     * only shape it.
     */
    @Override
    protected ExportItem createResourceFromResponse(DavPropertyResponse calendar) {
        boolean isCalendar = false;
        boolean supportsVEvent = false;
        boolean privateCal = false;
        String displayname = null;
        // Any status other than 200 or -1 drops the response.
        if (calendar.getStatusCode() != 200 && calendar.getStatusCode() != -1) {
            return null;
        }
        String path = calendar.getHref();
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        Enumeration properties = calendar.getProperties();
        while (properties.hasMoreElements()) {
            DavProperty next = (DavProperty) properties.nextElement();
            // canWrite starts over as true for each property, so privateCal depends only on the
            // privilege-set property itself.
            boolean canWrite = true;
            NodeList elementsByTagNameNS;
            Element element;
            NamedNodeMap namedNodeMap;
            if (next.getName().endsWith("resourcetype")) {
                Element element2 = next.getElement();
                if (element2 != null) {
                    element2.getElementsByTagNameNS("*", "default-calendar").getLength();
                    elementsByTagNameNS = element2.getElementsByTagNameNS("*", "calendar");
                    int index = 0;
                    // Stops at the first calendar element found. One in the CalDAV namespace
                    // counts, and one in another namespace counts only while the inherited host
                    // flag field is true.
                    while (index < elementsByTagNameNS.getLength() && !isCalendar) {
                        if ("urn:ietf:params:xml:ns:caldav".equals(elementsByTagNameNS.item(index).getNamespaceURI())) {
                            isCalendar = true;
                        } else {
                            isCalendar = isCalendar || this.yahooHost;
                        }
                        index++;
                    }
                }
            } else if (next.getName().endsWith("displayname")) {
                displayname = next.getValue();
            } else if (next.getName().endsWith("supported-calendar-component-set")) {
                element = next.getElement();
                if (element != null) {
                    elementsByTagNameNS = element.getElementsByTagNameNS("*", "comp");
                    // Every attribute of every comp element is checked, so VEVENT matches in
                    // whichever attribute holds it, e.g. name="VEVENT"; both loops stop at the
                    // first match.
                    for (int compIndex = 0; compIndex < elementsByTagNameNS.getLength() && !supportsVEvent; compIndex++) {
                        namedNodeMap = elementsByTagNameNS.item(compIndex).getAttributes();
                        int attrIndex = 0;
                        while (attrIndex < namedNodeMap.getLength() && !supportsVEvent) {
                            supportsVEvent = "VEVENT".equals(namedNodeMap.item(attrIndex).getNodeValue());
                            attrIndex++;
                        }
                    }
                }
            } else if (next.getName().endsWith("current-user-privilege-set")) {
                element = next.getElement();
                // A privilege set with no element leaves privateCal as it was.
                if (element == null) {
                    continue;
                } else if (element.getElementsByTagNameNS("*", "write").getLength() == 0) {
                    canWrite = false;
                }
                // privateCal becomes true when no write element appears anywhere under the
                // privilege set.
                privateCal = !canWrite;
            }
        }
        if (isCalendar && supportsVEvent) {
            // Falls back to the account username when displayname is missing or empty.
            return createResource(displayname == null || displayname.isEmpty() ? this.username : displayname, path, privateCal);
        }
        return null;
    }

    /**
     * Creates the event on the server and returns the request path of the last attempt, paired
     * with the server's ETag or an empty string when there is none. The first name is the UUID
     * plus .ics; later attempts add a random int, e.g. uuid-1234.ics, or uuid--1234.ics when the
     * int is negative. A 201 or 204 ends the loop. Any status besides those and 403 or 412 throws
     * at once, and a request that fails to execute is wrapped in DavException.
     */
    @Override
    public Pair<String, String> toPair(CalendarEntry event) throws CodedException {
        String filename;
        String str = null;
        String etag = str;
        boolean done = false;
        int attempts = 0;
        // A rejected name (403/412) is retried with a randomized file name
        while (attempts < 3 && !done) {
            if (attempts == 0) {
                filename = event.getUuid() + ".ics";
            } else {
                filename = event.getUuid() + "-" + this.random.nextInt() + ".ics";
            }
            HttpMethodBase put;
            try {
                put = createPutRequest(filename, event.getCalendar());
                this.client.execute(put);
                String path = put.getPath();
                etag = put.getResponseHeader("ETag") != null ? put.getResponseHeader("ETag").getValue() : "";
                str = path;
            } catch (Exception e2) {
                throw new DavException("Trouble executing PUT", e2);
            }
            switch (put.getStatusCode()) {
                case 201:
                case 204:
                    done = true;
                    break;
                case 403:
                case 412:
                    // 403 or 412 only leaves done false; after three attempts the add fails.
                    break;
                default:
                    try {
                        throw new DavException("Unexpected status code: " + put.getStatusCode() + "\n" + put.getResponseBodyAsString());
                    } catch (IOException e) {
                        throw new DavException("Unexpected status code: " + put.getStatusCode() + "\n" + "error in getResponseBodyAsString()");
                    }
            }
            attempts++;
        }
        Object[] objArr = new Object[1];
        objArr[0] = event.getUuid();
        Logger2.debug("CalDavSource", done ? "Added %s on server" : "Failed to add %s on server, skipping...", objArr);
        // Three refused names end in an exception instead of a return.
        if (!done) {
            throw new DavException("Failed to add event on server: " + event.getUuid());
        }
        return new Pair(str, etag);
    }

    /**
     * Builds a PUT without sending it, to the collection path plus fileName, adding a slash only
     * when the path lacks one: /cal/home and a.ics give /cal/home/a.ics. The If-None-Match and
     * all-etags flags make it a create-only request, which is why toPair handles 412.
     */
    PutMethod createPutRequest(String fileName, Calendar event) {
        PutMethod put = this.requestFactory.createPut();
        String path = this.currentUri.getPath();
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        put.setRequestPath(path + fileName);
        put.setIfNoneMatch(true);
        put.setAllEtags(true);
        put.setCalendarBody(event);
        Logger2.debug("CalDavSource", "Calendar: %s", event);
        return put;
    }

    @SneakyThrows
    String putEvent(Calendar event, String path, String etag) {
        PutMethod put = this.requestFactory.createPut();
        if (etag == null) {
            Logger2.warn("CalDavSource", "CalDavSource.put() etag is null");
        } else {
            put.setEtag(etag);
        }
        if (path == null) {
            Logger2.warn("CalDavSource", "CalDavSource.put() path is null");
        } else {
            put.setRequestPath(path);
        }
        put.setIfMatch(true);
        put.setCalendarBody(event);
        try {
            this.client.execute(put);
        } catch (Exception e) {
            throw new DavException("Problem executing put method", e);
        }
        switch (put.getStatusCode()) {
            case 201:
            case 204:
                break;
            case 412:
                throw new PreconditionException("Etag was not matched: " + etag);
            default:
                throw new HttpStatusException(put.getStatusCode(), put.getName(), path);
        }
        NameValuePair pair = put.getResponseHeader("ETag");
        return pair != null ? pair.getValue() : null;
    }

    /**
     * Runs a depth-1 calendar-query on calendarPath for VEVENTs inside VCALENDAR that fall between
     * daysBack days before now and 12 months after now. It asks for the default properties and
     * returns the executed request so callers can read its responses. With daysBack 30, the window
     * runs from 30 days ago to one year ahead.
     */
    @SneakyThrows
    protected QueryRequest buildEtagQuery(String calendarPath) {
        QueryRequest query = this.requestFactory.createReport();
        query.setRequestPath(calendarPath);
        CalendarQuery calendarQuery = new CalendarQuery("C", "D");
        calendarQuery.setProperties(DavProperties.DEFAULT_PROPERTIES);
        // A negative value is replaced with 180 and stays 180 for later calls.
        if (this.daysBack < 0) {
            this.daysBack = 180;
        }
        Date start = DateUtils.addDays(new Date(), -this.daysBack);
        DateTime startRange = new DateTime(start);
        Logger2.verbose("CalDavSource", "queryForCalendarEtagSearch: start: %s", DateFormat.getDateInstance().format(startRange));
        Date end = DateUtils.addMonths(new Date(), 12);
        DateTime endRange = new DateTime(end);
        Logger2.verbose("CalDavSource", "queryForCalendarEtagSearch: end: %s", DateFormat.getDateInstance().format(endRange));
        TimeRange timerange = new TimeRange("C", startRange, endRange);
        ComponentFilter compVEvent = new ComponentFilter("C");
        compVEvent.setName("VEVENT");
        compVEvent.setTimeRange(timerange);
        ComponentFilter compVCalendar = new ComponentFilter("C");
        compVCalendar.setName("VCALENDAR");
        compVCalendar.addComponentFilter(compVEvent);
        calendarQuery.setComponentFilter(compVCalendar);
        query.setQuery(calendarQuery);
        this.client.executeWithDepth(query, 1);
        return query;
    }

    /**
     * Updates an existing event, using its stored path and its content id as the ETag, and returns
     * the new ETag from putEvent; the debug line is written before the request is sent.
     */
    @Override
    public String getResourcePath(CalendarEntry item) throws CodedException {
        Logger2.debug("CalDavSource", "Updated %s on server", item.getUuid());
        return putEvent(item.getCalendar(), item.getPath(), item.getContentId());
    }

    /**
     * Maps each event href under the current collection to its ETag; a duplicate href keeps the
     * last ETag seen.
     */
    @Override
    public Map<String, String> listResponses() {
        String calendarPath = this.currentUri.getPath();
        Map<String, String> eventResourceMap = new HashMap();
        Enumeration responses = buildEtagQuery(calendarPath).getResponses();
        while (responses.hasMoreElements()) {
            MultiStatusResponse response = (MultiStatusResponse) responses.nextElement();
            // The collection itself appears in depth-1 results and is skipped by href match,
            // ignoring a trailing slash.
            if (!StringUtils.removeEnd(response.getHref(), "/").equals(StringUtils.removeEnd(calendarPath, "/"))) {
                eventResourceMap.put(response.getHref(), response.getEtag());
            }
        }
        Logger2.info("CalDavSource", "Found %d responses.", Integer.valueOf(eventResourceMap.size()));
        return eventResourceMap;
    }

    /**
     * Reports whether the DAV header from an OPTIONS request on the resource home path lists
     * calendar-auto-schedule. A yes or no answer is cached in supportsAutoSchedule. A missing
     * header or an IOException returns false without caching, so the next call sends OPTIONS
     * again.
     */
    @Override
    public boolean supportsBatchUpdates() throws CodedException {
        if (this.supportsAutoSchedule != null) {
            return this.supportsAutoSchedule.booleanValue();
        }
        initHttpClient(getResourceHomeUri());
        OptionsRequest options = new OptionsRequest();
        options.setRequestPath(getResourceHomeUri().getPath());
        try {
            this.client.execute(options);
            Header dav = options.getResponseHeader("DAV");
            if (dav == null || dav.toString() == null) {
                return false;
            }
            this.supportsAutoSchedule = dav.toString().contains("calendar-auto-schedule") ? Boolean.TRUE : Boolean.FALSE;
            return this.supportsAutoSchedule.booleanValue();
        } catch (IOException e) {
            Logger2.error("CalDavSource", e, "network error while retrieving OPTIONS");
            return false;
        }
    }

    /**
     * Fetches full calendar data for the given hrefs with one multiget REPORT sent to the current
     * collection path. It returns null if the request throws; otherwise it returns only the
     * responses with status 200, which may be an empty list.
     */
    @Override
    public List<MultiStatusResponse> parseResources(String[] eventHrefs) {
        AbstractMultigetRequest<CalendarDataFilter> query = new CalendarQueryReport();
        query.addHref(DavProperties.DEFAULT_PROPERTIES);
        query.setInnerQuery(new CalendarDataFilter());
        query.setHrefs(eventHrefs);
        ReportRequest report = this.requestFactory.createReport();
        report.setRequestPath(this.currentUri.getPath());
        report.setQuery(query);
        try {
            this.client.execute(report);
        } catch (Exception e) {
            Logger2.error("CalDavSource", e, "Exception caught attempting to remotely invoke report method");
            return null;
        }
        Enumeration responseEnum = report.getResponses();
        List<MultiStatusResponse> reports = new ArrayList();
        while (responseEnum.hasMoreElements()) {
            MultiStatusResponse response = (MultiStatusResponse) responseEnum.nextElement();
            if (response.getStatusCode() == 200) {
                reports.add(response);
            }
        }
        return reports;
    }

    @Override
    protected String getWellKnownPath() {
        return ".well-known/caldav";
    }

    @Override
    protected String getExtraProperty() {
        return "supported-calendar-component-set";
    }

    @Override
    protected String getHomeSetProperty() {
        return "calendar-home-set";
    }
}
