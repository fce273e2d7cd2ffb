/*
 * Shows a two-step rating prompt inside a given container, but only after a background check
 * passes. startEligibilityCheck runs EligibilityCheckTask, which binds the child views and then
 * checks the stored decision, the install age and the sidebar launch count. If every check passes,
 * the listeners are attached and the first question is shown on the main thread. The Yes/No
 * handlers move the shared stage field forward, and the second answer hides the container and
 * stores a UserResponse. hasUserResponded reads that stored response on later checks, so the
 * prompt does not return once a final answer is saved.
 */
package com.eldanor.sidebar.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.SidebarType;

public class RateAnReviewUtil {

    /**
     * The number of uses needed before asking for review
     */
    private final int minSidebarUses = 30;

    /**
     * The prompt stays hidden until the package's first install time plus this many days has
     * passed.
     */
    private final int minDaysInstalled = 5;

    private final int promptDelayDays = 5;

    /**
     * Starts at the enjoying question and is only moved forward by the Yes/No handlers; nothing in
     * this class resets it.
     */
    private RatingStage stage = RatingStage.ASK_IF_ENJOYING;
    private ViewGroup container;
    private Context context;
    private TextView rateTitle;
    private Button yesButton;
    private Button noButton;
    private ImageButton clearButton;

    public RateAnReviewUtil(ViewGroup container, Context context) {
        this.container = container;
        this.context = context;
    }

    /**
     * Each call creates a new task, so repeated calls run the checks again; the result is applied
     * on the main thread in onPostExecute.
     */
    public void startEligibilityCheck() {
        new EligibilityCheckTask().execute();
    }

    /**
     * Writes the enum's string code under the same key that hasUserResponded reads back.
     */
    private void persistDecision(UserResponse userResponse) {
        log("Persist User Decision: " + userResponse);
        Preferences.getInstance().setStringPref(context, "rate_app_user_decision", userResponse.getValue());
    }

    /**
     * A first Yes moves to the store question; a Yes at either second question hides the prompt
     * and saves the decision before launching the store or the mail app.
     */
    private void onYesClicked() {
        if (stage == RatingStage.ASK_IF_ENJOYING) {
            stage = RatingStage.ASK_FOR_APP_STORE;
            showCurrentStage();
        } else if (stage == RatingStage.ASK_FOR_APP_STORE) {
            container.setVisibility(View.GONE);
            persistDecision(UserResponse.USER_RATED);
            openAppStore();
            AnalyticsTracker.sendRatingPrompt(context, "Rating: User rated", "joy, and user will rate!");
        } else if (stage == RatingStage.ASK_FOR_FEEDBACK) {
            container.setVisibility(View.GONE);
            persistDecision(UserResponse.USER_RATED);
            sendFeedbackEmail();
            AnalyticsTracker.sendRatingPrompt(context, "Rating: User dismissed", "no joy, user will send feedback");
        }
    }

    /**
     * A first No moves to the feedback question; a No at either second question stores
     * USER_NEVER_WANTS_TO_RATE and launches nothing.
     */
    private void onNoClicked() {
        if (stage == RatingStage.ASK_IF_ENJOYING) {
            stage = RatingStage.ASK_FOR_FEEDBACK;
            showCurrentStage();
        } else if (stage == RatingStage.ASK_FOR_APP_STORE) {
            container.setVisibility(View.GONE);
            persistDecision(UserResponse.USER_NEVER_WANTS_TO_RATE);
            AnalyticsTracker.sendRatingPrompt(context, "Rating: User dismissed", "joy, but no rating");
        } else if (stage == RatingStage.ASK_FOR_FEEDBACK) {
            container.setVisibility(View.GONE);
            persistDecision(UserResponse.USER_NEVER_WANTS_TO_RATE);
            AnalyticsTracker.sendRatingPrompt(context, "Rating: User dismissed", "no joy, user will send no feedback");
        }
    }

    /**
     * Works at any stage; USER_CANCELED is one of the three values hasUserResponded treats as
     * final, so dismissing also stops later prompts.
     */
    private void onClearClicked() {
        container.setVisibility(View.GONE);
        persistDecision(UserResponse.USER_CANCELED);
        AnalyticsTracker.sendRatingPrompt(context, "Rating: User dismissed", "cleared");
    }

    /**
     * Returns false if the container or any of the four child views is missing, which makes the
     * task skip the prompt; setClickListeners and showCurrentStage use these fields and depend on
     * this succeeding first.
     */
    private boolean bindViews() {
        if (container == null) {
            log("cancel, View is null");
            return false;
        }

        rateTitle = ((TextView) container.findViewById(R.id.rate_title));
        yesButton = ((Button) container.findViewById(R.id.button_yes));
        noButton = ((Button) container.findViewById(R.id.button_no));
        clearButton = ((ImageButton) container.findViewById(R.id.buttonClear));

        if (rateTitle == null || noButton == null || yesButton == null || clearButton == null) {
            log("cancel, View component is null");
            return false;
        }

        log("view is initialized");
        return true;
    }

    /**
     * A missing preference defaults to NEVER_ASKED's code. Only rated, never and canceled count as
     * answered, so NEVER_ASKED and USER_WANTS_TO_RATE_LATER keep the prompt eligible; an unknown
     * stored code makes fromValue throw, which ends here as false.
     */
    private boolean hasUserResponded() {
        try {
            String responseValue = Preferences.getInstance().getStringPref(context, "rate_app_user_decision", UserResponse.NEVER_ASKED.getValue());
            UserResponse userResponse = UserResponse.fromValue(responseValue);

            if (userResponse == UserResponse.USER_NEVER_WANTS_TO_RATE
                    || userResponse == UserResponse.USER_RATED
                    || userResponse == UserResponse.USER_CANCELED) {

                log("cancel, user still rated or never wants to: " + userResponse);
                return true;
            }

            log("user did not denied: " + userResponse);
        } catch (Exception e) {
            Log.e("RateAnReviewUtil", "could not determine if user was asked before", e);
        }

        return false;
    }

    /**
     * Returns false only when the install window has not yet passed; any exception, including a
     * missing package, falls through to true. Example: installed 3 days ago, plus 5 days is 2 days
     * ahead, isAfterNow is true, so the result is false.
     */
    private boolean isAppInstalledLongEnough() {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                org.joda.time.DateTime firstInstalled = new org.joda.time.DateTime(packageInfo.firstInstallTime);

                // still inside the minimum install period
                if (firstInstalled.plusDays(minDaysInstalled).isAfterNow()) {
                    log("cancel, app is not long enough installed. Since: " + firstInstalled.toLocalDate());
                    return false;
                }

                log("app is long enough installed: " + firstInstalled.toLocalDate());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("RateAnReviewUtil", "could not determine if user was asked before", e);
        }

        return true;
    }

    /**
     * Counts launches across all sidebar types; with the threshold of 30, a count of 29 returns
     * false and 30 returns true, and an exception also gives false.
     */
    private boolean isSidebarUsedEnough() {
        try {
            int launchCount = Preferences.getInstance().getLaunchCount(context, SidebarType.ALL);

            if (launchCount >= minSidebarUses) {
                log("sidebars are used enough: " + launchCount + "/" + minSidebarUses);
                return true;
            }

            log("cancel, sidebars are not used enough: " + launchCount + "/" + minSidebarUses);
        } catch (Exception e) {
            Log.e("RateAnReviewUtil", "could not determine if user was asked before", e);
        }
        return false;
    }

    /**
     * The three listeners only forward to the handlers, which branch on stage, so the same
     * listeners serve every question.
     */
    private void setClickListeners() {
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNoClicked();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onYesClicked();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClearClicked();
            }
        });
    }

    /**
     * The first question appears after a 900 ms postDelayed; later stages hide the container, swap
     * the texts and show it again at once.
     */
    private void showCurrentStage() {
        if (stage == RatingStage.ASK_IF_ENJOYING) {
            rateTitle.setText(context.getString(R.string.rate_initial_title));
            yesButton.setText(context.getString(R.string.rate_initial_yes));
            noButton.setText(context.getString(R.string.rate_initial_no));

            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    container.setVisibility(View.VISIBLE);
                }
            }, 900);
        } else if (stage == RatingStage.ASK_FOR_FEEDBACK) {
            container.setVisibility(View.GONE);
            rateTitle.setText(context.getString(R.string.rate_feedback_title));
            yesButton.setText(context.getString(R.string.rate_feedback_yes));
            noButton.setText(context.getString(R.string.rate_feedback_no));
            container.setVisibility(View.VISIBLE);
        } else if (stage == RatingStage.ASK_FOR_APP_STORE) {
            container.setVisibility(View.GONE);
            rateTitle.setText(context.getString(R.string.rate_store_title));
            yesButton.setText(context.getString(R.string.rate_store_yes));
            noButton.setText(context.getString(R.string.rate_store_no));
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI; the activity starts only if resolveActivity finds a
     * handler, otherwise nothing opens, although the decision is already stored.
     */
    private void sendFeedbackEmail() {
        String emailTo = context.getString(R.string.about_contact_mail);
        String emailSubject = "ACI Sidebar Feedback";

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this

        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Tries the market URI first; if no app handles it, the ActivityNotFoundException leads to a
     * second attempt with the store's https details page.
     */
    private void openAppStore() {
        String appPackageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void log(String logLine) {
    }

    /**
     * Possible paths are enjoying, then feedback after No or app store after Yes.
     */
    private enum RatingStage {
        ASK_IF_ENJOYING, ASK_FOR_FEEDBACK, ASK_FOR_APP_STORE
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, so the analytics event
     * fires only when all four pass.
     */
    private class EligibilityCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (!bindViews()) {
                return false;
            }
            if (hasUserResponded()) {
                return false;
            }
            if (!isAppInstalledLongEnough()) {
                return false;
            }
            if (!isSidebarUsedEnough()) {
                return false;
            }

            AnalyticsTracker.sendRatingPrompt(context, "Rating: Question displayed", "question displayed");

            return true;
        }

        @Override
        protected void onPostExecute(Boolean shouldBeShown) {
            if (shouldBeShown) {
                setClickListeners();
                showCurrentStage();
                log("init");
            }
        }
    }
}
