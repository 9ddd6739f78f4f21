/*
 * Stand-in for an Exchange ActiveSync server, which cannot be had here: a small HTTP endpoint on
 * 127.0.0.1 that reads the WBXML commands the EAS client sends (OPTIONS, Provision, FolderSync,
 * FolderCreate/Update/Delete, Sync, Ping, ItemOperations, SendMail/SmartReply/SmartForward,
 * MeetingResponse, MoveItems, GetItemEstimate, Settings, Search, ResolveRecipients, ValidateCert)
 * and answers them from its own in-memory mailbox: folders, items per folder, sync keys and the
 * out-of-office settings it was last sent. Its WBXML codec is its own. Used by tests only.
 */
package exchange.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eastags.Tags;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EasStubServer implements Closeable {

    /** A WBXML element: tag is page << 6 | token, as the client's tag numbers are. */
    public static final class Node {
        public final int tag;
        public String text;
        public byte[] opaque;
        public final List<Node> children = new ArrayList<>();

        public Node(int tag) {
            this.tag = tag;
        }

        public Node add(Node child) {
            children.add(child);
            return this;
        }

        public Node add(String page, String name, String value) {
            Node child = new Node(tag(page, name));
            child.text = value;
            return add(child);
        }

        public Node child(int childTag) {
            for (Node n : children) {
                if (n.tag == childTag) {
                    return n;
                }
            }
            return null;
        }

        public String text(int childTag) {
            Node n = child(childTag);
            return n == null ? null : n.text;
        }
    }

    public static final class Folder {
        public final String serverId, parentId, name;
        public final int type;
        public final Map<String, Node> items = new LinkedHashMap<>();
        final List<String> pending = new ArrayList<>();

        Folder(String serverId, String parentId, String name, int type) {
            this.serverId = serverId;
            this.parentId = parentId;
            this.name = name;
            this.type = type;
        }
    }

    private final HttpServer server;
    private final Map<String, Folder> folders = new LinkedHashMap<>();
    private final List<String> commands = new ArrayList<>();
    private final List<byte[]> sentMail = new ArrayList<>();
    /** The out-of-office settings last set (the children of Settings' Oof Set), returned by a Get. */
    private final List<Node> outOfOffice = new ArrayList<>();
    /** Bytes sent once in place of the next answer to a command. */
    private final Map<String, byte[]> replacedReplies = new LinkedHashMap<>();
    private int nextId = 1;
    private int hierarchyKey = 0;

    public EasStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static int tag(String page, String name) {
        for (int p = 0; p < Tags.pageNames.length; p++) {
            if (Tags.pageNames[p].equals(page)) {
                for (int i = 0; i < Tags.pages[p].length; i++) {
                    if (Tags.pages[p][i].equals(name)) {
                        return (p << 6) | (i + 5);
                    }
                }
            }
        }
        throw new IllegalArgumentException(page + ":" + name);
    }

    public static Node node(String page, String name) {
        return new Node(tag(page, name));
    }

    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized Folder addFolder(String parentId, String name, int type) {
        Folder folder = new Folder(Integer.toString(nextId++), parentId, name, type);
        folders.put(folder.serverId, folder);
        hierarchyKey++;
        return folder;
    }

    /** Adds an item the client gets as a server Add at its next Sync of the folder. */
    public synchronized String addItem(Folder folder, Node applicationData) {
        String serverId = folder.serverId + ":" + nextId++;
        folder.items.put(serverId, applicationData);
        folder.pending.add(serverId);
        return serverId;
    }

    public synchronized Folder folder(String serverId) {
        return folders.get(serverId);
    }

    /** Sends the bytes, once, in place of the next answer to the command (a reply broken on its way). */
    public synchronized void replyOnce(String cmd, byte[] reply) {
        replacedReplies.put(cmd, reply);
    }

    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    public synchronized List<byte[]> sentMail() {
        return new ArrayList<>(sentMail);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String query = exchange.getRequestURI().getRawQuery();
        String cmd = "OPTIONS".equals(exchange.getRequestMethod()) ? "OPTIONS" : param(query, "Cmd");
        byte[] reply = null;
        synchronized (this) {
            commands.add(cmd);
            if ("OPTIONS".equals(cmd)) {
                exchange.getResponseHeaders().add("MS-ASProtocolVersions", "2.5,12.0,12.1,14.0,14.1");
                exchange.getResponseHeaders().add("MS-ASProtocolCommands", "Sync,SendMail,SmartForward,SmartReply,"
                        + "GetAttachment,FolderSync,FolderCreate,FolderDelete,FolderUpdate,MoveItems,GetItemEstimate,"
                        + "MeetingResponse,Search,Settings,Ping,ItemOperations,Provision,ResolveRecipients,ValidateCert");
            } else if (cmd != null && (cmd.equals("SendMail") || cmd.equals("SmartReply") || cmd.equals("SmartForward"))) {
                sentMail.add(body);
            } else if (replacedReplies.containsKey(cmd)) {
                reply = replacedReplies.remove(cmd);
            } else if (body.length > 0 && cmd != null) {
                Node response = answer(cmd, decode(body));
                reply = response == null ? null : encode(response);
            }
        }
        exchange.getResponseHeaders().add("MS-Server-ActiveSync", "14.1");
        if (reply != null) {
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.ms-sync.wbxml");
        }
        exchange.sendResponseHeaders(200, reply == null ? -1 : reply.length);
        if (reply != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith(name + "=")) {
                    return part.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private Node answer(String cmd, Node request) {
        switch (cmd) {
            case "Provision": {
                Node policy = node("Provision", "Policy").add("Provision", "PolicyType", "MS-EAS-Provisioning-WBXML")
                        .add("Provision", "Status", "1").add("Provision", "PolicyKey", Integer.toString(1000 + nextId++));
                return node("Provision", "Provision").add("Provision", "Status", "1")
                        .add(node("Provision", "Policies").add(policy));
            }
            case "FolderSync": {
                boolean initial = "0".equals(request.text(tag("FolderHierarchy", "SyncKey")));
                Node changes = node("FolderHierarchy", "Changes")
                        .add("FolderHierarchy", "Count", Integer.toString(initial ? folders.size() : 0));
                if (initial) {
                    for (Folder f : folders.values()) {
                        changes.add(node("FolderHierarchy", "Add").add("FolderHierarchy", "ServerId", f.serverId)
                                .add("FolderHierarchy", "ParentId", f.parentId).add("FolderHierarchy", "DisplayName", f.name)
                                .add("FolderHierarchy", "Type", Integer.toString(f.type)));
                    }
                }
                return node("FolderHierarchy", "FolderSync").add("FolderHierarchy", "Status", "1")
                        .add("FolderHierarchy", "SyncKey", Integer.toString(hierarchyKey)).add(changes);
            }
            case "FolderCreate":
            case "FolderUpdate":
            case "FolderDelete": {
                Node reply = node("FolderHierarchy", cmd).add("FolderHierarchy", "Status", "1")
                        .add("FolderHierarchy", "SyncKey", Integer.toString(++hierarchyKey));
                if (cmd.equals("FolderCreate")) {
                    Folder f = addFolder(request.text(tag("FolderHierarchy", "ParentId")),
                            request.text(tag("FolderHierarchy", "DisplayName")),
                            Integer.parseInt(request.text(tag("FolderHierarchy", "Type"))));
                    reply.add("FolderHierarchy", "ServerId", f.serverId);
                } else if (cmd.equals("FolderDelete")) {
                    folders.remove(request.text(tag("FolderHierarchy", "ServerId")));
                }
                return reply;
            }
            case "Sync":
                return sync(request);
            case "Ping": {
                Node changed = node("Ping", "Folders");
                for (Folder f : folders.values()) {
                    if (!f.pending.isEmpty()) {
                        changed.add("Ping", "Folder", f.serverId);
                    }
                }
                return node("Ping", "Ping").add("Ping", "Status", changed.children.isEmpty() ? "1" : "2").add(changed);
            }
            case "ItemOperations": {
                Node response = node("ItemOperations", "Response");
                for (Node op : request.children) {
                    Node result = new Node(op.tag).add("ItemOperations", "Status", "1");
                    String collection = op.text(tag("AirSync", "CollectionId"));
                    String serverId = op.text(tag("AirSync", "ServerId"));
                    Folder f = collection == null ? null : folders.get(collection);
                    if (op.tag == tag("ItemOperations", "EmptyFolderContents") && f != null) {
                        f.items.clear();
                    } else if (f != null && f.items.containsKey(serverId)) {
                        Node properties = node("ItemOperations", "Properties");
                        properties.children.addAll(f.items.get(serverId).children);
                        result.add("AirSync", "CollectionId", collection).add("AirSync", "ServerId", serverId).add(properties);
                    }
                    response.add(result);
                }
                return node("ItemOperations", "ItemOperations").add("ItemOperations", "Status", "1").add(response);
            }
            case "MeetingResponse": {
                Node reply = node("MeetingResponse", "MeetingResponse");
                for (Node req : request.children) {
                    reply.add(node("MeetingResponse", "Result")
                            .add("MeetingResponse", "RequestId", req.text(tag("MeetingResponse", "RequestId")))
                            .add("MeetingResponse", "Status", "1").add("MeetingResponse", "CalendarId", "cal:" + nextId++));
                }
                return reply;
            }
            case "MoveItems": {
                Node reply = node("Move", "MoveItems");
                for (Node move : request.children) {
                    String src = move.text(tag("Move", "SrcMsgId"));
                    Folder from = folders.get(move.text(tag("Move", "SrcFldId")));
                    Folder to = folders.get(move.text(tag("Move", "DstFldId")));
                    Node item = from == null ? null : from.items.remove(src);
                    Node response = node("Move", "Response").add("Move", "SrcMsgId", src);
                    if (item != null && to != null) {
                        String dst = to.serverId + ":" + nextId++;
                        to.items.put(dst, item);
                        response.add("Move", "Status", "3").add("Move", "DstMsgId", dst);
                    } else {
                        response.add("Move", "Status", "1");
                    }
                    reply.add(response);
                }
                return reply;
            }
            case "GetItemEstimate": {
                Node reply = node("GetItemEstimate", "GetItemEstimate");
                for (Node c : request.child(tag("GetItemEstimate", "Collections")).children) {
                    Folder f = folders.get(c.text(tag("GetItemEstimate", "CollectionId")));
                    reply.add(node("GetItemEstimate", "Response").add("GetItemEstimate", "Status", f == null ? "2" : "1")
                            .add(node("GetItemEstimate", "Collection")
                                    .add("GetItemEstimate", "CollectionId", c.text(tag("GetItemEstimate", "CollectionId")))
                                    .add("GetItemEstimate", "Estimate", Integer.toString(f == null ? 0 : f.pending.size()))));
                }
                return reply;
            }
            case "Settings": {
                Node reply = node("Settings", "Settings").add("Settings", "Status", "1");
                for (Node setting : request.children) {
                    Node answer = new Node(setting.tag).add("Settings", "Status", "1");
                    if (setting.tag == tag("Settings", "Oof") && setting.child(tag("Settings", "Set")) != null) {
                        outOfOffice.clear();
                        outOfOffice.addAll(setting.child(tag("Settings", "Set")).children);
                    } else if (setting.tag == tag("Settings", "Oof")) {
                        Node get = node("Settings", "Get");
                        if (outOfOffice.isEmpty()) {
                            get.add("Settings", "OofState", "0");
                        }
                        get.children.addAll(outOfOffice);
                        answer.add(get);
                    }
                    reply.add(answer);
                }
                return reply;
            }
            case "Search":
                return node("Search", "Search").add("Search", "Status", "1").add(node("Search", "Response")
                        .add(node("Search", "Store").add("Search", "Status", "1").add("Search", "Total", "0")));
            case "ResolveRecipients": {
                Node reply = node("ResolveRecipients", "ResolveRecipients").add("ResolveRecipients", "Status", "1");
                for (Node to : request.children) {
                    if (to.tag == tag("ResolveRecipients", "To")) {
                        reply.add(node("ResolveRecipients", "Response").add("ResolveRecipients", "To", to.text)
                                .add("ResolveRecipients", "Status", "1").add("ResolveRecipients", "RecipientCount", "0"));
                    }
                }
                return reply;
            }
            case "ValidateCert":
                return node("ValidateCert", "ValidateCert").add("ValidateCert", "Status", "1");
            default:
                return null;
        }
    }

    /** Applies the client's commands, then sends each folder's pending items as Adds. */
    private Node sync(Node request) {
        Node collections = node("AirSync", "Collections");
        for (Node c : request.child(tag("AirSync", "Collections")).children) {
            String id = c.text(tag("AirSync", "CollectionId"));
            String key = c.text(tag("AirSync", "SyncKey"));
            Folder f = folders.get(id);
            Node out = node("AirSync", "Collection").add("AirSync", "SyncKey", Integer.toString(nextId++))
                    .add("AirSync", "CollectionId", id).add("AirSync", "Status", f == null ? "8" : "1");
            collections.add(out);
            if (f == null || "0".equals(key)) {
                continue;
            }
            Node responses = node("AirSync", "Responses");
            Node commands = c.child(tag("AirSync", "Commands"));
            for (Node cmd : commands == null ? new ArrayList<Node>() : commands.children) {
                Node data = cmd.child(tag("AirSync", "ApplicationData"));
                if (cmd.tag == tag("AirSync", "Add")) {
                    String serverId = f.serverId + ":" + nextId++;
                    f.items.put(serverId, data);
                    responses.add(node("AirSync", "Add").add("AirSync", "ClientId", cmd.text(tag("AirSync", "ClientId")))
                            .add("AirSync", "ServerId", serverId).add("AirSync", "Status", "1"));
                } else {
                    String serverId = cmd.text(tag("AirSync", "ServerId"));
                    boolean known = f.items.containsKey(serverId);
                    if (cmd.tag == tag("AirSync", "Delete")) {
                        f.items.remove(serverId);
                    } else if (known) {
                        f.items.put(serverId, data);
                        responses.add(node("AirSync", "Change").add("AirSync", "ServerId", serverId)
                                .add("AirSync", "Status", "1"));
                    } else {
                        responses.add(node("AirSync", "Change").add("AirSync", "ServerId", serverId)
                                .add("AirSync", "Status", "8"));
                    }
                }
            }
            if (!f.pending.isEmpty()) {
                Node adds = node("AirSync", "Commands");
                for (String serverId : f.pending) {
                    adds.add(node("AirSync", "Add").add("AirSync", "ServerId", serverId).add(f.items.get(serverId)));
                }
                f.pending.clear();
                out.add(adds);
            }
            if (!responses.children.isEmpty()) {
                out.add(responses);
            }
        }
        return node("AirSync", "Sync").add(collections);
    }

    // WBXML 1.3, public id 1, UTF-8, no string table.

    public static Node decode(byte[] data) {
        int[] pos = {4};
        int page = 0;
        Node root = null;
        List<Node> stack = new ArrayList<>();
        while (pos[0] < data.length) {
            int b = data[pos[0]++] & 0xFF;
            if (b == 0x00) {
                page = data[pos[0]++] & 0xFF;
            } else if (b == 0x01) {
                stack.remove(stack.size() - 1);
            } else if (b == 0x03) {
                int end = pos[0];
                while (data[end] != 0) {
                    end++;
                }
                stack.get(stack.size() - 1).text = new String(data, pos[0], end - pos[0], StandardCharsets.UTF_8);
                pos[0] = end + 1;
            } else if (b == 0xC3) {
                int length = readInt(data, pos);
                byte[] opaque = new byte[length];
                System.arraycopy(data, pos[0], opaque, 0, length);
                pos[0] += length;
                Node top = stack.get(stack.size() - 1);
                top.opaque = opaque;
                top.text = new String(opaque, StandardCharsets.UTF_8);
            } else {
                Node n = new Node((page << 6) | (b & 0x3F));
                if (stack.isEmpty()) {
                    root = n;
                } else {
                    stack.get(stack.size() - 1).add(n);
                }
                if ((b & 0x40) != 0) {
                    stack.add(n);
                }
            }
        }
        return root;
    }

    private static int readInt(byte[] data, int[] pos) {
        int value = 0;
        int b;
        do {
            b = data[pos[0]++] & 0xFF;
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    public static byte[] encode(Node root) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x03);
        out.write(0x01);
        out.write(0x6A);
        out.write(0x00);
        write(out, root, new int[] {0});
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Node n, int[] page) {
        if (n.tag >> 6 != page[0]) {
            page[0] = n.tag >> 6;
            out.write(0x00);
            out.write(page[0]);
        }
        boolean content = n.text != null || !n.children.isEmpty();
        out.write((n.tag & 0x3F) | (content ? 0x40 : 0));
        if (!content) {
            return;
        }
        if (n.text != null) {
            byte[] text = n.text.getBytes(StandardCharsets.UTF_8);
            out.write(0x03);
            out.write(text, 0, text.length);
            out.write(0x00);
        }
        for (Node child : n.children) {
            write(out, child, page);
        }
        out.write(0x01);
    }
}
