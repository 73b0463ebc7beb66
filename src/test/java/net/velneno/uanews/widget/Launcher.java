package net.velneno.uanews.widget;

import android.app.Application;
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
import net.velneno.uanews.widget.services.NewsReaderListAdapterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static net.velneno.uanews.host.AppTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's part for the widget tests: places one NewsReaderWidget through the
 * AppWidgetManager (which sends it the update), shows what the widget last gave the manager, and
 * fills the widget's list as a launcher does - from the RemoteViewsService the widget named, each
 * row marked as a collection item and laid out inside the widget's list, so row clicks go through
 * the widget's template and the row's fill-in intent.
 */
class Launcher {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
    final int widgetId;

    /** Places the widget and waits until it shows a category. */
    Launcher() {
        widgetId = manager.createWidget(NewsReaderWidget.class, R.layout.widget_layout);
        waitFor("the widget to show a category", () -> category().length() > 0);
    }

    View view() {
        return manager.getViewFor(widgetId);
    }

    /** The RemoteViews the widget last gave the manager (what the launcher holds). */
    RemoteViews remoteViews() {
        Map<Integer, Object> widgets = ReflectionHelpers.getField(manager, "widgetInfos");
        return ReflectionHelpers.getField(widgets.get(widgetId), "lastRemoteViews");
    }

    String category() {
        return ((TextView) view().findViewById(R.id.category)).getText().toString();
    }

    /** A tap on one of the widget's buttons. */
    void click(int viewId) {
        view().findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps next / previous and waits for the widget to show the given category. */
    void switchTo(int button, String category) {
        click(button);
        waitFor("the widget to show " + category, () -> category().equals(category));
    }

    /** The rows the widget's list shows now, from the widget's RemoteViewsService. */
    List<View> rows() {
        Intent intent = null;
        for (Object action : (List<?>) ReflectionHelpers.getField(remoteViews(), "mActions")) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
                intent = ReflectionHelpers.getField(action, "mIntent");
            }
        }
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(NewsReaderListAdapterService.class, intent)
                .create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        ListView list = view().findViewById(R.id.news_data);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return factory.getCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // what the launcher's adapter does with each row: FLAG_WIDGET_IS_COLLECTION_CHILD
                ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class, 2));
                return row.apply(app, parent);
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** Titles and publishers of the rows, "title / publisher" each. */
    List<String> rowTexts() {
        List<String> texts = new ArrayList<>();
        for (View row : rows()) {
            texts.add(((TextView) row.findViewById(R.id.title)).getText() + " / " + ((TextView) row.findViewById(R.id.feed)).getText());
        }
        return texts;
    }

    /** Waits until the list shows the given rows ("title / publisher"). */
    void waitForRows(String... rows) {
        List<String> expected = Arrays.asList(rows);
        waitFor("the widget's list to show " + expected, () -> rowTexts().equals(expected));
    }

    /** A tap on a row of the list. */
    void clickRow(int position) {
        List<View> rows = rows();
        ListView list = view().findViewById(R.id.news_data);
        list.performItemClick(rows.get(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
