package exchange.ews;

import java.util.List;

/**
 * Contact field URIs that only newer servers know, and the contact fields read by default.
 */
public class ContactFields {
    /** Since Exchange 2013. */
    public static final FieldUri exchange2013Property1 = new FieldUri("contacts:PhoneticFirstName");
    public static final FieldUri exchange2013Property2 = new FieldUri("contacts:PhoneticLastName");
    public static final FieldUri exchange2013Property3 = new FieldUri("contacts:AccountName");
    public static final FieldUri exchange2013Property4 = new FieldUri("contacts:IsPrivate");
    public static final FieldUri exchange2013Property5 = new FieldUri("contacts:DirectReports");
    public static final FieldUri exchange2013Property6 = new FieldUri("contacts:Birthday");
    public static final FieldUri exchange2013Property7 = new FieldUri("contacts:WeddingAnniversary");
    public static final FieldUri exchange2013Property8 = new FieldUri("contacts:AbchEmailAddresses");
    public static final FieldUri exchange2013Property9 = new FieldUri("contacts:Department");
    public static final FieldUri exchange2013Property10 = new FieldUri("contacts:OfficeLocation");
    public static final FieldUri exchange2013Property11 = new FieldUri("contacts:Manager");

    public static List<BaseRequestElement> defaultFields() {
        return ContactSchema.getDefaultProperties();
    }
}
