/*
 * Runs a remote list query on a background thread and signals completion through the caller
 * object's monitor. call starts the thread, which sends the list URL, list name, fields and
 * credentials to the web service. If the session expired, the thread retries once after a fresh
 * login, then stores the reply text and notifies caller. A thread waiting on caller reads
 * getResultCall once woken. abortCall interrupts the worker, sets the result to "-1" and notifies
 * as well.
 */
package ellefen.forms.jsInterface;

import android.content.Context;

import ellefen.forms.GlobalVariables;
import ellefen.forms.R;
import ellefen.forms.formsManager.EllefenWebService;
import ellefen.forms.user.CurrentUser;

import java.util.Hashtable;

public class SharepointQuery {
    private Object caller;
	private Thread thread = null;
	/**
	 * Stays "" until a reply arrives. If the call throws, for example on a null reply, it keeps
	 * its previous value.
	 */
	private String resultCall = "";
	
	private String url;
	private String listName;
	
	public SharepointQuery(Object caller, String url, String listName) {
		this.url = url;
		this.listName = listName;
		this.caller = caller;
	}

	public void call(final Context context, final String fields,
					 final String userName, final String password) { 
		
		GlobalVariables globalVariables = (GlobalVariables)context.getApplicationContext();
        final CurrentUser currentUser = globalVariables.getCurrentUser();
		
    	// To be sure of seeing the notify, the waiting thread must synchronize on caller before
    	// starting the call and wait inside that block.
    	thread = new Thread(new Runnable() {
             public void run() {
			 	
            	try {
			
					EllefenWebService service = new EllefenWebService(
							context.getString(R.string.webservice_url));
					
					Hashtable parameters = new Hashtable();			
					parameters.put("sessionId",currentUser.getSessionId());
							
					parameters.put("url", url);
					parameters.put("listName", listName);
					parameters.put("fields", fields);
					
					parameters.put("userName", userName);
					parameters.put("password", password);
							
					Object result = service.callMethod("SharepointQuery", parameters);
						
					// After a fresh login the query is repeated on this thread with the new session,
					// and its reply is the one stored for the caller.
					if (result.toString().equals(EllefenWebService.SESSION_EXPIRED)) {
						if (currentUser.onlineLogin(context)) { 
							parameters.put("sessionId", currentUser.getSessionId());
							result = service.callMethod("SharepointQuery", parameters);
						}
					}
						
					resultCall = result.toString();	
				  		
					} catch (Exception e) {
	                    // the caller is notified in finally
	                } finally {
	                    synchronized (caller) {
	                        caller.notify();
	                    }
	                }
             }
    	});
    	
    	thread.start();
	}
	
	public void abortCall() {
        if (thread != null) {
        	// Sets "-1" and wakes the waiting thread at once, without waiting for the worker
        	// thread to finish.
        	thread.interrupt();
        	resultCall = "-1";
    		
            synchronized (caller) {
            	caller.notify();
			}
        }
	}
	
	public String getResultCall() {
		return resultCall;
	}
}
