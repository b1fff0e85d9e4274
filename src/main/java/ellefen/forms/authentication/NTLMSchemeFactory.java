/*
 * Builds a new NTLM scheme backed by a new JCIFSEngine on every call; the given HTTP parameters
 * are not used.
 */
package ellefen.forms.authentication;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory
{
	@Override
	public AuthScheme newInstance(HttpParams params)
	{
		JCIFSEngine engine= new JCIFSEngine();
		NTLMScheme ntlm = new NTLMScheme(engine);
		return ntlm;
	}

}
