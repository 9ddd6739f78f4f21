package exchange.ews;

import java.util.ArrayList;
import java.util.List;

import exchange.CopiedEvent;
import exchange.CreatedEvent;
import exchange.FreeBusyChangedEvent;
import exchange.ModifiedEvent;
import exchange.MovedEvent;
import exchange.NewMailEvent;
import exchange.StatusEvent;
import xml.XmlReader;

/**
 * One Notification of a streaming response: its subscription and its events in order.
 */
public class Notification2 {
    private String subscriptionId;
    private final List<AbstractNamedItem> events = new ArrayList<>();

    Notification2(XmlReader reader) {
        reader.next();
        while (reader.hasNext() && !(reader.isEndElement() && "Notification".equals(reader.getLocalName()))) {
            if (reader.isStartElement()) {
                String name = reader.getLocalName();
                if ("SubscriptionId".equals(name)) {
                    subscriptionId = reader.getElementText();
                } else if ("CopiedEvent".equals(name)) {
                    events.add(new CopiedEvent(reader));
                } else if ("CreatedEvent".equals(name)) {
                    events.add(new CreatedEvent(reader));
                } else if ("DeletedEvent".equals(name)) {
                    events.add(new DeletedEvent(reader));
                } else if ("FreeBusyChangedEvent".equals(name)) {
                    events.add(new FreeBusyChangedEvent(reader));
                } else if ("ModifiedEvent".equals(name)) {
                    events.add(new ModifiedEvent(reader));
                } else if ("MovedEvent".equals(name)) {
                    events.add(new MovedEvent(reader));
                } else if ("NewMailEvent".equals(name)) {
                    events.add(new NewMailEvent(reader));
                } else if ("StatusEvent".equals(name)) {
                    events.add(new StatusEvent(reader));
                }
            }
            reader.next();
        }
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public List<AbstractNamedItem> getEvents() {
        return events;
    }
}
