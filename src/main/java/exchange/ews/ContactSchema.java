package exchange.ews;

import java.util.ArrayList;
import java.util.List;

public class ContactSchema extends ItemProperties {
	public static final FieldUri fileAs = new FieldUri("contacts:FileAs");
	public static final FieldUri contactSource = new FieldUri("contacts:ContactSource");
	
	public static final FieldUri members = new FieldUri("distributionlist:Members");
    
	/**
	 * Base defaults, then fileAs and members. contactSource is declared above but is not in this
	 * list. members uses the distributionlist prefix.
	 */
	public static List<BaseRequestElement> getDefaultProperties()
	{
		List<BaseRequestElement> properties = new ArrayList<BaseRequestElement>();
    	
    	for(int i=0; i<ItemProperties.getDefaultProperties().size(); i++)
    	{
    		properties.add((BaseRequestElement)ItemProperties.getDefaultProperties().get(i));
    	}
    	properties.add((BaseRequestElement)fileAs);
    	properties.add((BaseRequestElement)members);
    	
    	return properties;
	}
}
