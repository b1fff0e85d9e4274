package ellefen.forms.googleWorkflow;

import android.app.Activity;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.SheetsScopes;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesResponse;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;

import ellefen.forms.GlobalVariables;
import ellefen.forms.user.CurrentUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleWorkflowHandler {
    private Activity activity;
    private String formId;
    /**
     * Stays null until setDispatchSettings is called; every method that reads the sheet
     * dereferences it.
     */
    private GoogleWorkflowSettings googleWorkflowSettings;

    public GoogleWorkflowHandler(Activity ctx, String formName) {
        activity = ctx;
        formId = formName;
    }

    public GoogleWorkflowSettings getGoogleWorkflowSettings() {
        return googleWorkflowSettings;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * parseFilters later overwrites the filter values inside these settings in place, so after the
     * first generateDispatchCollection a placeholder such as user() has been replaced by its
     * resolved value for any later call on the same settings.
     */
    public void setDispatchSettings(GoogleWorkflowSettings googleWorkflowSettings) {
        this.googleWorkflowSettings = googleWorkflowSettings;
    }

    public GoogleWorkflowItemCollection generateDispatchCollection(String postedBy) throws Exception {
        GoogleWorkflowItemCollection itemCollection = new GoogleWorkflowItemCollection();
        String[] SCOPES = {SheetsScopes.SPREADSHEETS};

        // The application context must be a GlobalVariables, or this cast throws
        // ClassCastException.
        GlobalVariables globalVariables = ((GlobalVariables) activity.getApplicationContext());
        CurrentUser currentUser = globalVariables.getCurrentUser();

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                activity.getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(currentUser.getGoogleAccountName());
        Sheets ellefenSheets = new Sheets.Builder(transport, jsonFactory, credential)
                .setApplicationName("EllefenService")
                .build();

        // The result is the tab's numeric id, or -1 when no tab has the configured title; then
        // nothing is read and an empty collection is returned.
        int sheetId = getSpreadsheetId(ellefenSheets, this.googleWorkflowSettings.getSpreadsheetId(), this.googleWorkflowSettings.getSheetName());
        if (sheetId >= 0) {
            ValueRange resultRange = ellefenSheets.spreadsheets().values()
                    .get(this.googleWorkflowSettings.getSpreadsheetId(), this.googleWorkflowSettings.getSheetName() + "!A1:ZZ")
                    .execute();
            List<List<Object>> items = resultRange.getValues();
            // getValues is null when the range holds no data at all, which also yields an empty
            // collection.
            if (items != null) {
                // Row 0 is the header; its cell values are the names that info fields, filters and
                // the sort field are looked up by.
                ArrayList<Object> cols = new ArrayList(items.get(0));

                ArrayList<Integer> colsInfos = new ArrayList<Integer>();
                // Each entry is the header position of one info field's name, or -1 when no header
                // cell matches, in which case createInfos throws for every row that passes the
                // filters.
                for (int i = 0; i < this.googleWorkflowSettings.getGoogleWorkfloInfos().length; i++) {
                    colsInfos.add(cols.indexOf(this.googleWorkflowSettings.getGoogleWorkfloInfos()[i].getFieldName()));
                }

                // Must run before filterValues, because it sets each filter's column index and
                // replaces placeholder values.
                parseFilters(cols,postedBy);
                // sortList removes the header from items, so from here on every row is a data row.
                items = sortList(items);

                for (int i = 0; i < items.size(); i++){
                    if (filterValues(items.get(i))) {
                        List<Object> row = items.get(i);
                        // Column I (index 8) holds who checked the row out; a row too short to
                        // reach it counts as not checked out.
                        String checkoutBy = row.size() > 8 ? row.get(8).toString() : "";
                        // Only rows checked out by postedBy itself are skipped; rows checked out
                        // by someone else or by no one are listed.
                        if(!checkoutBy.equals(postedBy)) {
                            GoogleItem item = new GoogleItem();
                            // Cells are read by fixed position: E name, C id, D pdf id, F created,
                            // H modified; a row with fewer than eight cells throws
                            // IndexOutOfBoundsException out of this method.
                            item.setName(row.get(4).toString());
                            item.setId(row.get(2).toString());
                            item.setPdfId(row.get(3).toString());
                            // The created cell must hold text, a comma, then MM/dd/yyyy HH:mm:ss
                            // (24-hour, as the Google submit formats it: its pattern has no AM/PM)
                            // with an optional "at " before the time. It is reformatted as
                            // yyyy-MM-dd HH:mm:ss. A missing comma or a bad date throws out of
                            // this method.
                            Date createdDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(row.get(5).toString().split(",")[1].trim().replace("at ", ""));
                            String createdDateStr = "";
                            createdDateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(createdDate);
                            item.setCreatedDate(createdDateStr);
                            item.setModified(row.get(7).toString());
                            item.setCheckoutBy(checkoutBy);
                            String[] infos = createInfos(row, colsInfos);
                            item.setInfos(infos);
                            itemCollection.add(item);
                        }
                    }
                }

            }
        }
        return itemCollection;
    }
    /**
     * Fetches the spreadsheet's metadata and returns the numeric sheetId of the tab titled
     * sheetNm, not the spreadsheet id passed in, or -1 if no title matches; when several tabs
     * share the title, the last one scanned wins.
     */
    private int getSpreadsheetId(Sheets ellefenSheets, String spreadsheetId, String sheetNm) throws Exception {
        int sheetId = -1;
        Spreadsheet ellefenSheet = ellefenSheets.spreadsheets().get(spreadsheetId).execute();
        List<Sheet> sheets = ellefenSheet.getSheets();
        for (Sheet sheet : sheets) {
            if (sheet.getProperties().get("title").equals(sheetNm)) {
                sheetId = sheet.getProperties().getSheetId();
            }
        }
        return sheetId;
    }
    public boolean undoCheckout(String instanceName){
        try {
            String[] SCOPES = {SheetsScopes.SPREADSHEETS};

            GlobalVariables globalVariables = ((GlobalVariables) activity.getApplicationContext());
            CurrentUser currentUser = globalVariables.getCurrentUser();
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    activity.getApplicationContext(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());
            credential.setSelectedAccountName(currentUser.getGoogleAccountName());
            Sheets ellefenSheets = new Sheets.Builder(transport, jsonFactory, credential)
                    .setApplicationName("EllefenService")
                    .build();
            // Only column C is read; blank cells between values come back as empty rows, so a
            // row's list position stays aligned with its sheet row.
            ValueRange response = ellefenSheets.spreadsheets().values()
                    .get(this.googleWorkflowSettings.getSpreadsheetId(), this.googleWorkflowSettings.getSheetName() + "!C:C")
                    .execute();
            List<List<Object>> list = response.getValues();
            for (List<Object> row:  list){
                if(!row.isEmpty() && row.get(0).equals(instanceName)){
                    // List positions start at 0 and sheet rows at 1, so a match at position 4
                    // writes cell I5.
                    int index = list.indexOf(row) + 1;
                    BatchUpdateValuesRequest batchBody = new BatchUpdateValuesRequest();
                    batchBody.setValueInputOption("RAW");

                    List<ValueRange> data = new ArrayList<>();
                    ValueRange valueRange = new ValueRange();
                    valueRange.setRange(this.googleWorkflowSettings.getSheetName() + "!I" + index);
                    List<List<Object>> postloadListRow = new ArrayList<>();
                    List<Object> newElement = new ArrayList<>();
                    newElement.add("");
                    postloadListRow.add(newElement);
                    data.add(valueRange);
                    valueRange.setValues(postloadListRow);
                    batchBody.setData(data);
                    BatchUpdateValuesResponse batchResponse3 =
                            ellefenSheets.spreadsheets().values().batchUpdate(this.googleWorkflowSettings.getSpreadsheetId(), batchBody).execute();
                    return true;
                }

            }
        }catch(Exception ex){

            return false;
        }
        return true;
    }
    /**
     * Builds one string per configured info field from the row at the header positions found
     * earlier; a position of -1, or one past the end of a trimmed row, throws
     * IndexOutOfBoundsException.
     */
    private String[] createInfos(List<Object> row, List<Integer> colsInfos) {
        String[] infos = new String[this.googleWorkflowSettings.getGoogleWorkfloInfos().length];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = row.get(colsInfos.get(i)).toString();
        }
        return infos;
    }
    /**
     * user() becomes postedBy and today() becomes today as yyyy-MM-dd, both matched without regard
     * to case. Then addDays(x,n) is applied anywhere in the value, with n trimmed and parsed as an
     * int. If x is exactly today(), matched by case here, the result is now plus n days, so
     * addDays(today(),-3) gives the date three days back. Any other x has its first and last
     * characters dropped and is parsed as yyyy-MM-dd.
     */
    private void parseFilters(ArrayList<Object> cols, String postedBy) {
        for (int i = 0; i < this.googleWorkflowSettings.getGoogleWorkflowFilters().length(); i++) {
            GoogleWorkflowFilter filter = this.googleWorkflowSettings.getGoogleWorkflowFilters().item(i);
            if (filter.getValue().toLowerCase().equals("user()")) {
                filter.setValue(postedBy);
            } else if (filter.getValue().toLowerCase().equals("today()")) {
                String format = "yyyy-MM-dd";
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                String formatDate = sdf.format(new Date());
                filter.setValue(formatDate);
            }
            try {
                // Group 1 runs up to the first comma and is not trimmed, so addDays( today(),1)
                // takes the else branch, strips it to "today(" and fails to parse.
                String regex = "addDays\\(([^,]+),([^\\)]+)";
                Pattern checkRegex = Pattern.compile(regex);
                Matcher regexMatcher = checkRegex.matcher(filter.getValue());
                if (regexMatcher.find()) {
                    String format = "yyyy-MM-dd";
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    Calendar c = Calendar.getInstance();
                    String text = regexMatcher.group(1);
                    int sum = Integer.parseInt(regexMatcher.group(2).trim());
                    if ("today()".equals(text)) {
                        c.setTime(new Date());
                        c.add(Calendar.DATE, sum);
                        filter.setValue(sdf.format(c.getTime()));
                    } else {
                        c.setTime(sdf.parse(text.substring(1, text.length() - 1)));
                        c.add(Calendar.DATE, sum);
                        filter.setValue(sdf.format(c.getTime()));
                    }
                }
            }
            catch (Exception ex){
                // A bad number or date aborts the whole generateDispatchCollection call as
                // IllegalArgumentException.
                throw new IllegalArgumentException(ex);
            }
            // -1 when the header has no such column, which makes filterValues throw on the first
            // row it tests.
            filter.setColumnIndex(cols.indexOf(filter.getColumn()));

            // Union filters get the same resolution and column lookup as their parent;
            // filterValues ORs them with it.
            for (int j = 0; j < filter.getUnionDispatchFilters().length; j++) {
                GoogleWorkflowFilter unionFilter = filter.getUnionDispatchFilters()[j];
                if (unionFilter.getValue().toLowerCase().equals("user()")) {
                    unionFilter.setValue(postedBy);
                } else if (unionFilter.getValue().toLowerCase().equals("today()")) {
                    String format = "yyyy-MM-dd";
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    String formatDate = sdf.format(new Date());
                    unionFilter.setValue(formatDate);
                }
                try {
                    String regex = "addDays\\(([^,]+),([^\\)]+)";
                    Pattern checkRegex = Pattern.compile(regex);
                    Matcher regexMatcher = checkRegex.matcher(unionFilter.getValue());
                    if (regexMatcher.find()) {
                        String format = "yyyy-MM-dd";
                        SimpleDateFormat sdf = new SimpleDateFormat(format);
                        Calendar c = Calendar.getInstance();
                        String text = regexMatcher.group(1);
                        int sum = Integer.parseInt(regexMatcher.group(2).trim());
                        if ("today()".equals(text)) {
                            c.setTime(new Date());
                            c.add(Calendar.DATE, sum);
                            unionFilter.setValue(sdf.format(c.getTime()));
                        } else {
                            c.setTime(sdf.parse(text.substring(1, text.length() - 1)));
                            c.add(Calendar.DATE, sum);
                            unionFilter.setValue(sdf.format(c.getTime()));
                        }
                    }
                }
                catch (Exception ex){
                    throw new IllegalArgumentException(ex);
                }
                unionFilter.setColumnIndex(cols.indexOf(unionFilter.getColumn()));
            }
        }
    }

    /**
     * A row passes only if every top-level filter passes; a filter passes if its own test or any
     * of its union tests passes. Tests compare String.valueOf the cell without regard to case, and
     * Lt, Gt, Leq and Geq compare as text, so "10" sorts before "9"; dates compare correctly only
     * in yyyy-MM-dd form. With no filters every row passes. A column index past the end of a
     * trimmed row throws IndexOutOfBoundsException.
     */
    private boolean filterValues(List<Object> row) {
        boolean isFiltered = true;
        for (int i = 0; i < this.googleWorkflowSettings.getGoogleWorkflowFilters().length(); i++) {
            GoogleWorkflowFilter dispatchFilter = this.googleWorkflowSettings.getGoogleWorkflowFilters().item(i);
            boolean isDispatchFilter = false;
            switch (dispatchFilter.getDispatchOperator()) {
                case Eq:
                    isDispatchFilter = String.valueOf(row.get(dispatchFilter.getColumnIndex()))
                            .equalsIgnoreCase(dispatchFilter.getValue());
                    break;

                case Neq:
                    isDispatchFilter = !String.valueOf(row.get(dispatchFilter.getColumnIndex()))
                            .equalsIgnoreCase(dispatchFilter.getValue());
                    break;

                case Lt:
                    isDispatchFilter = String.valueOf(row.get(dispatchFilter.getColumnIndex()))
                            .compareToIgnoreCase(dispatchFilter.getValue()) < 0;
                    break;

                case Gt:
                    isDispatchFilter = String.valueOf(row.get(dispatchFilter.getColumnIndex()))
                            .compareToIgnoreCase(dispatchFilter.getValue()) > 0;
                    break;

                case Leq:
                    isDispatchFilter = String.valueOf(row.get(dispatchFilter.getColumnIndex()))
                            .compareToIgnoreCase(dispatchFilter.getValue()) <= 0;
                    break;

                case Geq:
                    isDispatchFilter = String.valueOf(row.get(dispatchFilter.getColumnIndex()))
                            .compareToIgnoreCase(dispatchFilter.getValue()) >= 0;
                    break;

                case Contains:
                    isDispatchFilter = String.valueOf(row.get(dispatchFilter.getColumnIndex())).toLowerCase()
                            .contains(dispatchFilter.getValue().toLowerCase());
                    break;

                case BeginsWith:
                    isDispatchFilter = String.valueOf(row.get(dispatchFilter.getColumnIndex())).toLowerCase()
                            .indexOf(dispatchFilter.getValue().toLowerCase()) == 0;
                    break;

                case IsNull:
                    isDispatchFilter = String.valueOf(row.get(dispatchFilter.getColumnIndex())).equals("");
                    break;

                case IsNotNull:
                    isDispatchFilter = !String.valueOf(row.get(dispatchFilter.getColumnIndex())).equals("");
                    break;

                default:
                    // An unknown top-level operator rejects the row at once, without testing the
                    // remaining filters.
                    return false;
            }
            for (int j = 0; j < dispatchFilter.getUnionDispatchFilters().length; j++) {
                switch (dispatchFilter.getUnionDispatchFilters()[j].getDispatchOperator()) {
                    case Eq:
                        // |= keeps a true already given by the parent test or an earlier union
                        // filter.
                        isDispatchFilter |= String.valueOf(row.get(dispatchFilter.getUnionDispatchFilters()[j].getColumnIndex()))
                                .equalsIgnoreCase(dispatchFilter.getUnionDispatchFilters()[j].getValue());
                        break;

                    case Neq:
                        isDispatchFilter |= !String.valueOf(row.get(dispatchFilter.getUnionDispatchFilters()[j].getColumnIndex()))
                                .equalsIgnoreCase(dispatchFilter.getUnionDispatchFilters()[j].getValue());
                        break;
                    case Lt:
                        isDispatchFilter |= String.valueOf(row.get(dispatchFilter.getUnionDispatchFilters()[j].getColumnIndex()))
                                .compareToIgnoreCase(dispatchFilter.getUnionDispatchFilters()[j].getValue()) < 0;
                        break;

                    case Gt:
                        isDispatchFilter |= String.valueOf(row.get(dispatchFilter.getUnionDispatchFilters()[j].getColumnIndex()))
                                .compareToIgnoreCase(dispatchFilter.getUnionDispatchFilters()[j].getValue()) > 0;
                        break;

                    case Leq:
                        isDispatchFilter |= String.valueOf(row.get(dispatchFilter.getUnionDispatchFilters()[j].getColumnIndex()))
                                .compareToIgnoreCase(dispatchFilter.getUnionDispatchFilters()[j].getValue()) <= 0;
                        break;

                    case Geq:
                        isDispatchFilter |= String.valueOf(row.get(dispatchFilter.getUnionDispatchFilters()[j].getColumnIndex()))
                                .compareToIgnoreCase(dispatchFilter.getUnionDispatchFilters()[j].getValue()) >= 0;
                        break;

                    case Contains:
                        isDispatchFilter |= String.valueOf(row.get(dispatchFilter.getUnionDispatchFilters()[j].getColumnIndex())).toLowerCase()
                                .contains(dispatchFilter.getUnionDispatchFilters()[j].getValue().toLowerCase());
                        break;

                    case BeginsWith:
                        isDispatchFilter |= String.valueOf(row.get(dispatchFilter.getUnionDispatchFilters()[j].getColumnIndex())).toLowerCase()
                                .indexOf(dispatchFilter.getUnionDispatchFilters()[j].getValue().toLowerCase()) == 0;
                        break;

                    case IsNull:
                        isDispatchFilter |= String.valueOf(row.get(dispatchFilter.getUnionDispatchFilters()[j].getColumnIndex())).equals("");
                        break;

                    case IsNotNull:
                        isDispatchFilter |= !String.valueOf(row.get(dispatchFilter.getUnionDispatchFilters()[j].getColumnIndex())).equals("");
                        break;

                    default:
                        // an unknown union operator rejects the whole filter
                        isDispatchFilter = false;
                        break;
                }
            }
            // &= lets a single failing filter fail the row, although the loop still evaluates the
            // filters after it.
            isFiltered &= isDispatchFilter;
        }
        return isFiltered;
    }

    /**
     * Removes the header row and, when a sort field is defined, sorts the remaining rows by that
     * column as text without regard to case, reversed when descending. items is changed in place
     * and also returned. Any exception, such as a sort field missing from the header (index -1) or
     * a row too short for it, is printed, and the rows come back without the header in whatever
     * order the failed sort left them.
     */
    private List<List<Object>> sortList(List<List<Object>> items) {
        try {
            if (this.googleWorkflowSettings.getSortByDefined()) {
                final int sortField = items.get(0).indexOf(this.googleWorkflowSettings.getSortBy());
                // The header must be read for the sort field before it is removed here.
                items.remove(items.get(0));
                if (this.googleWorkflowSettings.getDescending()) {
                    Collections.sort(items, new Comparator<List<Object>>() {
                        @Override
                        public int compare(List<Object> list1, List<Object> list2) {
                            // Comparing list2 to list1 reverses the order, giving descending
                            // order.
                            return String.valueOf(list2.get(sortField)).compareToIgnoreCase(String.valueOf(list1.get(sortField)));
                        }
                    });
                } else {
                    Collections.sort(items, new Comparator<List<Object>>() {
                        @Override
                        public int compare(List<Object> list1, List<Object> list2) {
                            return String.valueOf(list1.get(sortField)).compareToIgnoreCase(String.valueOf(list2.get(sortField)));                        }
                    });
                }
            }
            else{
                items.remove(items.get(0));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return items;
    }


    /**
     * Looks up the Drive file by id, fetches its download URL and joins the content's lines into
     * one string; readLine strips line breaks and none are added back. After the whole body is
     * read, the sheet row whose column C equals the same id is marked as checked out. Any failure
     * in the lookup, download or checkout returns "".
     */
    public String downloadItem(String itemId) {
        GlobalVariables globalVariables = ((GlobalVariables) activity.getApplicationContext());
        HttpTransport http = AndroidHttp.newCompatibleTransport();
        JacksonFactory json = JacksonFactory.getDefaultInstance();
        String[] SCOPES = {DriveScopes.DRIVE};


        Drive service = null;
        CurrentUser currentUser = globalVariables.getCurrentUser();
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                activity.getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(currentUser.getGoogleAccountName());
        service = new Drive.Builder(http, json, credential)
                .setApplicationName("EllefenService")
                .build();
        try {
            File file = service.files().get(itemId).execute();
            try {
                HttpResponse resp = service.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl()))
                        .execute();
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(resp.getContent()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    // A checkout failure throws into the catch below, so "" is returned even
                    // though the content was read.
                    boolean checkouted = checkoutInstance(itemId);
                    return sb.toString();
                }
            } catch (Exception e) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }
    private boolean checkoutInstance(String instanceName) throws Exception {
        String[] SCOPES = {SheetsScopes.SPREADSHEETS};

        GlobalVariables globalVariables = ((GlobalVariables) activity.getApplicationContext());
        CurrentUser currentUser = globalVariables.getCurrentUser();
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                activity.getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(currentUser.getGoogleAccountName());
        Sheets ellefenSheets = new Sheets.Builder(transport, jsonFactory, credential)
                .setApplicationName("EllefenService")
                .build();

        ValueRange response = ellefenSheets.spreadsheets().values()
                .get(this.googleWorkflowSettings.getSpreadsheetId(), this.googleWorkflowSettings.getSheetName() + "!C:C")
                .execute();
        List<List<Object>> list = response.getValues();
        for (List<Object> row:  list){
            if(!row.isEmpty() && row.get(0).equals(instanceName)){
                int index = list.indexOf(row) + 1;
                BatchUpdateValuesRequest batchBody = new BatchUpdateValuesRequest();
                batchBody.setValueInputOption("RAW");

                List<ValueRange> data = new ArrayList<>();
                ValueRange valueRange = new ValueRange();
                // A match at list position 9, for example, targets cell I10 of the configured tab.
                valueRange.setRange(this.googleWorkflowSettings.getSheetName() + "!I" + index);
                List<List<Object>> postloadListRow = new ArrayList<>();
                List<Object> newElement = new ArrayList<>();
                newElement.add(currentUser.getUserName());
                postloadListRow.add(newElement);
                data.add(valueRange);
                valueRange.setValues(postloadListRow);
                batchBody.setData(data);
                BatchUpdateValuesResponse batchResponse3 =
                        ellefenSheets.spreadsheets().values().batchUpdate(this.googleWorkflowSettings.getSpreadsheetId(), batchBody).execute();
                int totalUpdatedCells3 = batchResponse3.getTotalUpdatedCells();
                break;
            }
        }
        return true;
    }
}
