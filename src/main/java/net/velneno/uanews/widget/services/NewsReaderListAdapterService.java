/*
 * Supplies the widget's list items: for each binding request from the widget host, it builds a new
 * WidgetListAdapter from the application context and the binding intent.
 */
package net.velneno.uanews.widget.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

import net.velneno.uanews.widget.adapter.WidgetListAdapter;

public class NewsReaderListAdapterService extends RemoteViewsService {

    public static final String LIST_DATA_UPDATED = "net.velneno.uanews.widget.LIST_DATA_UPDATED";

    public NewsReaderListAdapterService() {
        super();
    }


    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        return new WidgetListAdapter(getApplicationContext(), intent);
    }
}
