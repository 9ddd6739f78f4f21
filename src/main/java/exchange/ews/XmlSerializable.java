package exchange.ews;

// SOAP/XML serialization of object content.
public abstract class XmlSerializable {
	
	// Appends the SOAP/XML representation of the object to the buffer.
	abstract void appendXml(StringBuilder sb);

}
