/*
 * A Vector of strings that ksoap2 sees as a KvmSerializable, so a list can be sent as an array
 * whose elements are each named "string" and typed as strings.
 */
package ellefen.forms.formsManager;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class StringKvmSerializable extends Vector<String>  
	implements KvmSerializable {
	private static final long serialVersionUID = -1166006770093411055L;

	public Object getProperty(int index) {
		return this.get(index);
	}

	public int getPropertyCount() {
		return this.size();
	}

	@SuppressWarnings("unchecked")
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.name = "string";
		info.type = PropertyInfo.STRING_CLASS;
	}

	/**
	 * The index is ignored: each call appends value.toString(), so elements end up in the order of
	 * the calls.
	 */
	public void setProperty(int index, Object value) {
		this.add(value.toString());
	}	
}
