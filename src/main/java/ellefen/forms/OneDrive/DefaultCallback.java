/*
 * Ignores both outcomes; subclasses override just the success or failure they need to handle.
 */
package ellefen.forms.OneDrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

public class DefaultCallback<T> implements ICallback<T> {
    @Override
    public void success(T result) {

    }

    @Override
    public void failure(ClientException ex) {

    }
}
