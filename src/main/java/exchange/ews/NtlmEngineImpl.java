/*
 * Implements the Apache HTTP client's NTLM engine interface using the jcifs message classes,
 * returning each built message Base64-encoded. The client calls generateType1Msg first, then
 * passes the server's Base64 challenge to generateType3Msg, which answers it with the credentials.
 */
package exchange.ews;

import java.io.IOException;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

public class NtlmEngineImpl implements NTLMEngine {

	public String generateType1Msg(String domain, String workstation) {
		// Negotiate flags of the type 1 message
		Type1Message message = new Type1Message(-1610055676, domain, workstation);
		byte[] bytes = message.toByteArray();
		return Base64.encode(bytes);
	}

	public String generateType3Msg(String username, String password, String domain,
			String workstation, String challenge) throws NTLMEngineException {
		Type2Message type2Message;
		try {
			byte[] bytes = Base64.decode(challenge);
			type2Message = new Type2Message(bytes);
		} catch (IOException exception) {
			// A challenge that fails to decode or parse as a type 2 message surfaces as the
			// engine's own exception type, wrapping the cause.
			throw new NTLMEngineException ("Invalid NTLM type 2 message", exception);
		}
		int type2Flags = type2Message.getFlags();
		// Clears the target type flags
		int type3Flags = type2Flags & ~0x30000;
		Type3Message type3Message = new Type3Message(type2Message, password, domain, username, workstation, type3Flags);
		byte[] bytes = type3Message.toByteArray();
		return Base64.encode(bytes);
	}

}
