package exchange.ews;

import java.util.Arrays;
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

    /** The contact's own elements, in the order a Contact element holds them. */
    public static final FieldUri displayName = new FieldUri("contacts:DisplayName");
    public static final FieldUri givenName = new FieldUri("contacts:GivenName");
    public static final FieldUri middleName = new FieldUri("contacts:MiddleName");
    public static final FieldUri nickname = new FieldUri("contacts:Nickname");
    public static final FieldUri companyName = new FieldUri("contacts:CompanyName");
    public static final FieldUri assistantName = new FieldUri("contacts:AssistantName");
    public static final FieldUri birthdayEvent = new FieldUri("contacts:Birthday");
    public static final FieldUri website = new FieldUri("contacts:BusinessHomePage");
    public static final FieldUri departmentName = new FieldUri("contacts:Department");
    public static final FieldUri nameSuffix = new FieldUri("contacts:Generation");
    public static final FieldUri jobTitle = new FieldUri("contacts:JobTitle");
    public static final FieldUri managerName = new FieldUri("contacts:Manager");
    public static final FieldUri officeLocation = new FieldUri("contacts:OfficeLocation");
    public static final FieldUri spouseName = new FieldUri("contacts:SpouseName");
    public static final FieldUri familyName = new FieldUri("contacts:Surname");
    public static final FieldUri birthday = new FieldUri("contacts:WeddingAnniversary");
    public static final FieldUri phoneticGivenName = new FieldUri("contacts:PhoneticFirstName");
    public static final FieldUri phoneticFamilyName = new FieldUri("contacts:PhoneticLastName");
    public static final FieldUri children = new FieldUri("contacts:Children");

    /** Entries of the EmailAddresses, ImAddresses, PhoneNumbers and PhysicalAddresses dictionaries. */
    public static final IndexedFieldUri email1Address = new IndexedFieldUri("contacts:EmailAddress", "EmailAddress1");
    public static final IndexedFieldUri email2Address = new IndexedFieldUri("contacts:EmailAddress", "EmailAddress2");
    public static final IndexedFieldUri email3Address = new IndexedFieldUri("contacts:EmailAddress", "EmailAddress3");
    public static final IndexedFieldUri im1 = new IndexedFieldUri("contacts:ImAddress", "ImAddress1");
    public static final IndexedFieldUri im2 = new IndexedFieldUri("contacts:ImAddress", "ImAddress2");
    public static final IndexedFieldUri im3 = new IndexedFieldUri("contacts:ImAddress", "ImAddress3");
    public static final IndexedFieldUri assistantPhone = new IndexedFieldUri("contacts:PhoneNumber", "AssistantPhone");
    public static final IndexedFieldUri workFaxPhone = new IndexedFieldUri("contacts:PhoneNumber", "BusinessFax");
    public static final IndexedFieldUri workPhone = new IndexedFieldUri("contacts:PhoneNumber", "BusinessPhone");
    public static final IndexedFieldUri businessPhone2 = new IndexedFieldUri("contacts:PhoneNumber", "BusinessPhone2");
    public static final IndexedFieldUri callbackPhone = new IndexedFieldUri("contacts:PhoneNumber", "Callback");
    public static final IndexedFieldUri carPhone = new IndexedFieldUri("contacts:PhoneNumber", "CarPhone");
    public static final IndexedFieldUri companyPhone = new IndexedFieldUri("contacts:PhoneNumber", "CompanyMainPhone");
    public static final IndexedFieldUri homeFax = new IndexedFieldUri("contacts:PhoneNumber", "HomeFax");
    public static final IndexedFieldUri homePhone = new IndexedFieldUri("contacts:PhoneNumber", "HomePhone");
    public static final IndexedFieldUri homePhone2 = new IndexedFieldUri("contacts:PhoneNumber", "HomePhone2");
    public static final IndexedFieldUri isdnPhone = new IndexedFieldUri("contacts:PhoneNumber", "Isdn");
    public static final IndexedFieldUri mobilePhone = new IndexedFieldUri("contacts:PhoneNumber", "MobilePhone");
    public static final IndexedFieldUri otherFaxPhone = new IndexedFieldUri("contacts:PhoneNumber", "OtherFax");
    public static final IndexedFieldUri otherPhone = new IndexedFieldUri("contacts:PhoneNumber", "OtherTelephone");
    public static final IndexedFieldUri pagerPhone = new IndexedFieldUri("contacts:PhoneNumber", "Pager");
    public static final IndexedFieldUri mainPhone = new IndexedFieldUri("contacts:PhoneNumber", "PrimaryPhone");
    public static final IndexedFieldUri radioPhone = new IndexedFieldUri("contacts:PhoneNumber", "RadioPhone");
    public static final IndexedFieldUri telexPhone = new IndexedFieldUri("contacts:PhoneNumber", "Telex");
    public static final IndexedFieldUri ttyPhone = new IndexedFieldUri("contacts:PhoneNumber", "TtyTddPhone");
    public static final IndexedFieldUri homeStreet = new IndexedFieldUri("contacts:PhysicalAddress:Street", "Home");
    public static final IndexedFieldUri homeCity = new IndexedFieldUri("contacts:PhysicalAddress:City", "Home");
    public static final IndexedFieldUri homeState = new IndexedFieldUri("contacts:PhysicalAddress:State", "Home");
    public static final IndexedFieldUri homeCountry = new IndexedFieldUri("contacts:PhysicalAddress:CountryOrRegion", "Home");
    public static final IndexedFieldUri homePostalCode = new IndexedFieldUri("contacts:PhysicalAddress:PostalCode", "Home");
    public static final IndexedFieldUri workStreet = new IndexedFieldUri("contacts:PhysicalAddress:Street", "Business");
    public static final IndexedFieldUri workCity = new IndexedFieldUri("contacts:PhysicalAddress:City", "Business");
    public static final IndexedFieldUri workState = new IndexedFieldUri("contacts:PhysicalAddress:State", "Business");
    public static final IndexedFieldUri workCountry = new IndexedFieldUri("contacts:PhysicalAddress:CountryOrRegion", "Business");
    public static final IndexedFieldUri workPostalCode = new IndexedFieldUri("contacts:PhysicalAddress:PostalCode", "Business");
    public static final IndexedFieldUri otherStreet = new IndexedFieldUri("contacts:PhysicalAddress:Street", "Other");
    public static final IndexedFieldUri otherCity = new IndexedFieldUri("contacts:PhysicalAddress:City", "Other");
    public static final IndexedFieldUri otherState = new IndexedFieldUri("contacts:PhysicalAddress:State", "Other");
    public static final IndexedFieldUri otherCountry = new IndexedFieldUri("contacts:PhysicalAddress:CountryOrRegion", "Other");
    public static final IndexedFieldUri otherPostalCode = new IndexedFieldUri("contacts:PhysicalAddress:PostalCode", "Other");

    /** MAPI properties with no EWS element: the name prefix, the e-mail display names and the personal label. */
    public static final PropertyTag namePrefix = new PropertyTag(0x3A45, PropertyType.STRING.code);
    public static final ExtendedPropertyDefinition2 email1Label = new ExtendedPropertyDefinition2(0x8080, PropertySet2.ADDRESS, PropertyType.STRING);
    public static final ExtendedPropertyDefinition2 email2Label = new ExtendedPropertyDefinition2(0x8090, PropertySet2.ADDRESS, PropertyType.STRING);
    public static final ExtendedPropertyDefinition2 email3Label = new ExtendedPropertyDefinition2(0x80A0, PropertySet2.ADDRESS, PropertyType.STRING);
    public static final ExtendedPropertyDefinition personalValue = new ExtendedPropertyDefinition("PersonalLabel", PropertySet2.PUBLIC_STRINGS, PropertyType.STRING);

    /** The dated elements among the contact's own elements. */
    static final List<FieldUri> DATES = Arrays.asList(birthdayEvent, birthday);
    static final List<FieldUri> ELEMENTS = Arrays.asList(displayName, givenName, middleName, nickname, companyName, assistantName, birthdayEvent, website, departmentName, nameSuffix, jobTitle, managerName, officeLocation, spouseName, familyName, birthday, phoneticGivenName, phoneticFamilyName);
    static final List<IndexedFieldUri> ENTRIES = Arrays.asList(email1Address, email2Address, email3Address, im1, im2, im3, assistantPhone, workFaxPhone, workPhone, businessPhone2, callbackPhone, carPhone, companyPhone, homeFax, homePhone, homePhone2, isdnPhone, mobilePhone, otherFaxPhone, otherPhone, pagerPhone, mainPhone, radioPhone, telexPhone, ttyPhone, homeStreet, homeCity, homeState, homeCountry, homePostalCode, workStreet, workCity, workState, workCountry, workPostalCode, otherStreet, otherCity, otherState, otherCountry, otherPostalCode);
    static final List<BaseRequestElement> EXTENDED = Arrays.asList(namePrefix, email1Label, email2Label, email3Label, personalValue);

    public static List<BaseRequestElement> defaultFields() {
        return ContactSchema.getDefaultProperties();
    }
}
