package eastags;

/**
 * ActiveSync WBXML code pages (MS-ASWBXML). pages[page][tag - 5] is the name of tag (page << 6 | tag).
 */
public final class Tags {

    public static final String[] pageNames = {
            "AirSync", "Contacts", "Email", "AirNotify", "Calendar", "Move", "GetItemEstimate",
            "FolderHierarchy", "MeetingResponse", "Tasks", "ResolveRecipients", "ValidateCert",
            "Contacts2", "Ping", "Provision", "Search", "Gal", "AirSyncBase", "Settings",
            "DocumentLibrary", "ItemOperations", "ComposeMail", "Email2", "Notes", "RightsManagement"};

    public static final String[][] pages = {
            // 0 AirSync
            {"Sync", "Responses", "Add", "Change", "Delete", "Fetch", "SyncKey", "ClientId", "ServerId",
                    "Status", "Collection", "Class", "Version", "CollectionId", "GetChanges", "MoreAvailable",
                    "WindowSize", "Commands", "Options", "FilterType", "Truncation", "RTFTruncation", "Conflict",
                    "Collections", "ApplicationData", "DeletesAsMoves", "NotifyGUID", "Supported", "SoftDelete",
                    "MIMESupport", "MIMETruncation", "Wait", "Limit", "Partial", "ConversationMode", "MaxItems",
                    "HeartbeatInterval"},
            // 1 Contacts
            {"Anniversary", "AssistantName", "AssistantPhoneNumber", "Birthday", "Body", "BodySize",
                    "BodyTruncated", "Business2PhoneNumber", "BusinessAddressCity", "BusinessAddressCountry",
                    "BusinessAddressPostalCode", "BusinessAddressState", "BusinessAddressStreet",
                    "BusinessFaxNumber", "BusinessPhoneNumber", "CarPhoneNumber", "Categories", "Category",
                    "Children", "Child", "CompanyName", "Department", "Email1Address", "Email2Address",
                    "Email3Address", "FileAs", "FirstName", "Home2PhoneNumber", "HomeAddressCity",
                    "HomeAddressCountry", "HomeAddressPostalCode", "HomeAddressState", "HomeAddressStreet",
                    "HomeFaxNumber", "HomePhoneNumber", "JobTitle", "LastName", "MiddleName", "MobilePhoneNumber",
                    "OfficeLocation", "OtherAddressCity", "OtherAddressCountry", "OtherAddressPostalCode",
                    "OtherAddressState", "OtherAddressStreet", "PagerNumber", "RadioPhoneNumber", "Spouse",
                    "Suffix", "Title", "WebPage", "YomiCompanyName", "YomiFirstName", "YomiLastName",
                    "CompressedRTF", "Picture", "Alias", "WeightedRank"},
            // 2 Email
            {"Attachment", "Attachments", "AttName", "AttSize", "Att0Id", "AttMethod", "AttRemoved", "Body",
                    "BodySize", "BodyTruncated", "DateReceived", "DisplayName", "DisplayTo", "Importance",
                    "MessageClass", "Subject", "Read", "To", "Cc", "From", "ReplyTo", "AllDayEvent", "Categories",
                    "Category", "DtStamp", "EndTime", "InstanceType", "BusyStatus", "Location", "MeetingRequest",
                    "Organizer", "RecurrenceId", "Reminder", "ResponseRequested", "Recurrences", "Recurrence",
                    "Recurrence_Type", "Recurrence_Until", "Recurrence_Occurrences", "Recurrence_Interval",
                    "Recurrence_DayOfWeek", "Recurrence_DayOfMonth", "Recurrence_WeekOfMonth",
                    "Recurrence_MonthOfYear", "StartTime", "Sensitivity", "TimeZone", "GlobalObjId",
                    "ThreadTopic", "MIMEData", "MIMETruncated", "MIMESize", "InternetCPID", "Flag", "FlagStatus",
                    "ContentClass", "FlagType", "CompleteTime", "DisallowNewTimeProposal"},
            // 3 AirNotify
            {"Notify", "Notification", "Version", "Lifetime", "DeviceInfo", "Enable", "Folder", "ServerId",
                    "DeviceAddress", "ValidCarrierProfiles", "CarrierProfile", "Status", "Responses", "Devices",
                    "Device", "Id", "Expiry", "NotifyGUID", "DeviceFriendlyName"},
            // 4 Calendar
            {"TimeZone", "AllDayEvent", "Attendees", "Attendee", "Attendee_Email", "Attendee_Name", "Body",
                    "BodyTruncated", "BusyStatus", "Categories", "Category", "CompressedRTF", "DtStamp", "EndTime",
                    "Exception", "Exceptions", "Exception_Deleted", "Exception_StartTime", "Location",
                    "MeetingStatus", "Organizer_Email", "Organizer_Name", "Recurrence", "Recurrence_Type",
                    "Recurrence_Until", "Recurrence_Occurrences", "Recurrence_Interval", "Recurrence_DayOfWeek",
                    "Recurrence_DayOfMonth", "Recurrence_WeekOfMonth", "Recurrence_MonthOfYear",
                    "Reminder_Mins_Before", "Sensitivity", "Subject", "StartTime", "UID", "Attendee_Status",
                    "Attendee_Type", "Attachment", "Attachments", "AttName", "AttSize", "AttOid", "AttMethod",
                    "AttRemoved", "DisplayName", "DisallowNewTimeProposal", "ResponseRequested",
                    "AppointmentReplyTime", "ResponseType", "CalendarType", "IsLeapMonth", "FirstDayOfWeek",
                    "OnlineMeetingConfLink", "OnlineMeetingExternalLink", "ClientUid"},
            // 5 Move
            {"MoveItems", "Move", "SrcMsgId", "SrcFldId", "DstFldId", "Response", "Status", "DstMsgId"},
            // 6 GetItemEstimate
            {"GetItemEstimate", "Version", "Collections", "Collection", "Class", "CollectionId", "DateTime",
                    "Estimate", "Response", "Status"},
            // 7 FolderHierarchy
            {"Folders", "Folder", "DisplayName", "ServerId", "ParentId", "Type", "Response", "Status",
                    "ContentClass", "Changes", "Add", "Delete", "Update", "SyncKey", "FolderCreate", "FolderDelete",
                    "FolderUpdate", "FolderSync", "Count", "Version"},
            // 8 MeetingResponse
            {"CalendarId", "CollectionId", "MeetingResponse", "RequestId", "Request", "Result", "Status",
                    "UserResponse", "Version", "InstanceId", "", "ProposedStartTime", "ProposedEndTime",
                    "SendResponse"},
            // 9 Tasks
            {"Body", "BodySize", "BodyTruncated", "Categories", "Category", "Complete", "DateCompleted", "DueDate",
                    "UtcDueDate", "Importance", "Recurrence", "Recurrence_Type", "Recurrence_Start",
                    "Recurrence_Until", "Recurrence_Occurrences", "Recurrence_Interval", "Recurrence_DayOfMonth",
                    "Recurrence_DayOfWeek", "Recurrence_WeekOfMonth", "Recurrence_MonthOfYear",
                    "Recurrence_Regenerate", "Recurrence_DeadOccur", "ReminderSet", "ReminderTime", "Sensitivity",
                    "StartDate", "UtcStartDate", "Subject", "CompressedRTF", "OrdinalDate", "SubOrdinalDate",
                    "CalendarType", "IsLeapMonth", "FirstDayOfWeek"},
            // 10 ResolveRecipients
            {"ResolveRecipients", "Response", "Status", "Type", "Recipient", "DisplayName", "EmailAddress",
                    "Certificates", "Certificate", "MiniCertificate", "Options", "To", "CertificateRetrieval",
                    "RecipientCount", "MaxCertificates", "MaxAmbiguousRecipients", "CertificateCount",
                    "Availability", "StartTime", "EndTime", "MergedFreeBusy", "Picture", "MaxSize", "Data",
                    "MaxPictures"},
            // 11 ValidateCert
            {"ValidateCert", "Certificates", "Certificate", "CertificateChain", "CheckCRL", "Status"},
            // 12 Contacts2
            {"CustomerId", "GovernmentId", "IMAddress", "IMAddress2", "IMAddress3", "ManagerName",
                    "CompanyMainPhone", "AccountName", "NickName", "MMS"},
            // 13 Ping
            {"Ping", "AutdState", "Status", "HeartbeatInterval", "Folders", "Folder", "Id", "Class",
                    "MaxFolders"},
            // 14 Provision
            {"Provision", "Policies", "Policy", "PolicyType", "PolicyKey", "Data", "Status", "RemoteWipe",
                    "EASProvisionDoc", "DevicePasswordEnabled", "AlphanumericDevicePasswordRequired",
                    "RequireStorageCardEncryption", "PasswordRecoveryEnabled", "DocumentBrowseEnabled",
                    "AttachmentsEnabled", "MinDevicePasswordLength", "MaxInactivityTimeDeviceLock",
                    "MaxDevicePasswordFailedAttempts", "MaxAttachmentSize", "AllowSimpleDevicePassword",
                    "DevicePasswordExpiration", "DevicePasswordHistory", "AllowStorageCard", "AllowCamera",
                    "RequireDeviceEncryption", "AllowUnsignedApplications", "AllowUnsignedInstallationPackages",
                    "MinDevicePasswordComplexCharacters", "AllowWiFi", "AllowTextMessaging", "AllowPOPIMAPEmail",
                    "AllowBluetooth", "AllowIrDA", "RequireManualSyncWhenRoaming", "AllowDesktopSync",
                    "MaxCalendarAgeFilter", "AllowHTMLEmail", "MaxEmailAgeFilter", "MaxEmailBodyTruncationSize",
                    "MaxEmailHTMLBodyTruncationSize", "RequireSignedSMIMEMessages",
                    "RequireEncryptedSMIMEMessages", "RequireSignedSMIMEAlgorithm",
                    "RequireEncryptionSMIMEAlgorithm", "AllowSMIMEEncryptionAlgorithmNegotiation",
                    "AllowSMIMESoftCerts", "AllowBrowser", "AllowConsumerEmail", "AllowRemoteDesktop",
                    "AllowInternetSharing", "UnapprovedInROMApplicationList", "ApplicationName",
                    "ApprovedApplicationList", "Hash", "AccountOnlyRemoteWipe"},
            // 15 Search
            {"Search", "Stores", "Store", "Name", "Query", "Options", "Range", "Status", "Response", "Result",
                    "Properties", "Total", "EqualTo", "Value", "And", "Or", "FreeText", "SubstringOp",
                    "DeepTraversal", "LongId", "RebuildResults", "LessThan", "GreaterThan", "Schema", "Supported",
                    "UserName", "Password", "ConversationId", "Picture", "MaxSize", "MaxPictures"},
            // 16 Gal
            {"DisplayName", "Phone", "Office", "Title", "Company", "Alias", "FirstName", "LastName", "HomePhone",
                    "MobilePhone", "EmailAddress", "Picture", "Status", "Data"},
            // 17 AirSyncBase
            {"BodyPreference", "Type", "TruncationSize", "AllOrNone", "", "Body", "Data", "EstimatedDataSize",
                    "Truncated", "Attachments", "Attachment", "DisplayName", "FileReference", "Method",
                    "ContentId", "ContentLocation", "IsInline", "NativeBodyType", "ContentType", "Preview",
                    "BodyPartPreference", "BodyPart", "Status", "Add", "Delete", "ClientId", "Content", "Location",
                    "Annotation", "Street", "City", "State", "Country", "PostalCode", "Latitude", "Longitude",
                    "Accuracy", "Altitude", "AltitudeAccuracy", "LocationUri", "InstanceId"},
            // 18 Settings
            {"Settings", "Status", "Get", "Set", "Oof", "OofState", "StartTime", "EndTime", "OofMessage",
                    "AppliesToInternal", "AppliesToExternalKnown", "AppliesToExternalUnknown", "Enabled",
                    "ReplyMessage", "BodyType", "DevicePassword", "Password", "DeviceInformation", "Model", "IMEI",
                    "FriendlyName", "OS", "OSLanguage", "PhoneNumber", "UserInformation", "EmailAddresses",
                    "SmtpAddress", "UserAgent", "EnableOutboundSMS", "MobileOperator", "PrimarySmtpAddress",
                    "Accounts", "Account", "AccountId", "AccountName", "UserDisplayName", "SendDisabled", "",
                    "RightsManagementInformation"},
            // 19 DocumentLibrary
            {"LinkId", "DisplayName", "IsFolder", "CreationDate", "LastModifiedDate", "IsHidden",
                    "ContentLength", "ContentType"},
            // 20 ItemOperations
            {"ItemOperations", "Fetch", "Store", "Options", "Range", "Total", "Properties", "Data", "Status",
                    "Response", "Version", "Schema", "Part", "EmptyFolderContents", "DeleteSubFolders", "UserName",
                    "Password", "Move", "DstFldId", "ConversationId", "MoveAlways"},
            // 21 ComposeMail
            {"SendMail", "SmartForward", "SmartReply", "SaveInSentItems", "ReplaceMime", "", "Source",
                    "FolderId", "ItemId", "LongId", "InstanceId", "Mime", "ClientId", "Status", "AccountId", "",
                    "Forwardees", "Forwardee", "ForwardeeName", "ForwardeeEmail"},
            // 22 Email2
            {"UmCallerID", "UmUserNotes", "UmAttDuration", "UmAttOrder", "ConversationId", "ConversationIndex",
                    "LastVerbExecuted", "LastVerbExecutionTime", "ReceivedAsBcc", "Sender", "CalendarType",
                    "IsLeapMonth", "AccountId", "FirstDayOfWeek", "MeetingMessageType", "", "IsDraft", "Bcc",
                    "Send"},
            // 23 Notes
            {"Subject", "MessageClass", "LastModifiedDate", "Categories", "Category"},
            // 24 RightsManagement
            {"RightsManagementSupport", "RightsManagementTemplates", "RightsManagementTemplate",
                    "RightsManagementLicense", "EditAllowed", "ReplyAllowed", "ReplyAllAllowed", "ForwardAllowed",
                    "ModifyRecipientsAllowed", "ExtractAllowed", "PrintAllowed", "ExportAllowed",
                    "ProgrammaticAccessAllowed", "Owner", "ContentExpiryDate", "TemplateID", "TemplateName",
                    "TemplateDescription", "ContentOwner", "RemoveRightsManagementProtection"}};

    private Tags() {
    }
}
