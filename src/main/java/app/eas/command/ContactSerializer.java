package app.eas.command;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;

import com.garrobex.wbxml.WbxmlSerializer;

import app.common.Logger2;
import app.torrarel.ContactSyncOps;
import app.torrarel.ContactsSync;
import eas.EasUtils;
import io.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Component capable of writing the given contact data to an WBXML serialized EAS command.
 */
public final class ContactSerializer {

    /** Projection with the title and should_sync columns */
    public static final String[] PROJECTION = new String[] {
            "title",
            "should_sync"
    };

    /**
     * Each array maps a caller-supplied index (0, 1, 2, ...) to a tag, so its length caps how many
     * values of that kind are written. Indexes past the end are dropped, and the index must not be
     * negative.
     */
    private static final int[] phoneNumberTags = new int[]{ 775, 776, 777 };
    private static final int[] emailAddressTags = new int[]{ 91, 92, 93 };
    private static final int[] sipTags = new int[]{ 83, 76 };
    private static final int[] urlTags = new int[]{ 103, 96 };
    /**
     * The five entries line up, in order, with the columns data7, data10, data9, data8 and data4
     * written by writeAddressParts. Each address array must keep exactly this order and at least
     * five entries.
     */
    private static final int[] homeAddressTags = new int[]{ 97, 98, 99, 100, 101 };
    private static final int[] workAddressTags = new int[] { 77, 78, 79, 80, 81 };
    private static final int[] otherAddressTags = new int[] { 109, 110, 111, 112, 113 };

    /**
     * The pattern is fixed to Locale.US and, in the static block, to UTC, so a date-only value
     * parses the same way whatever the device locale or zone.
     */
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * The order matters: the first format that parses wins, so utcDateFormat is tried before the
     * plain ISO date.
     */
    private static final DateFormat[] dateFormats = new DateFormat[] {
        EasUtils.utcDateFormat,
        isoDateFormat
    };

    static {
        // A date-only value such as "1990-05-17" is read as midnight UTC, not midnight in the
        // device zone.
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Loads the photo for the contact and returns it as a Base64 encoded string.
     *
     * @param mainDetails the raw contact data
     * @param contentResolver content provider handler
     * @param id the contact id
     * @return the photo
     */
    private static String loadPhotoBase64(ContentValues mainDetails, ContentResolver contentResolver, Long id) throws IOException{
        // Stays null when there is no PHOTO column or the photo stream cannot be opened.
        // writePhoto then writes an empty photo tag.
        String photo = null;
        InputStream inputStream = null;
        if (mainDetails.containsKey(ContactsContract.CommonDataKinds.Photo.PHOTO)) {
            // We need to append the _ID to the URI, so we can't use the CONTENT_URI directly
            final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                // The true flag asks for the high-resolution photo when the contact has one.
                inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                        contentResolver, contactUri, true);
                if (inputStream == null) {
                    Logger2.w("EAS", "Failed to load contact photo from uri: %s", contactUri);
                } else {
                    IOUtils.copyBytesCount(inputStream, os);
                    // Recompress with a lower quality while the photo is larger than 36 KB
                    if (os.size() > 36 * 1024) {
                        // Closing a ByteArrayOutputStream has no effect, so toByteArray still
                        // returns its contents after close().
                        os.close();
                        os = ContactsSync.compressPhoto(os.toByteArray(), 90);
                    }
                    if (os.size() > 36 * 1024) {
                        os.close();
                        os = ContactsSync.compressPhoto(os.toByteArray(), 85);
                    }

                    // NO_WRAP keeps line breaks out of the encoded text. Base64 grows data by 4/3,
                    // so 36 KB of raw bytes (36864) encodes to exactly 48 KB (49152 characters),
                    // which matches the check below.
                    photo = Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
                    // If the encoded photo is still larger than 48 KB, fall back to the stored photo data
                    if (photo.getBytes().length > 48 * 1024) {
                        photo = Base64.encodeToString(
                                mainDetails.getAsByteArray(
                                        ContactsContract.CommonDataKinds.Photo.PHOTO),
                                Base64.NO_WRAP);
                    }
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }
        return photo;
    }

    /**
     * Write the birthday tag field.
     */
    public static void writeBirthday(WbxmlSerializer serializer, ContentValues mainDetails) {
        // The birthday is read from the "data1" column.
        writeDate(serializer, mainDetails);
    }

    /**
     * Each column is written only when it holds a non-empty string. The call order fixes the
     * element order.
     */
    public static void writePhoneticName(WbxmlSerializer serializer, ContentValues mainDetails) {
        writeStringIfPresent(serializer, mainDetails, "data8", 780);
        writeStringIfPresent(serializer, mainDetails, "data6", 773);
        writeStringIfPresent(serializer, mainDetails, "data7", 774);
    }

    /**
     * Write the category information to the server.
     * Only the first 8 category columns are written.
     *
     * @param serializer the serializer
     * @param mainDetails the contact details' holder
     */
    public static void writeCategories(WbxmlSerializer serializer, ContentValues mainDetails) {
        // This flag stays true until the container tag has been opened, so the container is opened
        // at most once.
        boolean sectionStarted = true;
        // Only the first 8 names of ContactSyncOps.DataColumns.columnNames are checked. When none
        // of them is present, no container tag is written at all.
        for (int i = 0; i < 8; i++) {
            String columnName = ContactSyncOps.DataColumns.columnNames[i];
            if (mainDetails.containsKey(columnName)) {
                if (sectionStarted) {
                    serializer.startTag(87);
                    sectionStarted = false;
                }
                serializer.writeStringElement(88, mainDetails.getAsString(columnName));
            }
        }
        if (!sectionStarted) {
            // We have managed to write at least one category - therefore, close the container tag
            serializer.endTag();
        }
    }

    /**
     * Parse the date and write it to the WBXML in the UTC date format.
     * Accepts both ISO dates and full date formats.
     *
     * @param serializer where the event information is written
     * @param mainDetails the details to write
     */
    private static void writeDate(WbxmlSerializer serializer, ContentValues mainDetails) {
        if (mainDetails.containsKey("data1")) {
            String date = mainDetails.getAsString("data1");

            // A null or empty date writes nothing.
            if (!TextUtils.isEmpty(date)) {
                // Loop through all available parsers to find one which can handle the content
                for (DateFormat format : dateFormats) {
                    try {
                        Date birthday = format.parse(date);
                        if (birthday != null) {
                            // Whichever format parsed the value, it is always written back in
                            // utcDateFormat. If no format parses it, nothing is written and only
                            // debug lines are logged.
                            serializer.writeStringElement(72, EasUtils.utcDateFormat.format(birthday));
                            return;
                        }
                    }
                    catch (ParseException ex) {
                        // The date didn't match this particular format; keep looping
                        Logger2.d("EAS", "The date didn't match this particular format; keep looping.");
                    }
                }
            }
        }
    }

    /**
     * Write email address information. There can be at most three email addresses stored in
     * the particular tags. If there are more than 3, they are ignored.
     *
     * @param serializer the serializer
     * @param data the contact details
     * @param index the email address number which to write (0-based)
     * @param protocolVersion the current protocol version (from 3072 on, the address is written
     *                        together with the friendly name)
     */
    public static void writeEmailAddress(WbxmlSerializer serializer, ContentValues data,
            int index, int protocolVersion) {
        String address = data.getAsString("data1");
        // Use the display name as the "friendly name" of the email address
        String friendlyName = data.getAsString("data4");
        if (friendlyName == null) {
            friendlyName = address;
        }

        // A null address writes nothing, whatever the index.
        if (address != null) {
            if (protocolVersion >= 3072) {
                address = "\"" + friendlyName + "\" <" + address + ">";
            }

            // If there are many email addresses, ignore the ones in overflow
            if (index < emailAddressTags.length) {
                serializer.writeStringElement(emailAddressTags[index], address);
            }
        }
    }

    /**
     * Writes the note tag. If the note is empty, nothing is written.
     *
     */
    public static void writeNote(WbxmlSerializer serializer, String note) {
        // Make sure there is a body, and if not, avoid serializing an empty, invalid tag
        if (!TextUtils.isEmpty(note)) {
            serializer.writeStringElement(94, note);
        }
    }

    /**
     * Writes the value with the tag selected by its index. Indexes beyond the two
     * supported tags are ignored.
     *
     * @param serializer persified serializer
     * @param type the index of the tag
     * @param address the value to write
     */
    private static void writeUrl(WbxmlSerializer serializer, int type, String address) {
        // If there are more values than supported tags, ignore them
        if (type < urlTags.length) {
            serializer.writeStringElement(urlTags[type], address);
        }
    }

    /**
     * Writes the phone number information. There can be at most three phone numbers stored in
     * the particular tags. If there are more than 3, they are ignored.
     *
     * @param serializer the serializing instance
     * @param phoneNumber the actual phone containing all details
     * @param type the phone number index
     */
    public static void writePhoneNumber(WbxmlSerializer serializer, ContentValues phoneNumber,
            int type) {
        // A null number returns before the index is checked, so nothing is written.
        String number = phoneNumber.getAsString("data1");
        if (number == null) {
            return;
        }

        // There are only three available tags - ignore the ones in overflow
        if (type < phoneNumberTags.length) {
            serializer.writeStringElement(phoneNumberTags[type], number);
        }
    }

    /**
     * Only a non-empty data1 value is written.
     */
    public static void writeNickname(WbxmlSerializer serializer, ContentValues mainDetails) {
        writeStringIfPresent(serializer, mainDetails, "data1", 781);
    }

    /**
     * Write the body of the contact to the server.
     *
     * @param serializer the place to write
     * @param mainDetails the details to write
     * @param protocolVersion the current protocol version
     */
    public static void writeBody(WbxmlSerializer serializer, ContentValues mainDetails,
            int protocolVersion) {
        String body;
        // When the data1 column is absent, the body element is still written, with an empty
        // string. Bare "\n" line endings become "\r\n".
        if (mainDetails.containsKey("data1")) {
            body = mainDetails.getAsString("data1")
                    .replaceAll("\n", "\r\n");;
        } else {
            body = "";
        }
        // From 3072 on, the body goes inside container 1098, with element 1094 set to "1" written
        // before the body text in 1099. Older versions use the single element 73.
        if (protocolVersion >= 3072) {
            serializer.startTag(1098);
            serializer.writeStringElement(1094, "1").
                writeStringElement(1099, body);
            serializer.endTag();
        } else {
            serializer.writeStringElement(73, body);
        }
    }

    /**
     * Write each address part.
     *
     * @param serializer current serializer
     * @param mainDetails the details to write
     * @param addressTags the address part tags
     */
    private static void writeAddressParts(WbxmlSerializer serializer, ContentValues mainDetails,
            int[] addressTags) {
        // Each column is written only when non-empty, so a partial address produces only its
        // present parts, still in this order.
        writeStringIfPresent(serializer, mainDetails,
                "data7", addressTags[0]);
        writeStringIfPresent(serializer, mainDetails,
                "data10", addressTags[1]);
        writeStringIfPresent(serializer, mainDetails,
                "data9", addressTags[2]);
        writeStringIfPresent(serializer, mainDetails,
                "data8", addressTags[3]);
        writeStringIfPresent(serializer, mainDetails,
                "data4", addressTags[4]);
    }

    /**
     * Empty or absent columns are skipped, and the call order fixes the element order.
     */
    public static void writeStructuredName(WbxmlSerializer serializer, ContentValues mainDetails) {
        writeStringIfPresent(serializer, mainDetails, "data4",
            104);
        writeStringIfPresent(serializer, mainDetails, "data1",
            89);
        writeStringIfPresent(serializer, mainDetails, "data5",
            90);
        writeStringIfPresent(serializer, mainDetails, "data9",
            108);
    }

    /**
     * Writes the "data2" and "data4" columns of the contact.
     *
     * @param serializer current serializer
     * @param mainDetails the details to write
     */
    public static void writeOrganization(WbxmlSerializer serializer, ContentValues mainDetails) {
        // Only the data2 and data4 columns are read, each written only when non-empty.
        writeStringIfPresent(serializer, mainDetails, "data2",
            69);
        writeStringIfPresent(serializer, mainDetails, "data4",
            94);

    }

    /**
     * Writes any type of data which has a value and local (EAS supported) type to the server.
     *
     * @param serializer the serializing instance
     * @param data the actual data value
     * @param type the index used for values of type 3
     * @param webpageType the index used for values of type 1
     */
    public static void writeTypedValue(WbxmlSerializer serializer, ContentValues data,
            int type, int webpageType) {
        // A null data1 writes nothing, even when data2 is set.
        String value = data.getAsString("data1");
        if (value == null) {
            return;
        }
        writeTypedValueByType(serializer, data, type, webpageType, value);
    }

    private static void writeTypedValueByType(WbxmlSerializer serializer,
                                              ContentValues data, int type, int webpageType, String value) {
        // data2 must be present: switching on a null Integer throws NullPointerException. Values
        // other than the listed cases are dropped silently.
        switch (data.getAsInteger("data2")) {
            case 1:
                // Type 1 picks its tag by webpageType and type 3 by type. Every other case writes
                // one fixed tag, whatever the index.
                writeUrl(serializer, webpageType, value);
                break;
            case 2:
                serializer.writeStringElement(107, value);
                break;
            case 3:
                writeSipAddress(serializer, type, value);
                break;
            case 4:
                serializer.writeStringElement(82, value);
                break;
            case 5:
                serializer.writeStringElement(102, value);
                break;
            case 6:
                serializer.writeStringElement(114, value);
                break;
            case 9:
                serializer.writeStringElement(84, value);
                break;
            case 10:
                serializer.writeStringElement(779, value);
                break;
            case 14:
                serializer.writeStringElement(115, value);
                break;
            case 19:
                serializer.writeStringElement(71, value);
                break;
            case 20:
                serializer.writeStringElement(782, value);
                break;
        }
    }

    /**
     * Writes the contact's photo to the server if one is available. If there is no photo,
     * an empty photo tag is written.
     * @param contactId The contact id.
     */
    public static void writePhoto(WbxmlSerializer serializer, ContentValues mainDetails, ContentResolver contentResolver, Long contactId) {

        // A null id writes nothing at all, not even the empty photo tag written below.
        if (contactId == null) {
            return;
        }

        String photo = null;
        try {
            // The IOException is rethrown as it is, through sneakyThrow, so this method needs no
            // throws clause.
            photo = loadPhotoBase64(mainDetails, contentResolver, contactId);
        } catch (IOException e) {
            // Propagate the exception unchanged without declaring it
            throw sneakyThrow(e);
        }
        // A null photo, because there is no PHOTO column or no stream, still produces an empty 124
        // tag.
        if (photo != null) {
            serializer.writeStringElement(124, photo);
        } else {
            serializer.startEmptyTag(124);
        }
    }

    /**
     * Writes the instant messenger address to the server for the supported types.
     *
     * @param serializer the serializing instance
     * @param instantMessenger the actual IM account details
     */
    public static void writeImAddress(WbxmlSerializer serializer, ContentValues instantMessenger) {
        Integer type = instantMessenger.getAsInteger("data2");
        String value = instantMessenger.getAsString("data1");
        // Both the value and the type are required. Types other than 1, 7 and 14 are dropped.
        if (value == null || type == null) {
            return;
        }

        switch (type) {
            case 1:
                serializer.writeStringElement(70, value);
                break;
            case 7:
                serializer.writeStringElement(778, value);
                break;
            case 14:
                serializer.writeStringElement(116, value);
                break;
        }
    }

    /**
     * Write the value to the serializer only if there is such index
     * inside the {@code contentValues}.
     *
     * @param serializer the serializing instance
     * @param contentValues the actual details
     * @param tag the tag for the value
     */
    private static void writeStringIfPresent(WbxmlSerializer serializer,
                                             ContentValues contentValues,
                                             String column, int tag) {
        // A key that is present but holds null or "" writes nothing, the same as an absent key.
        if (contentValues.containsKey(column)) {
            String value = contentValues.getAsString(column);
            if (!TextUtils.isEmpty(value)) {
                serializer.writeStringElement(tag, value);
            }
        }
    }

    /**
     * The call order fixes the element order. Empty or absent columns are skipped.
     */
    public static void writeFullName(WbxmlSerializer serializer, ContentValues mainDetails) {
        writeStringIfPresent(serializer, mainDetails,
                "data3", 105);
        writeStringIfPresent(serializer, mainDetails,
                "data2", 95);
        writeStringIfPresent(serializer, mainDetails,
                "data5", 106);
        writeStringIfPresent(serializer, mainDetails,
                "data6", 117);
        writeStringIfPresent(serializer, mainDetails,
                "data7", 121);
        writeStringIfPresent(serializer, mainDetails,
                "data9", 122);
        writeStringIfPresent(serializer, mainDetails,
                "data4", 118);
    }

    /**
     * Serializes the contact postal address. The supported android types are:
     * <li>HOME</li>
     * <li>WORK</li>
     * <li>OTHER</li>
     * The corresponding EAS types are:
     * <li>HOME ADDRESS</li>
     * <li>WORK ADDRESS</li>
     * <li>OTHER ADDRESS</li>
     *
     * @param serializer the serializing instance
     * @param contentValues the actual contact details
     */
    public static void writePostalAddress(WbxmlSerializer serializer, ContentValues contentValues) {
        // Postal types other than HOME, WORK and OTHER are ignored without a log line. Only a
        // missing type is logged.
        Integer type = contentValues.getAsInteger("data2");
        if (type == null) {
            Logger2.w("EAS", "Missing type for postal address.");
            return;
        }

        // The supported types are HOME, WORK and OTHER type
        switch (type) {
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                writeAddressParts(serializer, contentValues, homeAddressTags);
                break;
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                writeAddressParts(serializer, contentValues, workAddressTags);
                break;
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                writeAddressParts(serializer, contentValues, otherAddressTags);
                break;
        }
    }

    /**
     * Only a non-empty data1 value is written.
     */
    public static void writeTitle(WbxmlSerializer serializer, ContentValues mainDetails) {
        writeStringIfPresent(serializer, mainDetails,
                "data1", 119);
    }

    /**
     * Writes the value with one of two tags selected by its index. If there are more
     * than 2, they are ignored.
     *
     * @param serializer the serializing instance
     * @param type the index of the tag
     * @param sipAddress the value to write
     */
    private static void writeSipAddress(WbxmlSerializer serializer, int type, String sipAddress) {
        // There can only be up to two values stored
        // If there are more than 2, ignore them
        if (type < sipTags.length) {
            serializer.writeStringElement(sipTags[type], sipAddress);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler requires no throws
     * clause. The cast is erased at runtime, so the original exception is thrown unchanged. The
     * return type lets callers write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
