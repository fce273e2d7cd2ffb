/*
 * Caches every WidgetConfig row in memory and keeps that cache and the database in step.
 * getInstance builds one process-wide store that loads all rows at once. addItem and removeItem
 * write through to the database and then update the list, while findItems filters the list without
 * touching the database. Each database call is wrapped in its own open and close.
 */
package com.eldanor.sidebar.adapter;

import android.content.Context;

import com.eldanor.sidebar.database2.WidgetConfigDao;
import com.eldanor.sidebar.model.WidgetConfig;

import java.util.ArrayList;
import java.util.List;

public class ItemStore {
    private static volatile ItemStore instance;

    private Context context;
    WidgetConfigDao database;

    List<WidgetConfig> items;

    /**
     * Double-checked locking on a volatile field creates the store only once; every later call
     * just swaps in the latest context.
     */
    public static ItemStore getInstance(Context context) {
        if(instance == null) {
            synchronized (ItemStore.class) {
                if(instance == null) {
                    instance = new ItemStore(context);
                }
            }
        }
        else {
            instance.updateContext(context);
        }

        return instance;
    }

    private ItemStore(Context context) {
        this.context = context;

        database = new WidgetConfigDao(context);

        reload();
    }

    public void reload() {
        database.open();
        items = database.getAll();
        database.close();
    }

    private void updateContext(Context context) {
        this.context = context;
    }

    /**
     * Matches the widget id exactly and the param ignoring case; returns a new list, possibly
     * empty, so callers can change it freely.
     */
    public List<WidgetConfig> findItems(int widgetId, String param) {
        List<WidgetConfig> result = new ArrayList<>();

        if(items != null && items.size() > 0) {
            for(WidgetConfig config : items) {
                if(config.getWidgetId() == widgetId && config.getParam().equalsIgnoreCase(param)) {
                    result.add(config);
                }
            }
        }

        return result;
    }

    public WidgetConfig addItem(int widgetId, String param, String value, int position) {
        WidgetConfig config = new WidgetConfig();
        config.setWidgetId(widgetId);
        config.setParam(param);
        config.setValue(value);
        config.setPosition(position);

        database.open();
        // The object returned by save is the one cached, not the one built above.
        config = database.save(config);
        database.close();

        items.add(config);

        return config;
    }

    public void removeItem(WidgetConfig item) {
        database.open();
        database.delete(item);
        database.close();

        items.remove(item);
    }

    /**
     * positionA is saved first because itemA's position is overwritten before itemB is set; for
     * example, positions 2 and 5 become 5 and 2. The order of the cached list is left unchanged.
     */
    public void swapItems(final WidgetConfig itemA, final WidgetConfig itemB) {
        final int positionA = itemA.getPosition();

        database.open();
        itemA.setPosition(itemB.getPosition());
        database.update(itemA);

        itemB.setPosition(positionA);
        database.update(itemB);
        database.close();
    }
}
