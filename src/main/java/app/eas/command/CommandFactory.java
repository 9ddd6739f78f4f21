package app.eas.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.message.Attachment;
import app.torrarel.CalendarUtilities;
import app.common.Logger2;
import folder.util.FolderUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.SearchParams;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;

import eas.command2.AvailabilityRequest;
import eas.command2.EasCommand;
import eas.command2.GalSearchCommand;
import eas.command2.ItemOperationsCommand;
import eas.command2.MeetingResponseCommand;
import eas.command2.MessageBodyFetchCommand;
import eas.command2.ResolveRecipientsCommand;
import eas.command2.SearchCommand;
import eas.command2.SendMailCommand;
import eas.command2.SyncFetchCommand;
import eas.command2.AttachmentDownloadCommand;
import eas.command2.ValidateCertCommand;
import eas.command.SyncRequestWriter;
import eas.folder.sync.FolderManager;
import eas.folder.sync.FolderSyncStatus;
import event.CommandRequest;
import email.config.AccountConfig;
import email.config.ServerType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Factory for the command objects
 */
public final class CommandFactory {

  /**
   * Creates the appropriate attachment command based on capabilities, based on request from the message store. If none of the valid commands exist, null is returned.
   *
   * @param request {@link CommandRequest} object containing information about the request.
   * @param config Object encapsulating the server configuration.
   */
  public static EasCommand createAttachmentCommand(final CommandRequest request,
      final AccountConfig config) {
    // request.extras is read without a null check, so it must be present.
    final boolean isBackground = request.extras.getBoolean("__ATTACHMENT_BACKGROUND__", false);
    final long attachmentId = request.extras.getLong("__ATTACHMENT_ID__", -1);
    // With no id there is nothing to report, so no status is sent.
    if (attachmentId == -1) {
      Logger2.warn("EAS", "Unable to get attachment id from bundle, ignoring request");
      return null;
    }
    // A missing type falls back to 1, the same type that queueDownload sends.
    final int type = request.extras.getInt("__ATTACHMENT_TYPE__", 1);
    final Attachment attachment = Attachment.loadAttachment(type, config.context, attachmentId);
    if (attachment == null) {
      Logger2.warn("EAS", "Unable to restore attachment id:%d from DB, ignoring request",
          attachmentId);
      AttachmentDownloader.notifyAttachmentStatus(attachmentId, 0, request.callback,
          17, 0, type);
      return null;
    }
    // This is true for every server that is not GroupWise. GroupWise needs protocol 3585 or newer.
    final boolean isGroupWise3585OrNewer = ((config.getServerType() != ServerType.GROUPWISE)
        || (config.protocolVersion >= 3585));
    if ((config.capabilities.contains("itemoperations")) && isGroupWise3585OrNewer) {
      return new ItemOperationsCommand(config.context, config.account, config.policy, request.callback,
          attachment, isBackground);
    } else {
      return new AttachmentDownloadCommand(config.context, config.account, config.policy,
          request.callback, attachment, isBackground);
    }
  }

  /**
   * Creates the appropriate message body command based on capabilities, based on request from the message store. If none of the valid commands exist, null is returned.
   *
   * @param request {@link CommandRequest} object containing information about the request.
   * @param config Object encapsulating the server configuration.
   * @param syncRequestWriter {@link SyncRequestWriter}
   * @param folderManager {@link FolderManager} to be used to keep track of various folders and their to be synched.
   */
  public static EasCommand createMessageBodyCommand(final CommandRequest request,
      final AccountConfig config, final SyncRequestWriter syncRequestWriter,
      final FolderManager folderManager) {
    final Long messageId = request.extras.getLong("__MESSAGE_ID__", -1);
    if (messageId == -1) {
      Logger2.warn("EAS", "Message body request did not contain message id");
      return null;
    }

    final MessageValue message = MessageValue.loadById(config.context, messageId, true);
    if (message == null) {
      Logger2.warn("EAS", "Message body request could not restore message (%s)", messageId);
      return null;
    }

    final FolderValue folder = FolderValue.findById(config.context, message.getFolderId(), true);
    if (folder == null) {
      Logger2.warn("EAS", "Message body request could not restore folder (%s)",
          message.getFolderId());
      // Only this failure path updates the message before returning null. The earlier returns
      // leave it untouched.
      message.setBodyDownloadState(2251799813685248L);
      message.saveUpdate(config.context, true);
      return null;
    }

    // The body type is stored on the shared writer before either branch, so both commands see it.
    syncRequestWriter.syncType = request.extras.getInt("__MESSAGE_BODY_TYPE__",
        0);

    FolderSyncStatus status = new FolderSyncStatus(folder);
    final boolean isGroupWise3585OrNewer = ((config.getServerType() != ServerType.GROUPWISE)
        || (config.protocolVersion >= 3585));
    if ((config.capabilities.contains("itemoperations")) && isGroupWise3585OrNewer) {
      return new MessageBodyFetchCommand(config.context, config.account, message.remoteId, status,
          messageId, config.useYk, syncRequestWriter);
    }

    Collection<FolderSyncStatus> folderSync = new ArrayList<FolderSyncStatus>(1);
    folderSync.add(status);
    // This option is set only on the Sync fetch path.
    syncRequestWriter.cachedOptions = 8;
    return new SyncFetchCommand(messageId, message.remoteId, folder.remoteId, folder.sync3, config,
        folderManager, folderSync, syncRequestWriter);
  }

  /**
   * Returns null when the account or its receive HostAuth cannot be restored.
   */
  public static GalSearchCommand createAccountCommand(final Context context,
      final long accountServerId, final String query, final int searchType) {
    Account account = Account.restoreAccount(context, accountServerId);
    if (account == null) {
      return null;
    }
    HostAuth hostAuth = account.getHostAuthRecv(context);
    if (hostAuth == null) {
      return null;
    }
    return new GalSearchCommand(context, account, hostAuth, query,
        searchType);
  }

  /**
   * Creates the appropriate Meeting response email command on based on the data provided.
   *
   * @param context   This is {@link Context}
   * @param request   This is {@link CommandRequest}
   * @param config   This is {@link AccountConfig} which stores user's account information
   * @return {@link EasCommand} If request is valid then it will return object of {@link MeetingResponseCommand}, otherwise it will return null.
   */
  public static EasCommand createMeetingResponseCommand(final Context context,
      final CommandRequest request, final AccountConfig config) {

    // Check for Invalid parameters
    if ((null == request) || (null == request.extras) || (null == config)) {
      return null;
    }

    // Get the server id of meeting invite data from Bundle
    final long inviteMessageId = request.extras.getLong("__MEETING_INVITE_ID__", -1);

    // If meeting invite message id is -1 then it means we didn't provide that in Bundle extra,
    // so we need to get the Meeting Event Remote Id
    String remoteId = null;
    // Any negative invite id falls back to the event remote id. That key, like the event id key,
    // ends in three underscores, and senders must match it exactly.
    if (inviteMessageId <= -1) {
      remoteId = request.extras.getString("__MEETING_EVENT_REMOTE_ID___", null);
      if (null == remoteId) {
        Logger2.warn("EAS", "Meeting response command: invalid or missing meeting request "
            + "messsage id and event remote id");
        return null;
      }
    }

    // Get Attendee response
    final int response = request.extras.getInt("__MEETING_ATTENDEE_RESPONSE__", -1);
    // Valid responses are 0 to 4.
    if ((response <= -1) || (response >= 5)) {
      Logger2.warn("EAS", "Meeting response command: invalid/missing attendee response");
      return null;
    }

    //Get the EventServerID for this attendee response
    final long eventId = request.extras.getLong("__MEETING_EVENT_ID___", -1);
    if (-1 == eventId) {
      Logger2.warn("EAS", "Meeting response command: event did not contain the corresponding"
          + " event id");
      return null;
    }

    // Meeting Response command needs the calendar permission
    if (!CalendarUtilities.hasCalendarPermissions(context)) {
      Logger2.warn("EAS", "Meeting response command: Missing calendar permissions");
      return null;
    }


    final String bodyText = request.extras.getString("__MEETING_MESSAGE_TEXT__");
    // Bundle.getBoolean returns false when the key is absent, and getString returns null.
    final boolean doNotNotifyOrganiser = request.extras.getBoolean("__MEETING_NOTIFY_ORGANISER__");

    // Create And Return EasCommand object
    return (null == remoteId) ? new MeetingResponseCommand(config.context, config.account,
        inviteMessageId, response, eventId, bodyText, doNotNotifyOrganiser, config.protocolVersion)
        : new MeetingResponseCommand(config.context, config.account, remoteId, response, eventId,
            bodyText, doNotNotifyOrganiser, config.protocolVersion);
  }





  /**
   * Takes the {@link CommandRequest} containing information required to perform a Resolver Recipients Availability (send after request) command and returns the
   * {@link AvailabilityRequest} object for it.
   *
   * @param cmdRequest {@link CommandRequest} object containing information about the recipients.
   * @param config Object encapsulating the server configuration.
   * @return {@link AvailabilityRequest}
   */
  public static AvailabilityRequest createResolveRecipientsAvailabilityCommand(
      CommandRequest cmdRequest, AccountConfig config) {
    
    if (cmdRequest.extras == null) {
      Logger2.warn("EAS",
          "ResolveRecipientsAvailability request did not contain bundleextras");
      return null;
    }

    final String contacts = cmdRequest.extras.getString("__contacts__");
    if (TextUtils.isEmpty(contacts)) {
      Logger2.warn("EAS",
          "ResolveRecipientsAvailability request did not contain the listof emails");
      return null;
    }

    List<String> emailAddresses = new ArrayList<String>();
    // Each entry is trimmed. A middle empty entry, as in "a;;b", is kept as "", but trailing empty
    // entries are dropped by split.
    for (String contact : contacts.split(";")) {
        emailAddresses.add(contact.trim());
    }

    String requestId = cmdRequest.extras.getString("QueryID");

    long startTime;
    long endTime;
    // Bundle.getLong returns 0 for an absent key.
    try {
      startTime = cmdRequest.extras.getLong("__startTime__");
      endTime = cmdRequest.extras.getLong("__endTime__");
    } catch (NumberFormatException e) {
      Logger2.warnWithCause("EAS", e.getCause(),
          "ResolveRecipientsAvailability request did notcontain start and/or end time");
      return null;
    }

    return new AvailabilityRequest(config.context, config.account, emailAddresses, requestId,
            startTime, endTime);
  }
  
  /**
   * Takes the {@link CommandRequest} containing information required to perform a ResolveRecipients Certificates command and returns the {@link ResolveRecipientsCommand}
   * object for it.
   *
   * @param request {@link CommandRequest} object containing information about the recipients.
   * @param config Object encapsulating the server configuration.
   */
  public static ResolveRecipientsCommand createResolveRecipientsCertificatesCommand(
      final CommandRequest request, final AccountConfig config) {
    // getEmailList never returns null. Absent extras give an empty list, and this method then
    // returns null.
    final ArrayList<String> emailList = getEmailList(request.extras);
    if (emailList.isEmpty()) {
      Logger2.warn("EAS",
          "ResolveRecipientsCertificates request did not contain the list of emails");
      return null;
    }
    final String queryId = request.extras.getString("QueryID");
    return new ResolveRecipientsCommand(config.context, config.account, emailList, queryId);
  }

  /**
   * Takes the {@link CommandRequest} containing information required to constraint upon a full mailbox search and returns the {@link SearchCommand} object for it.
   *
   * @param request {@link CommandRequest} object containing information about the query.
   * @param config Object encapsulating the server configuration.
   */
  public static SearchCommand createSearchCommand(final CommandRequest request,
      final AccountConfig config) {
    final SearchParams searchParams = SearchParams.fromBundle(request.extras);
    return new SearchCommand(config.context, config.account, searchParams, config);
  }

  /**
   * Creates a SendMail command for the account's folder of type 3.
   *
   * @param accountConfig The object that encapsulates the details of the account
   * @return The generated SendMailCommand, or null if the folder could not be found
   */
  public static SendMailCommand createFolderCommand(final AccountConfig accountConfig) {
    // Returns null when the account has no folder of type 3.
    FolderValue sentFolder = FolderUtils
        .getFolderByType(accountConfig.context, accountConfig.account.id, 3);
    if (sentFolder == null) {
      return null;
    }
    return new SendMailCommand(accountConfig, sentFolder);
  }

  /**
   * Creates the Command for validation based on the data provided.
   *
   * @param request {@link CommandRequest} object which needs to be validated.
   * @param config Object encapsulating the server configuration.
   * @return {@link ValidateCertCommand}
   */
  public static ValidateCertCommand createValidateCertCommand(final CommandRequest request,
      final AccountConfig config) {
    final CertValidationParser.CertOptions options =
        CertValidationParser.parseCertOptions(request.extras);
    // A single certificate, or a chain with at least one entry, is required.
    if ((options.certificate == null) && ((options.certificateChain == null)
        || (options.certificateChain.size() == 0))) {
      Logger2.warn("EAS",
          "ValidateCert request did not contain either Certificate or Certificate chain");
      return null;
    }
    return new ValidateCertCommand(config.context, config.account, options);
  }

  /**
   * Returns list of email addresses containing all valid contacts.
   */
  private static ArrayList<String> getEmailList(final Bundle extras) {
    String emailList = null;
    ArrayList<String> emails = new ArrayList<String>();
    if ((extras != null) && extras
        .containsKey("ResolveRecipientsCertificatesEmailList")) {
      emailList = extras
          .getString("ResolveRecipientsCertificatesEmailList");
      // TextUtils.split gives an empty array for an empty string. Unlike the availability path,
      // entries are not trimmed.
      String[] contacts = TextUtils.split(emailList, ";");
      emails.addAll(Arrays.asList(contacts));
    }
    return emails;
  }
}
