package net.velneno.uanews.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import net.velneno.uanews.R;
import net.velneno.uanews.host.AppTest;
import net.velneno.uanews.widget.services.NewsReaderListAdapterService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTest {
    private ShadowAppWidgetManager widgets;
    private int id;

    @Test
    public void explore() {
        Activity nta = passFirstRun();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        id = widgets.createWidget(NewsReaderWidget.class, R.layout.widget_layout);
        waitFor("category title", () -> category().length() > 0);
        for (int i = 0; i < 6; i++) {
            String was = category();
            System.out.println("TITLE " + was + " ROWS " + rowTexts());
            click(R.id.next);
            waitFor("next category", () -> !category().equals(was));
        }
        List<View> rows = rows();
        ListView list = widgets.getViewFor(id).findViewById(R.id.news_data);
        list.performItemClick(rows.get(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("STARTED " + shadowOf(app).peekNextStartedActivity() + " " + shadowOf(app).peekNextStartedActivity().getExtras());
    }

    private String category() {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.category)).getText().toString();
    }

    private void click(int viewId) {
        widgets.getViewFor(id).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> rowTexts() {
        List<String> texts = new ArrayList<>();
        for (View row : rows()) {
            texts.add(((TextView) row.findViewById(R.id.title)).getText() + " | " + ((TextView) row.findViewById(R.id.feed)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.pub_date)).getText() + " | " + row.findViewById(R.id.enclosure).getVisibility());
        }
        return texts;
    }

    private List<View> rows() {
        Map<Integer, Object> infos = ReflectionHelpers.getField(widgets, "widgetInfos");
        RemoteViews shown = ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
        Intent intent = null;
        for (Object action : (List<?>) ReflectionHelpers.getField(shown, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) intent = ReflectionHelpers.getField(action, "mIntent");
        }
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(NewsReaderListAdapterService.class, intent)
                .create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        ListView list = widgets.getViewFor(id).findViewById(R.id.news_data);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return factory.getCount(); }
            @Override public Object getItem(int position) { return null; }
            @Override public long getItemId(int position) { return factory.getItemId(position); }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return factory.getViewAt(position).apply(app, parent); }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }
}
