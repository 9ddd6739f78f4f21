package exchange.ews;

/**
 * The body of an item: its text and whether that text is HTML or plain.
 */
public class BodyElement {
    private String text;
    private BodyType bodyType = BodyType.TEXT;

    public BodyElement() {
    }

    public BodyElement(String text) {
        this.text = text;
    }

    public BodyElement(String text, BodyType bodyType) {
        this.text = text;
        this.bodyType = bodyType;
    }

    public BodyElement(BodyType bodyType) {
        this.bodyType = bodyType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getContent() {
        return text;
    }

    public void setContent(String text) {
        this.text = text;
    }

    public BodyType getBodyType() {
        return bodyType;
    }

    public void setBodyType(BodyType bodyType) {
        this.bodyType = bodyType;
    }

    @Override
    public String toString() {
        return "<t:Body BodyType=\"" + (bodyType == BodyType.HTML ? "HTML" : "Text") + "\">" + XmlUtils.escapeXml(text)
                + "</t:Body>";
    }
}
