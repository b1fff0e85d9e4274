package ellefen.forms.googleWorkflow;

/**
 * One comparison on a column of the workflow sheet, optionally ORed with union filters.
 */
public class GoogleWorkflowFilter {
    private String column = "";
    private String value = "";
    private int columnIndex = -1;
    private WorkflowOperators dispatchOperator = WorkflowOperators.Eq;
    private GoogleWorkflowFilter[] unionDispatchFilters = new GoogleWorkflowFilter[0];

    public enum WorkflowOperators {
        Eq,
        Lt,
        Gt,
        Leq,
        Geq,
        Contains,
        Neq,
        IsNull,
        IsNotNull,
        BeginsWith
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Position of the column in the sheet's header row, -1 until resolved.
     */
    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public WorkflowOperators getDispatchOperator() {
        return dispatchOperator;
    }

    public void setDispatchOperator(WorkflowOperators dispatchOperator) {
        this.dispatchOperator = dispatchOperator;
    }

    public GoogleWorkflowFilter[] getUnionDispatchFilters() {
        return unionDispatchFilters;
    }

    public void setUnionDispatchFilters(GoogleWorkflowFilter[] unionDispatchFilters) {
        this.unionDispatchFilters = unionDispatchFilters;
    }
}
