/*
 * Shows battery, disk and RAM usage, each as a title, percentage label, progress bar and detail
 * line from the same sub-layout. After the first layout pass it registers a battery broadcast
 * receiver and starts StorageInfoTask with this widget as its InfoListener, so disk and RAM
 * figures come back through onStatsChanged. The root stays invisible until those first figures
 * arrive. The two first-update flags make the battery animation wait for the storage figures;
 * later updates set values directly. The receiver is registered while shown and unregistered on
 * hide.
 */
package com.eldanor.sidebar.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.model.DashboardWidget;
import com.eldanor.sidebar.stats.InfoClickListener;
import com.eldanor.sidebar.stats.InfoListener;
import com.eldanor.sidebar.stats.StorageInfoTask;

import java.text.NumberFormat;

/** System info widget implementation.
 */
public class SystemInfoWidget extends BaseWidget implements InfoListener {

    TextView batteryTitle;
    TextView diskTitle;
    TextView ramTitle;

    TextView batteryLevel;
    TextView batteryInfo;
    ProgressBar batteryProgress;

    TextView diskLevel;
    TextView diskInfo;
    ProgressBar diskProgress;

    TextView ramLevel;
    TextView ramInfo;
    ProgressBar ramProgress;

    View root;

    /**
     * Tracks whether batteryReceiver is registered, guarded by LOCK, so show calls and the layout
     * callback register it only once.
     */
    boolean receiverRegistered = false;
    /**
     * Each stays true until the first update of its kind has been shown; the battery one also
     * waits for the first storage update.
     */
    boolean firstBatteryUpdate = true;
    boolean firstStorageUpdate = true;

    /**
     * Last battery level in percent and temperature in tenths of a degree, kept so onStatsChanged
     * can animate the battery once storage figures arrive.
     */
    private int batteryLevelValue = 0;
    private int batteryTemperature = 0;

    public SystemInfoWidget(AppCompatActivity activity, DashboardWidget dashboardWidget) {
        super(activity, dashboardWidget);
    }

    @Override
    public View createView() {

        root = LayoutInflater.from(getContext()).inflate(R.layout.widget_system_info, null, false);
        root.setVisibility(View.INVISIBLE);

        View battery = root.findViewById(R.id.battery);
        batteryTitle = (TextView)battery.findViewById(R.id.widget_sys_info_title);
        batteryProgress = (ProgressBar)battery.findViewById(R.id.widget_sys_info_progress);
        batteryLevel = (TextView)battery.findViewById(R.id.widget_sys_info_level);
        batteryInfo = (TextView)battery.findViewById(R.id.widget_sys_info_info);

        batteryTitle.setText(getContext().getText(R.string.widget_sys_info_battery));
        battery.setOnClickListener(new InfoClickListener());

        View disk = root.findViewById(R.id.disk);
        diskTitle = (TextView)disk.findViewById(R.id.widget_sys_info_title);
        diskProgress = (ProgressBar)disk.findViewById(R.id.widget_sys_info_progress);
        diskLevel = (TextView)disk.findViewById(R.id.widget_sys_info_level);
        diskInfo = (TextView)disk.findViewById(R.id.widget_sys_info_info);

        diskTitle.setText(getContext().getText(R.string.widget_sys_info_disk));
        disk.setOnClickListener(new InfoClickListener());

        View ram = root.findViewById(R.id.ram);
        ramTitle = (TextView)ram.findViewById(R.id.widget_sys_info_title);
        ramProgress = (ProgressBar)ram.findViewById(R.id.widget_sys_info_progress);
        ramLevel = (TextView)ram.findViewById(R.id.widget_sys_info_level);
        ramInfo = (TextView)ram.findViewById(R.id.widget_sys_info_info);

        ramTitle.setText(getContext().getText(R.string.widget_sys_info_ram));
        ram.setOnClickListener(new InfoClickListener());

        batteryTitle.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the registration and the task run once, not on every later
                    // layout pass.
                    batteryTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    registerBatteryReceiver();
                    new StorageInfoTask(SystemInfoWidget.this).execute();
                }
            }
        );

        return root;
    }

    @Override
    public void onStatsChanged(int diskValue, String diskInfo, int ramValue, String ramInfo) {
        setProgressVisible(false);
        root.setVisibility(View.VISIBLE);

        // A null or empty detail string leaves the previous text in place.
        if (!TextUtils.isEmpty(diskInfo)) {
            String txt = String.format(getContext().getString(R.string.widget_sys_info_free_space), diskInfo);
            this.diskInfo.setText(txt);
        }

        if (!TextUtils.isEmpty(ramInfo)) {
            String txt = String.format(getContext().getString(R.string.widget_sys_info_free_space), ramInfo);
            this.ramInfo.setText(txt);
        }

        // The first storage update animates both bars up from 0%; later ones jump straight to the
        // new value.
        if (firstStorageUpdate) {
            firstStorageUpdate = false;
            diskProgress.setProgress(0);
            diskLevel.setText("0%");
            new ProgressAnimator(diskLevel, diskProgress, diskValue).start();
            ramProgress.setProgress(0);
            ramLevel.setText("0%");
            new ProgressAnimator(ramLevel, ramProgress, ramValue).start();

            // Starts the battery animation from the stored values; if no battery broadcast has
            // arrived yet these are 0 and a dash, and the next broadcast then sets the real values
            // directly.
            if (firstBatteryUpdate) {
                firstBatteryUpdate = false;
                batteryInfo.setText(formatTemperature(batteryTemperature));
                new ProgressAnimator(batteryLevel, batteryProgress, batteryLevelValue).start();
            }
        } else {
            diskProgress.setProgress(diskValue);
            diskLevel.setText(diskValue + "%");
            ramProgress.setProgress(ramValue);
            ramLevel.setText(ramValue + "%");
        }
    }

    /**
     * Static, so it is shared by every SystemInfoWidget instance.
     */
    private static final Object LOCK = new Object();

    private boolean registerBatteryReceiver() {
        synchronized (LOCK) {
            if (!receiverRegistered) {
                // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current
                // battery state at once.
                getContext().registerReceiver(batteryReceiver,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                receiverRegistered = true;
            }
            return receiverRegistered;
        }
    }

    /**
     * Unregisters only when registered, since unregisterReceiver throws for a receiver that is not
     * registered; returns the resulting state.
     */
    private boolean unregisterBatteryReceiver() {
        synchronized (LOCK) {
            if (receiverRegistered) {
                getContext().unregisterReceiver(batteryReceiver);
                receiverRegistered = false;
            }
            return receiverRegistered;
        }
    }

    @Override
    public void onShow() {
        registerBatteryReceiver();
        super.onShow();
    }

    @Override
    public void onHide() {
        unregisterBatteryReceiver();
        super.onHide();
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Level scaled to percent, e.g. level 45 on scale 50 gives 90; a missing scale
                // defaults to 100.
                batteryLevelValue = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Tenths of a degree Celsius, e.g. 315 for 31.5; 0 when the extra is missing.
                batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

                // Until storage figures arrive the bar is held at 0% and the values wait in the
                // fields for onStatsChanged.
                if (firstBatteryUpdate) {
                    batteryProgress.setProgress(0);
                    batteryLevel.setText("0%");
                    if (!firstStorageUpdate) {
                        firstBatteryUpdate = false;
                        new ProgressAnimator(batteryLevel, batteryProgress, batteryLevelValue).start();
                        batteryInfo.setText(formatTemperature(batteryTemperature));
                    }
                } else {
                    batteryProgress.setProgress(batteryLevelValue);
                    batteryLevel.setText(batteryLevelValue + "%");
                    batteryInfo.setText(formatTemperature(batteryTemperature));
                }
            } catch (Exception ex) {
                Log.w("ReceiverSysInfo", ex);
            }
        }
    };

    /**
     * Converts tenths of a degree to a locale-formatted number inside the temperature string, e.g.
     * 315 becomes 31.5, or 31,5 in a comma-decimal locale; 0 gives a dash.
     */
    private String formatTemperature(int batteryTemperature) {
        String txt;
        if (batteryTemperature == 0) {
            txt = "-";
        } else {
            String temp = NumberFormat.getNumberInstance().format(batteryTemperature / 10f);
            txt = String.format(getContext().getString(R.string.widget_sys_info_temperature), temp);
        }
        return txt;
    }

    /**
     * Counts a label and bar up from 0 to the target in steps of one, sleeping 10 ms per step, so
     * a target of 40 takes about 400 ms; a target of 0 or less leaves them unchanged.
     */
    private class ProgressAnimator extends Thread {

        /**
         * Created with the animator, so it posts to the looper of the constructing thread; the
         * view updates run there rather than on this worker thread.
         */
        private Handler handler = new Handler();
        TextView label;
        ProgressBar bar;
        int target;
        int progress;

        public ProgressAnimator(TextView label, ProgressBar bar, int target) {
            this.label = label;
            this.bar = bar;
            this.target = target;
        }

        @Override
        public void run() {
            progress = 0;
            while (progress < target) {
                progress++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bar.setProgress(progress);
                        label.setText(progress + "%");
                    }
                });
            }
        }
    }
}
