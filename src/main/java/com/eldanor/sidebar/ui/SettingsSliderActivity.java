package com.eldanor.sidebar.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.SidebarManager;
import com.eldanor.sidebar.util.services.OverlayService;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

/**
 * This screen edits one sidebar type at a time: side, colour and opacity, width, height and
 * vertical position. It previews these with the settings view while the real overlay of that type
 * is stopped.
 */
public class SettingsSliderActivity extends android.support.v7.app.AppCompatActivity {
    private View overlayContainer;
    private ImageButton overlayButton;
    private ImageView colorPickerView;
    private View overlayArrow;

    /**
     * APP is the type used when no extras are passed.
     */
    private SidebarType currentType = SidebarType.APP;
    private SidebarManager layoutPrefs;
    private RelativeLayout rootLayout;

    private SeekBar heightSeekBar;
    private SeekBar sizeSeekBar;
    private HeightSeekListener heightListener = new HeightSeekListener();
    private SizeSeekListener sizeListener = new SizeSeekListener();

    private SliderState sliderState = new SliderState();
    private RadioGroup sideGroup;
    private SideChangeListener sideListener;
    private Spinner sidebarSpinner;

    int maxButtonWidth;
    int minButtonHeight;
    private Preferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_slider);

        // init sidebar manager
        settings = Preferences.getInstance();
        layoutPrefs = new SidebarManager(this);

        // init attributes
        sliderState.buttonHeight = getResources().getDimensionPixelSize(R.dimen.swipe_button_height);
        minButtonHeight = getResources().getDimensionPixelSize(R.dimen.swipe_button_min_height);
        maxButtonWidth = getResources().getDimensionPixelSize(R.dimen.swipe_button_max_width);

        // init from extras
        int spinnerSelection = -1;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // get passed sidebar type
            currentType = SidebarType.fromCode(extras.getString("sidebartype"));

            // get position for spinner
            spinnerSelection = indexOfType(currentType);
        }

        // init sidebar choice spinner
        sidebarSpinner = (Spinner) findViewById(R.id.settings_sidebar_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.settings_slider_selection, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sidebarSpinner.setAdapter(adapter);

        // set preference selection
        if (spinnerSelection != -1) {
            // overlayContainer, overlayButton and overlayArrow are assigned only in refreshViews,
            // which runs from the spinner listener. Everything that touches them relies on that
            // having happened first.
            sidebarSpinner.setSelection(spinnerSelection);
        }

        // set change listener
        sidebarSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());

        // init side change listener
        sideListener = new SideChangeListener();

        // init sliderside selection group
        sideGroup = (RadioGroup) findViewById(R.id.settings_slider_side_group);
        sideGroup.setOnCheckedChangeListener(sideListener);

        // init color picker preview
        colorPickerView = (ImageView) findViewById(R.id.settings_slider_color_picker);
        colorPickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });
        // init wrapping layout of preference
        ViewGroup colorPickerContainerView = (ViewGroup) findViewById(R.id.settings_slider_color_container);
        colorPickerContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });

        // for getting screen dims
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // init height seek bar
        heightSeekBar = (SeekBar) findViewById(R.id.seekBarHeight);
        // Height progress is stored as an offset above the minimum. With a 1920 px screen and a 48
        // px minimum, max is 1872, and progress 0 means a 48 px button.
        heightSeekBar.setMax(displaymetrics.heightPixels - minButtonHeight);
        heightSeekBar.setOnSeekBarChangeListener(heightListener);

        // init size seek bar
        sizeSeekBar = (SeekBar) findViewById(R.id.seekBarSize);
        // Width progress is the width in pixels, from 0 to maxButtonWidth.
        sizeSeekBar.setMax(maxButtonWidth);
        sizeSeekBar.setOnSeekBarChangeListener(sizeListener);

        // init rootlayout
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        // This runs once after the first layout, when heights are measured, and then removes
        // itself. sliderY > -1 means refreshViews has already loaded a position.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // set position
                if (sliderState.sliderY > -1) {
                    overlayContainer.setY(sliderState.sliderY);
                    overlayArrow.setY(computeArrowY());
                }

                // fix spinner
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Below Lollipop, the dropdown is shifted by the spinner height minus its
                    // bottom padding, so it opens below the spinner.
                    int fixedDropdownVerticalOffset = sidebarSpinner.getHeight() - sidebarSpinner.getPaddingBottom();
                    sidebarSpinner.setDropDownVerticalOffset(fixedDropdownVerticalOffset);
                }

                // remove listener
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * OK stores the colour and the opacity-bar value, which goes through setSliderOpacity, and
     * applies both to the preview. Cancel leaves everything unchanged.
     */
    private void showColorPicker() {

        //Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        //Inflate and set the layout for the dialog
        //Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_color_picker, null);

        final ColorPicker colorPicker = (ColorPicker) view.findViewById(R.id.picker);
        final OpacityBar opacityBar = (OpacityBar) view.findViewById(R.id.opacitybar);
        final SVBar svBar = (SVBar) view.findViewById(R.id.svbar);

        colorPicker.addOpacityBar(opacityBar);
        colorPicker.addSVBar(svBar);

        int currentColor = layoutPrefs.getColor(currentType);
        colorPicker.setOldCenterColor(currentColor);
        colorPicker.setColor(currentColor);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_slider_color_dialog_title)
                .setView(view)
                // Add action buttons
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                int newColor = colorPicker.getColor();
                                int alpha = opacityBar.getOpacity();
                                layoutPrefs.setColor(currentType, newColor);
                                layoutPrefs.setSliderOpacity(currentType, alpha);

                                applyColorAndAlpha(newColor, alpha);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // nothing
                            }
                        });
        builder.create().show();
    }

    /**
     * (Re-)apply color and alpha to preferences view and draggable button
     */
    private void applyColorAndAlpha(int newColor, int alpha) {
        // SRC_ATOP paints the colour over all opaque pixels of the preview. MULTIPLY keeps the
        // button's shading. setAlpha takes 0–255.
        colorPickerView.setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
        overlayButton.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
        overlayButton.getBackground().setAlpha(alpha);
    }

    /**
     * Helper method that takes the current type and initializes the UI Accordingly
     */
    private void refreshViews(boolean preview) {

        // set the type according to spinner selection
        syncTypeFromSpinner();

        // Restart the overlays, without the one of the current type
        if (preview) {
            // Preview mode restarts all overlays, then stops the one of the selected type.
            restartOverlays(true);
        }

        // init 'dangling' views
        View staleButtonLayout;
        View staleArrow;

        // remove listener to avoid endless loop when checking radiobutton afterwards
        sideGroup.setOnCheckedChangeListener(null);

        // isOnRightSide true selects the right-hand views and radio button, false the left-hand ones.
        // Only the selected side's button and arrow stay visible.
        if (layoutPrefs.isOnRightSide(currentType)) {

            // use right views by default
            overlayContainer = this.findViewById(R.id.settings_slider_overlay_button_right);
            overlayButton = (ImageButton) overlayContainer.findViewById(R.id.overlay_button);
            overlayArrow = this.findViewById(R.id.settings_slider_overlay_arrow_right);

            // get stale views
            staleButtonLayout = this.findViewById(R.id.settings_slider_overlay_button_left);
            staleArrow = this.findViewById(R.id.settings_slider_overlay_arrow_left);

            // make right views checked
            sideGroup.check(R.id.settings_slider_right);

        } else {

            // use left views by default
            overlayContainer = this.findViewById(R.id.settings_slider_overlay_button_left);
            overlayButton = (ImageButton) overlayContainer.findViewById(R.id.overlay_button);
            overlayArrow = this.findViewById(R.id.settings_slider_overlay_arrow_left);

            // get stale views
            staleButtonLayout = this.findViewById(R.id.settings_slider_overlay_button_right);
            staleArrow = this.findViewById(R.id.settings_slider_overlay_arrow_right);

            // make left views checked
            sideGroup.check(R.id.settings_slider_left);
        }

        // get views ready for new version
        staleButtonLayout.setVisibility(View.GONE);
        staleArrow.setVisibility(View.GONE);
        overlayArrow.setVisibility(View.VISIBLE);

        // attach listener again
        sideGroup.setOnCheckedChangeListener(sideListener);

        // get y position and width
        sliderState.sliderY = layoutPrefs.initSliderPositions(currentType);
        // The seek bars below are set from these values with their listeners detached. A listener
        // would otherwise call updateOverlayLayout while the height was still the old type's
        // value.
        sliderState.buttonWidth = layoutPrefs.getButtonWidth(currentType);

        // get sliderHeight and width
        sliderState.buttonHeight = layoutPrefs.getSliderHeight(currentType);

        // apply color to preferences view and apply button size
        int color = layoutPrefs.getColor(currentType);
        if (color == Color.WHITE) {
            color = Color.WHITE;
        }
        applyColorAndAlpha(color, layoutPrefs.getSliderOpacity(currentType));

        // remove listener to avoid callback
        sizeSeekBar.setOnSeekBarChangeListener(null);
        sizeSeekBar.setProgress(sliderState.buttonWidth);
        sizeSeekBar.setOnSeekBarChangeListener(sizeListener);

        // remove listener to avoid callback
        heightSeekBar.setOnSeekBarChangeListener(null);
        // This reverses the offset in HeightSeekListener. A stored height below the minimum gives
        // a negative progress, which SeekBar clamps to 0.
        heightSeekBar.setProgress(sliderState.buttonHeight - minButtonHeight);
        heightSeekBar.setOnSeekBarChangeListener(heightListener);

        // set visible
        overlayContainer.setVisibility(View.VISIBLE);

        updateOverlayLayout();


        // attach listener to layout
        SliderTouchListener touchListener = new SliderTouchListener(this);
        // A new listener replaces the arrow's previous one on each refresh. Drags therefore always
        // move the current overlayContainer.
        overlayArrow.setOnTouchListener(touchListener);
    }

    /**
     * This method updates the width, height and y attributes of the draggable button
     */
    private void updateOverlayLayout() {
        ViewGroup.LayoutParams layoutParams = overlayContainer.getLayoutParams();
        layoutParams.height = sliderState.buttonHeight;
        layoutParams.width = sliderState.buttonWidth;

        overlayContainer.setLayoutParams(layoutParams);

        // check if button position is not off-bounds
        if (sliderState.sliderY < rootLayout.getTop()) {
            sliderState.sliderY = rootLayout.getTop();
        } else if (sliderState.sliderY + sliderState.buttonHeight > rootLayout.getMeasuredHeight()) {
            sliderState.sliderY = rootLayout.getMeasuredHeight() - sliderState.buttonHeight;

            // check if position is top-most
            if (sliderState.sliderY < 0) {
                sliderState.sliderY = 0;
            }
        }

        overlayContainer.setY(sliderState.sliderY);
        overlayArrow.setY(computeArrowY());
    }

    /**
     * This method constructs and returns the y position of the arrow view
     */
    private float computeArrowY() {
        // This is integer division, centring the arrow on the button. With y 300, height 150 and
        // an arrow of 40, the result is 300 + 75 − 20 = 355.
        return sliderState.sliderY + sliderState.buttonHeight / 2 - overlayArrow.getHeight() / 2;
    }

    /**
     * Returns the index for SidebarType in settings_slider_selection array
     */
    private int indexOfType(SidebarType type) {
        // These indices must follow the item order of R.array.settings_slider_selection. The
        // reverse mapping is in syncTypeFromSpinner.
        int position = -1;
        if (type != null) {
            switch (type) {
                case APP:
                    position = 0;
                    break;
                case CONTACT:
                    position = 1;
                    break;
                case INFO:
                    position = 2;
                    break;
            }
        }
        return position;
    }

    /**
     * Reads from the spinner and syncs type accordingly
     */
    private void syncTypeFromSpinner() {
        switch (sidebarSpinner.getSelectedItemPosition()) {
            case 0:
                currentType = SidebarType.APP;
                break;

            case 1:
                currentType = SidebarType.CONTACT;
                break;

            case 2:
                currentType = SidebarType.INFO;
                break;

            // This also covers INVALID_POSITION (-1), when nothing is selected.
            default:
                currentType = SidebarType.APP;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // init views according to current app state
        syncTypeFromSpinner();
        // While this screen is visible, every overlay except the one being edited is shown.
        restartOverlays(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // restart all overlays when the activity is left
        restartOverlays(false);
    }

    /**
     * Starts the overlay service for all sidebar types.
     *
     * @param stopCurrentType if set to true, the overlay of the current sidebar type is stopped afterwards
     */
    private void restartOverlays(boolean stopCurrentType) {

        // start the overlays of all types
        startSidebarOverlay(SidebarType.ALL);

        // stop the overlay of the current type
        if (stopCurrentType) {
            // This STOP intent is sent after the START for ALL, so the current type ends up
            // stopped.
            Intent startIntent = new Intent(getApplicationContext(), OverlayService.class);
            startIntent.putExtra("sidebartype", currentType.getCode());
            startIntent.putExtra("overlayaction", OverlayAction.STOP.getCode());

            startService(startIntent);
        }
    }

    /**
     * This method starts the overlay service with the passed sidebartype
     */
    private void startSidebarOverlay(SidebarType type) {

        Intent startIntent = new Intent(getApplicationContext(), OverlayService.class);
        startIntent.putExtra("sidebartype", type.getCode());
        startIntent.putExtra("overlayaction", OverlayAction.START.getCode());

        startService(startIntent);
    }

    /**
     * This spinner listener refreshes the views for the selected sidebar
     */
    private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            refreshViews(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // nothing... just here to comply listener interface
        }
    }

    /**
     * This listener saves the chosen slider side (right or left) for the current sidebar type
     * and refreshes the views.
     */
    private class SideChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // An id that matches neither button counts as right.
            boolean alignRight = true;
            switch (checkedId) {
                case R.id.settings_slider_right:
                    alignRight = true;
                    break;

                case R.id.settings_slider_left:
                    alignRight = false;
                    break;
            }

            if (currentType == SidebarType.INFO) {
                settings.setInfoSliderSide(group.getContext(), alignRight);
            } else if (currentType == SidebarType.CONTACT) {
                settings.setContactSliderSide(group.getContext(), alignRight);
            } else if (currentType == SidebarType.APP) {
                settings.setAppSliderSide(group.getContext(), alignRight);
            }

            // refresh the view
            refreshViews(false);
        }
    }

    private class SizeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Dragging only previews the width. It is saved when the touch ends.
            sliderState.buttonWidth = progress;
            updateOverlayLayout();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            layoutPrefs.setButtonWidth(currentType, seekBar.getProgress());
        }
    }

    private class HeightSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            sliderState.buttonHeight = minButtonHeight + progress;
            updateOverlayLayout();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The height is saved together with the button's current y, truncated to int.
            layoutPrefs.setSliderHeight(currentType, sliderState.buttonHeight, (int) overlayContainer.getY());
        }
    }

    /**
     * This inner class holds state attributes for both sliders according to the currently chosen tab
     */
    private class SliderState {
        private int buttonHeight;
        private int buttonWidth;
        /**
         * -1 means no position has been loaded yet. The first-layout listener skips positioning
         * while it is -1.
         */
        private int sliderY = -1;
    }

    /**
     * This listener moves/saves the slider position for a given sidebar type
     */
    private class SliderTouchListener implements View.OnTouchListener {
        /**
         * This field will hold the raw y position on screen at the moment of down movement by the user
         */
        private float touchStartRawY;

        /**
         * This field will hold the y position of the button at the moment of down movement
         */
        private float startY;

        /**
         * This field will hold the offset that the move operation has traveled
         */
        private float dragOffset = 0f;
        Context context;

        SliderTouchListener(Context context) {
            this.context = context;
        }

        /**
         * Offsets use raw screen coordinates, so moving the view during the drag does not disturb
         * the reading. Starting at y 400 and moving from raw 800 to 850 gives an offset of −50 and
         * a newY of 450. Returning true keeps the MOVE and UP events of the gesture coming.
         */
        public boolean onTouch(View view, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // get raw y position touch position
                    touchStartRawY = event.getRawY();

                    // get current y position of view
                    startY = overlayContainer.getY();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:

                    // compute offset
                    dragOffset = touchStartRawY - event.getRawY();
                    break;
            }

            // compute new position
            float newY = startY - dragOffset;

            // keep the button within the bounds of the root layout
            if (newY < rootLayout.getPaddingTop()) {
                newY = rootLayout.getPaddingTop();
            } else if (newY > (rootLayout.getMeasuredHeight() - rootLayout.getPaddingBottom() - overlayContainer.getMeasuredHeight())) {
                newY = rootLayout.getMeasuredHeight() - rootLayout.getPaddingBottom() - overlayContainer.getMeasuredHeight();
            }

            // save the position when the user lets go
            if (event.getAction() == MotionEvent.ACTION_UP) {

                if (currentType == SidebarType.INFO) {
                    settings.setInfoSliderPosition(context, (int) newY);
                } else if (currentType == SidebarType.CONTACT) {
                    settings.setContactSliderPosition(context, (int) newY);
                } else if (currentType == SidebarType.APP) {
                    settings.setAppSliderPosition(context, (int) newY);
                }
            }

            // On DOWN, newY is built from the previous gesture's offset, so it is not applied.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                sliderState.sliderY = (int) newY;

                overlayContainer.setY(newY);
                overlayArrow.setY(computeArrowY());
            }

            return true;
        }
    }
}
