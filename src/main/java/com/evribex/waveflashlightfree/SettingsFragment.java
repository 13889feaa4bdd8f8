/*
 * Builds the settings screen and wires every option on it. On the first view creation it inflates
 * the layout, reads each option's saved value through PreferencesHelper, shows that value on its
 * row, and attaches a click handler. Each handler flips or picks the value and writes it back;
 * some also apply the change at once to the activity window, to MainActivity, or to the first
 * fragment in the activity's fragment manager. The two action pickers and the header color picker
 * open AlertDialogs, and a shared dialogOpen flag stops a second dialog from opening while one is
 * showing. The inflated view is kept in a field and handed back on later creations.
 */
package com.evribex.waveflashlightfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerTabStrip;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Keeps the activity, the application context, the current choices and the dialog flag in fields,
 * because the listeners created in onCreateView run long after that method has returned.
 */
public class SettingsFragment extends Fragment {

	/**
	 * Set once, on the first inflate. It is used for window changes and as the context for dialogs
	 * and the color adapter, since an AlertDialog needs an activity context rather than the
	 * application context.
	 */
	private Activity activity;
	private View settingsView;
	/**
	 * Application context, used for preferences, resources, colors and toasts.
	 */
	private Context context;

	/**
	 * Index into the volume action string array. It is loaded with default 0, preselected in the
	 * picker, and replaced when the user picks an item.
	 */
	private int volumeChoice;
	/**
	 * Index into the wave action string array, handled the same way as volumeChoice.
	 */
	private int waveChoice;

	/**
	 * Built on the first color dialog from twelve color resources. A position in this array
	 * matches both the grid position and the value stored under HEADER_COLOR_POSITION.
	 */
	private int[] headerColors;
	/**
	 * Boxed copy of headerColors that the grid adapter reads from. It is rebuilt each time the
	 * color dialog opens.
	 */
	private ArrayList<Integer> headerColorList;

	/**
	 * Full row text: the orientation label, two spaces, then the word Portrait. It is built once
	 * in onCreateView so that toggleScreenOrientation can reuse it.
	 */
	private String portraitLabel;
	private String landscapeLabel;

	/**
	 * 0 when no dialog is showing, 1 while one is. It is set before a dialog is built, and cleared
	 * by the cancel button, the cancel listener and every item pick.
	 */
	private int dialogOpen = 0;

	/**
	 * Preference key names. The stored values are found by these exact strings, spelling included,
	 * so renaming one would stop the saved value from being read back.
	 */
	public final String TURN_OFF_BACK = "TurnOffBackState";
	public final String FULL_SCREEN_STATE = "FullScreenState";
	public final String SCREEN_ORIENTATION = "ScreenOrient";
	public final String TURN_ON_STARTUP = "TunrOnStartupState";
	public final String CHECK_KEEP_SCREEN_ON = "CheckKeppScreenOnState";
	public final String CHECK_SHOW_BATTERY = "CheckShowBatteryState";
	public final String WAVE_ACTION_CHOICE = "WaveActionChoice";
	public final String VOLUME_ACTION_CHOICE = "VolumeActionChoice";
	public final String HEADER_COLOR_POSITION = "HeaderColorPostion";
	public final String SHAKE_STATE = "ShakeState";
	public final String SHOW_EXIT_DIALOG = "ShowExitDialog";

	/**
	 * Grid adapter that draws one plain colored square per list entry.
	 */
	private static class ColorGridAdapter extends BaseAdapter {
		private final Context context;
		final ArrayList<Integer> colors;

		ColorGridAdapter(Context context, ArrayList<Integer> colors) {
			this.context = context;
			this.colors = colors;

		}

		@Override
		public int getCount() {
			// Twelve when built from headerColors.
			return colors.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the color; the click handler works from the
			// position alone.
			return position;
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; getNewHeaderColor ignores the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A new view is made only when none is given for recycling. AbsListView.LayoutParams
			// sizes are in pixels, so each square is 100 by 100 pixels.
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setLayoutParams(new AbsListView.LayoutParams(100, 100));
			} else {
				imageView = (ImageView) convertView;
			}
			// A recycled view still shows its former position's color, so it is set every time.
			imageView.setBackgroundColor(colors.get(position));
			return imageView;
		}
	}

	/**
	 * Opens the pro version offer
	 */
	private void openProVersion(View view) {
		((MainActivity) requireActivity()).queryAndPurchase();
	}

	/**
	 * Hides a row when the device lacks camera flash or the sensor that row depends on: the
	 * accelerometer for shake and the proximity sensor for the wave row. Only visibility changes;
	 * the saved values stay as they are.
	 */
	private void hideUnsupportedSensors(Context context, CheckedTextView shakeTorch,
			CheckedTextView turnOnWave) {
		PackageManager packageManager = context.getPackageManager();
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
				|| !packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
			shakeTorch.setVisibility(View.GONE);
		}
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
				|| !packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
			turnOnWave.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the demo video
	 */
	private void openVideoDemo(View view) {
		// Opens the demo link in any app that handles ACTION_VIEW for it.
		Uri uri = Uri.parse("https://www.youtube.com/watch?v=Tx3swiu4x_8");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			// Throws when no app can handle the intent; the catch shows a long toast instead of
			// crashing.
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, "Not found! Please look on youtube for Northwind Studio",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Send email for feedback or requested functionality
	 */
	private void sendFeedbackEmail(View view) {
		// ACTION_SENDTO with mailto data limits the chooser to mail apps. Recipient and subject
		// travel as extras.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@flashlight-dev.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "About Wave Flashlight!");
		intent.setData(Uri.parse("mailto:"));
		startActivity(Intent.createChooser(intent, "Contact Dev:"));
	}

	/**
	 * Adds or clears FLAG_KEEP_SCREEN_ON on the given window. Any exception is swallowed, so the
	 * caller's check mark and saved value stand even if the window call fails.
	 */
	private void setKeepScreenOnFlag(Window window, boolean turnOn) {
		try {
			if (turnOn) {
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

		} catch (Exception ignored) {
		}
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A null container means the fragment has no place in the view hierarchy, so there is
		// nothing to inflate.
		if (container == null) {
			// No container, so there is no view to create
			return null;
		} else {
			// Null only on the first call; later calls reuse the cached view and skip all the
			// wiring below.
			if (settingsView == null) {
				settingsView = inflater.inflate(R.layout.settings, container, false);

				super.onCreate(savedInstanceState);

				activity = getActivity();
				// Throws NullPointerException when the fragment is not attached to an activity,
				// before anything else is wired.
				Objects.requireNonNull(activity);
				context = activity.getApplicationContext();

				boolean isFreeVersion = PreferencesHelper.getBoolean2(context,
						"SoundMute", false);

				final CheckedTextView cancelBack = settingsView
						.findViewById(R.id.CheckCancelBack);
				final CheckedTextView fullScreen = settingsView
						.findViewById(R.id.CheckFullScreen);
				final CheckedTextView showExitDialog = settingsView
						.findViewById(R.id.ShowExit);
				final CheckedTextView startupOnBoot = settingsView
						.findViewById(R.id.CheckStartupON);
				final CheckedTextView screenAwake = settingsView
						.findViewById(R.id.CheckKeppScreenOn);
				final CheckedTextView showBatteryInfo = settingsView
						.findViewById(R.id.CheckShowBattery);
				final CheckedTextView wavesAction = settingsView
						.findViewById(R.id.WaveActionSel);
				final CheckedTextView volumeAction = settingsView
						.findViewById(R.id.VolumeActionSel);
				final CheckedTextView proInfo = settingsView
						.findViewById(R.id.GetProVersion);
				final CheckedTextView feedBack = settingsView
						.findViewById(R.id.Feedback);
				final CheckedTextView youTubeVideos = settingsView
						.findViewById(R.id.VideoDemo);
				final CheckedTextView changeThemesColor = settingsView
						.findViewById(R.id.ChangeHeaderColor);
				final CheckedTextView shakeToggleTorch = settingsView
						.findViewById(R.id.CheckShakeTorch);
				final CheckedTextView screenOrient = settingsView
						.findViewById(R.id.ScreenOrientation);

				final String setTo = getString(R.string.WaveTo);
				final String volumeCheckString = getString(R.string.VolumeCheck);
				final String cancel = getString(R.string.Cancel);
				portraitLabel = getString(R.string.Portrait);
				landscapeLabel = getString(R.string.Landscape);
				final String screenOrientationLabel = getString(R.string.ScreenOrientation);
				// Example: with labels "Orientation", "Portrait" and "Landscape", the two strings
				// become "Orientation  Landscape" and "Orientation  Portrait".
				landscapeLabel = screenOrientationLabel + "  " + landscapeLabel;
				portraitLabel = screenOrientationLabel + "  " + portraitLabel;

				/**
				 * Video, feedback, pro offer and header color
				 */
				youTubeVideos.setOnClickListener(this::openVideoDemo);
				feedBack.setOnClickListener(this::sendFeedbackEmail);
				// The flag read above decides which of two rows is shown. When true, the pro row
				// is hidden and the header color row opens the color picker. When false, the color
				// row is hidden and the pro row starts MainActivity's purchase flow.
				if (isFreeVersion) {
					proInfo.setVisibility(View.GONE);
					changeThemesColor.setOnClickListener(view -> showHeaderColorDialog(cancel, view));
				} else {
					changeThemesColor.setVisibility(View.GONE);
					proInfo.setOnClickListener(this::openProVersion);
				}

				/**
				 * Change action wave
				 */
				String[] setToAction = context.getResources().getStringArray(
						R.array.WaveAction);
				final ArrayAdapter<String> setToActionList = new ArrayAdapter<>(activity,
						android.R.layout.select_dialog_singlechoice, setToAction);
				// The stored index is used directly as an array index, so it must be less than the
				// array length. The default 0 selects the first entry.
				waveChoice = PreferencesHelper.getInt2(context, WAVE_ACTION_CHOICE, 0);
				// Row text reads as the label, a colon, then the chosen entry, e.g. "label:
				// entry".
				wavesAction.setText(setTo + ": " + setToAction[waveChoice]);
				final String[] finalSetToAction = setToAction;
				wavesAction.setOnClickListener(v -> showWaveActionDialog(setTo, setToActionList, finalSetToAction,
						wavesAction, cancel, v));

				/**
				 * Change volume action
				 */
				String[] volumeActionArray = context.getResources().getStringArray(
						R.array.VolumeAction);
				final ArrayAdapter<String> volumeActionList = new ArrayAdapter<>(activity,
						android.R.layout.select_dialog_singlechoice, volumeActionArray);
				// Same rule as the wave index: it must fall within volumeActionArray.
				volumeChoice = PreferencesHelper.getInt2(context, VOLUME_ACTION_CHOICE, 0);
				volumeAction.setText(volumeCheckString + ": " + volumeActionArray[volumeChoice]);
				final String[] finalVolumeActionArray = volumeActionArray;
				volumeAction.setOnClickListener(v -> showVolumeActionDialog(volumeCheckString, volumeActionList,
						finalVolumeActionArray, volumeAction, cancel, v));

				/**
				 * Turn off on back pressed key
				 */
				boolean cancelBackActionValue = PreferencesHelper.getBoolean2(context, TURN_OFF_BACK, false);
				// Only the check mark is set here. No setting is applied to the window or the
				// activity until the row is clicked.
				cancelBack.setChecked(cancelBackActionValue);
				final CheckedTextView finalCancelBack = cancelBack;
				cancelBack.setOnClickListener(
						v -> toggleTurnOffBack(finalCancelBack, v));

				/**
				 * Make full screen
				 */
				boolean fullScreenState = PreferencesHelper.getBoolean2(context, FULL_SCREEN_STATE,
						true);
				// Defaults to true when nothing is stored. As with the other rows, the window
				// itself is not changed here.
				fullScreen.setChecked(fullScreenState);
				final CheckedTextView finalFullScreen = fullScreen;
				fullScreen.setOnClickListener(
						view -> toggleFullScreen(finalFullScreen, view));

				// Screen orientation
				boolean screenOrientationValue = PreferencesHelper.getBoolean2(context, SCREEN_ORIENTATION,
						true);
				screenOrient.setChecked(screenOrientationValue);
				// Checked means portrait, unchecked means landscape; the default true shows the
				// portrait label.
				screenOrient.setText(screenOrientationValue ? portraitLabel : landscapeLabel);
				screenOrient.setOnClickListener(
						view -> toggleScreenOrientation(screenOrient, view));

				/**
				 * Exit dialog for exit of application
				 */
				boolean showExitDialogValue = PreferencesHelper.getBoolean2(context, SHOW_EXIT_DIALOG,
						true);
				// The exit dialog row defaults to checked.
				showExitDialog.setChecked(showExitDialogValue);
				showExitDialog.setOnClickListener(
						v -> toggleShowExitDialog(showExitDialog, v));

				/**
				 * Turn on at startup
				 */
				final boolean turnOnStartupOnBoot = PreferencesHelper.getBoolean2(context, TURN_ON_STARTUP,
						false);
				// Defaults to false. Nothing else in this file reads this value.
				startupOnBoot.setChecked(turnOnStartupOnBoot);
				final CheckedTextView finalStartupOnBoot = startupOnBoot;
				startupOnBoot.setOnClickListener(
						v -> toggleStartupOnBoot(finalStartupOnBoot, v));

				/**
				 * Keep awake the screen
				 */
				boolean keepScreenOnValue = PreferencesHelper.getBoolean2(context, CHECK_KEEP_SCREEN_ON,
						false);
				// Only the check mark is restored here; FLAG_KEEP_SCREEN_ON is applied only when
				// the row is toggled.
				screenAwake.setChecked(keepScreenOnValue);
				final CheckedTextView finalScreenAwake = screenAwake;
				screenAwake.setOnClickListener(
						v -> toggleKeepScreenOn(finalScreenAwake, v));

				/**
				 * Shake torch
				 */
				boolean shakeState = PreferencesHelper.getBoolean2(context, SHAKE_STATE, false);
				shakeToggleTorch.setChecked(shakeState);
				final CheckedTextView finalShakeToggleTorch = shakeToggleTorch;
				shakeToggleTorch.setOnClickListener(
						view -> toggleShakeTorch(finalShakeToggleTorch, view));

				// show battery information
				boolean showBattery = PreferencesHelper.getBoolean2(context, CHECK_SHOW_BATTERY, true);
				// Battery info is the only other row besides full screen, orientation and exit
				// dialog that defaults to checked.
				showBatteryInfo.setChecked(showBattery);
				showBatteryInfo.setOnClickListener(
						view -> toggleShowBattery(showBatteryInfo, view));

				/**
				 * Hide unavailable options from the user
				 */
				hideUnsupportedSensors(context, shakeToggleTorch, wavesAction);
			} else
				try {
					((ViewGroup) settingsView.getParent()).removeView(settingsView);
				} catch (Exception ignored) {
				}
		}

		// On later calls the cached view was first detached from its previous parent; a null
		// parent throws and is ignored. A view still attached to another parent cannot be added to
		// a new one.
		return settingsView;
	}

	/**
	 * Flips the check mark, writes the value, then asks the first fragment in the manager to
	 * refresh its battery display.
	 */
	private void toggleShowBattery(CheckedTextView showBatteryInfo, View view) {
		if (showBatteryInfo.isChecked()) {
			showBatteryInfo.setChecked(false);
			PreferencesHelper.putBoolean2(context, CHECK_SHOW_BATTERY, false);
		} else {
			showBatteryInfo.setChecked(true);
			PreferencesHelper.putBoolean2(context, CHECK_SHOW_BATTERY, true);
		}
		// Assumes fragment 0 is a FlashlightFragment. A cast failure or an empty list is caught,
		// and then only the saved value changes.
		try {
			((FlashlightFragment) requireActivity().getSupportFragmentManager().getFragments()
					.get(0)).setupBatteryInfo(context, true);
		} catch (Exception ignored) {
		}

	}

	/**
	 * Same flip-and-save pattern, then asks the first fragment to register the shake sensor again
	 * so the new value takes effect.
	 */
	private void toggleShakeTorch(CheckedTextView shakeToggleTorch, View view) {
		if (shakeToggleTorch.isChecked()) {
			shakeToggleTorch.setChecked(false);
			PreferencesHelper.putBoolean2(context, SHAKE_STATE, false);
		} else {
			shakeToggleTorch.setChecked(true);
			PreferencesHelper.putBoolean2(context, SHAKE_STATE, true);
		}

		try {
			((FlashlightFragment) requireActivity().getSupportFragmentManager().getFragments()
					.get(0)).registerShakeSensor(context, true);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Adds or clears the fullscreen flags on the given window, then passes the state to the
	 * activity's window. Callers pass activity.getWindow(), so both steps act on the same window.
	 */
	private void setFullScreen(Window window, boolean enable) {
		if (enable) {
			WindowFlagHelper.addFullscreenFlags(window);
		} else {
			WindowFlagHelper.clearFullscreenFlags(window);
		}
		WindowFlagHelper.applyFullscreenState(activity.getWindow(), enable);
	}

	/**
	 * Changes the window flag in the same branch as the check mark, then saves the value, so the
	 * screen and the row agree right away.
	 */
	private void toggleKeepScreenOn(CheckedTextView finalScreenAwake, View v) {
		boolean value;
		Window window = activity.getWindow();
		if (finalScreenAwake.isChecked()) {
			value = false;
			finalScreenAwake.setChecked(false);
			setKeepScreenOnFlag(window, false);

		} else {
			value = true;
			setKeepScreenOnFlag(window, true);
			finalScreenAwake.setChecked(true);
		}
		PreferencesHelper.putBoolean2(context, CHECK_KEEP_SCREEN_ON, value);
	}

	/**
	 * Only flips and saves; nothing is applied here.
	 */
	private void toggleStartupOnBoot(CheckedTextView finalStartupOnBoot, View v) {
		boolean value;
		if (finalStartupOnBoot.isChecked()) {
			value = false;
		} else {
			value = true;
		}
		finalStartupOnBoot.setChecked(value);
		PreferencesHelper.putBoolean2(context, TURN_ON_STARTUP, value);
	}

	private void toggleShowExitDialog(CheckedTextView showExitDialog, View v) {
		// Example: when the row is checked, value becomes false, and both the row and the stored
		// value turn off.
		boolean value = !showExitDialog.isChecked();
		showExitDialog.setChecked(value);
		PreferencesHelper.putBoolean2(context, SHOW_EXIT_DIALOG, value);
	}

	/**
	 * Order: check mark, then the activity's orientation change, then the save, then the relabel;
	 * true means portrait.
	 */
	private void toggleScreenOrientation(CheckedTextView screenOrient, View v) {
		boolean value = !screenOrient.isChecked();
		screenOrient.setChecked(value);
		((MainActivity) requireActivity()).setScreenOrientation(value);
		PreferencesHelper.putBoolean2(context, SCREEN_ORIENTATION, value);
		screenOrient.setText(value ? portraitLabel : landscapeLabel);
	}

	private void toggleFullScreen(CheckedTextView finalFullScreen, View view) {
		// Starts as true and becomes false only when the row is currently checked, so each click
		// inverts the state.
		boolean value = true;
		Window window = activity.getWindow();
		if (finalFullScreen.isChecked()) {
			value = false;
		}
		finalFullScreen.setChecked(value);
		setFullScreen(window, value);
		PreferencesHelper.putBoolean2(context, FULL_SCREEN_STATE, value);
	}

	/**
	 * Flips the check mark and writes the matching value; nothing is applied here.
	 */
	private void toggleTurnOffBack(CheckedTextView finalCancelBack, View v) {
		if (finalCancelBack.isChecked()) {
			finalCancelBack.setChecked(false);
			PreferencesHelper.putBoolean2(context, TURN_OFF_BACK, false);
		} else {
			finalCancelBack.setChecked(true);
			PreferencesHelper.putBoolean2(context, TURN_OFF_BACK, true);
		}
	}

	/**
	 * Does nothing while another dialog is showing; otherwise it marks a dialog open and shows a
	 * single-choice list with volumeChoice preselected.
	 */
	private void showVolumeActionDialog(String volumeCheckString, ArrayAdapter<String> volumeActionList,
			String[] finalVolumeActionArray, CheckedTextView finalVolumeAction, String cancel, View v) {
		if (dialogOpen == 0) {
			dialogOpen = 1;
			AlertDialog.Builder builderVolume = new AlertDialog.Builder(activity);
			builderVolume.setTitle(volumeCheckString);

			// The dialog has no confirm button; picking an item applies it and closes the dialog
			// at once.
			builderVolume.setSingleChoiceItems(volumeActionList, volumeChoice, (dialog, choice) -> getVolumeAction(
					volumeCheckString, finalVolumeActionArray, finalVolumeAction,
					dialog, choice)
			);
			builderVolume.setNegativeButton(cancel, (dialog, id) -> {
				dialogOpen = 0;
				dialog.cancel();
			});
			// Covers the back key and outside touches, which close the dialog without going
			// through the negative button.
			builderVolume.setOnCancelListener(dialog -> dialogOpen = 0);

			AlertDialog volumeDialog = builderVolume.create();
			volumeDialog.show();
			// getButton returns a button only after show(), which is why this comes after it.
			// Failures are ignored, and the button keeps its default size.
			try {
				Button cancelButton = volumeDialog
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				cancelButton.setTextSize(22);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Example: choice 2 sets volumeChoice to 2, shows "label: array[2]", stores 2, and closes the
	 * dialog. cancel() also fires the cancel listener, which clears the flag again.
	 */
	private void getVolumeAction(String volumeCheckString, String[] finalVolumeActionArray,
			CheckedTextView finalVolumeAction, DialogInterface dialog, int choice) {
		dialogOpen = 0;
		volumeChoice = choice;
		finalVolumeAction.setText(volumeCheckString + ": " + finalVolumeActionArray[volumeChoice]);
		PreferencesHelper.putInt2(context, VOLUME_ACTION_CHOICE, volumeChoice);
		dialog.cancel();

	}

	/**
	 * Mirrors showVolumeActionDialog, but for the wave action, with waveChoice preselected.
	 */
	private void showWaveActionDialog(String setTo, ArrayAdapter<String> setToActionList, String[] finalSetToAction,
			CheckedTextView finalWavesAction, String cancel, View v) {
		if (dialogOpen == 0) {
			dialogOpen = 1;
			AlertDialog.Builder builderWave = new AlertDialog.Builder(
					activity);
			builderWave.setTitle(setTo);

			// Save the chosen wave action
			builderWave.setSingleChoiceItems(setToActionList, waveChoice, (dialog, which) -> getWaveAction(setTo,
					finalSetToAction, finalWavesAction, dialog, which)
			);

			// Cancel closes the dialog
			builderWave.setNegativeButton(cancel, (dialog, id) -> {
				dialogOpen = 0;
				dialog.cancel();
			});
			builderWave.setOnCancelListener(dialog -> dialogOpen = 0);

			AlertDialog waveDialog = builderWave.create();
			waveDialog.show();
			try {
				Button cancelButton = waveDialog
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				cancelButton.setTextSize(22);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Like getVolumeAction, but it also asks the first fragment to register the wave sensor again,
	 * so a new action takes effect without restarting.
	 */
	private void getWaveAction(String setTo, String[] finalSetToAction, CheckedTextView finalWavesAction,
			DialogInterface dialog, int which) {
		dialogOpen = 0;
		waveChoice = which;
		finalWavesAction.setText(setTo + ": " + finalSetToAction[waveChoice]);
		PreferencesHelper.putInt2(context, WAVE_ACTION_CHOICE, waveChoice);
		try {
			((FlashlightFragment) requireActivity().getSupportFragmentManager().getFragments()
					.get(0)).registerWaveSensor(context, true);
		} catch (Exception ignored) {
		}
		dialog.cancel();

	}

	private void showHeaderColorDialog(String cancel, View view) {
		if (dialogOpen == 0) {
			dialogOpen = 1;
			// Built only once; later openings reuse the resolved colors.
			if (headerColors == null) {
				headerColors = new int[]{
						ContextCompat.getColor(context, R.color.HeaderColor1),
						ContextCompat.getColor(context, R.color.HeaderColor2),
						ContextCompat.getColor(context, R.color.HeaderColor3),
						ContextCompat.getColor(context, R.color.HeaderColor4),
						ContextCompat.getColor(context, R.color.HeaderColor5),
						ContextCompat.getColor(context, R.color.HeaderColor6),
						ContextCompat.getColor(context, R.color.HeaderColor7),
						ContextCompat.getColor(context, R.color.HeaderColor8),
						ContextCompat.getColor(context, R.color.HeaderColor9),
						ContextCompat.getColor(context, R.color.HeaderColor10),
						ContextCompat.getColor(context, R.color.HeaderColor11),
						ContextCompat.getColor(context, R.color.HeaderColor12),};
			}
			headerColorList = new ArrayList<>();
			for (int headerColor : headerColors) {
				headerColorList.add(headerColor);
			}
			LayoutInflater inflater = LayoutInflater.from(activity);
			// Inflated with no parent, because the dialog provides the container through setView.
			@SuppressLint("InflateParams") View dialogView = inflater.inflate(
					R.layout.header_color_dialog, null);
			GridView colorGrid = dialogView
					.findViewById(R.id.HeadColorGrid);
			colorGrid.setAdapter(new ColorGridAdapter(activity, headerColorList));

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					activity);
			builder.setView(dialogView);
			builder.setTitle(getString(R.string.ChangeHeaderColor));
			builder.setNegativeButton(cancel, (dialog, which) -> {
				dialogOpen = 0;
				dialog.cancel();
			});
			builder.setOnCancelListener(dialog -> dialogOpen = 0);

			final AlertDialog dialogColors = builder.create();
			dialogColors.show();
			try {
				Button negativeButton = dialogColors
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				Button positiveButton = dialogColors
						.getButton(DialogInterface.BUTTON_POSITIVE);
				negativeButton.setTextSize(22);
				positiveButton.setTextSize(22);
			} catch (Exception ignored) {
			}

			// Attached after create() so the handler can close this exact dialog.
			colorGrid
					.setOnItemClickListener((parent, view1, position, id) -> getNewHeaderColor(dialogColors, parent, view1, position, id)
					);
		}
	}

	/**
	 * Stores the tapped position first, then colors the tab strip from headerColors at that
	 * position. Example: tapping the third square stores 2 and applies HeaderColor3.
	 */
	private void getNewHeaderColor(AlertDialog dialogColors, AdapterView<?> parent, View view, int position, long id) {
		PreferencesHelper.putInt2(context, HEADER_COLOR_POSITION, position);
		final PagerTabStrip tabStrip = requireActivity().findViewById(R.id.pager_tab_strip);
		try {
			tabStrip.setBackgroundColor(headerColors[position]);
		} catch (NullPointerException e) {
			if (headerColors == null) {
				headerColors = new int[]{
						ContextCompat.getColor(context, R.color.HeaderColor1),
						ContextCompat.getColor(context, R.color.HeaderColor2),
						ContextCompat.getColor(context, R.color.HeaderColor3),
						ContextCompat.getColor(context, R.color.HeaderColor4),
						ContextCompat.getColor(context, R.color.HeaderColor5),
						ContextCompat.getColor(context, R.color.HeaderColor6),
						ContextCompat.getColor(context, R.color.HeaderColor7),
						ContextCompat.getColor(context, R.color.HeaderColor8),
						ContextCompat.getColor(context, R.color.HeaderColor9),
						ContextCompat.getColor(context, R.color.HeaderColor10),
						ContextCompat.getColor(context, R.color.HeaderColor11),
						ContextCompat.getColor(context, R.color.HeaderColor12),};
				tabStrip.setBackgroundColor(headerColors[position]);
			}
		}
		// Clears the flag and closes the picker; any failure while closing is ignored.
		try {
			dialogOpen = 0;
			dialogColors.cancel();
		} catch (Exception ignored) {
		}
	}
}
