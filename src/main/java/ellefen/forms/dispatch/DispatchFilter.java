/*
 * Holds one CAML filter condition (column, operator, value type and value) plus optional union
 * filters, and renders it as a SharePoint CAML fragment. The public generator renders this filter
 * through the private five-argument overload, then ORs in each union filter rendered the same way.
 * Expression values are resolved at render time against the given user name and the device's
 * current date, so the same filter can give different CAML on different calls.
 */
package ellefen.forms.dispatch;

import ellefen.forms.authentication.SharePointAuthentication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchFilter {
    private String column;
    private String value;
    private DispatchOperators dispatchOperator;

    public enum DispatchValueTypes {
        Text,
        Integer,
        Expression,

    }

    public enum DispatchOperators {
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

    private DispatchValueTypes dispatchValueType;
    /**
     * Alternative conditions ORed with this one. It must be set before generating, since its
     * length is read without a null check; an empty array means there is no OR.
     */
    private DispatchFilter[] unionDispatchFilters;

    public DispatchFilter[] getUnionDispatchFilters() {
        return unionDispatchFilters;
    }

    public void setUnionDispatchFilters(DispatchFilter[] unionDispatchFilters) {
        this.unionDispatchFilters = unionDispatchFilters;
    }


    public DispatchOperators getDispatchOperator() {
        return dispatchOperator;
    }

    public void setDispatchOperator(DispatchOperators dispatchOperator) {
        this.dispatchOperator = dispatchOperator;
    }


    public DispatchValueTypes getDispatchValueType() {
        return dispatchValueType;
    }

    public void setDispatchValueType(DispatchValueTypes dispatchValueType) {
        this.dispatchValueType = dispatchValueType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    /**
     * Example: filter A with unions B and C gives <Or><Or>AB</Or>C</Or>, where each letter is a
     * rendered fragment. With no unions the bare fragment is returned.
     */
    public String generateFilterFragmentCAML(String user) {
        String filterCAML = generateFilterFragmentCAML(user, dispatchOperator, dispatchValueType, column, value);

        String unionCAML = "";
        if (unionDispatchFilters.length > 0 ) {
            // The single-union branch gives the same output as one pass of the loop below.
            if (unionDispatchFilters.length == 1) {
                unionCAML = unionDispatchFilters[0].generateFilterFragmentCAML(user, unionDispatchFilters[0].dispatchOperator, unionDispatchFilters[0].dispatchValueType, unionDispatchFilters[0].column, unionDispatchFilters[0].value);
                String combined = filterCAML + unionCAML;
                return String.format("<Or>%s</Or>", combined);
            } else {
                //each union filter wraps the result so far in a further <Or>
                String caml = filterCAML;
                for (int i = 0; i < unionDispatchFilters.length; i++) {
                    unionCAML = unionDispatchFilters[i].generateFilterFragmentCAML(user, unionDispatchFilters[i].dispatchOperator, unionDispatchFilters[i].dispatchValueType, unionDispatchFilters[i].column, unionDispatchFilters[i].value);
                    caml = String.format("<Or>%s</Or>", caml + unionCAML);
                }
                return caml;
            }
        }

        return filterCAML;
    }


    /**
     * Parameters shadow the fields, so reassigning column, value or dispatchValueType below
     * changes only this call's copies, never the stored filter.
     */
    private String generateFilterFragmentCAML(String user, DispatchOperators dispatchOperator, DispatchValueTypes dispatchValueType, String column, String value) {
        String fragment = ""; //assume nothing to start
        String template = "<%s><FieldRef Name='%s'/><Value Type='%s'>%s</Value></%s>";
        // IsNull and IsNotNull take no Value element, so their template has three placeholders
        // instead of five.
        if (dispatchOperator == DispatchOperators.IsNull || dispatchOperator == DispatchOperators.IsNotNull) {
            template = "<%s><FieldRef Name='%s'/></%s>";
        }

        // Spaces become _x0020_ before escaping, so 'Due Date' becomes 'Due_x0020_Date'.
        column = SharePointAuthentication.escapeXml(column.replace(" ", "_x0020_"));
        // Expressions are rendered with Value Type='Text'. user() and today() match
        // case-insensitively, and today() gives the device date as yyyy-MM-dd.
        if (dispatchValueType == DispatchValueTypes.Expression) {
            dispatchValueType = DispatchValueTypes.Text;
            // Keeps the raw expression, because value may already have been replaced by the user
            // or date above.
            String expressionValue = value;
            if (value.toLowerCase().equals("user()")) {
                value = user;

            } else if (value.toLowerCase().equals("today()")){
                value = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            }
            //check if this is an addDays
            try {
                // For addDays(today(),3), group 1 is 'today()' and group 2 is '3', giving today
                // plus three days. Group 2 is trimmed and may be negative; group 1 is not trimmed.
                String expression = "addDays\\(([^,]+),([^\\)]+)";
                Pattern p = Pattern.compile(expression); // the pattern to search for
                Matcher m = p.matcher(expressionValue);

                // If the day count or date fails to parse, the exception is swallowed and value
                // keeps whatever it held, such as the raw expression text.
                if (m.find()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar c = Calendar.getInstance();
                    String date = m.group(1);
                    int numberOfDays = Integer.parseInt(m.group(2).trim());

                    if ("today()".equals(date)) {
                        c.setTime(new Date());
                        c.add(Calendar.DATE, numberOfDays);
                        value = sdf.format(c.getTime());
                    } else {
                        // Any other first argument has its first and last characters stripped and
                        // the rest parsed as yyyy-MM-dd.
                        c.setTime(sdf.parse(date.substring(1, date.length()-1)));
                        c.add(Calendar.DATE, numberOfDays);
                        value = sdf.format(c.getTime());
                    }

                }
            } catch(Exception e) {

            }

        }

        if (dispatchOperator == DispatchOperators.IsNull || dispatchOperator == DispatchOperators.IsNotNull) {
             fragment = String.format(template, dispatchOperator.name(), column, dispatchOperator.name());
        } else {
            // Example: Eq on column x with Text value v renders <Eq><FieldRef Name='x'/><Value
            // Type='Text'>v</Value></Eq>. The enum name serves as both the tag and the type, and
            // the value is escaped.
            fragment = String.format(template, dispatchOperator.name(), column, dispatchValueType.name(), SharePointAuthentication.escapeXml(value), dispatchOperator.name());
        }

        return fragment;
    }
}
