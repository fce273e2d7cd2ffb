/*
 * Builds a vertical letter index strip inside the activity's shortcut container, plus a floating
 * popup that shows the letter under the finger. The constructor inflates one label per character,
 * attaches a touch listener to the container, and adds the hidden popup to the root RelativeLayout
 * beside R.id.sidebar_items on the given side. While a finger is down or moving, the listener maps
 * the touch to a label through cached hit rectangles, shows or hides the popup, spins the newly
 * hit label, and reports its text each time the label changes. Lifting the finger resets the last
 * label and hides the popup. The popupVisible flag is shared between the listener and the show and
 * hide helpers.
 */
package com.eldanor.sidebar.ui.misc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.SidebarSide;
import com.eldanor.sidebar.util.AnimationHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SidebarShortcutController
{
    private RelativeLayout rootLayout;
    private LinearLayout shortcutContainer;
    private LinearLayout shortcutList;
    private LinearLayout currentItemLayout;

    private android.support.v7.app.AppCompatActivity activity;
    private SidebarSide side;

    /**
     * Extra height added below each label's hit rectangle so that touches between labels still
     * land on one.
     */
    private float margin;
    private List<ShortcutHit> hitAreas;

    /**
     * Reversed here because the labels are later inserted at index 0, which reverses the order
     * again.
     */
    private String alphabet = StringUtils.reverse("abcdefghijklmnopqrstuvwxyz");
    private TextView currentItemText;

    private OnShortcutSelectedListener listener;
    private int animationDuration = 150;
    /**
     * Replaced with a dimension resource in the constructor before any animation runs.
     */
    private float animationDistance = -1f;
    private boolean popupVisible;

    public SidebarShortcutController(android.support.v7.app.AppCompatActivity activity, OnShortcutSelectedListener listener, SidebarSide side)
    {
        hitAreas = new ArrayList<ShortcutHit>();
        popupVisible = false;
        this.side = side;
        this.activity = activity;
        this.listener = listener;
        this.margin = activity.getResources().getDimension(R.dimen.margin_default);
        animationDistance = activity.getResources().getDimension(R.dimen.sidebar_current_shortcut_animation_distance);

        // Looks up shortcut_container and root in the activity, so construction has to happen
        // after the activity's content view is set.
        buildShortcuts();
    }

    private void buildShortcuts()
    {
        LayoutInflater inflater = LayoutInflater.from(activity);

        shortcutContainer = (LinearLayout) activity.findViewById(R.id.shortcut_container);
        shortcutList = (LinearLayout) shortcutContainer.findViewById(R.id.shortcut_inner_border);

        shortcutList.removeAllViews();

        // Gives 27 labels, "z" through "a" followed by "#". buildShortcuts runs only from the
        // constructor, so the "#" is appended once.
        alphabet += "#";

        for (int i = 0; i < alphabet.length(); i++)
        {
            String shortcutLabel = alphabet.substring(i, i + 1);

            View view = inflater.inflate(R.layout.fragment_shortcuts_item, null, false);
            TextView labelText = (TextView) view.findViewById(R.id.shortcut);
            labelText.setText(shortcutLabel.toUpperCase());

            // Each label is inserted at the top. Adding "z", then "y", and so on through "a" and
            // finally "#" leaves the list reading "#", "A" through "Z" from top to bottom.
            shortcutList.addView(view, 0);
        }

        shortcutContainer.setOnTouchListener(new ShortcutTouchListener());

        shortcutContainer.setVisibility(View.INVISIBLE);

        // Setup the current item views
        currentItemLayout = (LinearLayout) inflater.inflate(R.layout.fragment_shortcuts_current_item, null, false);
        // The popup starts hidden. Its vertical position set by CENTER_VERTICAL is replaced by
        // setY on each touch.
        currentItemLayout.setVisibility(View.INVISIBLE);
        currentItemText = (TextView) currentItemLayout.findViewById(R.id.current_item);
        currentItemText.setText("");

        rootLayout = (RelativeLayout) activity.findViewById(R.id.root);
        rootLayout.addView(currentItemLayout, createPopupParams(R.id.sidebar_items));
    }

    private RelativeLayout.LayoutParams createPopupParams(int anchorId)
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // On the LEFT side the popup sits to the right of the anchor, and otherwise to its left,
        // so it always opens toward the list.
        if (side == SidebarSide.LEFT)
            params.addRule(RelativeLayout.RIGHT_OF, anchorId);
        else
            params.addRule(RelativeLayout.LEFT_OF, anchorId);
        return params;
    }

    public void setShortcutVisibility(int visibility)
    {
        // Asking for the current state does nothing, so the slide animation is not replayed.
        if (visibility != shortcutContainer.getVisibility())
        {
            if (visibility == View.VISIBLE)
            {
                shortcutContainer.setVisibility(View.VISIBLE);
                AnimationHelper.slideInShortcut(shortcutContainer, activity);
            }
            else
            {
                shortcutContainer.setVisibility(View.INVISIBLE);
                AnimationHelper.slideOutShortcut(shortcutContainer, activity);
            }
        }
    }

    private void showPopup()
    {
        // Any running hide is cancelled before the start state is set. The setListener(null) below
        // drops the hide's end listener so the show animation does not inherit it.
        currentItemLayout.animate().cancel();
        currentItemLayout.setAlpha(0f);
        // The popup starts centered on the strip at zero size, then grows while sliding
        // animationDistance toward the list: rightward for LEFT, leftward otherwise.
        currentItemLayout.setX(computePopupX());
        currentItemLayout.setScaleX(0f);
        currentItemLayout.setScaleY(0f);
        currentItemLayout.setVisibility(View.VISIBLE);
        currentItemLayout.animate().alpha(1f).scaleX(1f).scaleY(1f).xBy(side == SidebarSide.LEFT ? animationDistance : -animationDistance).setDuration(animationDuration).setListener(null);
    }

    private void hidePopup()
    {
        // The reverse of showPopup: the popup shrinks and fades back to the strip's center, and
        // becomes INVISIBLE only when the animation ends.
        currentItemLayout.animate().alpha(0f).scaleX(0f).scaleY(0f).x(computePopupX()).setDuration(animationDuration).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                currentItemLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    private float computePopupX()
    {
        float shortcutBarX = shortcutContainer.getX();
        float parentX = ((View) shortcutContainer.getParent()).getX();

        // The widths are halved with integer division. For example, with the parent at 0, the bar
        // at 500, the bar 40 wide and the popup 80 wide, the result is 500 + 20 - 40 = 480, which
        // centers the popup on the bar.
        return parentX + shortcutBarX + (shortcutContainer.getWidth() / 2) - (currentItemLayout.getWidth() / 2);
    }

    private TextView findShortcutAt(View view, MotionEvent event)
    {
        TextView result = null;

        // Hit areas are built lazily on the first touch
        if ((hitAreas == null) || (hitAreas.size() == 0))
        {
            // The rectangles need laid-out child sizes, so they are built on the first touch and
            // then reused. Later changes to the layout are not picked up.
            for (int i = 0; i < shortcutList.getChildCount(); i++)
            {
                Rect hitRect = new Rect();

                View root = shortcutList.getChildAt(i);
                root.getHitRect(hitRect);

                // Widening by the container's width catches touches beside a label, and the bottom
                // margin closes the gaps between labels.
                hitRect.right += shortcutContainer.getWidth();
                hitRect.bottom += margin;

                ShortcutHit hit = new ShortcutHit(hitRect, (TextView) root.findViewById(R.id.shortcut));

                hitAreas.add(hit);
            }
        }

        for (int i = 0; i < hitAreas.size(); i++)
        {
            // Event coordinates are relative to the container, while the hit rectangles are
            // relative to shortcutList, so only the list's top offset is subtracted. The first
            // match wins, so an overlap from an extended bottom goes to the upper label.
            if (hitAreas.get(i).getHitRect().contains((int) event.getX(), (int) event.getY() - shortcutList.getTop()))
            {
                result = hitAreas.get(i).getLabel();
                break;
            }
        }

        return result;
    }

    private class ShortcutTouchListener implements View.OnTouchListener
    {
        TextView lastShortcut = null;

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // Puts the popup's bottom edge at the finger's raw screen Y, on every down and
                // move event, even when no label is hit.
                currentItemLayout.setY(event.getRawY() - currentItemLayout.getHeight());

                TextView shortcutSelected = findShortcutAt(view, event);
                if (shortcutSelected == null)
                {
                    if (popupVisible)
                    {
                        hidePopup();
                        popupVisible = false;
                    }
                }
                else
                {
                    if (!popupVisible)
                    {
                        showPopup();
                        popupVisible = true;
                    }

                    // The listener fires only when the touched label changes, so moving within one
                    // label reports it once.
                    if (lastShortcut != shortcutSelected)
                    {
                        spinView(shortcutSelected);
                        // On the first hit of a gesture lastShortcut is null, and resetView
                        // ignores it.
                        resetView(lastShortcut);

                        listener.onShortcutSelected(shortcutSelected.getText().toString());
                        lastShortcut = shortcutSelected;
                        currentItemText.setText(shortcutSelected.getText());
                    }
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                resetView(lastShortcut);
                // A new touch on the same label selects it again.
                lastShortcut = null;
                hidePopup();
                popupVisible = false;
            }

            // Consuming every event keeps the move and up events of the gesture coming to this
            // listener.
            return true;
        }

        private void spinView(View view)
        {
            // A relative full turn in 50 ms. resetView later animates the rotation back to 0.
            view.animate().setDuration(50).rotationBy(360).setListener(null);
        }

        private void resetView(final View view)
        {
            if (view != null)
            {
                view.animate().setDuration(200).rotation(0f).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // Once the rotation has returned, the label's x is also set back to 0.
                        view.setX(0);
                    }
                });
            }
        }
    }

    /**
     * Pairs a label's enlarged touch rectangle, in shortcutList coordinates, with the TextView it
     * selects.
     */
    private class ShortcutHit
    {
        Rect hitRect;
        TextView label;

        public ShortcutHit(Rect hitRect, TextView label)
        {
            this.hitRect = hitRect;
            this.label = label;
        }

        public Rect getHitRect() { return hitRect; }
        public TextView getLabel() { return label; }
    }

    public interface OnShortcutSelectedListener
    {
        /**
         * Receives the label's displayed text, which is upper case, or "#".
         */
        void onShortcutSelected(String shortcutLabel);
    }
}
