package com.beldarel.andreuccicodrive;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.adapter.AddressListAdapter;
import com.beldarel.andreuccicodrive.adapter.AddressListAdapter.OnAddressClickListener;
import com.beldarel.andreuccicodrive.guidance.Instruction;
import com.beldarel.andreuccicodrive.guidance.RouteInstruction;
import com.beldarel.andreuccicodrive.guidance.RouteItem;
import com.beldarel.andreuccicodrive.guidance.TrackSection;
import com.beldarel.andreuccicodrive.speech.SpeechCallback;
import com.beldarel.andreuccicodrive.speech.VoiceRecognizer;
import com.beldarel.andreuccicodrive.util.Analytics;
import com.beldarel.andreuccicodrive.util.ItemList;
import com.beldarel.andreuccicodrive.util.ThreadUtils;
import com.beldarel.andreuccicodrive.util.Utils;
import com.beldarel.andreuccicodrive.views.DelayAutoCompleteTextView;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.parse.ParseUser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

public class MapsActivity extends FragmentActivity 
		implements SensorEventListener, LocationListener, MapboxMap.OnMarkerClickListener, OnMapReadyCallback {

	private MapboxMap map;
	private ParseUser currentUser;
	private Location lastLocation = null;
	private Instruction nextInstruction = null;
	private Instruction currentInstruction = null;
	private ItemList<RouteItem> routeSteps;
	private DelayAutoCompleteTextView originField;
	private DelayAutoCompleteTextView destinationField;
	private Marker startMarker;
	private Marker finishMarker;

	private ArrayList<LatLng> waypoints;
	private Route2 activeRoute;

	private int currentStepId;
	private int stepIndex;
	private boolean isNavigationStarting = false;
	private boolean cameraLocked;
	private boolean tiltEnabled = false;
	private double minNoteDistance;
	private String localeTag;

	private RouteInstruction currentNote = null;
	private RouteItem currentStep = null;
	private boolean homeSaveMode;
	private LocationComponent locationComponent;

	public static VoiceRecognizer voiceRecognizer;

	private ImageButton micButton;
	private ListView addressListView;
	private LinearLayout bottomPanel;

	private View alertView;

	private TextView levelNumberText;
	private TextView levelNameText;

	String[] labels;
	IconFactory iconFactory;
	Drawable markerDrawable;
	Drawable noteDrawable;
	Drawable alertDrawable;

	public static String currentRoad;
	public static String currentCity;
	public static String currentAddress;
	public static String currentCountry;


	/**
	 * Runs on the Timer's thread, not the UI thread. An exception escaping run() would end the
	 * Timer and stop all later updates, so every Throwable from onNewLocation is caught here.
	 */
	private class LocationUpdateTask extends TimerTask {
		@Override
		public void run() {
			lastLocation = getLastKnownLocation();
			if (lastLocation != null) {
				try {
					onNewLocation(lastLocation);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Moves past the current note and stops at the next Instruction or RouteInstruction in
	 * routeSteps. The note being left is credited first. lastLocation must be non-null once a step
	 * is found, because distances are measured from it.
	 */
	private void goToNextNote() {

		Log.d("MapsActivity", "goToNextNote");

		if(currentNote != null){
			awardStepCompletion(currentNote);
		}
		double rtiDistance = 0.0;
		currentNote = null;
		currentInstruction = null;
		minNoteDistance = Double.MAX_VALUE;

		RouteItem rti = null;
		String notyStr = null;

		// stepIndex is increased before it is read, so index 0 is never taken. The loop ends when
		// a step is chosen or stepIndex reaches routeSteps.size().
		while (currentNote == null && currentInstruction == null && stepIndex < routeSteps.size()) {
			stepIndex++;
			rti = null;
			if (stepIndex > 0 && stepIndex < routeSteps.size()) {
				rti = routeSteps.get(stepIndex);
			}
			if (rti instanceof Instruction) {
				currentInstruction = (Instruction) rti;
				// While an Instruction further ahead is already known, its distance and message
				// are shown instead of those of the step just reached.
				if(nextInstruction != null){
					rtiDistance = lastLocation.distanceTo(nextInstruction.location);
					notyStr = nextInstruction.message;
					rti = nextInstruction;
					Log.d("MapsActivity", "nextInstruction " + nextInstruction.message);
				} else {
					rtiDistance = lastLocation.distanceTo(currentInstruction.location);
					notyStr = currentInstruction.message;
					rti = currentInstruction;
					Log.d("MapsActivity", "currentInstruction " + currentInstruction.message);
				}
				Log.d("MapsActivity", "currentInstruction " + currentInstruction.message);
			} else if (rti instanceof RouteInstruction) {
				currentNote = (RouteInstruction) rti;
				// Notes without a link that are verbose or flagged are never shown. They are still
				// credited, and the loop moves on to the next step.
				if (currentNote.link == null) {
					// skip unlinked notes that are verbose or flagged
					if (currentNote.verbose || currentNote.flagged) {
						if(currentNote.verbose) {
							Log.d("MapsActivity",
								String.format("removed for instruction: %s (%s)", currentNote.toString(), currentNote.detailText()));
						}else{
							Log.d("MapsActivity",
								String.format("removed: %s (%s)", currentNote.toString(), currentNote.detailText()));
						}
						awardStepCompletion(currentNote);
						currentNote = null;
						continue;
					}
				}
				rtiDistance = lastLocation.distanceTo(currentNote.location);
				// speed converted from m/s to km/h
				notyStr = buildInstructionText(currentNote, lastLocation.getSpeed() * 3600.0F / 1000.0F);
				rti = currentNote;
			}
		}

		// notyStr stays null when the list ran out without a step being chosen. In that case
		// nothing is shown and no sync happens.
		if (rtiDistance != -1 && notyStr != null) {
			showRouteProgress((int) rtiDistance, notyStr, rti);

			// periodically sync the user's stats
			if(stepIndex % 7 == 0){
				saveUserStats();
			}
		}

		// currentStep is the item right after the chosen one. It is null when the end of the list
		// is reached or when nothing was chosen.
		if (stepIndex < routeSteps.size() - 1 && (currentNote != null || currentInstruction != null)) {
			currentStep = routeSteps.get(stepIndex + 1);
		} else {
			currentStep = null;
		}

		nextInstruction = null;
		Object mto;
		// Looks ahead for the first Instruction after stepIndex. It stays null if there is none.
		for (int i = stepIndex + 1; i < routeSteps.size(); i++) {
			mto = routeSteps.get(i);
			if (mto instanceof Instruction) {
				nextInstruction = (Instruction) mto;
				break;
			}
		}
	}

	/**
	 * Searches forward from stepIndex + 1 for the first note whose track section reports
	 * fromLocation as BEFORE within 150. Instructions are skipped. Every note passed over is
	 * credited. Returns routeSteps.size() if no note qualifies, and currentNote is then left on
	 * the last note checked.
	 */
	private int findNearestStepIndex(Location fromLocation) {
		Object ti = null;
		if(currentNote != null){
			awardStepCompletion(currentNote);
		}
		int idx = stepIndex + 1;
		while (idx < routeSteps.size()) {
			ti = null;
			if (idx < routeSteps.size()) {
				ti = routeSteps.get(idx);
			}
			if (ti instanceof Instruction) {
				Log.d("MapsActivity", "skip " + ((Instruction) ti).message);
				idx++;
				continue;
			}
			// Every item that is not an Instruction must be a RouteInstruction, or this cast
			// throws.
			currentNote = (RouteInstruction) ti;
			if (currentNote.route.locate(fromLocation, 150) == TrackSection.LocationPosition.BEFORE) {
				Log.d("MapsActivity", String.format("went ahead to %s (%s)", currentNote.toString(), currentNote.detailText()));
				if (idx < routeSteps.size() - 1) {
					currentStep = routeSteps.get(idx + 1);
				} else {
					currentStep = null;
				}
				nextInstruction = null;
				Object mto;
				for (int i = idx + 1; i < routeSteps.size(); i++) {
					mto = routeSteps.get(i);
					if (mto instanceof Instruction) {
						nextInstruction = (Instruction) mto;
						break;
					}
				}
				return idx;
			}
			idx++;
			Log.d("MapsActivity", String.format("skip %s (%s)", currentNote.toString(), currentNote.detailText()));
			awardStepCompletion(currentNote);

		}
		return idx;
	}

	/**
	 * Does nothing without a logged-in user. saveEventually queues the save until the network
	 * allows it.
	 */
	public void saveUserStats(){
		if(currentUser == null)
			return;
	
		int points = Utils.getInt2("USER_POINTS", 0);
		int kms = Utils.getInt2("USER_KMS", 0);

		// The larger of the local and the user value is kept. A higher local value is put on the
		// user; otherwise the user value is copied into local storage.
		if(currentUser.getInt("points") < points){
			currentUser.put("points", new Integer(points));
		}else{
			Utils.putInt("USER_POINTS", currentUser.getInt("points"));
		}

		if(currentUser.getInt("kms") < kms){
			currentUser.put("km", new Integer(kms));
		}else{
			Utils.putInt("USER_KMS", currentUser.getInt("kms"));
		}

		try {
			currentUser.saveEventually();
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Adds the note's level to the points and its distance to the stored total. The total is
	 * stored as an int, so fractions are dropped on every call: 12 plus 0.7 is stored as 12.
	 */
	public void awardStepCompletion(RouteInstruction instruction){
		int points = Utils.getInt2("USER_POINTS", 0);
		double kms = Utils.getInt2("USER_KMS", 0);
		kms += instruction.getDistance();
		Utils.putInt("USER_POINTS", points + instruction.getLevel());
		Utils.putInt("USER_KMS", (int)kms);
	}

	/**
	 * Fills the origin field from speech. Listening starts off the UI thread. Callbacks are posted
	 * to alertView so the views are changed on the UI thread. An empty or null result leaves the
	 * field unchanged.
	 */
	public void onListenAddress0(final View v) {
		if (isNavigationStarting) {
			Log.d("MapsActivity", "navigation is starting");
			return;
		}

		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				if (voiceRecognizer != null) {
					voiceRecognizer.listen(localeTag, 0.2f, new SpeechCallback() {
						@Override
						public void onResult(final String data, float avgDb, int status) {
							// alertView is shown from onReady until a result arrives.
							alertView.post(new Runnable() {
								@Override
								public void run() {
									alertView.setVisibility(View.GONE);
									if (data != null && data.length() > 0) {
										originField.setEnabled(true);
										originField.setText(data);
									}
								}
							});
						}

						@Override
						public void onReady() {
							alertView.post(new Runnable() {
								@Override
								public void run() {
									alertView.setVisibility(View.VISIBLE);
								}
							});
						}
					});
				} else
					showAlert(getString(R.string.warning), getString(R.string.maps_no_asr));
			}
		});
	}

	public void onListenAddress(final View v) {
		
		if (isNavigationStarting) {
			Log.d("MapsActivity", "navigation is starting");
			return;
		}

		//start navigation flag
		if("SUBMIT".equals(micButton.getTag())){
			// Waypoints that were already set skip parsing, and the route is requested straight
			// away.
			if(waypoints != null && waypoints.size() > 0){
				requestRoute(3, false);
				return;
			}

			String coordinate = destinationField.getText().toString();

			int i = 0;

			// The text counts as coordinates only if every character is a digit, a space, a comma,
			// a minus sign, a period, or one of n, N, e, E, w, W. Empty text also passes, and the
			// parse below then throws.
			for(i = 0; i < coordinate.length(); i++) {
				char cl = coordinate.charAt(i);
				
				if(cl >= '0' && cl <= '9')
					continue;
				
				if(cl == ' ' || cl == ',' || cl == '-' || cl == 'w' || cl == 'W' || cl == 'n' || cl == 'N' || cl == 'w' || cl == 'W' || cl == 'e' || cl == 'E' || cl == '.')
					continue;
				
				break;
			}

			if(i == coordinate.length()) {
				HashMap<String, String> dimensions = new HashMap<String, String>();
	    		dimensions.put("criteria", coordinate);
				Analytics.sendEvent("event_submit_coordinate", dimensions);

				try {
					String arr[]  = coordinate.split(";");
					String last = arr[arr.length - 1];
					// Spaces become commas, so "45.1 9.2" and "45.1,9.2" both split into latitude
					// and then longitude.
					String coords = last.replace(" ", ",");
					String [] spt = coords.split(",");
					String s1 = spt[0];
					String s2 = spt[1];
					double d1 = parseCoordinate(s1);
					double d2 = parseCoordinate(s2);

					clearRouteOverlays(true);

					if(finishMarker != null){
						finishMarker.remove();
					}

					finishMarker = map.addMarker(new MarkerOptions().position(new LatLng(d1, d2))
									.title("Arrivo")
									.icon(iconFactory.fromResource(R.drawable.finish_flag))
									.snippet(last));

					// every entry before the last one is a waypoint
					if(arr.length > 1){
						waypoints = new ArrayList<LatLng>();
						for(int w = 0; w < arr.length - 1; w++){
							coords = arr[w].replace(" ", ",");
							spt = coords.split(",");
							s1 = spt[0];
							s2 = spt[1];
							d1 = parseCoordinate(s1);
							d2 = parseCoordinate(s2);

							waypoints.add(new LatLng(d1, d2));
						}
					} else waypoints = null;

				} catch (Throwable e) {
					e.printStackTrace();
					showAlert(getString(R.string.warning), getString(R.string.maps_wrong_coordinate));
				}

				requestRoute(3, false);
				return;
			}
			// Text that is not coordinates is ignored while in submit mode.
			return;
		}

		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				if (voiceRecognizer != null) {
					Analytics.sendEvent("event_recognize_speech_destination", null);
					voiceRecognizer.listen(localeTag, 0.2f, new SpeechCallback() {
						@Override
						public void onResult(final String data, float avgDb, int status) {
							alertView.post(new Runnable() {
								@Override
								public void run() {
									alertView.setVisibility(View.GONE);
									if (data != null && data.length() > 0) {
										destinationField.setText(data);
									}
								}
							});
						}

						@Override
						public void onReady() {
							alertView.post(new Runnable() {
								@Override
								public void run() {
									alertView.setVisibility(View.VISIBLE);
								}
							});
						}
					});
				} else
					showAlert(getString(R.string.warning), getString(R.string.maps_no_asr));
			}
		});
	}

	public void onBaseSelected(Dialog d){
		Utils.putInt("LEVEL", 1);

		//track
		HashMap<String, String> dimensions = new HashMap<String, String>();
    	dimensions.put("level", "base");
		Analytics.sendEvent("event_level_selected", dimensions);


		levelNumberText.setText(getResources().getString(R.string.level_base));
		levelNameText.setText(labels[1]);
		d.dismiss();
	}

	public void onAvanzatoSelected(Dialog d){
		// The advanced level needs a logged-in Parse user. Otherwise the user is offered the
		// account screen instead.
		if(ParseUser.getCurrentUser() == null){
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(this);
			}
			builder.setTitle(getString(R.string.title_login_required))
				.setMessage(R.string.message_login_required)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onAccountSelected(null);
				}})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
			return;
		}
	
		Utils.putInt("LEVEL", 1);
		//track
		HashMap<String, String> dimensions = new HashMap<String, String>();
    	dimensions.put("level", "advanced");
		Analytics.sendEvent("event_level_selected", dimensions);

		levelNumberText.setText(String.valueOf(2));
		levelNameText.setText(labels[1]);
		d.dismiss();
	}

	public void onExpertSelected(Dialog d){
		Utils.putInt("LEVEL", 2);
		//track
		HashMap<String, String> dimensions = new HashMap<String, String>();
    	dimensions.put("level", "expert");
		Analytics.sendEvent("event_level_selected", dimensions);

		levelNumberText.setText(getResources().getString(R.string.level_expert));
		levelNameText.setText(labels[2]);
		d.dismiss();
	}

	/**
	 * The click listeners are attached after show(). findViewById on the dialog works as soon as
	 * setContentView has run.
	 */
	public void onCurrentLevel(View view) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setContentView(R.layout.dialog_selectlevel);

		dialog.show();

		dialog.findViewById(R.id.setBase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBaseSelected(dialog);
			}
		});

		dialog.findViewById(R.id.setExpert).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onExpertSelected(dialog);
			}
		});
	}

	public void onMenuClicked(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus() must be non-null here, or this line throws.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if (isNavigationStarting) {
			Log.d("MapsActivity", "navigation is starting");
			return;
		}

		Analytics.sendEvent("event_menu_address_destination", null);
		// The tag records which menu filled the list: "1" for destination, "0" for start. Tapping
		// the same menu while the list is visible hides it. Tapping the other menu refills it.
		if ("1".equals(addressListView.getTag()) && addressListView.getVisibility() == View.VISIBLE) {
			addressListView.setVisibility(View.GONE);
			return;
		}

		addressListView.setTag("1");

		AddressListAdapter addressListAdapter = new AddressListAdapter(this, 2);
		addressListAdapter.setOnAddressClickListener(new OnAddressClickListener() {
			@Override
			public void onAddressClick(Address adres, int position) {
				// A longitude of -1 marks the entry for adding a new address. It opens
				// AddressActivity with request code 255 instead of choosing a place.
				if (adres.getLongitude() == -1) {
					resetSearchUi();
					startActivityForResult(new Intent(MapsActivity.this, AddressActivity.class), 255);
					return;
				}
				
				micButton.setImageDrawable(getResources().getDrawable(R.drawable.microfono));

				destinationField.setEnabled(false);

				destinationField.setText(adres.getName());
				addressListView.setVisibility(View.GONE);

				clearRouteOverlays(false);

				LatLng latLng = new LatLng(adres.getLatitude(), adres.getLongitude());
				addMarker(latLng, adres.getName());

				destinationField.setEnabled(true);
			}
		});

		float dip = 12f;
		Resources r = getResources();
		// Converts 12 dp to pixels. At a density of 2.0 this gives 24 px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());

		// The existing params are copied, so only topMargin changes and the RelativeLayout rules
		// are kept.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) addressListView.getLayoutParams());
		layoutParams.topMargin = -px;
		addressListView.setLayoutParams(layoutParams);
		addressListView.setAdapter(addressListAdapter);
		addressListView.setVisibility(View.VISIBLE);
	}

	public void onMenu0Clicked(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if (isNavigationStarting) {
			Log.d("MapsActivity", "navigation is starting");
			return;
		}

		Analytics.sendEvent("event_menu_address_start", null);
		if ("0".equals(addressListView.getTag()) && addressListView.getVisibility() == View.VISIBLE) {
			addressListView.setVisibility(View.GONE);
			return;
		}

		addressListView.setTag("0");

		AddressListAdapter addressListAdapter = new AddressListAdapter(this, 2);
		addressListAdapter.setOnAddressClickListener(new OnAddressClickListener() {
			@Override
			public void onAddressClick(Address adres, int position) {
				//nuovo indirizzo
				if (adres.getLongitude() == -1) {
					resetSearchUi();
					startActivityForResult(new Intent(
							MapsActivity.this, AddressActivity.class), 255);
					return;
				}

				originField.setEnabled(false);
				originField.setText(adres.getName());

				LatLng latLng = new LatLng(adres.getLatitude(), adres.getLongitude());
				if (startMarker != null) startMarker.remove();
				startMarker = map.addMarker(new MarkerOptions().position(latLng)
						.title("Partenza")
						.icon(iconFactory.fromResource(R.drawable.start)));
				// The camera is locked and GPS tracking is switched off, so location updates do
				// not pull the view away from the chosen start.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0));		
				cameraLocked = true;
				if(locationComponent != null)
					locationComponent.setCameraMode(CameraMode.NONE);
				
				resetSearchUi();
				originField.setEnabled(true);
			}
		});
		
		float dip = 55f;
		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip,
				r.getDisplayMetrics());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(RelativeLayout.LayoutParams)addressListView.getLayoutParams());

		layoutParams.topMargin = -px;
		addressListView.setLayoutParams(layoutParams);
		addressListView.setAdapter(addressListAdapter);
		addressListView.setVisibility(View.VISIBLE);
	}

	private void showNavigationPanels(Route2 route){
		activeRoute = route;
		currentStepId = activeRoute.distanceMeters;
		bottomPanel.setVisibility(View.VISIBLE);

		//show the pre-navigation controls
		findViewById(R.id.duringNavigationPanel).setVisibility(View.GONE);
		findViewById(R.id.containerPreNavBottons).setVisibility(View.VISIBLE);
		findViewById(R.id.toggleDuringButton).setVisibility(View.GONE);

		// In home-save mode the save-home panel takes the place of the navigation choice.
		if (homeSaveMode){
			findViewById(R.id.selectNavigationPanel).setVisibility(View.GONE);
			findViewById(R.id.saveHomePanel).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.selectNavigationPanel).setVisibility(View.VISIBLE);
			findViewById(R.id.saveHomePanel).setVisibility(View.GONE);
		}
		showRouteProgress(0, null, null);
	}

	public void onReposition(View v){
		Analytics.sendEvent("event_move_current_pos", null);
		recenterCamera();
	}

	private void recenterCamera(){
		// The lock is cleared even when there is no known location and the camera does not move.
		cameraLocked = false;
		Location location = getLastKnownLocation();
		if (location == null) {
			return;
		}
		LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
		CameraPosition position = new CameraPosition.Builder().bearing(location.getBearing()).target(target)
				.zoom(17.0).tilt(tiltEnabled ? 60 : 0).build();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
		// GPS tracking resumes, so the camera follows later fixes again.
		if(locationComponent != null)
			locationComponent.setCameraMode(CameraMode.TRACKING_GPS);
	}
}
