/*
 * A Preference that stores an integer percentage from 0 to 100 and shows it with a seek bar and an
 * "N%" label from the preference_seekbar layout. Values from setValue or from restoration are
 * persisted and trigger a rebind of the view. Values from the user go through callChangeListener
 * and are persisted without a rebind, and a vetoed value sets the bar back to the stored one. The
 * tracking flag holds off persisting during a drag until the touch ends, while the label follows
 * the bar the whole time.
 */
package com.eldanor.sidebar.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eldanor.sidebar.R;

public class SeekBarPreference extends Preference
{
    private ProgressChangeListener listener = new ProgressChangeListener();
    private TextView progressText;
    private int progressValue;
    private boolean tracking;

    public SeekBarPreference(Context context)
    {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle)
    {
        this(context, attrs, defStyle, 0);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle);

        setupLayout();
    }

    private void setupLayout()
    {
        setLayoutResource(R.layout.preference_seekbar);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
    {
        // On restore, the fallback is the current progressValue, which is 0 before any value is
        // set. Otherwise the XML default is used, which is 25 when the attribute gives no integer.
        setValue(restorePersistedValue ? getPersistedInt(progressValue) : (Integer) defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        return a.getInteger(index, 25);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    public void onBindView(View view)
    {
        super.onBindView(view);

        progressText = (TextView) view.findViewById(R.id.pref_seekbar_progress);
        // progressText exists only after a bind, and updateProgressText does nothing before that.
        updateProgressText(progressValue);

        SeekBar seekBar = (SeekBar) view.findViewById(R.id.pref_seekbar);
        seekBar.setOnSeekBarChangeListener(listener);
        seekBar.setMax(100);
        seekBar.setProgress(this.progressValue);
        seekBar.setEnabled(isEnabled());
    }

    public void setValue(int percent)
    {
        saveValue(percent, true);
    }

    private void saveValue(int percent, boolean notifyView)
    {
        // An unchanged value skips both persisting and notification. For example, setValue(25)
        // while already at 25 does nothing.
        if (percent != this.progressValue)
        {
            this.progressValue = percent;
            persistInt(this.progressValue);

            if (notifyView)
                notifyChanged();
        }
    }

    private void updateProgressText(int percent)
    {
        if (progressText != null)
            progressText.setText(percent + "%");
    }

    void handleProgressChange(SeekBar seekBar)
    {
        int progress = seekBar.getProgress();
        if (progress != this.progressValue)
        {
            // The preference's change listener can veto the value. After a veto, setProgress moves
            // the bar back, and onProgressChanged then runs with fromUser false, so only the label
            // updates.
            if (callChangeListener(progress))
                saveValue(progress, false);
            else
                seekBar.setProgress(progressValue);
        }
    }

    private class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // During a drag, tracking is true and only the label changes. User changes made
            // without a drag, such as a tap, are committed immediately.
            if (fromUser && !tracking)
                handleProgressChange(seekBar);
            // The bar's own progress, which a rejected value has set back to the stored one.
            updateProgressText(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            tracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            tracking = false;
            // On release, the final position is committed only if it differs from the stored
            // value.
            if (seekBar.getProgress() != progressValue)
                handleProgressChange(seekBar);
        }
    }
}
