/*
 * Callback contract for handing results back: saved picture or ink paths, credentials, an
 * LBSStructure, Office 365 sign-in values, barcode scan strings, or a bare notice.
 */
package ellefen.forms.jsInterface;

import ellefen.forms.instances.Instance;

public interface ActivityResult {
    void onSavePicture(String path);
    void onSaveInk(String path);
    void onSaveCredentials(Instance.Credentials creds, boolean storeCreds);
    void onStartCamera();
    void onGetLBSStructure(LBSStructure lbs);
    void OnAfterO365CredentialsPopup(String userName, String Password);
    void OnAfterOpenBarcodeScanner(String[] scanResult);
    void OnAfterSendEmail();
}
