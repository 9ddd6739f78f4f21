package exchange.ews;

import android.util.Log;

import codec.ChunkedByteArrayOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class EwsClient{

	// Logger
	private static final String LOG_TAG = "JWEB-EWS";

	// Server
	@SuppressWarnings("unused")
	private String url;
	@SuppressWarnings("unused")
	private String serverUrl;

	// Version
	private ExchangeVersion exchangeVersion = ExchangeVersion.EXCHANGE_2010_SP1;

	// http
	private DefaultHttpClient httpClient;
	private ClientConnectionManager connectionManager;

	private boolean closed = false;

	/**
	 * This caps both the logged request text and the body prefix handed to postRequest.
	 */
	private static final int LOG_REQUEST_TRUNCATE_LENGTH = 3072;

	/**
	 * Delete folders
	 * @param folderIds folderIds
	 * @param deleteMode deleteMode
	 * @return a list of singleResponse
	 */
	private List<ServiceResponse> deleteFolders2(List<FolderId> folderIds, DeleteMode deleteMode) throws ServiceException {
		InputStream responseStream = null;
		List<ServiceResponse> responses = null;
		StringBuilder xml = null;

		try {
			//delete mode
			String deleteType = " DeleteType=\"" + EnumConverter.toXmlValue(deleteMode) + "\"";

			//beginSoapEnvelope
			xml = beginSoapEnvelope();

			xml.append("<DeleteFolder xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"");
			xml.append(deleteType);
			xml.append(">");

			appendFolderIds(xml,folderIds);

			xml.append("</DeleteFolder>");

			responseStream = toRequestStream(xml);

			logResponse(responseStream);
			responses = parseResponseMessageList(responseStream, "DeleteFolderResponseMessage");


		} catch (ServiceException e) {
			// A ServiceException is rethrown as is, so the general catch below does not wrap it a
			// second time.
			throw e;
		} catch (Exception e) {
			String requestText = null;
			if (xml != null){
				requestText = xml.toString();
			}
			throw new ServiceException(
					e.getMessage(),
					e,
					requestText);
		} finally{
			if (responseStream != null){
				try {
					responseStream.close();
				} catch (IOException e) {
					// xml is never null here, because responseStream is only set after xml is
					// built. An exception thrown from finally replaces any exception already in
					// flight.
					throw new ServiceException(e.getMessage(),e,xml.toString());
				}
			}
			// Connections are shut down only when no connection manager is set, after every call,
			// whether it succeeded or failed.
			if ((httpClient != null) && (connectionManager == null)){
				// Shut down the client's connections when no connection manager was supplied
				httpClient.getConnectionManager().shutdown();
			}
		}
		// responses is non-null here because every failure path above throws. Only a single error
		// response becomes an exception. With two or more responses, the errors are left inside
		// the returned list.
		if ((responses.size() == 1) && (responses.get(0).getResponseClass() == ResponseClass2.ERROR)){
			String detailedMessage = EnumConverter.toErrorCodeString(responses.get(0).getErrorCode());
			String messageText = responses.get(0).getMessageText();
			String detailText = responses.get(0).getErrorDetails();
			ServerVersionInfo version = responses.get(0).getErrorInfo();
			throw new ServiceException(detailedMessage,
					messageText,
					detailText,
					xml.toString(),
					version);
		}
		return responses;
	}

	/**
	 * Sanitize SOAP response.
	 *
	 * @param responseStream Response stream
	 * @return Sanitized response stream
	 */
	private static InputStream sanitizeXmlStream(InputStream responseStream) throws IOException {
		InputStream bytesToSanitize = responseStream;
		BufferedInputStream reader = new BufferedInputStream(bytesToSanitize);
		ChunkedByteArrayOutputStream writer = new ChunkedByteArrayOutputStream(2048);
		byte[] buffer = new byte[2048];
		byte[] responseBytes;
		try {
			int read = reader.read(buffer);
			while (read != -1) {
				writer.write(buffer, 0, read);
				read = reader.read(buffer);
			}
			responseBytes = writer.toByteArray();
		} finally{
			// Closing the buffered reader also closes the caller's stream, so the stream passed in
			// cannot be reused after this call.
			reader.close();
			writer.close();
		}

		// Sanitize stream of bytes
		for (int i = 0; i < responseBytes.length; i++) {
			// The whole response is buffered in memory first so bytes can be patched in place;
			// byte 0x19 becomes a space, and the length is unchanged.
			if (responseBytes[i] == 0x19) {
				responseBytes[i] = 0x20;
			} else if (responseBytes[i] == '&') {
				// If we're not at the last possible position in the response
				// stream, read ahead to see if we have an invalid entity
				// reference of the form &#x00;
				if (i < responseBytes.length - 3) {
					// Only "&#x" followed by uppercase 9, A or D is kept. Any other next byte
					// blanks the ampersand, so "&#x1F;" becomes " #x1F;" and is parsed as plain
					// text instead of as a character reference.
					if ((responseBytes[i + 1] == '#') && (responseBytes[i + 2] == 'x')) {
						// &#x9; == horizontal tab
						// &#xA; == line feed
						// &#xD; == carriage return
						switch (responseBytes[i + 3]) {
						case '9':
						case 'A':
						case 'D':
							break;

						default:
							// Invalid character entity reference
							responseBytes[i] = 0x20;
							break;
						}
					}
				}
			}
		}

		return new ByteArrayInputStream(responseBytes);
	}

	/**
	 * Resolve name
	 * @param nameToResolve Name to resolve
	 * @param parentFolderId Parent folder id
	 * @param returnFullContactData Return full contact data
	 * @param searchScope Search scope
	 * @param contactDataShape Contact data shape
	 * @return A collection of resolved names
	 */
	private ResolveNamesResponse resolveNames(
			String nameToResolve,
			FolderId parentFolderId,
			boolean returnFullContactData,
			ContactSearchScope searchScope,
			BasePropertySet2 contactDataShape) throws ServiceException {
		InputStream responseStream = null;
		ResolveNamesResponse response=null;
		StringBuilder xml = null;

		try {
			// Attributes are built before the element is opened. SearchScope and ContactDataShape
			// are left out when NONE, so true, NONE, NONE gives only ReturnFullContactData="true".
			String fullContact = returnFullContactData ? " ReturnFullContactData=\"true\"" : " ReturnFullContactData=\"false\"";
			if (searchScope != ContactSearchScope.NONE) {
				fullContact += " SearchScope=\"" + EnumConverter.toXmlValue(searchScope) + "\"";
			}

			if (contactDataShape != BasePropertySet2.NONE) {
				fullContact += " ContactDataShape=\"" + EnumConverter.toXmlValue(contactDataShape) + "\"";
			}

			// set envelope
			xml = beginSoapEnvelope();

			//  <ResolveNames ReturnFullContactData="boolean" SearchScope="SearchScopeType" ContactDataShape="BasePropertySet">
			xml.append("<ResolveNames");

			// ReturnFullContactData attribute, SearchScope attribute, ContactDataShape attribute
			xml.append(fullContact);

			xml.append(" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");

			//  <ParentFolderIds>ArrayOfFolderIdType</ParentFolderIds> (optional)
			if (parentFolderId != null) {
				xml.append("<ParentFolderIds>");
				parentFolderId.writeToXml(xml, "t:FolderId");
				xml.append("</ParentFolderIds>");
			}

			//  <UnresolvedEntry>string</UnresolvedEntry>
			xml.append("<UnresolvedEntry>");
			// The name is escaped so that characters such as "<" or "&" cannot break the request
			// XML.
			xml.append(DateTimeConverter.escapeXml(nameToResolve));
			xml.append("</UnresolvedEntry>");

			//  </ResolveNames>
			xml.append("</ResolveNames>");

			//toRequestStream
			responseStream = toRequestStream(xml);

			logResponse(responseStream);

			response=new ResolveNamesResponse(responseStream);

		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			String requestText = null;
			if (xml != null){
				requestText = xml.toString();
			}
			throw new ServiceException(
					e.getMessage(),
					e,
					requestText);
		} finally{
			if (responseStream != null){
				try {
					responseStream.close();
				} catch (IOException e) {
					throw new ServiceException(e.getMessage(),e,xml.toString());
				}
			}
			if ((httpClient != null) && (connectionManager == null)){
				// Shut down the client's connections when no connection manager was supplied
				httpClient.getConnectionManager().shutdown();
			}
		}

		// response is non-null here because any failure to build it has already thrown.
		if (response.getResponseClass() == ResponseClass2.ERROR){
			String detailedMessage = EnumConverter.toErrorCodeString(response.getErrorCode());
			String messageText = response.getMessageText();
			String detailText = response.getErrorDetails();
			ServerVersionInfo version = response.getErrorInfo();
			throw new ServiceException(detailedMessage,
					messageText,
					detailText,
					xml.toString(),
					version);
		}

		return response;
	}

	private List<EmptyItemResponse> getItems(List<ItemId> itemIds, PropertySet itemShape) throws ServiceException {
		List<EmptyItemResponse> responses = null;
		StringBuilder xml = null;
		InputStream responseStream = null;

		//arg check
		if (itemIds == null){
			throw new IllegalArgumentException("items is null.");
		}

		if (itemIds.size() == 0){
			throw new IllegalArgumentException("itemId is not specified.");
		}

		if (itemShape == null){
			// A null shape defaults to all properties. The version filters below then trim the
			// properties that the current server version does not accept.
			itemShape=new PropertySet(BasePropertySet.ALL_PROPERTIES);
		}

		// This depends on the enum's declaration order, so every version up to and including
		// EXCHANGE_2010_SP2 gets shape 0. A caller-supplied PropertySet is changed in place, both
		// here and by the removals below.
		if (this.exchangeVersion.ordinal() <= ExchangeVersion.EXCHANGE_2010_SP2.ordinal()){
			itemShape.setShape(0);
		}

		try {
			// Remove properties not supported by the exchange version
			if (this.exchangeVersion == ExchangeVersion.EXCHANGE_2007){
				itemShape.getProperties().remove(ItemProperties.effectiveRights);
				itemShape.getProperties().remove(ItemSchema.exchange2007Sp1Property);
				itemShape.getProperties().remove(ItemSchema.exchange2007Sp1Property);
				itemShape.getProperties().remove(ItemSchema.exchange2007Sp1Property);
			}

			if (this.exchangeVersion == ExchangeVersion.EXCHANGE_2007 || this.exchangeVersion == ExchangeVersion.EXCHANGE_2007_SP1){
				itemShape.getProperties().remove(ItemProperties.isAssociated);
				itemShape.getProperties().remove(ItemProperties.webClientEditFormQueryString);
				itemShape.getProperties().remove(ItemProperties.webClientReadFormQueryString);
				itemShape.getProperties().remove(ItemProperties.conversationId);
				itemShape.getProperties().remove(ItemProperties.uniqueBody);
				itemShape.getProperties().remove(ItemSchema.exchange2010Property1);
				itemShape.getProperties().remove(ItemSchema.exchange2010Property2);
				itemShape.getProperties().remove(ContactSchema.exchange2010Property1);
				itemShape.getProperties().remove(ContactSchema.exchange2010Property2);
			}

			if (this.exchangeVersion == ExchangeVersion.EXCHANGE_2007
					|| this.exchangeVersion == ExchangeVersion.EXCHANGE_2007_SP1
					|| this.exchangeVersion == ExchangeVersion.EXCHANGE_2010
					|| this.exchangeVersion == ExchangeVersion.EXCHANGE_2010_SP1
					|| this.exchangeVersion == ExchangeVersion.EXCHANGE_2010_SP2){
				itemShape.getProperties().remove(ItemProperties.storeEntryId);
				itemShape.getProperties().remove(ContactFields.exchange2013Property1);
				itemShape.getProperties().remove(ContactFields.exchange2013Property2);
				itemShape.getProperties().remove(ContactFields.exchange2013Property3);
				itemShape.getProperties().remove(ContactFields.exchange2013Property4);
				itemShape.getProperties().remove(ContactFields.exchange2013Property5);
				itemShape.getProperties().remove(ContactFields.exchange2013Property6);
				itemShape.getProperties().remove(ContactFields.exchange2013Property7);
				itemShape.getProperties().remove(ContactFields.exchange2013Property8);
				itemShape.getProperties().remove(ContactFields.exchange2013Property9);
				itemShape.getProperties().remove(ContactFields.exchange2013Property10);
				itemShape.getProperties().remove(ContactFields.exchange2013Property11);
			}

			if ((this.exchangeVersion != ExchangeVersion.EXCHANGE_2013) &&
					this.exchangeVersion != ExchangeVersion.EXCHANGE_2013_SP1 &&
					this.exchangeVersion != ExchangeVersion.EXCHANGE_2016) {
				itemShape.getProperties().remove(ItemProperties.flag);
				itemShape.getProperties().remove(ItemProperties.instanceKey);
				itemShape.getProperties().remove(ItemProperties.policyTag);
				itemShape.getProperties().remove(ItemProperties.archiveTag);
				itemShape.getProperties().remove(ItemProperties.retentionDate);
				itemShape.getProperties().remove(ItemProperties.preview);
				itemShape.getProperties().remove(ItemProperties.blockStatus);
				itemShape.getProperties().remove(ItemProperties.hasBlockedImages);
				itemShape.getProperties().remove(ItemProperties.iconIndex);
				itemShape.getProperties().remove(ItemProperties.iconIndex2);
				itemShape.getProperties().remove(ItemSchema.exchange2013Property1);
				itemShape.getProperties().remove(ItemSchema.exchange2013Property2);
				itemShape.getProperties().remove(ItemSchema.exchange2013Property3);
				itemShape.getProperties().remove(ItemSchema.exchange2013Property4);
				itemShape.getProperties().remove(ItemSchema.exchange2013Property5);
				itemShape.getProperties().remove(ItemSchema.exchange2013Property6);
				itemShape.getProperties().remove(ContactSchema.exchange2013Property1);
				itemShape.getProperties().remove(ContactSchema.exchange2013Property2);
				itemShape.getProperties().remove(ContactSchema.exchange2013Property3);
				itemShape.getProperties().remove(ContactSchema.exchange2013Property4);
				itemShape.getProperties().remove(ContactSchema.exchange2013Property5);
				itemShape.getProperties().remove(ContactSchema.exchange2013Property6);
				itemShape.getProperties().remove(ContactSchema.exchange2013Property7);
			}

			if (this.exchangeVersion != ExchangeVersion.EXCHANGE_2007 && this.exchangeVersion != ExchangeVersion.EXCHANGE_2007_SP1) {
				itemShape.getProperties().remove(ItemSchema.exchange2007OnlyProperty);
				itemShape.getProperties().remove(ContactSchema.exchange2007OnlyProperty);
			}

			// These two are removed for every server version.
			itemShape.getProperties().remove(ItemProperties.nextPredictedAction);
			itemShape.getProperties().remove(ItemProperties.groupingAction);


			// set envelope
			xml = beginSoapEnvelope();


			xml.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");

			// The shape must be serialized only after all removals are done, or the removed
			// properties would still be sent.
			xml.append(itemShape.toString());

			//append item id list
			xml.append("<ItemIds>");
			for(int i=0; i<itemIds.size(); i++){
				itemIds.get(i).writeToXml(xml);
			}
			xml.append("</ItemIds>");

			xml.append("</GetItem>");

			//toRequestStream
			responseStream = toRequestStream(xml);

			logResponse(responseStream);

			responses=parseResponseMessages(responseStream,"GetItemResponseMessage");

		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			String requestText = null;
			if (xml != null){
				requestText = xml.toString();
			}
			throw new ServiceException(
					e.getMessage(),
					e,
					requestText);
		} finally{
			if (responseStream != null){
				try {
					responseStream.close();
				} catch (IOException e) {
					throw new ServiceException(e.getMessage(),e,xml.toString());
				}
			}
			if ((httpClient != null) && (connectionManager == null)){
				// Shut down the client's connections when no connection manager was supplied
				httpClient.getConnectionManager().shutdown();
			}
		}
		if ((responses.size() == 1) && (responses.get(0).getResponseClass() == ResponseClass2.ERROR)){
			String detailedMessage = EnumConverter.toErrorCodeString(responses.get(0).getErrorCode());
			String messageText = responses.get(0).getMessageText();
			String detailText = responses.get(0).getErrorDetails();
			ServerVersionInfo version = responses.get(0).getErrorInfo();
			throw new ServiceException(detailedMessage,
					messageText,
					detailText,
					xml.toString(),
					version);
		}
		return responses;
	}

	/**
	 * Sends the items only. All items within a list should be in the same folder
	 * @param items A list of items to send
	 * @param messageDisposition message disposition
	 * @param savedCopyDestinationFolderId saved copy destination folder id
	 * @return A collection of empty service responses
	 */
	private List<EmptyItemResponse> sendItemsOnly(
			List<EwsCalendarItem> items,
			MeetingRequestDelivery messageDisposition,
			FolderId savedCopyDestinationFolderId){
		// Each calendar item is copied into a contact list to fit createItems. SEND_ONLY sends the
		// items without saving a draft, but a copy can still go to savedCopyDestinationFolderId.
		List<EwsContact> itemsb=new ArrayList<EwsContact>();
		for(int i=0; i<items.size(); i++){
			itemsb.add(items.get(i));
		}
		return createItems(itemsb,savedCopyDestinationFolderId,SaveMode.SEND_ONLY,messageDisposition);
	}

	///////////////////////////////////

	private InputStream toRequestStream(StringBuilder xml) throws IOException {
		return buildRequestStream(xml, true);
	}
	private InputStream buildRequestStream(StringBuilder xml, boolean logRequest) throws IOException {

		// This closes the body and envelope, so the builder must not be appended to afterwards,
		// and each builder may pass through here only once.
		xml.append("</soap:Body></soap:Envelope>");

		// Log request?
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			int requestLength = xml.length();
			// Requests longer than the cap are logged cut to 3072 chars, and a second line gives
			// the full length.
			Log.v(LOG_TAG, "REQUEST:" + ((requestLength > LOG_REQUEST_TRUNCATE_LENGTH) ?
										 xml.substring(0,LOG_REQUEST_TRUNCATE_LENGTH) :
										 xml));
			if (requestLength > LOG_REQUEST_TRUNCATE_LENGTH) {
				Log.v(LOG_TAG, "REQUEST is " + requestLength + " bytes");
			}
		}

		StringEntity requestEntity = new StringEntity(xml.toString(),"UTF-8");

		// This replaces the content type that the StringEntity constructor sets, so the body is
		// sent as text/xml while still encoded as UTF-8.
		requestEntity.setContentType("text/xml; charset=utf-8");

		// This is taken after the closing tags are added, so a request of 3072 chars or fewer is
		// passed whole, closing tags included.
		String bodyStart = xml.substring(0,Math.min(LOG_REQUEST_TRUNCATE_LENGTH,xml.length()));

		//post request
		return this.postRequest(requestEntity,logRequest,bodyStart);
	}

}
