package exchange.ews;

import xml.XmlReader;

/**
 * A task (Task element).
 */
public class TaskItem extends EwsContact {
    public TaskItem() {
    }

    TaskItem(XmlReader reader) {
        super(reader);
    }

    @Override
    String getElementName() {
        return "Task";
    }
}
