/*
 * Holds contact and distribution-list field URIs as shared static constants and builds the default
 * property list for contacts. getDefaultProperties copies the inherited item defaults in order and
 * then appends fileAs and the distribution-list members field. The constants grouped by server
 * version are declared here but are not added to that default list, so they are included only
 * where a caller adds them explicitly.
 */
package exchange.ews;

import java.util.ArrayList;
import java.util.List;

public class ContactSchema extends ItemProperties {
	public static final FieldUri fileAs = new FieldUri("contacts:FileAs");
	public static final FieldUri contactSource = new FieldUri("contacts:ContactSource");
	
	public static final FieldUri members = new FieldUri("distributionlist:Members");
    
	/**
	 * Builds a new list on every call, so a caller may add or remove entries without touching
	 * another caller's list. The order is the inherited defaults first, then fileAs, then members.
	 */
	public static List<BaseRequestElement> getDefaultProperties()
	{
		List<BaseRequestElement> properties = new ArrayList<BaseRequestElement>();
    	
    	// Calls ItemProperties.getDefaultProperties() again for each size check and each element.
    	// The copy therefore relies on that method returning the same contents on every call.
    	for(int i=0; i<ItemProperties.getDefaultProperties().size(); i++)
    	{
    		properties.add(ItemProperties.getDefaultProperties().get(i));
    	}
    	// contactSource is declared above but is not appended, so it is not part of this default
    	// list.
    	properties.add(fileAs);
    	properties.add(members);
    	
    	return properties;
	}

    /** Since Exchange 2010. */
    public static final FieldUri exchange2010Property1 = new FieldUri("contacts:HasPicture");
    public static final FieldUri exchange2010Property2 = new FieldUri("contacts:PhoneticFullName");
    /** Since Exchange 2013. */
    public static final FieldUri exchange2013Property1 = new FieldUri("contacts:Alias");
    public static final FieldUri exchange2013Property2 = new FieldUri("contacts:Notes");
    public static final FieldUri exchange2013Property3 = new FieldUri("contacts:Photo");
    public static final FieldUri exchange2013Property4 = new FieldUri("contacts:UserSMIMECertificate");
    public static final FieldUri exchange2013Property5 = new FieldUri("contacts:MSExchangeCertificate");
    public static final FieldUri exchange2013Property6 = new FieldUri("contacts:DirectoryId");
    public static final FieldUri exchange2013Property7 = new FieldUri("contacts:ManagerMailbox");
    /** Known to Exchange 2007 only. */
    public static final FieldUri exchange2007OnlyProperty = new FieldUri("contacts:Culture");
}
