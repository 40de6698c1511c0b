/*
 * Shows a dialog with live taximeter readings for one job, taken from the taximeter held by the
 * given TaximeterService. onCreate fills in distance, cost, status and last fix time once, and
 * only when the dialog's job id matches the taximeter's current job. It then builds a runnable
 * that rereads every value every 5 seconds and reschedules itself. onStart and onStop start and
 * stop that chain, and the OK button detaches the service's external listener before closing the
 * dialog.
 */
package br.com.raldazo.taxifonedriver.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.androidservice.TaximeterService;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterJobData;
import br.com.raldazo.taxifonedriver.taximeter.v1.TaximeterListener;

import com.google.android.gms.common.ConnectionResult;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

public class TaximeterDialog extends Dialog implements TaximeterListener {
	public final static String SINGLE = "SINGLE";
	public final static String MULTI = "MULTI";
	private TaximeterService taximeterService;
	private TextView textLastUpdateTime;
	private TextView textCurrentSpeed;
	private TextView textCurrentDistance;
	private TextView textCurrentStatus;
	private TextView textCurrentCost;
	private Activity activity;
	private String jobId;
	/**
	 * Always prints two decimals but lets the integer part be empty, so 3.5 shows "3.50" and 0.5
	 * shows ".50".
	 */
	private DecimalFormat df = new DecimalFormat("#.00");
	/**
	 * Rounds the speed to a whole number, so 42.7 shows "43".
	 */
	private DecimalFormat df1 = new DecimalFormat("#");
	/**
	 * Bound to the looper of the thread that constructs the dialog; calling removeCallbacks on it
	 * is what stops the polling.
	 */
	private Handler handler = new Handler();
	private Runnable refreshRunnable;

	public TaximeterDialog(Context context, String currentJobId, TaximeterService taximeterService) {
		super(context);
		// The context must be an Activity, because the refresh posts its view updates through
		// runOnUiThread; any other Context throws ClassCastException here.
		this.activity = (Activity) context;
		this.jobId = currentJobId;
		this.taximeterService = taximeterService;
	}

	private class OKListener implements android.view.View.OnClickListener {

		public void onClick(View v) {
			// Clearing the listener before cancel detaches the dialog from the service, and the
			// dismissal that cancel triggers reaches onStop, which removes the pending refresh.
			taximeterService.setExternalTaximeterListener(null);
			cancel();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_taximeter);

		setTitle("Taxímetro - " + jobId);
		textLastUpdateTime = findViewById(R.id.mLastUpdateTimeTextView);
		textCurrentSpeed = findViewById(R.id.mCurrentSpeed);
		textCurrentDistance = findViewById(R.id.mCurrentDistance);
		textCurrentCost = findViewById(R.id.mCurrentCost);
		textCurrentStatus = findViewById(R.id.mCurrentStatus);

		// The comparison ignores case. For any other job the fields keep their layout text until
		// the first refresh, and that refresh does not check the job id.
		if (jobId.equalsIgnoreCase(taximeterService.getTaximeter().getCurrectJobId())) {

			// Each reading has its own try, so a failure in one, such as a null last location,
			// still lets the others be filled.
			try {
				DateFormat dateFormat = DateFormat.getTimeInstance();
				textLastUpdateTime.setText(dateFormat.format(new Date(taximeterService.getTaximeter().getLastLocation().getTime())));
			} catch (Exception e) {
			}
			try {
				textCurrentDistance.setText(df.format(taximeterService.getTaximeter().getCurrentDistance()));
			} catch (Exception e) {
			}
			try {
				textCurrentCost.setText(getContext().getResources().getString(R.string.RS)+df.format(taximeterService.getTaximeter().getCurrentCost()));
			} catch (Exception e) {
			}
			try {
				if (taximeterService.getTaximeter().getCurrentStatus() == null) {
					textCurrentStatus.setText("Aguardando localização...");
				} else {
					textCurrentStatus.setText(taximeterService.getTaximeter().getCurrentStatus() + " Bandeira "
							+ Integer.toString(taximeterService.getTaximeter().getCurrentFlag()));
				}
			} catch (Exception e) {
			}

		}
		Button ok = findViewById(R.id.buttonOK);
		ok.setOnClickListener(new OKListener());

		refreshRunnable = new Runnable() {

			public void run() {
				// runOnUiThread makes the view writes happen on the UI thread whatever looper the
				// handler runs on. Speed first appears here, not in onCreate.
				activity.runOnUiThread(new Runnable() {

					public void run() {
						if (taximeterService.getTaximeter().getLastLocation() != null) {
							DateFormat dateFormat = DateFormat.getTimeInstance();
							Date time = new Date(taximeterService.getTaximeter().getLastLocation().getTime());
							textLastUpdateTime.setText(dateFormat.format(time));
						}
						textCurrentDistance.setText(df.format(taximeterService.getTaximeter().getCurrentDistance()));
						textCurrentCost.setText(getContext().getResources().getString(R.string.RS)+df.format(taximeterService.getTaximeter().getCurrentCost()));							
						// Update current speed
						textCurrentSpeed.setText(df1.format(taximeterService.getTaximeter().getCurrentSpeed()));
						// Unlike onCreate, a non-null status is shown on its own, and only a null
						// status falls back to the flag, giving for example " Bandeira 2".
						textCurrentStatus.setText((taximeterService.getTaximeter().getCurrentStatus() != null)
								? taximeterService.getTaximeter().getCurrentStatus()
								: " Bandeira " + taximeterService.getTaximeter().getCurrentFlag());
					}
				});
				// Here this is the outer runnable, that is refreshRunnable, so each run queues the
				// next one and a single removeCallbacks ends the chain.
				handler.postDelayed(this, 5000);
			}
		};
		handler.postDelayed(refreshRunnable, 5000);
	}

	/**
	 * Each show polls again (the first one was posted by onCreate), and closing the dialog stops
	 * the polling.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Removing first leaves one pending chain; without it, the run posted by onCreate and this
		// one would both refresh every 5 seconds.
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 5000);
	}

	@Override
	public void onStop() {
		super.onStop();
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	public void failOnStart(ConnectionResult result) {
	}

	@Override
	public void onTaximeterUpdate(TaximeterJobData data) {
	}

	@Override
	public void readyToStart() {
	}
}
