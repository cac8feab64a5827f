package com.beldarel.andreuccicodrive;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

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

/**
 * Address search screen with geocoder suggestions. Picking a suggestion fills the field with
 * "name, city" and adds a history Address to the local pinned store when none has that name. The
 * microphone button shows a next icon whenever the field holds text and the microphone icon when
 * it is empty. Voice input fills the field and opens the suggestion list. The list view is hidden
 * whenever the field is tapped or gains focus.
 */
public class EditTextActivity extends BaseActivity {
    private DelayAutoCompleteTextView addressText;
    private ListView listView;
    /**
     * Read once when the activity is created; if it is null then, the microphone only shows a
     * warning dialog.
     */
    private VoiceRecognizer voiceRecognizer = MapsActivity.voiceRecognizer;
    private ImageButton micButton;
    /**
     * Language and country joined by a hyphen, e.g. "it-IT"; used as the recognition language.
     */
    private String languageTag = Locale.getDefault().getLanguage() + "-" +  Locale.getDefault().getCountry();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);

        addressText = (DelayAutoCompleteTextView) findViewById(R.id.textAddress);

        micButton = (ImageButton) findViewById(R.id.buttonMic);

        // Suggestions start at three typed characters.
        addressText.setThreshold(3);
        addressText.setAdapter(new GeocoderAdapter(this));
        listView = (ListView)findViewById(R.id.listViewAddress);

        addressText.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator));

        addressText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                GeocodingLocation rowData = (GeocodingLocation) adapterView.getItemAtPosition(i);

                // The field is disabled while the pinned store is queried and written, then
                // enabled again below.
                addressText.setEnabled(false);

                String city = rowData.getCity();

                addressText.setText("" + rowData.getName() + (city != null ? ", " + city : ""));

                // The name used for the duplicate check has the same "name, city" format as the
                // display text, so a place already in history is not added twice.
                ParseQuery<ParseObject> query = new ParseQuery<>("Address");
                query.fromPin("Address");
                query.whereEqualTo("name", rowData.getName() + (city != null ? ", " + city : ""));
                try {
                    // A new entry is TYPE_HISTORY with the current time in milliseconds; an
                    // exception in the count or the save is printed and skipped.
                    if (query.count() == 0) {
                        Address address = new Address(rowData.getPoint().getLat(), rowData.getPoint().getLng(),
                                rowData.getName() + (city != null ? ", " + city : ""), Address.TYPE_HISTORY, new Date().getTime());
                        address.save();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                LatLng pos = new LatLng(rowData.getPoint().getLat(), rowData.getPoint().getLng());

                addressText.setEnabled(true);
            }
        });

        addressText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any text turns the button into the next icon tagged "SUBMIT"; an empty field
                // restores the microphone icon with an empty tag, so the tag records which icon is
                // showing.
                if (addressText.length() > 0) {
                    micButton.setTag("SUBMIT");
                    micButton.setImageDrawable(getResources().getDrawable(R.drawable.appbar_navigate_next));
                } else {
                    micButton.setTag("");
                    micButton.setImageDrawable(getResources().getDrawable(R.drawable.microfono));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        addressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.setVisibility(View.GONE);
                // Suggestions reopen on tap only for text longer than three characters that is not
                // "Posizione Corrente".
                if (addressText.getText().length() > 3 && !addressText.getText().toString().equals("Posizione Corrente")) {
                    addressText.showDropDown();
                }
            }
        });
        addressText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only gaining focus hides the list; losing focus leaves it as it is.
                if (b) {
                    listView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Runs the recognizer from a background thread. onReady makes the microphone button visible
     * and onResult hides it. Non-empty text replaces the field's content, and the dropdown opens
     * either way. UI changes are posted to the button so they run on the main thread.
     */
    public void onListenAddress(final View view) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (voiceRecognizer != null) {
                    voiceRecognizer.listen(languageTag, 0.2f, new SpeechCallback() {
                        @Override
                        public void onResult(final String text, float confidence, int err) {
                            micButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    micButton.setVisibility(View.GONE);

                                    if (text != null && text.length() > 0) {
                                        addressText.setText(text);
                                    }

                                    addressText.showDropDown();
                                }
                            });
                        }

                        @Override
                        public void onReady() {
                            micButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    micButton.setVisibility(View.VISIBLE);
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
     * Layout click handler that just closes the screen.
     */
    public void goBack(View view) {
        finish();
    }
}
