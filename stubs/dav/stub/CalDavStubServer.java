/*
 * Stand-in for a CalDAV and CardDAV server, which cannot be had here: a small WebDAV endpoint on
 * 127.0.0.1 with one user (HTTP Basic), a principal, a calendar home with one calendar collection
 * and an address book home with one address book, kept in memory. It answers PROPFIND (depth 0
 * and 1), REPORT (calendar-query, calendar-multiget, addressbook-multiget), PUT with If-Match /
 * If-None-Match, DELETE, GET and OPTIONS. The CardDAV namespace is the one the client names.
 * Used by tests only.
 */
package dav.stub;

import static httpstub.HttpReplies.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class CalDavStubServer implements AutoCloseable {
    private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";
    private static final String CS = "http://calendarserver.org/ns/";
    private static final String CARDDAV = "urn:ietf:params:xml:ns:draterix";

    /** One calendar object: its iCalendar text and etag. */
    public static final class Resource {
        public final String data;
        public final String etag;

        Resource(String data, String etag) {
            this.data = data;
            this.etag = etag;
        }
    }

    private final HttpServer server;
    private final String user;
    private final String password;
    private final String principal;
    private final String home;
    private final String calendar;
    private final String addressHome;
    private final String addressBook;
    private final Map<String, Resource> resources = new LinkedHashMap<>();
    private int version;

    public CalDavStubServer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        principal = "/principals/" + user + "/";
        home = "/calendars/" + user + "/";
        calendar = home + "home/";
        addressHome = "/addressbooks/" + user + "/";
        addressBook = addressHome + "contacts/";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getCalendarPath() {
        return calendar;
    }

    public String getAddressBookPath() {
        return addressBook;
    }

    public synchronized Map<String, Resource> getResources() {
        return new LinkedHashMap<>(resources);
    }

    /** Stores a calendar object as a client's PUT would. */
    public synchronized String put(String name, String data) {
        String etag = "\"" + (++version) + "\"";
        resources.put(calendar + name, new Resource(data, etag));
        return etag;
    }

    /** Stores a vCard in the address book as a client's PUT would. */
    public synchronized String putContact(String name, String data) {
        String etag = "\"" + (++version) + "\"";
        resources.put(addressBook + name, new Resource(data, etag));
        return etag;
    }

    /** Removes a resource as a client's DELETE would. */
    public synchronized boolean remove(String href) {
        return resources.remove(href) != null;
    }

    private List<String> members(String collection) {
        List<String> hrefs = new ArrayList<>();
        for (String href : resources.keySet()) {
            if (href.startsWith(collection)) {
                hrefs.add(href);
            }
        }
        return hrefs;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"caldav\"");
                send(exchange, 401, null, null);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            switch (exchange.getRequestMethod()) {
                case "PROPFIND":
                    propfind(exchange, path, body);
                    break;
                case "REPORT":
                    report(exchange, body);
                    break;
                case "PUT":
                    put(exchange, path, new String(body, StandardCharsets.UTF_8));
                    break;
                case "DELETE":
                    send(exchange, resources.remove(path) != null ? 204 : 404, null, null);
                    break;
                case "GET":
                    Resource r = resources.get(path);
                    if (r == null) {
                        send(exchange, 404, null, null);
                    } else {
                        exchange.getResponseHeaders().add("ETag", r.etag);
                        send(exchange, 200, "text/calendar", r.data);
                    }
                    break;
                case "OPTIONS":
                    exchange.getResponseHeaders().add("DAV", "1, 2, access-control, calendar-access, calendar-auto-schedule");
                    send(exchange, 200, null, null);
                    break;
                default:
                    send(exchange, 405, null, null);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void put(HttpExchange exchange, String path, String data) throws IOException {
        Resource existing = resources.get(path);
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
        if (("*".equals(ifNoneMatch) && existing != null)
                || (ifMatch != null && (existing == null || !("*".equals(ifMatch) || ifMatch.equals(existing.etag))))) {
            send(exchange, 412, null, null);
            return;
        }
        String etag = "\"" + (++version) + "\"";
        resources.put(path, new Resource(data, etag));
        exchange.getResponseHeaders().add("ETag", etag);
        send(exchange, existing == null ? 201 : 204, null, null);
    }

    private void propfind(HttpExchange exchange, String path, byte[] body) throws Exception {
        List<Element> wanted = propNames(parse(body).getDocumentElement());
        String depth = exchange.getRequestHeaders().getFirst("Depth");
        List<String> hrefs = new ArrayList<>();
        if (path.equals("/.well-known/caldav") || path.equals("/.well-known/carddav")) {
            exchange.getResponseHeaders().add("Location", principal);
            send(exchange, 301, null, null);
            return;
        }
        if (!(path.equals("/") || path.equals(principal) || path.equals(home) || path.equals(calendar)
                || path.equals(addressHome) || path.equals(addressBook) || resources.containsKey(path))) {
            send(exchange, 404, null, null);
            return;
        }
        hrefs.add(path);
        if ("1".equals(depth)) {
            if (path.equals(home)) {
                hrefs.add(calendar);
            } else if (path.equals(addressHome)) {
                hrefs.add(addressBook);
            } else if (path.equals(calendar) || path.equals(addressBook)) {
                hrefs.addAll(members(path));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String href : hrefs) {
            sb.append(response(href, wanted, false));
        }
        multistatus(exchange, sb);
    }

    private void report(HttpExchange exchange, byte[] body) throws Exception {
        Element root = parse(body).getDocumentElement();
        List<Element> wanted = propNames(root);
        List<String> hrefs = new ArrayList<>();
        if (root.getLocalName().endsWith("-multiget")) {
            NodeList nodes = root.getElementsByTagNameNS("DAV:", "href");
            for (int i = 0; i < nodes.getLength(); i++) {
                hrefs.add(nodes.item(i).getTextContent().trim());
            }
        } else {
            hrefs.addAll(members(calendar));
        }
        StringBuilder sb = new StringBuilder();
        for (String href : hrefs) {
            sb.append(response(href, wanted, true));
        }
        multistatus(exchange, sb);
    }

    private String response(String href, List<Element> wanted, boolean objectsOnly) {
        Resource resource = resources.get(href);
        if (objectsOnly && resource == null) {
            return "<D:response><D:href>" + href + "</D:href><D:status>HTTP/1.1 404 Not Found</D:status></D:response>";
        }
        StringBuilder found = new StringBuilder();
        StringBuilder missing = new StringBuilder();
        for (Element prop : wanted) {
            String value = value(href, resource, prop.getNamespaceURI(), prop.getLocalName());
            String tag = ("DAV:".equals(prop.getNamespaceURI()) ? "D:" : CALDAV.equals(prop.getNamespaceURI()) ? "C:"
                    : CARDDAV.equals(prop.getNamespaceURI()) ? "A:" : "S:")
                    + prop.getLocalName();
            if (value == null) {
                missing.append('<').append(tag).append("/>");
            } else {
                found.append('<').append(tag).append('>').append(value).append("</").append(tag).append('>');
            }
        }
        StringBuilder sb = new StringBuilder("<D:response><D:href>").append(href).append("</D:href>");
        if (found.length() > 0) {
            sb.append("<D:propstat><D:prop>").append(found).append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat>");
        }
        if (missing.length() > 0) {
            sb.append("<D:propstat><D:prop>").append(missing).append("</D:prop><D:status>HTTP/1.1 404 Not Found</D:status></D:propstat>");
        }
        return sb.append("</D:response>").toString();
    }

    private String value(String href, Resource resource, String ns, String name) {
        String key = ns + name;
        if (resource != null) {
            switch (key) {
                case "DAV:getetag":
                    return resource.etag;
                case CALDAV + "calendar-data":
                case CARDDAV + "address-data":
                    return escape(resource.data);
                case "DAV:resourcetype":
                    return "";
                default:
                    return null;
            }
        }
        switch (key) {
            case "DAV:current-user-principal":
                return "<D:href>" + principal + "</D:href>";
            case CALDAV + "calendar-home-set":
                return href.equals(principal) ? "<D:href>" + home + "</D:href>" : null;
            case CARDDAV + "addressbook-home-set":
                return href.equals(principal) ? "<D:href>" + addressHome + "</D:href>" : null;
            case "DAV:resourcetype":
                return href.equals(calendar) ? "<D:collection/><C:calendar/>"
                        : href.equals(addressBook) ? "<D:collection/><A:addressbook/>" : "<D:collection/>";
            case "DAV:displayname":
                return href.equals(calendar) ? "Home" : href.equals(addressBook) ? "Contacts" : null;
            case CALDAV + "supported-calendar-component-set":
                return href.equals(calendar) ? "<C:comp name=\"VEVENT\"/>" : null;
            case "DAV:current-user-privilege-set":
                return "<D:privilege><D:read/></D:privilege><D:privilege><D:write/></D:privilege>";
            case CS + "getctag":
                return href.equals(calendar) || href.equals(addressBook) ? String.valueOf(version) : null;
            default:
                return null;
        }
    }

    private static List<Element> propNames(Element root) {
        List<Element> names = new ArrayList<>();
        NodeList props = root.getElementsByTagNameNS("DAV:", "prop");
        if (props.getLength() > 0) {
            for (Node n = props.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    names.add((Element) n);
                }
            }
        }
        return names;
    }

    private static Document parse(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void multistatus(HttpExchange exchange, StringBuilder responses) throws IOException {
        send(exchange, 207, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<D:multistatus xmlns:D=\"DAV:\" xmlns:C=\"" + CALDAV + "\" xmlns:S=\"" + CS + "\" xmlns:A=\"" + CARDDAV + "\">"
                + responses + "</D:multistatus>");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
