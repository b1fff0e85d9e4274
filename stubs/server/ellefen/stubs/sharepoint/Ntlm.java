/*
 * Stand-in for the NTLM side of a Windows-authenticated SharePoint (test scope): the Type 2 challenge
 * for a client's Type 1, and the check of the Type 3 answer against the user's password (NTLMv1,
 * NTLM2 session response, LMv2/NTLMv2), computed with jcifs 1.3.17.
 */
package ellefen.stubs.sharepoint;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

class Ntlm {
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The message type (1, 2 or 3) of a base64 NTLM token, 0 when it is none. */
	static int type(byte[] token) {
		if (token.length < 12 || !new String(token, 0, 7).equals("NTLMSSP"))
			return 0;
		return token[8];
	}

	/** A Type 2 message for the client's Type 1; challenge receives the 8 bytes the answer must use. */
	static String challenge(byte[] type1, byte[] challenge, String target) throws Exception {
		RANDOM.nextBytes(challenge);
		Type2Message t2 = new Type2Message(new Type1Message(type1), challenge, target);
		return Base64.getEncoder().encodeToString(t2.toByteArray());
	}

	/** The user name and domain of a Type 3 message: {user, domain}. */
	static String[] who(byte[] type3) throws Exception {
		Type3Message t3 = new Type3Message(type3);
		return new String[] { t3.getUser() == null ? "" : t3.getUser(), t3.getDomain() == null ? "" : t3.getDomain() };
	}

	/** True when the Type 3 answer to challenge was computed from password. */
	static boolean verify(byte[] type3, byte[] challenge, String password) throws Exception {
		Type3Message t3 = new Type3Message(type3);
		byte[] lm = t3.getLMResponse() == null ? new byte[0] : t3.getLMResponse();
		byte[] nt = t3.getNTResponse() == null ? new byte[0] : t3.getNTResponse();
		String user = t3.getUser() == null ? "" : t3.getUser();
		String domain = t3.getDomain() == null ? "" : t3.getDomain();
		if (nt.length > 24) { // NTLMv2: HMAC(NTOWFv2, challenge | blob) | blob
			byte[] key = NtlmPasswordAuthentication.nTOWFv2(domain, user, password);
			return MessageDigest.isEqual(Arrays.copyOf(nt, 16), hmac(key, challenge, Arrays.copyOfRange(nt, 16, nt.length)));
		}
		if (nt.length == 24) {
			if (MessageDigest.isEqual(nt, NtlmPasswordAuthentication.getNTLMResponse(password, challenge)))
				return true;
			// NTLM2 session response: the LM field carries the client challenge padded with zeros
			if (lm.length == 24 && Arrays.equals(Arrays.copyOfRange(lm, 8, 24), new byte[16]))
				return MessageDigest.isEqual(nt, NtlmPasswordAuthentication.getNTLM2Response(
						NtlmPasswordAuthentication.nTOWFv1(password), challenge, Arrays.copyOf(lm, 8)));
			return false;
		}
		if (lm.length == 24) { // LMv2 alone, or the LM response
			byte[] key = NtlmPasswordAuthentication.nTOWFv2(domain, user, password);
			if (MessageDigest.isEqual(Arrays.copyOf(lm, 16), hmac(key, challenge, Arrays.copyOfRange(lm, 16, 24))))
				return true;
			return MessageDigest.isEqual(lm, NtlmPasswordAuthentication.getPreNTLMResponse(password, challenge));
		}
		return false;
	}

	private static byte[] hmac(byte[] key, byte[] a, byte[] b) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		mac.update(a);
		return mac.doFinal(b);
	}
}
