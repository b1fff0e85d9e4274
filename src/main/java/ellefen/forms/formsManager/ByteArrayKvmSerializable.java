package ellefen.forms.formsManager;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Lets ksoap2 send a list of byte arrays, each element as a property with the given name (e.g.
 * "base64Binary"). The envelope writes them as base64 through the registered MarshalBase64.
 */
public class ByteArrayKvmSerializable extends Vector<byte[]>
	implements KvmSerializable {
	private static final long serialVersionUID = 4211432270593911672L;

	private String elementName;

	/**
	 * marshal names the marshal that writes each element; it must be registered on the envelope.
	 */
	public ByteArrayKvmSerializable(String elementName, Class<?> marshal) {
		this.elementName = elementName;
	}

	public Object getProperty(int index) {
		return this.get(index);
	}

	public int getPropertyCount() {
		return this.size();
	}

	@SuppressWarnings("unchecked")
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.name = elementName;
		info.type = MarshalBase64.BYTE_ARRAY_CLASS;
	}

	/**
	 * The index is ignored, so values are appended in the order they arrive.
	 */
	public void setProperty(int index, Object value) {
		this.add((byte[]) value);
	}
}
