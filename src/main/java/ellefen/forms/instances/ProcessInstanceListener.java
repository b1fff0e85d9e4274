/*
 * Callbacks BulkSubmit posts, once per instance started and once after a successful batch.
 */
package ellefen.forms.instances;

public interface ProcessInstanceListener {
	public void onSubmitInstace();
	public void onFinishSubmit();
}
