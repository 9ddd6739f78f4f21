/*
 * Stand-in for an Exchange server, which cannot be had here: a small EWS SOAP endpoint on
 * 127.0.0.1 that answers the operations EwsClient sends (folder hierarchy sync and reads, item
 * sync, reads, creation, updates, moves and deletes, attachments, availability, name resolution
 * against its directory, out-of-office settings) from its own in-memory mailbox, whose items keep
 * the properties they are given or sent and whose out-of-office settings are the ones last set.
 * Used by tests only.
 */
package exchange.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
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

public class EwsStubServer implements Closeable {
    public static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
    public static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";

    private static final class StubFolder {
        String id;
        String parentId;
        String name;
        String folderClass;
        final List<String[]> changes = new ArrayList<>();
    }

    private static final class StubItem {
        String id;
        int version;
        String folderId;
        String itemClass;
        String subject;
        String body;
        boolean read;
        final String created = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
        final Map<String, byte[]> attachments = new LinkedHashMap<>();
        /** The item's other properties (start and end, names, addresses...) as their XML, by element name. */
        final Map<String, String> fields = new LinkedHashMap<>();
    }

    private final HttpServer server;
    private final Map<String, StubFolder> folders = new LinkedHashMap<>();
    private final Map<String, String> distinguished = new LinkedHashMap<>();
    private final Map<String, StubItem> items = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, byte[]> directory = new LinkedHashMap<>();
    private final StringBuilder categories = new StringBuilder();
    /** The out-of-office settings last set, as their XML by element name: off, to no one, empty replies before any. */
    private final Map<String, String> outOfOffice = new LinkedHashMap<>(Map.of(
            "OofState", "<t:OofState>Disabled</t:OofState>", "ExternalAudience", "<t:ExternalAudience>None</t:ExternalAudience>",
            "Duration", "<t:Duration><t:StartTime>1970-01-01T00:00:00Z</t:StartTime><t:EndTime>1970-01-01T00:00:00Z</t:EndTime></t:Duration>",
            "InternalReply", "<t:InternalReply><t:Message/></t:InternalReply>",
            "ExternalReply", "<t:ExternalReply><t:Message/></t:ExternalReply>"));
    private int nextId = 1;

    public EwsStubServer() throws IOException {
        String root = addFolder("msgfolderroot", null, "Top of Information Store", "IPF.Note");
        addFolder("inbox", root, "Inbox", "IPF.Note");
        addFolder("drafts", root, "Drafts", "IPF.Note");
        addFolder("sentitems", root, "Sent Items", "IPF.Note");
        addFolder("deleteditems", root, "Deleted Items", "IPF.Note");
        addFolder("outbox", root, "Outbox", "IPF.Note");
        addFolder("calendar", root, "Calendar", "IPF.Appointment");
        addFolder("contacts", root, "Contacts", "IPF.Contact");
        addFolder("tasks", root, "Tasks", "IPF.Task");
        addFolder("notes", root, "Notes", "IPF.StickyNote");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ews/exchange.asmx", this::handle);
        server.start();
    }

    private String addFolder(String distinguishedName, String parentId, String name, String folderClass) {
        StubFolder folder = new StubFolder();
        folder.id = "F" + (nextId++);
        folder.parentId = parentId;
        folder.name = name;
        folder.folderClass = folderClass;
        folders.put(folder.id, folder);
        distinguished.put(distinguishedName, folder.id);
        return folder.id;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ews/exchange.asmx";
    }

    /** The id of a well-known folder such as "inbox". */
    public synchronized String folderId(String distinguishedName) {
        return distinguished.get(distinguishedName);
    }

    /**
     * Puts a new item into a folder, as mail delivery would, with its other properties as EWS type
     * elements such as {@code <t:Start>2030-01-05T09:00:00Z</t:Start>}; returns its id.
     */
    public synchronized String addItem(String distinguishedName, String itemClass, String subject, String body,
            String... fields) {
        String id = createItem(folderId(distinguishedName), itemClass, subject, body);
        for (String field : fields) {
            items.get(id).fields.put(field.substring(field.indexOf(':') + 1, field.indexOf('>')), field);
        }
        return id;
    }

    /** The text of an item's property (as the client last wrote it), or null. */
    public synchronized String field(String itemId, String name) {
        String xml = items.get(itemId).fields.get(name);
        return xml == null ? null : xml.replaceAll("<[^>]*>", "");
    }

    /** The ids of the items in a well-known folder, in the order they were made. */
    public synchronized List<String> itemIds(String distinguishedName) {
        List<String> ids = new ArrayList<>();
        for (StubItem item : items.values()) {
            if (item.folderId.equals(folderId(distinguishedName))) {
                ids.add(item.id);
            }
        }
        return ids;
    }

    public synchronized String subject(String itemId) {
        return items.get(itemId).subject;
    }

    public synchronized void addAttachment(String itemId, String name, byte[] content) {
        items.get(itemId).attachments.put(itemId + ":" + name, content);
    }

    /** Adds a directory user with its S/MIME certificate, for ResolveNames. */
    /** Adds a category to the mailbox's master category list (kept in the calendar's configuration). */
    public synchronized void addCategory(String name, int color) {
        categories.append("<category name=\"").append(escape(name)).append("\" color=\"").append(color)
                .append("\" usageCount=\"0\" lastTimeUsed=\"2024-05-01T10:00:00.000\" guid=\"{")
                .append(java.util.UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))).append("}\"/>");
    }

    public synchronized void addDirectoryUser(String email, byte[] certificate) {
        directory.put(email.toLowerCase(java.util.Locale.ROOT), certificate);
    }

    /** Names of the operations received so far, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized boolean hasItem(String itemId) {
        return items.containsKey(itemId);
    }

    public synchronized boolean isRead(String itemId) {
        return items.get(itemId).read;
    }

    private String createItem(String folderId, String itemClass, String subject, String body) {
        StubItem item = new StubItem();
        item.id = "I" + (nextId++);
        item.folderId = folderId;
        item.itemClass = itemClass;
        item.subject = subject;
        item.body = body;
        items.put(item.id, item);
        folders.get(folderId).changes.add(new String[] {"Create", item.id});
        return item.id;
    }

    private void removeItem(StubItem item) {
        items.remove(item.id);
        folders.get(item.folderId).changes.add(new String[] {"Delete", item.id});
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
            Element operation = firstChild((Element) document.getElementsByTagNameNS(
                    "http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0));
            synchronized (this) {
                requests.add(operation.getLocalName());
                body = answer(operation);
            }
        } catch (Exception e) {
            status = 500;
            body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></s:Fault>";
        }
        byte[] response = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Header><h:ServerVersionInfo MajorVersion=\"15\" MinorVersion=\"1\" MajorBuildNumber=\"2507\""
                + " MinorBuildNumber=\"6\" Version=\"V2017_07_11\" xmlns:h=\"" + TYPES + "\"/></s:Header><s:Body>"
                + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private String answer(Element operation) {
        String name = operation.getLocalName();
        StringBuilder messages = new StringBuilder();
        String responseName = name + "Response";
        switch (name) {
            case "SyncFolderHierarchy":
                messages.append(success("SyncFolderHierarchyResponseMessage", syncHierarchy(operation)));
                break;
            case "GetFolder":
                for (Element id : children(child(operation, "FolderIds"))) {
                    StubFolder folder = folders.get(resolveFolder(id));
                    messages.append(folder == null ? error("GetFolderResponseMessage", "ErrorFolderNotFound")
                            : success("GetFolderResponseMessage", "<m:Folders>" + folderXml(folder) + "</m:Folders>"));
                }
                break;
            case "SyncFolderItems":
                messages.append(syncItems(operation));
                break;
            case "GetItem":
                for (Element id : children(child(operation, "ItemIds"))) {
                    StubItem item = items.get(id.getAttribute("Id"));
                    messages.append(item == null ? error("GetItemResponseMessage", "ErrorItemNotFound")
                            : success("GetItemResponseMessage", "<m:Items>" + itemXml(item, true) + "</m:Items>"));
                }
                break;
            case "CreateItem": {
                Element saved = child(operation, "SavedItemFolderId");
                String folderId = saved != null ? resolveFolder(firstChild(saved)) : folderId("drafts");
                for (Element element : children(child(operation, "Items"))) {
                    String itemClass = text(element, "ItemClass");
                    String id = createItem(folderId, itemClass != null ? itemClass : classOf(element.getLocalName()),
                            text(element, "Subject"), text(element, "Body"));
                    for (Element field : children(element)) {
                        if (!List.of("ItemClass", "Subject", "Body").contains(field.getLocalName())) {
                            items.get(id).fields.put(field.getLocalName(), xml(field));
                        }
                    }
                    messages.append(success("CreateItemResponseMessage", "<m:Items>" + itemXml(items.get(id), false) + "</m:Items>"));
                }
                break;
            }
            case "UpdateItem":
                for (Element change : children(child(operation, "ItemChanges"))) {
                    StubItem item = items.get(firstChild(change).getAttribute("Id"));
                    if (item == null) {
                        messages.append(error("UpdateItemResponseMessage", "ErrorItemNotFound"));
                        continue;
                    }
                    update(item, child(change, "Updates"));
                    messages.append(success("UpdateItemResponseMessage", "<m:Items>" + itemXml(item, false) + "</m:Items>"));
                }
                break;
            case "DeleteItem":
            case "MoveItem": {
                Element target = child(operation, "ToFolderId");
                for (Element id : children(child(operation, "ItemIds"))) {
                    StubItem item = items.get(id.getAttribute("Id"));
                    String message = name + "ResponseMessage";
                    if (item == null) {
                        messages.append(error(message, "ErrorItemNotFound"));
                    } else if (target == null) {
                        removeItem(item);
                        messages.append(success(message, ""));
                    } else {
                        removeItem(item);
                        String moved = createItem(resolveFolder(firstChild(target)), item.itemClass, item.subject, item.body);
                        messages.append(success(message, "<m:Items>" + itemXml(items.get(moved), false) + "</m:Items>"));
                    }
                }
                break;
            }
            case "GetAttachment":
                for (Element id : children(child(operation, "AttachmentIds"))) {
                    String attachmentId = id.getAttribute("Id");
                    byte[] content = null;
                    for (StubItem item : items.values()) {
                        content = content != null ? content : item.attachments.get(attachmentId);
                    }
                    messages.append(content == null ? error("GetAttachmentResponseMessage", "ErrorAttachmentNotFound")
                            : success("GetAttachmentResponseMessage", "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\""
                            + escape(attachmentId) + "\"/><t:Name>" + escape(attachmentId.substring(attachmentId.indexOf(':') + 1))
                            + "</t:Name><t:Content>" + Base64.getEncoder().encodeToString(content)
                            + "</t:Content></t:FileAttachment></m:Attachments>"));
                }
                break;
            case "ResolveNames": {
                String entry = text(operation, "UnresolvedEntry").trim();
                byte[] certificate = directory.get(entry.toLowerCase(java.util.Locale.ROOT));
                messages.append(certificate == null ? error("ResolveNamesResponseMessage", "ErrorNameResolutionNoResults")
                        : success("ResolveNamesResponseMessage", "<m:ResolutionSet TotalItemsInView=\"1\""
                        + " IncludesLastItemInRange=\"true\"><t:Resolution><t:Mailbox><t:EmailAddress>" + escape(entry)
                        + "</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType></t:Mailbox><t:Contact><t:EmailAddresses>"
                        + "<t:Entry Key=\"EmailAddress1\">SMTP:" + escape(entry) + "</t:Entry></t:EmailAddresses>"
                        + "<t:UserSMIMECertificate><t:Base64Binary>" + Base64.getEncoder().encodeToString(certificate)
                        + "</t:Base64Binary></t:UserSMIMECertificate></t:Contact></t:Resolution></m:ResolutionSet>"));
                break;
            }
            case "GetUserConfiguration": {
                if (!"CategoryList".equals(child(operation, "UserConfigurationName").getAttribute("Name"))) {
                    messages.append(error("GetUserConfigurationResponseMessage", "ErrorItemNotFound"));
                    break;
                }
                String list = "<?xml version=\"1.0\"?><categories xmlns=\"CategoryList.xsd\">" + categories + "</categories>";
                messages.append(success("GetUserConfigurationResponseMessage", "<m:UserConfiguration><t:UserConfigurationName Name=\"CategoryList\"/>"
                        + "<t:XmlData>" + Base64.getEncoder().encodeToString(list.getBytes(StandardCharsets.UTF_8))
                        + "</t:XmlData></m:UserConfiguration>"));
                break;
            }
            case "GetServiceConfiguration":
                messages.append(success("ServiceConfigurationResponseMessageType",
                        "<m:UnifiedMessagingConfiguration><t:UmEnabled>false</t:UmEnabled></m:UnifiedMessagingConfiguration>"));
                break;
            case "GetUserAvailabilityRequest":
                responseName = "GetUserAvailabilityResponse";
                StringBuilder array = new StringBuilder("<m:FreeBusyResponseArray>");
                for (Element ignored : children(child(operation, "MailboxDataArray"))) {
                    array.append("<m:FreeBusyResponse><m:ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError"
                            + "</m:ResponseCode></m:ResponseMessage><m:FreeBusyView><t:FreeBusyViewType>MergedOnly"
                            + "</t:FreeBusyViewType><t:MergedFreeBusy>000000</t:MergedFreeBusy></m:FreeBusyView></m:FreeBusyResponse>");
                }
                return "<m:" + responseName + " xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\">"
                        + array + "</m:FreeBusyResponseArray></m:" + responseName + ">";
            case "SetUserOofSettingsRequest":
            case "GetUserOofSettingsRequest": {
                for (Element setting : children(child(operation, "UserOofSettings"))) {
                    outOfOffice.put(setting.getLocalName(), xml(setting));
                }
                responseName = name.replace("Request", "Response");
                String settings = name.startsWith("Get") ? "<t:OofSettings>" + String.join("", outOfOffice.values())
                        + "</t:OofSettings>" : "";
                return "<m:" + responseName + " xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\">"
                        + success("ResponseMessage", "") + settings + "</m:" + responseName + ">";
            }
            default:
                throw new IllegalArgumentException("The request " + name + " is not supported by this server.");
        }
        return "<m:" + responseName + " xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\"><m:ResponseMessages>"
                + messages + "</m:ResponseMessages></m:" + responseName + ">";
    }

    private String syncHierarchy(Element operation) {
        String state = text(operation, "SyncState");
        int from = state != null ? Integer.parseInt(state) : 0;
        List<StubFolder> all = new ArrayList<>(folders.values());
        StringBuilder changes = new StringBuilder("<m:SyncState>" + all.size()
                + "</m:SyncState><m:IncludesLastFolderInRange>true</m:IncludesLastFolderInRange><m:Changes>");
        for (int i = from + 1; i < all.size(); i++) {
            changes.append("<t:Create>").append(folderXml(all.get(i))).append("</t:Create>");
        }
        return changes.append("</m:Changes>").toString();
    }

    private String syncItems(Element operation) {
        StubFolder folder = folders.get(resolveFolder(firstChild(child(operation, "SyncFolderId"))));
        if (folder == null) {
            return error("SyncFolderItemsResponseMessage", "ErrorFolderNotFound");
        }
        String state = text(operation, "SyncState");
        int from = state != null ? Integer.parseInt(state) : 0;
        String max = text(operation, "MaxChangesReturned");
        int to = Math.min(folder.changes.size(), from + (max != null ? Integer.parseInt(max) : 512));
        StringBuilder changes = new StringBuilder("<m:SyncState>" + to + "</m:SyncState><m:IncludesLastItemInRange>"
                + (to == folder.changes.size()) + "</m:IncludesLastItemInRange><m:Changes>");
        for (int i = from; i < to; i++) {
            String[] change = folder.changes.get(i);
            StubItem item = items.get(change[1]);
            if ("Delete".equals(change[0])) {
                changes.append("<t:Delete><t:ItemId Id=\"").append(change[1]).append("\"/></t:Delete>");
            } else if ("ReadFlagChange".equals(change[0]) && item != null) {
                changes.append("<t:ReadFlagChange><t:ItemId Id=\"").append(item.id).append("\"/><t:IsRead>")
                        .append(item.read).append("</t:IsRead></t:ReadFlagChange>");
            } else if (item != null && item.folderId.equals(folder.id)) {
                changes.append("<t:").append(change[0]).append(">").append(itemXml(item, true))
                        .append("</t:").append(change[0]).append(">");
            }
        }
        return success("SyncFolderItemsResponseMessage", changes.append("</m:Changes>").toString());
    }

    private void update(StubItem item, Element updates) {
        for (Element set : children(updates)) {
            if (!"SetItemField".equals(set.getLocalName())) {
                continue;
            }
            String field = firstChild(set).getAttribute("FieldURI");
            Element value = firstChild(children(set).get(1));
            if ("message:IsRead".equals(field)) {
                item.read = Boolean.parseBoolean(value.getTextContent());
                folders.get(item.folderId).changes.add(new String[] {"ReadFlagChange", item.id});
                continue;
            } else if ("item:Subject".equals(field)) {
                item.subject = value.getTextContent();
            } else if ("item:Body".equals(field)) {
                item.body = value.getTextContent();
            } else {
                item.fields.put(value.getLocalName(), xml(value));
            }
            item.version++;
            folders.get(item.folderId).changes.add(new String[] {"Update", item.id});
        }
    }

    private String resolveFolder(Element id) {
        return "DistinguishedFolderId".equals(id.getLocalName()) ? distinguished.get(id.getAttribute("Id")) : id.getAttribute("Id");
    }

    private static String classOf(String element) {
        switch (element) {
            case "Contact": return "IPM.Contact";
            case "CalendarItem": return "IPM.Appointment";
            case "Task": return "IPM.Task";
            default: return "IPM.Note";
        }
    }

    private static String elementOf(String itemClass) {
        if (itemClass.startsWith("IPM.Contact")) return "Contact";
        if (itemClass.startsWith("IPM.DistList")) return "DistributionList";
        if (itemClass.startsWith("IPM.Appointment")) return "CalendarItem";
        if (itemClass.startsWith("IPM.Task")) return "Task";
        if (itemClass.startsWith("IPM.StickyNote")) return "Item";
        return "Message";
    }

    private String itemXml(StubItem item, boolean full) {
        String element = elementOf(item.itemClass);
        StringBuilder xml = new StringBuilder("<t:" + element + "><t:ItemId Id=\"" + item.id + "\" ChangeKey=\"CK"
                + item.version + "\"/>");
        if (full) {
            xml.append("<t:ParentFolderId Id=\"").append(item.folderId).append("\"/><t:ItemClass>")
                    .append(escape(item.itemClass)).append("</t:ItemClass><t:Subject>").append(escape(item.subject))
                    .append("</t:Subject><t:Body BodyType=\"Text\">").append(escape(item.body)).append("</t:Body>");
            if (!item.attachments.isEmpty()) {
                xml.append("<t:Attachments>");
                for (String attachmentId : item.attachments.keySet()) {
                    xml.append("<t:FileAttachment><t:AttachmentId Id=\"").append(escape(attachmentId))
                            .append("\"/></t:FileAttachment>");
                }
                xml.append("</t:Attachments>");
            }
            xml.append("<t:DateTimeCreated>").append(item.created).append("</t:DateTimeCreated>");
            for (String property : new String[] {"Importance", "Sensitivity"}) {
                if (!item.fields.containsKey(property)) {
                    xml.append("<t:").append(property).append(">Normal</t:").append(property).append(">");
                }
            }
            for (String field : item.fields.values()) {
                xml.append(field);
            }
            if ("Message".equals(element)) {
                xml.append("<t:DateTimeReceived>").append(item.created).append("</t:DateTimeReceived><t:ConversationId Id=\"C")
                        .append(item.id).append("\"/>");
            }
            if ("Message".equals(element)) {
                xml.append("<t:IsRead>").append(item.read).append("</t:IsRead>");
            }
        }
        return xml.append("</t:").append(element).append(">").toString();
    }

    private String folderXml(StubFolder folder) {
        String element = folder.folderClass.equals("IPF.Appointment") ? "CalendarFolder"
                : folder.folderClass.equals("IPF.Contact") ? "ContactsFolder"
                : folder.folderClass.equals("IPF.Task") ? "TasksFolder" : "Folder";
        int count = 0;
        for (StubItem item : items.values()) {
            count += item.folderId.equals(folder.id) ? 1 : 0;
        }
        return "<t:" + element + "><t:FolderId Id=\"" + folder.id + "\" ChangeKey=\"CK0\"/>"
                + (folder.parentId != null ? "<t:ParentFolderId Id=\"" + folder.parentId + "\"/>" : "")
                + "<t:FolderClass>" + folder.folderClass + "</t:FolderClass><t:DisplayName>" + escape(folder.name)
                + "</t:DisplayName><t:TotalCount>" + count + "</t:TotalCount><t:ChildFolderCount>0</t:ChildFolderCount></t:"
                + element + ">";
    }

    private static String success(String message, String content) {
        return "<m:" + message + " ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content
                + "</m:" + message + ">";
    }

    private static String error(String message, String code) {
        return "<m:" + message + " ResponseClass=\"Error\"><m:MessageText>" + code + "</m:MessageText><m:ResponseCode>"
                + code + "</m:ResponseCode></m:" + message + ">";
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    result.add((Element) nodes.item(i));
                }
            }
        }
        return result;
    }

    private static Element firstChild(Element parent) {
        List<Element> list = children(parent);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element child(Element parent, String localName) {
        for (Element element : children(parent)) {
            if (localName.equals(element.getLocalName())) {
                return element;
            }
        }
        return null;
    }

    private static String text(Element parent, String localName) {
        Element element = child(parent, localName);
        return element != null ? element.getTextContent() : null;
    }

    /** An element as XML text, with its namespace declarations. */
    private static String xml(Element element) {
        try {
            java.io.StringWriter out = new java.io.StringWriter();
            javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new javax.xml.transform.dom.DOMSource(element), new javax.xml.transform.stream.StreamResult(out));
            return out.toString();
        } catch (javax.xml.transform.TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
