/*
 * Lets the user deliver a job's items: pick an item from the list passed in the intent, then
 * either pick, type or scan a serial number, or enter a quantity, and post a stock dismissal to
 * the server with the job's customer id. Choosing an item starts a server fetch that fills either
 * the serial list or a stock record, so a delivery can only go through after that fetch has
 * succeeded. The click listeners, the scanner result and the request callbacks share the selection
 * fields and the two serial lists. Each successful dismissal adds a row to the delivered list
 * shown under the form.
 */
package qa.isc.ISCDispatcher.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.enums.HttpRequestType;
import qa.isc.ISCDispatcher.helpers.Global;
import qa.isc.ISCDispatcher.helpers.Helper;
import qa.isc.ISCDispatcher.helpers.HttpAsyncTaskHelper;
import qa.isc.ISCDispatcher.helpers.NestedListView;
import qa.isc.ISCDispatcher.models.DeliveredItem;
import qa.isc.ISCDispatcher.models.ItemModel;
import qa.isc.ISCDispatcher.models.JobModel;
import qa.isc.ISCDispatcher.models.NonSerializedItem;
import qa.isc.ISCDispatcher.models.ResponseModel;
import qa.isc.ISCDispatcher.models.SerializedItem;

/**
 * All selection state lives in the fields below. The listeners set up in onCreate and the request
 * callbacks read and overwrite them, so the order of user actions decides which values a delivery
 * uses.
 */
public class DeliverActivity extends AppCompatActivity {

    /**
     * Replaced in onCreate by the intent's list. The item adapter wraps it, so typing in the item
     * box narrows it in place to the current suggestions.
     */
    ArrayList<ItemModel> itemList = new ArrayList<>();
    /**
     * Serials of the selected item as the serial adapter currently holds them. This may be only
     * the filtered subset, never more than fullSerialList.
     */
    ArrayList<SerializedItem> serialList = new ArrayList<>();
    /**
     * Gains one entry for each successful delivery and is never cleared here. A fresh ItemAdapter
     * is built over it each time.
     */
    ArrayList<DeliveredItem> deliveredList = new ArrayList<>();
    JobModel currentJob;
    AutoCompleteTextView itemAutoComplete;
    AutoCompleteTextView serialAutoComplete;
    /**
     * Set only when an item is picked from the dropdown; serial lookups copy its name onto the
     * chosen serial.
     */
    ItemModel selectedItem;
    /**
     * Set by a dropdown pick or by checkSerialNumber, and cleared when a new item is picked or a
     * scanned serial is not found.
     */
    SerializedItem selectedSerial;
    /**
     * Stays null until the stock request for a non-serialized item succeeds. The non-serial button
     * refuses to deliver until then.
     */
    NonSerializedItem selectedNonSerial;
    ProgressDialog progressDialog;
    NestedListView deliveredListView;
    ItemAdapter deliveredItemAdapter;
    String quantity;
    EditText quantityEditTxt;
    /**
     * Ties the scanner launch to the branch in onActivityResult that reads its result.
     */
    private static final int BARCODE_REQUEST_CODE = 2;
    /**
     * Set to true only by getSerialNumbers when there is no connection, and back to false the next
     * time it runs with one. getCurrentQuantity leaves it alone.
     */
    boolean isConnectionLost;
    /**
     * Every loaded serial of the current item, minus those delivered since. Adapter filtering
     * never touches this list, so the serial lookups restore serialList from it.
     */
    ArrayList<SerializedItem> fullSerialList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deliver_main);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        Bundle bundle = getIntent().getExtras();
        // Requires the launching intent to carry both a "currentJob" parcelable and an "itemList"
        // parcelable list.
        currentJob = bundle.getParcelable("currentJob");
        itemList = bundle.getParcelableArrayList("itemList");

        itemAutoComplete = findViewById(R.id.itemAutoComplete);
        // A threshold of 1 shows suggestions from the first typed character.
        itemAutoComplete.setThreshold(1);
        // With an empty item list no adapter is set, so the item box offers no choices and no
        // delivery can start.
        if (itemList.size() > 0) {
            setItemAdapter();
        }

        serialAutoComplete = findViewById(R.id.serialAutoComplete);
        serialAutoComplete.setThreshold(1);

        quantityEditTxt = findViewById(R.id.quantity);
        final Button deliverSerialBtn = findViewById(R.id.deliver_serial_btn);
        final Button deliverNonSerialBtn = findViewById(R.id.deliver_non_serial_btn);
        final Button scanBtn = findViewById(R.id.scan_btn);

        final LinearLayout serializedLayout = findViewById(R.id.serialized_layout);
        final LinearLayout nonSerializedLayout = findViewById(R.id.non_serialized_layout);
        deliveredListView = findViewById(R.id.delivered_listview);

        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BarcodeScannerActivity.class);
                // The scanned serial comes back through onActivityResult under
                // BARCODE_REQUEST_CODE.
                startActivityForResult(intent, BARCODE_REQUEST_CODE);
            }
        });

        deliverSerialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String serialText = serialAutoComplete.getText().toString();
                // After a failed serial fetch, the item box is cleared so the user has to pick the
                // item again, and nothing is sent. That re-selection repeats the fetch.
                if (isConnectionLost) {
                    itemAutoComplete.setText("");
                    return;
                }
                // Only marks the field; with empty text the next check is false, so the click ends
                // here with nothing sent.
                if (selectedSerial == null && serialText.equals("")) {
                    serialAutoComplete.setError(getString(R.string.serial_number_required));
                }
                if (!serialText.isEmpty()) {
                    // The serial adapter was built on serialList itself, so its filter's clear()
                    // and add() shrink serialList to the current suggestions. Restoring it from
                    // fullSerialList first makes the lookup search every serial of the item, and
                    // makes the index recorded by checkSerialNumber match the full list.
                    serialList.clear();
                    serialList.addAll(fullSerialList);
                    // Searches by exact, case-sensitive text and, on a match, sets selectedSerial
                    // to the found entry. A typed serial therefore works without a dropdown pick,
                    // and a dropdown pick is replaced by the same serial from the full list.
                    boolean serialExists = checkSerialNumber(serialText);
                    if (serialExists) {
                        // Runs only after the serial is found among the loaded ones, so the server
                        // is only asked to dismiss serials it returned for this item.
                        dismissSerialItem(selectedSerial);
                        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    } else {
                        Helper.alert(getApplicationContext(), getString(R.string.serial_number_invalid));
                    }
                }
            }
        });

        deliverNonSerialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quantity = quantityEditTxt.getText().toString();
                // An empty box only marks the error and sends nothing.
                if (quantity.equals("")) {
                    quantityEditTxt.setError(getString(R.string.quantity_required));
                }
                else if (selectedNonSerial != null) {
                    // Allows delivering from 1 up to and including the stock loaded by
                    // getCurrentQuantity. For example, stock 5 accepts 5 and refuses 0 and 6.
                    if (Integer.valueOf(quantity) > 0 && Integer.valueOf(quantity) <= selectedNonSerial.getQuantity()) {
                        dismissNonSerialItem(quantity);
                        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    } else {
                        quantityEditTxt.setError(getString(R.string.quantity_invalid));
                    }
                } else {
                    // No stock record has arrived for the picked item because the request failed
                    // or is still running. Clearing the box makes the user pick the item again,
                    // and that pick repeats getCurrentQuantity.
                    itemAutoComplete.setText("");
                }
            }
        });

        itemAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new item invalidates any earlier serial choice and stock record. The serial
                // text, selectedSerial and selectedNonSerial are reset before the layouts are
                // switched.
                selectedItem = (ItemModel) parent.getItemAtPosition(position);
                serialAutoComplete.setText("");
                selectedSerial = null;
                selectedNonSerial = null;
                // Exactly one layout and one deliver button are visible after a pick, matched to
                // whether the item is serialized. The matching fetch then fills the data that
                // button needs.
                if (selectedItem.isSerialized()) {
                    serializedLayout.setVisibility(View.VISIBLE);
                    deliverSerialBtn.setVisibility(View.VISIBLE);

                    deliverNonSerialBtn.setVisibility(View.GONE);
                    nonSerializedLayout.setVisibility(View.GONE);

                    getSerialNumbers(selectedItem);
                } else {
                    nonSerializedLayout.setVisibility(View.VISIBLE);
                    deliverNonSerialBtn.setVisibility(View.VISIBLE);

                    deliverSerialBtn.setVisibility(View.GONE);
                    serializedLayout.setVisibility(View.GONE);

                    getCurrentQuantity(selectedItem);
                }
            }
        });

        itemAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the Next action, so the keyboard closes instead of
                // moving focus on; other actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        serialAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pick comes from the adapter's current, possibly filtered list, so its own
                // index is not used. checkSerialNumber records the full-list index when the
                // deliver button is pressed.
                selectedSerial = (SerializedItem) parent.getItemAtPosition(position);
                selectedSerial.setName(selectedItem.getName());
            }
        });

        serialAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done closes the keyboard without delivering; delivery only happens on the
                // button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handling scanner data
        if (requestCode == BARCODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The scanner returns the decoded text in the "result" extra; the lookup below needs
            // serialList restored to the full set first.
            String serialResult = data.getStringExtra("result");
            // Checking if result is available in serial numbers list
            serialList.clear();
            serialList.addAll(fullSerialList);
            boolean serialExists = checkSerialNumber(serialResult);
            if (serialExists) {
                // selectedSerial was already set by checkSerialNumber. The text is shown so the
                // user can confirm and press deliver.
                serialAutoComplete.setText(serialResult);
                serialAutoComplete.setError(null);
            } else {
                // Clearing both the text and selectedSerial keeps a rejected scan from being
                // delivered by a later button press.
                serialAutoComplete.setText(""); // Clearing input
                selectedSerial = null;
                // Showing error message
                Helper.alert(getApplicationContext(), getString(R.string.serial_number_invalid));
            }
        }
    }

    /*
    * get Serial number existence in serialList
    * */
    private boolean checkSerialNumber(String number) {
        // Linear scan that stops at the first exact match. For example, with serials "A1", "B2",
        // "C3", looking up "B2" sets selectedSerial to that entry with position 1 and returns
        // true. "b2" finds nothing and leaves selectedSerial as it was.
        for (int i = 0; i < serialList.size(); i++){
            if(serialList.get(i).getSerialNumber().equals(number)){
                selectedSerial = serialList.get(i);
                selectedSerial.setPosition(i);
                selectedSerial.setName(selectedItem.getName());
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the progress dialog, then loads the serials the current employee holds for the item.
     * Every outcome, including the offline branch, dismisses the dialog again.
     */
    private void getSerialNumbers(ItemModel selectedItem) {
        prepareProgressDialog();
        final Context context = getApplicationContext();
        if (Helper.isConnected(context)) {
            isConnectionLost = false;
            JSONObject jsonData = new JSONObject();
            try {
                // A JSONException here would only be printed; the request still goes out with
                // whatever fields were added.
                jsonData.put("SerializedItemId", selectedItem.getId());
                jsonData.put("EmployeeId", Global.deviceModel.getEmployeeId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data = jsonData.toString();
            // The type token tells the helper to parse the response list as SerializedItem
            // objects, read back through getList.
            TypeToken type = new TypeToken<ArrayList<SerializedItem>>(){};
            new HttpAsyncTaskHelper(context, HttpRequestType.HttpPost, type, data) {
                @Override
                protected void onPostExecute(ResponseModel responseModel) {
                    try {
                        if (responseModel.isSuccess()) {
                            serialList.clear();
                            serialList.addAll((ArrayList<SerializedItem>)responseModel.getList());
                            // An empty result clears serialList but builds no new adapter.
                            if (serialList.size() > 0) {
                                setSerialAdapter();
                            }
                            progressDialog.dismiss();
                        } else {
                            Helper.alert(context, responseModel.getMessage());
                            progressDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        Helper.alert(context, getString(R.string.server_error_message));
                        Helper.logExceptionToFile(ex);
                        progressDialog.dismiss();
                    }
                    // Runs on every outcome, success or not, so fullSerialList always mirrors what
                    // was loaded. On failure it mirrors the unchanged serialList.
                    fullSerialList = (ArrayList<SerializedItem>) serialList.clone();
                }
            }.execute(Global.serverAddress + "Item/GetSerialNumbersByItemAndEmployee");
        } else {
            // The flag set here makes the serial deliver button clear the item box instead of
            // sending anything.
            isConnectionLost = true;
            progressDialog.dismiss();
            Helper.alert(getApplicationContext(), getString(R.string.connection_lost));
        }
    }

    /**
     * Loads the employee's current stock of a non-serialized item into selectedNonSerial. The
     * quantity check on the deliver button compares against it.
     */
    private void getCurrentQuantity(final ItemModel selectedItem) {
        prepareProgressDialog();
        final Context context = getApplicationContext();
        if (Helper.isConnected(context)) {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("NonSerializedItemId", selectedItem.getId());
                jsonData.put("EmployeeId", Global.deviceModel.getEmployeeId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data = jsonData.toString();
            TypeToken type = new TypeToken<NonSerializedItem>(){};
            new HttpAsyncTaskHelper(context, HttpRequestType.HttpPost, type, data) {
                @Override
                protected void onPostExecute(ResponseModel responseModel) {
                    try {
                        if (responseModel.isSuccess()) {
                            // The item name is copied from the picked ItemModel, because the
                            // delivered row reads it from this record.
                            selectedNonSerial = (NonSerializedItem) responseModel.getObject();
                            selectedNonSerial.setName(selectedItem.getName());
                            progressDialog.dismiss();
                        } else {
                            Helper.alert(context, responseModel.getMessage());
                            progressDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        Helper.alert(context, getString(R.string.server_error_message));
                        Helper.logExceptionToFile(ex);
                        progressDialog.dismiss();
                    }
                }
            }.execute(Global.serverAddress + "Item/getCurrentStockQuantity");
        } else {
            progressDialog.dismiss();
            Helper.alert(getApplicationContext(), getString(R.string.connection_lost));
        }
    }

    /**
     * Posts the dismissal of one serialized unit to the job's customer. Offline, it sends nothing
     * and shows nothing.
     */
    private void dismissSerialItem(final SerializedItem serializedItem) {
        Context context = getApplicationContext();
        if (Helper.isConnected(context)) {
            JSONObject jsonData = new JSONObject();
            try {
                // The body carries the serial record's id and the job's customer id, not the
                // employee id.
                jsonData.put("Id", serializedItem.getId());
                jsonData.put("CustomerId", currentJob.getCustomerId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data = jsonData.toString();
            TypeToken type = new TypeToken<ArrayList<SerializedItem>>(){};
            new HttpAsyncTaskHelper(context, HttpRequestType.HttpPost, type, data) {
                @Override
                protected void onPostExecute(ResponseModel responseModel) {
                    try {
                        if (responseModel.isSuccess()) {
                            Helper.alert(getApplicationContext(), responseModel.getMessage());
                            // Removes the delivered serial from both lists so it cannot be chosen
                            // twice. This must run while item.getPosition() still indexes
                            // fullSerialList.
                            updateSerialAutoComplete(serializedItem);
                            DeliveredItem item = new DeliveredItem();
                            // The row is filled from selectedSerial as it stands when the response
                            // arrives, not from the serializedItem argument.
                            item.setName(selectedSerial.getName());
                            item.setSerialNumber(selectedSerial.getSerialNumber());
                            item.setIsSerialized(true);
                            deliveredList.add(item);
                            if (deliveredList.size() > 0) {
                                deliveredItemAdapter = new ItemAdapter(getApplicationContext(),
                                        R.layout.item_row, deliveredList);
                                deliveredListView.setAdapter(deliveredItemAdapter);
                                deliveredListView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Helper.alert(getApplicationContext(), responseModel.getMessage());
                        }
                    } catch (Exception ex) {
                        Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                        Helper.logExceptionToFile(ex);
                    }
                }
            }.execute(Global.serverAddress + "Item/DismissSerializedItemStock");
        }
    }

    /**
     * Posts the delivery of a quantity of a non-serialized item. On success it lowers the local
     * stock so later checks use the reduced amount.
     */
    private void dismissNonSerialItem(final String quantity) {
        Context context = getApplicationContext();
        if (Helper.isConnected(context)) {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("NonSerializedItemId", selectedNonSerial.getNonSerializedItemId());
                jsonData.put("EmployeeId", Global.deviceModel.getEmployeeId());
                jsonData.put("CustomerId", currentJob.getCustomerId());
                // Quantity goes out as the string typed by the user, not as a number.
                jsonData.put("Quantity", quantity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data = jsonData.toString();
            TypeToken type = new TypeToken<ArrayList<NonSerializedItem>>(){};
            new HttpAsyncTaskHelper(context, HttpRequestType.HttpPost, type, data) {
                @Override
                protected void onPostExecute(ResponseModel responseModel) {
                    try {
                        if (responseModel.isSuccess()) {
                            Helper.alert(getApplicationContext(), responseModel.getMessage());
                            // The local stock is reduced without a new fetch. For example, stock 5
                            // and a delivery of 2 leave 3, so a following request for 4 is refused
                            // by the button's check.
                            int newQuantity = selectedNonSerial.getQuantity() - Integer.valueOf(quantity);
                            selectedNonSerial.setQuantity(newQuantity);
                            DeliveredItem item = new DeliveredItem();
                            item.setName(selectedNonSerial.getName());
                            item.setQuantity(Integer.valueOf(quantity));
                            item.setIsSerialized(false);
                            deliveredList.add(item);
                            deliveredItemAdapter = new ItemAdapter(getApplicationContext(),
                                    R.layout.item_row, deliveredList);
                            deliveredListView.setAdapter(deliveredItemAdapter);
                            deliveredListView.setVisibility(View.VISIBLE);
                            // The box is only cleared after a success; after a failure the entered
                            // quantity stays for a retry.
                            quantityEditTxt.setText("");
                            quantityEditTxt.setError(null);
                        } else {
                            Helper.alert(getApplicationContext(), responseModel.getMessage());
                        }
                    } catch (Exception ex) {
                        Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                        Helper.logExceptionToFile(ex);
                    }
                }
            }.execute(Global.serverAddress + "Item/DismissNonSerializedItemStock");
        }
    }

    /**
     * The dialog is created once and reused. It cannot be cancelled, so it stays up until a
     * request path calls dismiss.
     */
    private void prepareProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else
            progressDialog.show();
    }

    /**
     * Wraps itemList itself; the adapter clones it at construction as the source its filter
     * searches.
     */
    public void setItemAdapter() {
        ItemAutoCompleteAdapter adapter =
                new ItemAutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line, itemList);
        itemAutoComplete.setAdapter(adapter);
    }

    /**
     * Wraps serialList directly. Filtering through this adapter is what makes the fullSerialList
     * copy necessary.
     */
    public void setSerialAdapter() {
        SerialAutoCompleteAdapter adapter =
                new SerialAutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line, serialList);
        serialAutoComplete.setAdapter(adapter);
    }

    /**
     * Clears the serial box and its error before rebuilding the serial adapter over the reduced
     * list.
     */
    private void updateSerialAutoComplete(SerializedItem item) {
        serialAutoComplete.setText("");
        serialAutoComplete.setError(null);
        // Removes by the index that checkSerialNumber recorded. That index is only valid in the
        // full list, so serialList, which filtering may have narrowed since, is restored from
        // fullSerialList first.
        serialList.clear();
        serialList.addAll(fullSerialList);
        // Removes by index. For example, with full list "A1", "B2", "C3" and B2 recorded at
        // position 1, the list becomes "A1", "C3".
        serialList.remove(item.getPosition());
        // A new adapter is needed because the old one's filter still searches its own clone, which
        // contains the delivered serial.
        setSerialAdapter();
        // fullSerialList is taken from the reduced list, so later restores no longer bring back
        // the delivered serial.
        fullSerialList = (ArrayList<SerializedItem>) serialList.clone();
    }

    /**
     * Autocomplete adapter for items that matches on name. Its own filter keeps a full copy
     * separate from the list it displays.
     */
    private class ItemAutoCompleteAdapter extends ArrayAdapter<ItemModel>implements Filterable {
        private Context context;
        private ArrayList<ItemModel> items;
        private ArrayList<ItemModel> allItems;
        private ArrayList<ItemModel> suggestions;

        public ItemAutoCompleteAdapter(Context context, int resource, ArrayList<ItemModel> items) {
            super(context, resource, items);
            this.context = context;
            this.items = items;
            // This copy is fixed at construction, so every filter pass searches all items even
            // after clear() has narrowed the displayed list.
            allItems = (ArrayList<ItemModel>) items.clone();
            suggestions = new ArrayList<ItemModel>();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null constraint yields empty results with count 0, which publishResults
                    // ignores.
                    if (constraint != null) {
                        // A new list each pass, so a later pass does not change the one being
                        // published.
                        suggestions = new ArrayList<ItemModel>();

                        for (ItemModel item : allItems) {
                            // Case-insensitive substring match on the name. For example, typing
                            // "cab" matches "Cable" and "Micabox".
                            if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                suggestions.add(item);
                            }
                        }

                        FilterResults filterResults = new FilterResults();
                        filterResults.values = suggestions;
                        filterResults.count = suggestions.size();

                        return filterResults;
                    } else {
                        return new FilterResults();
                    }
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    ArrayList<ItemModel> filteredList = (ArrayList<ItemModel>) results.values;
                    // When nothing matches, the displayed list keeps its previous suggestions.
                    if (results != null && results.count > 0) {
                        // clear() and add() write into the list passed to the constructor, here
                        // itemList.
                        clear();
                        for (ItemModel item : filteredList) {
                            add(item);
                        }
                        notifyDataSetChanged();
                    }
                }
            };
        }
    }

    /**
     * Same filtering scheme as the item adapter, matched on serial number and bound to serialList.
     * This binding is why serialList shrinks while the user types.
     */
    private class SerialAutoCompleteAdapter extends ArrayAdapter<SerializedItem>implements Filterable {
        private Context context;
        private ArrayList<SerializedItem> items;
        private ArrayList<SerializedItem> allItems;
        private ArrayList<SerializedItem> suggestions;

        public SerialAutoCompleteAdapter(Context context, int resource, ArrayList<SerializedItem> items) {
            super(context, resource, items);
            this.context = context;
            this.items = items;
            // Frozen when setSerialAdapter runs, so it holds the serials of the current item as
            // they were at that point.
            this.allItems = (ArrayList<SerializedItem>) items.clone();
            this.suggestions = new ArrayList<SerializedItem>();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    if (constraint != null) {
                        suggestions = new ArrayList<SerializedItem>();

                        for (SerializedItem item : allItems) {
                            // Case-insensitive substring match on the serial number. For example,
                            // "7" matches both "X17" and "70A".
                            if (item.getSerialNumber().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                suggestions.add(item);
                            }
                        }

                        FilterResults filterResults = new FilterResults();
                        filterResults.values = suggestions;
                        filterResults.count = suggestions.size();

                        return filterResults;
                    } else {
                        return new FilterResults();
                    }
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    ArrayList<SerializedItem> filteredList = (ArrayList<SerializedItem>) results.values;
                    // With zero matches, serialList keeps its last contents; the delivery paths
                    // restore it from fullSerialList in any case.
                    if (results != null && results.count > 0) {
                        clear();
                        for (SerializedItem item : filteredList) {
                            add(item);
                        }
                        notifyDataSetChanged();
                    }
                }
            };
        }
    }

    /**
     * Shows delivered rows. Each row has the item name, a label, and either a serial number or a
     * quantity.
     */
    private class ItemAdapter extends ArrayAdapter<DeliveredItem> {
        ArrayList<DeliveredItem> data;
        Context context;
        ViewHolder holder;

        public ItemAdapter(Context context, int resource, ArrayList<DeliveredItem> objects) {
            super(context, resource, objects);

            data = objects;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With no data the recycled view is returned unchanged, which may be null.
            if (data == null || data.size() == 0) {
                return convertView;
            }

            DeliveredItem item = getItem(position);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The view holder stored in the tag saves repeated lookups when a row view is reused;
            // new rows inflate item_row and cache their three text views.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_row, null);
                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.name);
                holder.value = convertView.findViewById(R.id.value);
                holder.type = convertView.findViewById(R.id.type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(item.getName());
            // The label text and the value both depend on the kind of delivery: the serial number
            // for serialized items, the quantity in decimal for the rest.
            if (item.isSerialized()) {
                holder.type.setText(getString(R.string.sn) + " ");
                holder.value.setText(item.getSerialNumber());
            } else {
                holder.type.setText(getString(R.string.quantity) + " ");
                holder.value.setText(String.valueOf(item.getQuantity()));
            }
            return convertView;
        }

        private class ViewHolder {
            TextView name;
            TextView value;
            TextView type;
        }
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK with an empty intent, whether or not anything was delivered, so
        // the caller cannot tell from the result alone.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }
}
