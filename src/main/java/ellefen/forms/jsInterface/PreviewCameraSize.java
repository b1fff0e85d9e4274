/*
 * Callback that receives a new camera preview width and height.
 */
package ellefen.forms.jsInterface;

public interface PreviewCameraSize {
	
	public void onChangeSize(int width, int height);
	
}
