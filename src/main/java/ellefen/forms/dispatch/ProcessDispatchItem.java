package ellefen.forms.dispatch;

import ellefen.forms.googleWorkflow.ProcessGoogleWorkflowItem;

/**
 * Turns a downloaded instance XML (SharePoint dispatch, Google workflow or a link) into the working
 * template.xml of formPath, with its base64 pictures written out as files. The work is the same as
 * for a Google workflow item, so that class holds it.
 */
public class ProcessDispatchItem extends ProcessGoogleWorkflowItem {

    public ProcessDispatchItem(String formPath) {
        super(formPath);
    }
}
