/*
 * Lets the user pick a saved address to hand back to the calling screen, or fill an empty address
 * slot by geocoding search. AddressListAdapter shows the list. Tapping a real entry finishes with
 * RESULT_OK and the extras "pos" and "name". Tapping an empty slot hides the list and opens the
 * search field, and it remembers that slot's type in addressType. Picking a suggestion saves a new
 * Address with that type, or for history entries saves one only if no pinned Address has the same
 * name. Voice input fills the search field and opens its suggestion dropdown.
 */
package com.beldarel.andreuccicodrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.adapter.AddressListAdapter;
import com.beldarel.andreuccicodrive.adapter.GeocoderAdapter;
import com.beldarel.andreuccicodrive.speech.SpeechCallback;
import com.beldarel.andreuccicodrive.speech.VoiceRecognizer;
import com.beldarel.andreuccicodrive.util.ThreadUtils;
import com.beldarel.andreuccicodrive.views.DelayAutoCompleteTextView;
import com.graphhopper.directions.api.client.model.GeocodingLocation;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.Locale;

public class AddressActivity extends BaseActivity {
    private ListView listView;
    private View addressView;
    private DelayAutoCompleteTextView addressText;
    private AddressListAdapter addressAdapter;
    /**
     * Copied from the "viewType" extra (default 2) and passed to the adapter; the value 3 also
     * switches the header text to the recent-addresses label.
     */
    private int viewType;

    /**
     * Read once when the activity is built. If MapsActivity.voiceRecognizer is null at that point,
     * voice input only shows a warning dialog.
     */
    private VoiceRecognizer voiceRecognizer = MapsActivity.voiceRecognizer;
    private View loadingView;
    /**
     * Language and country joined by a hyphen, e.g. "it-IT" for an Italian locale; a locale with
     * no country gives a tag ending in "-". Passed to the voice recognizer.
     */
    private String languageTag = Locale.getDefault().getLanguage() + "-" +  Locale.getDefault().getCountry();
    private Address selectedAddress;
    /**
     * Type given to the next address saved from a suggestion. It starts from the "type" extra
     * (default TYPE_FAVORITE), is overwritten when an empty slot is tapped, and is reset to
     * TYPE_HISTORY after a non-history save.
     */
    private int addressType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        listView = (ListView) findViewById(R.id.listViewAddress);
        addressView = findViewById(R.id.addressView);
        // The search panel starts hidden so only the address list shows until an empty slot is
        // tapped.
        addressView.setVisibility(View.GONE);

        Intent intent = getIntent();
        addressType = intent.getIntExtra("type", Address.TYPE_FAVORITE);
        viewType = intent.getIntExtra("viewType", 2);

        if (viewType == 3) {
            ((TextView) findViewById(R.id.textPersonalRoutes)).setText(R.string.drawer_recentAddresses);
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        addressAdapter = new AddressListAdapter(this, viewType);
        addressAdapter.setOnAddressClickListener(new AddressListAdapter.OnAddressClickListener() {
            @Override
            public void onAddressClick(Address address, int index) {
                // add address
                if (address.getLatitude() == -1) {
                    // A latitude of exactly -1 marks a slot with no location yet, so the search
                    // panel replaces the list. addressText is assigned further down in onCreate,
                    // but this callback only runs on a tap, after onCreate has finished.
                    listView.setVisibility(View.GONE);
                    addressView.setVisibility(View.VISIBLE);

                    addressText.setText("");

                    selectedAddress = address;
                    // Taking the slot's type here makes the next suggestion pick save under home,
                    // work or another type; the switch below only changes the hint to match it.
                    addressType = address.getType();

                    switch (addressType) {
                        case Address.TYPE_HOME:
                            ((TextView)findViewById(R.id.textAddress)).setHint(getString(R.string.address_hinthome));
                            break;
                        case Address.TYPE_WORK:
                            ((TextView)findViewById(R.id.textAddress)).setHint(getString(R.string.address_hintwork));
                            break;
                        default:
                            ((TextView)findViewById(R.id.textAddress)).setHint(getString(R.string.savedroute_setlocation));
                            break;
                    }
                } else {
                    // choose address
                    LatLng pos = new LatLng(address.getLatitude(), address.getLongitude());
                    // Real entry: its position travels as a LatLng extra together with the display
                    // name, and the activity closes.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("pos", pos);
                    returnIntent.putExtra("name", address.getName());
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }
        });
        listView.setAdapter(addressAdapter);
        listView.setVisibility(View.VISIBLE);

        findViewById(R.id.removeText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addressText.setText("");
            }
        });

        addressText = (DelayAutoCompleteTextView) findViewById(R.id.textAddress);
        // Suggestions from GeocoderAdapter start once at least three characters are typed.
        addressText.setThreshold(3);
        addressText.setAdapter(new GeocoderAdapter(this));
        addressText.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator));
        loadingView = findViewById(R.id.pb_loading_indicator);

        // Kept as a Context so the anonymous listener below can pass the activity to hideKeyboard.
        final Context activity = this;

        addressText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                GeocodingLocation rowData = (GeocodingLocation) adapterView.getItemAtPosition(i);
                String city = rowData.getCity();
                // Display text is the name plus ", city" when a city exists, e.g. name "Via Roma"
                // and city "Napoli" give "Via Roma, Napoli"; with no city it is just the name.
                addressText.setText("" + rowData.getName() + (city != null ? ", " + city : ""));
                addressView.setVisibility(View.GONE);

                // A fresh Address is built rather than reusing the tapped slot object, and only
                // the type is carried over from addressType.
                selectedAddress = new Address();
                selectedAddress.setType(addressType);

                hideKeyboard(activity, addressView);

                // Non-history types are saved at once with the suggestion's coordinates and
                // display text. The list is then redrawn and shown again, and the following pick
                // goes back to history mode.
                if (selectedAddress.getType() != Address.TYPE_HISTORY) {
                    selectedAddress.setLatitude(rowData.getPoint().getLat());
                    selectedAddress.setLongitude(rowData.getPoint().getLng());
                    selectedAddress.setName(addressText.getText().toString());

                    selectedAddress.save();
                    addressAdapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                    // reset selected address
                    addressType = Address.TYPE_HISTORY;
                    ((TextView)findViewById(R.id.textAddress)).setHint(getString(R.string.savedroute_setlocation));
                } else {
                    // History branch: the local pinned "Address" store is searched for an entry
                    // whose name equals the display text, so repeated picks of the same place add
                    // no duplicate.
                    ParseQuery<ParseObject> query = new ParseQuery<>("Address");
                    query.fromPin("Address");
                    query.whereEqualTo("name", rowData.getName() + (city != null ? ", " + city : ""));
                    try {
                        if (query.count() == 0) {
                            // Only when no match exists is a history entry created, stamped with
                            // the current time in milliseconds. Any exception from the count or
                            // the save is printed and nothing more happens.
                            Address address = new Address(rowData.getPoint().getLat(), rowData.getPoint().getLng(),
                                    rowData.getName() + (city != null ? ", " + city : ""), Address.TYPE_HISTORY, new Date().getTime());
                            address.save();
                            // The list is redrawn and shown 500 ms after the save. When the name
                            // already existed this step is skipped and the list keeps its current
                            // visibility.
                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    addressAdapter.notifyDataSetChanged();
                                    listView.setVisibility(View.VISIBLE);
                                }
                            }, 500);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        addressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the field reopens suggestions only for text longer than three characters
                // that is not the literal "Posizione Corrente". Exactly three characters does not
                // reopen them, even though the threshold allows suggestions at three.
                if (addressText.getText().length() > 3 && !addressText.getText().toString().equals("Posizione Corrente")) {
                    addressText.showDropDown();
                }
            }
        });
    }

    /**
     * Closes the soft keyboard attached to the window that holds the given view; the view only
     * supplies the window token.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Click handler for the microphone. Listening is started from a background thread. onReady
     * shows the loading spinner, and onResult hides it, puts non-empty recognized text in the
     * field and opens the dropdown in every case. Both UI changes are posted to the spinner view
     * so they run on the main thread. The confidence and error values are ignored. With no
     * recognizer, a warning dialog is shown instead.
     */
    public void onListenAddress(final View view) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (voiceRecognizer != null) {
                    voiceRecognizer.listen(languageTag, 0.2f, new SpeechCallback() {
                        @Override
                        public void onResult(final String text, float confidence, int err) {
                            loadingView.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.setVisibility(View.GONE);

                                    if (text != null && text.length() > 0) {
                                        addressText.setText(text);
                                    }

                                    addressText.showDropDown();
                                }
                            });
                        }

                        @Override
                        public void onReady() {
                            loadingView.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                } else {
                    showMessageDialog(getString(R.string.warning), getString(R.string.maps_no_asr));
                }
            }
        });
    }

    /**
     * Layout click handler taking a View. It is an overload, not an override of
     * Activity.onBackPressed(), so the system back key does not come here.
     */
    public void onBackPressed(View view) {
        finish();
    }
}
