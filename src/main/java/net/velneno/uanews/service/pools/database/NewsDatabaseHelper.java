package net.velneno.uanews.service.pools.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.velneno.uanews.data.comparator.NewsNameComparator;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.database.model.extend.PreviewByCategoryItem;
import net.velneno.uanews.service.dataholder.ServiceDataHolder;

public class NewsDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "uaNews";
    public static final String TEMP_DATABASE_NAME = "uaNews_temp";
    private static final int DATABASE_VERSION = 31;

    private static final String KEY_FEEDS_ID = "_id";
    private static final String KEY_FEEDS_NAME = "name";
    private static final String KEY_FEEDS_DESCRIPTION = "description";
    private static final String KEY_FEEDS_URL = "url";
    private static final String KEY_FEEDS_ICON_URL = "icon_url";

    private static final String KEY_CATS_ID = "_id";
    private static final String KEY_CATS_NAME = "name";

    private static final String KEY_NEWS_ID = "rowid";
    private static final String KEY_NEWS_TITLE = "title";
    private static final String KEY_NEWS_URL = "url";
    private static final String KEY_NEWS_CONTENT = "content";
    private static final String KEY_NEWS_PDATE = "pdate";
    private static final String KEY_NEWS_FEED_ID = "feed_id";
    private static final String KEY_NEWS_CAT_ID = "cat_id";
    private static final String KEY_NEWS_ENCLOSURE_URL = "enclosure_url";
    private static final String KEY_NEWS_VISITED = "visited";
    private static final String KEY_NEWS_FAVORITE = "favorite";
    private static final String KEY_NEWS_DOWNLOADED = "downloaded";

    private static final String TABLE_FEEDS = "feeds";
    private static final String TABLE_CATEGORIES = "cats";
    private static final String TABLE_NEWS = "news";

    private static final String CREATE_TABLE_FEEDS = "CREATE TABLE IF NOT EXISTS \"feeds\" (" +
            "\"" + KEY_FEEDS_ID + "\" INTEGER PRIMARY KEY NOT NULL, " +
            "\"" + KEY_FEEDS_NAME + "\" TEXT NOT NULL, " +
            "\"" + KEY_FEEDS_DESCRIPTION + "\" TEXT NOT NULL, " +
            "\"" + KEY_FEEDS_URL + "\" TEXT NOT NULL, " +
            "\"" + KEY_FEEDS_ICON_URL + "\" TEXT);";
    private static final String CREATE_TABLE_CATS = "CREATE TABLE IF NOT EXISTS \"cats\" (" +
            "\"" + KEY_CATS_ID + "\" INTEGER PRIMARY KEY NOT NULL, " +
            "\"" + KEY_CATS_NAME + "\" TEXT NOT NULL);";
    private static final String CREATE_TABLE_NEWS = "CREATE TABLE IF NOT EXISTS \"news\" (" +
            "\"" + KEY_NEWS_ID + "\" INTEGER PRIMARY KEY, " +
            "\"" + KEY_NEWS_TITLE + "\" TEXT NOT NULL, " +
            "\"" + KEY_NEWS_URL + "\" TEXT NOT NULL," +
            "\"" + KEY_NEWS_CONTENT + "\" TEXT, " +
            "\"" + KEY_NEWS_PDATE + "\" TEXT NOT NULL, " +
            "\"" + KEY_NEWS_ENCLOSURE_URL + "\" TEXT, " +
            "\"" + KEY_NEWS_CAT_ID + "\" INTEGER, " +
            "\"" + KEY_NEWS_FEED_ID + "\" INTEGER NOT NULL, " +
            "\"" + KEY_NEWS_DOWNLOADED + "\" INTEGER NOT NULL, " +
            "\"" + KEY_NEWS_VISITED + "\" INTEGER NOT NULL, " +
            "\"" + KEY_NEWS_FAVORITE + "\" INTEGER NOT NULL DEFAULT 0);";
    private static final String CREATE_TABLE_NEWS_FTS = "CREATE VIRTUAL TABLE IF NOT EXISTS \"news_fts\" USING fts4(" +
            "\"" + KEY_NEWS_TITLE + "\", " +
            "\"" + KEY_NEWS_CONTENT + "\", " +
            "content=\"" + TABLE_NEWS + "\"," +
            "compress=zip, uncompress=unzip)";
    private static final String CREATE_TABLE_NEWS_FTS_v21 = "CREATE VIRTUAL TABLE IF NOT EXISTS \"news_fts\" USING fts4(" +
            "\"" + KEY_NEWS_TITLE + "\", " +
            "\"" + KEY_NEWS_CONTENT + "\", " +
            "content=\"" + TABLE_NEWS + "\"," +
            "compress=zip, uncompress=unzip, tokenize=unicode61)";

    private static final String CREATE_TRIGGER_NEWS_BEFORE_UPDATE = "CREATE TRIGGER news_bu BEFORE UPDATE ON news BEGIN " +
            "DELETE FROM news_fts WHERE docid=old.rowid;" +
            " END;";
    private static final String CREATE_TRIGGER_NEWS_BEFORE_DELETE = "CREATE TRIGGER news_bd BEFORE DELETE ON news BEGIN " +
            "DELETE FROM news_fts WHERE docid=old.rowid;" +
            " END;";
    private static final String CREATE_TRIGGER_NEWS_AFTER_UPDATE = "CREATE TRIGGER news_au AFTER UPDATE ON news BEGIN " +
            "INSERT INTO news_fts(docid, title, content) VALUES(new.rowid, new.title, new.content);" +
            " END;";
    private static final String CREATE_TRIGGER_NEWS_AFTER_INSERT = "CREATE TRIGGER news_ai AFTER INSERT ON news BEGIN " +
            "INSERT INTO news_fts(docid, title, content) VALUES(new.rowid, new.title, new.content);" +
            " END;";
    private static final String CREATE_INDEX_NEWS_ON_CAT_ID_PDATE = "CREATE INDEX IF NOT EXISTS \"index_news_on_cat_id_pdate\" ON \"news\"" +
            " (\"cat_id\",\"pdate\");";
    private static final String CREATE_INDEX_NEWS_ON_FEED_ID_PDATE_URL = "CREATE UNIQUE INDEX IF NOT EXISTS \"index_news_on_feed_id_pdate_url\" ON \"news\"" +
            " (\"feed_id\", \"pdate\", \"url\");";

    public static final String FILE_DIR = "db";

    public NewsDatabaseHelper(Context context, @NonNull String dbFolder, String dbName){
        super(context, !dbFolder.equalsIgnoreCase("none") ? (dbFolder+ File.separator+dbName):(dbName), null,
                DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_FEEDS);
        db.execSQL(CREATE_TABLE_CATS);
        db.execSQL(CREATE_TABLE_NEWS);
        db.execSQL(CREATE_INDEX_NEWS_ON_CAT_ID_PDATE);
        db.execSQL(CREATE_INDEX_NEWS_ON_FEED_ID_PDATE_URL);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                db.execSQL(CREATE_TABLE_NEWS_FTS_v21);
            } else {
                db.execSQL(CREATE_TABLE_NEWS_FTS);
            }
            db.execSQL(CREATE_TRIGGER_NEWS_BEFORE_UPDATE);
            db.execSQL(CREATE_TRIGGER_NEWS_BEFORE_DELETE);
            db.execSQL(CREATE_TRIGGER_NEWS_AFTER_UPDATE);
            db.execSQL(CREATE_TRIGGER_NEWS_AFTER_INSERT);
        } catch (Exception ignored){ }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // databases of version 31 or later have the feeds' description column already
        if (oldVersion < 31)
            db.execSQL("alter table feeds add column "+"\""+KEY_FEEDS_DESCRIPTION+"\" TEXT NOT NULL DEFAULT \"{f}\"");
    }

    public void clearDatabase(){
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("drop trigger if exists news_bu");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL("drop trigger if exists news_bd");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL("drop trigger if exists news_au");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL("drop trigger if exists news_ai");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL("drop table if exists news_fts");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL("drop index if exists index_news_on_feed_id_pdate_url");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL("drop index if exists index_news_on_cat_id_pdate");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL("drop table if exists news");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL("drop table if exists cats");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL("drop table if exists feeds");
        }catch (Exception e){
            e.printStackTrace();
        }
        onCreate(db);
    }

    public long newsEntryCount(){
        SQLiteDatabase db = getReadableDatabase();

        return DatabaseUtils.queryNumEntries(db, TABLE_NEWS);
    }

    public void syncCategories(List<Category> categories){
        if (categories == null){
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_CATEGORIES, null, null);
            for (Category cat : categories){
                ContentValues values = new ContentValues();
                values.put(KEY_CATS_ID, cat.getId());
                values.put(KEY_CATS_NAME, cat.getName());
                db.insertWithOnConflict(TABLE_CATEGORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void syncFeeds(List<Channel> feeds){
        if (feeds == null){
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_FEEDS, null, null);
            for (Channel channel : feeds){
                ContentValues values = new ContentValues();
                values.put(KEY_FEEDS_ID, channel.getId());
                values.put(KEY_FEEDS_NAME, channel.getName());
                values.put(KEY_FEEDS_URL, channel.getUrl());
                values.put(KEY_FEEDS_DESCRIPTION, channel.getDescription());
                values.put(KEY_FEEDS_ICON_URL, channel.getIconUrl());
                db.insertWithOnConflict(TABLE_FEEDS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void syncNews(List<NewsItem> newsList){
        if (newsList == null || newsList.isEmpty()){
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (NewsItem item : newsList){
                if (NewsNameComparator.getInstance().isEquals(item.getFeedId(), item.getTitle())){
                    ContentValues values = new ContentValues();
                    values.put(KEY_NEWS_ID, item.getNewsId());
                    values.put(KEY_NEWS_TITLE, item.getTitle());
                    values.put(KEY_NEWS_URL, item.getUrl());
                    values.put(KEY_NEWS_CONTENT, (item.getContent() != null && !item.getContent().isEmpty()) ? item.getContent() : item.getDescription());
                    values.put(KEY_NEWS_PDATE, item.getPdate());
                    values.put(KEY_NEWS_FEED_ID, item.getFeedId());
                    values.put(KEY_NEWS_CAT_ID, item.getCatId());
                    values.put(KEY_NEWS_ENCLOSURE_URL, item.getEnclosure());
                    values.put(KEY_NEWS_VISITED, item.isVisited());
                    values.put(KEY_NEWS_DOWNLOADED, (item.getContent() != null && !item.getContent().isEmpty()));
                    values.put(KEY_NEWS_FAVORITE, item.isFavorite());
                    db.insertWithOnConflict(TABLE_NEWS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean updateNewsContent(Long rowId, String text){
        int result = 0;
        if (rowId != null && text != null && !text.isEmpty()){
            SQLiteDatabase db = getWritableDatabase();

            // add data
            ContentValues cv = new ContentValues();
            cv.put(KEY_NEWS_CONTENT, text);
            result = db.updateWithOnConflict(TABLE_NEWS, cv, KEY_NEWS_ID+"=?",
                    new String[]{rowId.toString()}, SQLiteDatabase.CONFLICT_IGNORE);
            if (result > 0){
                cv = new ContentValues();
                cv.put(KEY_NEWS_DOWNLOADED, true);
                db.updateWithOnConflict(TABLE_NEWS, cv, KEY_NEWS_ID+"=?",
                        new String[]{rowId.toString()}, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        return result > 0;
    }

    public void cleanByAge(long daysCount){
        long interval = System.currentTimeMillis() - (daysCount*24*60*60*1000);
        String query = "delete from news where pdate<"+interval+" AND favorite<=0";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
    }

    public final List<Channel> fetchAllFeeds() {
        List<Channel> channels = new ArrayList<>();
        try {
            String query = "SELECT * from feeds";

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);


            if (cursor.moveToFirst()) {
                do {
                    Channel channel = new Channel();
                    channel.setId(cursor.getLong(cursor.getColumnIndex(KEY_FEEDS_ID)));
                    channel.setName(cursor.getString(cursor.getColumnIndex(KEY_FEEDS_NAME)));
                    channel.setDescription(cursor.getString(cursor.getColumnIndex(KEY_FEEDS_DESCRIPTION)));
                    channel.setUrl(cursor.getString(cursor.getColumnIndex(KEY_FEEDS_URL)));
                    channel.setIconUrl(cursor.getString(cursor.getColumnIndex(KEY_FEEDS_ICON_URL)));
                    channels.add(channel);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channels;
    }

    public final List<Category> fetchAllCats() {
        List<Category> categories = new ArrayList<>();
        try {
            String query = "SELECT * from cats";

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);


            if (cursor.moveToFirst()) {
                do {
                    Category cat = new Category();
                    cat.setId(cursor.getLong(cursor.getColumnIndex(KEY_CATS_ID)));
                    cat.setName(cursor.getString(cursor.getColumnIndex(KEY_CATS_NAME)));
                    categories.add(cat);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return categories;
    }

    public List<NewsItem> fetchNewsByCategoryFromCatsList(long catId, List<Long> feedIds, int limit, String pdate){
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM news INNER JOIN cats ON (\"_id\" = \"news\".\"cat_id\")" +
                " WHERE ((\"cat_id\" IN (");
        builder.append(catId);
        builder.append(") AND (\"feed_id\" IN (");
        for (Long feedId : feedIds){
            builder.append(feedId);
            builder.append(",");
        }
        String query = builder.toString();
        if (query.endsWith(",")){
            query = query.substring(0, query.length()-1);
        }
        query = query + ") AND (\"news\".\"pdate\"<=" + pdate
                + ")))) ORDER BY \"pdate\" DESC";
        if (limit != -1){
            query = query + " limit "+limit;
        }
        SQLiteDatabase db = getReadableDatabase();
        Set<NewsItem> news = new LinkedHashSet<>();
        Cursor data = db.rawQuery(query, null);
        if (data.moveToFirst()) {
            do {
                NewsItem item = new NewsItem();
                item.setNewsId(data.getLong(data.getColumnIndex(KEY_NEWS_ID)));
                item.setCached(data.getInt(data.getColumnIndex(KEY_NEWS_DOWNLOADED)) > 0);
                item.setTitle(data.getString(data.getColumnIndex(KEY_NEWS_TITLE)));
                item.setUrl(data.getString(data.getColumnIndex(KEY_NEWS_URL)));
                item.setEnclosure(data.getString(data.getColumnIndex(KEY_NEWS_ENCLOSURE_URL)));
                item.setCatId(data.getLong(data.getColumnIndex(KEY_NEWS_CAT_ID)));
                item.setFeedId(data.getLong(data.getColumnIndex(KEY_NEWS_FEED_ID)));
                item.setPdate(data.getString(data.getColumnIndex(KEY_NEWS_PDATE)));
                item.setVisited(data.getInt(data.getColumnIndex(KEY_NEWS_VISITED)) > 0);
                item.setFavorite(data.getInt(data.getColumnIndex(KEY_NEWS_FAVORITE)) > 0);
                news.add(item);
                if (limit != -1 && news.size() >= limit) {
                    break;
                }
            } while (data.moveToNext());
        }
        data.close();
        return new ArrayList<>(news);
    }

    public List<PreviewByCategoryItem> batchFetchNewsByCats(int limit, String pDate){
        List<PreviewByCategoryItem> items = new ArrayList<>();
        List<Category> categories = ServiceDataHolder.getInstance().getSelectedCats();
        List<NewsItem> categoryNews;
        for (Category cat : categories){
            categoryNews = fetchNewsByCategory(cat.getId(), ServiceDataHolder.getInstance().getSelectedFeedsIds(), limit, pDate);
            if (!categoryNews.isEmpty()){
                items.add(new PreviewByCategoryItem(cat, categoryNews));
            }
        }
        return items;
    }

    public List<NewsItem> fetchNewsByCategory(long catId, List<Long> feedIds, int limit, String pdate){
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM news INNER JOIN cats ON (\"_id\" = \"news\".\"cat_id\")" +
                " WHERE ((\"cat_id\"=");
        builder.append(catId);
        builder.append(" AND (\"feed_id\" IN (");
        for (Long feedId : feedIds){
            builder.append(feedId);
            builder.append(",");
        }
        String query = builder.toString();
        if (query.endsWith(",")){
            query = query.substring(0, query.length()-1);
        }
        query = query + ") AND (\"news\".\"pdate\"<" + pdate
                + ")))) ORDER BY \"pdate\" DESC";
        if (limit != -1){
            query = query + " limit "+limit;
        }
        SQLiteDatabase db = getReadableDatabase();
        Set<NewsItem> news = new LinkedHashSet<>();
        Cursor data = db.rawQuery(query, null);
        if (data.moveToFirst()) {
            do {
                NewsItem item = new NewsItem();
                item.setNewsId(data.getLong(data.getColumnIndex(KEY_NEWS_ID)));
                item.setCached(data.getInt(data.getColumnIndex(KEY_NEWS_DOWNLOADED)) > 0);
                item.setTitle(data.getString(data.getColumnIndex(KEY_NEWS_TITLE)));
                item.setUrl(data.getString(data.getColumnIndex(KEY_NEWS_URL)));
                item.setEnclosure(data.getString(data.getColumnIndex(KEY_NEWS_ENCLOSURE_URL)));
                item.setCatId(data.getLong(data.getColumnIndex(KEY_NEWS_CAT_ID)));
                item.setFeedId(data.getLong(data.getColumnIndex(KEY_NEWS_FEED_ID)));
                item.setPdate(data.getString(data.getColumnIndex(KEY_NEWS_PDATE)));
                item.setVisited(data.getInt(data.getColumnIndex(KEY_NEWS_VISITED)) > 0);
                item.setFavorite(data.getInt(data.getColumnIndex(KEY_NEWS_FAVORITE)) > 0);
                news.add(item);
                if (limit != -1 && news.size() >= limit) {
                    break;
                }
            } while (data.moveToNext());
        }
        data.close();
        return new ArrayList<>(news);
    }

    public List<NewsItem> fetchNewsForSolidTicker(List<Long> feedIds, int limit, String pdate){
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM news INNER JOIN cats ON (\"_id\" = \"news\".\"cat_id\")" +
                " WHERE ((\"news\".\"feed_id\" IN (");
        for (Long feedId : feedIds) {
            builder.append(feedId);
            builder.append(",");
        }
        String query = builder.toString();
        if (query.endsWith(",")){
            query = query.substring(0, query.length()-1);
        }
        query = query + ") AND (\"news\".\"pdate\"<" + pdate
                + "))) ORDER BY \"pdate\" DESC";
        if (limit != -1){
            query = query + " limit "+limit;
        }
        SQLiteDatabase db = getReadableDatabase();
        Set<NewsItem> news = new LinkedHashSet<>();
        Cursor data = db.rawQuery(query, null);
        if (data.moveToFirst()) {
            do {
                NewsItem item = new NewsItem();
                item.setNewsId(data.getLong(data.getColumnIndex(KEY_NEWS_ID)));
                item.setCached(data.getInt(data.getColumnIndex(KEY_NEWS_DOWNLOADED)) > 0);
                item.setTitle(data.getString(data.getColumnIndex(KEY_NEWS_TITLE)));
                item.setUrl(data.getString(data.getColumnIndex(KEY_NEWS_URL)));
                item.setEnclosure(data.getString(data.getColumnIndex(KEY_NEWS_ENCLOSURE_URL)));
                item.setCatId(data.getLong(data.getColumnIndex(KEY_NEWS_CAT_ID)));
                item.setFeedId(data.getLong(data.getColumnIndex(KEY_NEWS_FEED_ID)));
                item.setPdate(data.getString(data.getColumnIndex(KEY_NEWS_PDATE)));
                item.setVisited(data.getInt(data.getColumnIndex(KEY_NEWS_VISITED)) > 0);
                item.setFavorite(data.getInt(data.getColumnIndex(KEY_NEWS_FAVORITE)) > 0);
                news.add(item);
                if (limit != -1 && news.size() >= limit) {
                    break;
                }
            } while (data.moveToNext());
        }
        data.close();
        return new ArrayList<>(news);
    }

    public List<NewsItem> fetchNewsByFeed(long feedId, String pdate, int limit){
        String query = "select * from news where feed_id="+feedId+" AND pdate<"+pdate+" order by pdate DESC";
        SQLiteDatabase db = getReadableDatabase();
        if (limit > 0){
            query += (" limit " + limit);
        }
        Set<NewsItem> news = new LinkedHashSet<>();
        try {
            Cursor data = db.rawQuery(query, null);
            if (data.moveToFirst()) {
                do {
                    NewsItem item = new NewsItem();
                    item.setNewsId(data.getLong(data.getColumnIndex(KEY_NEWS_ID)));
                    item.setCached(data.getInt(data.getColumnIndex(KEY_NEWS_DOWNLOADED)) > 0);
                    item.setTitle(data.getString(data.getColumnIndex(KEY_NEWS_TITLE)));
                    item.setUrl(data.getString(data.getColumnIndex(KEY_NEWS_URL)));
                    item.setEnclosure(data.getString(data.getColumnIndex(KEY_NEWS_ENCLOSURE_URL)));
                    item.setCatId(data.getLong(data.getColumnIndex(KEY_NEWS_CAT_ID)));
                    item.setFeedId(data.getLong(data.getColumnIndex(KEY_NEWS_FEED_ID)));
                    item.setPdate(data.getString(data.getColumnIndex(KEY_NEWS_PDATE)));
                    item.setVisited(data.getInt(data.getColumnIndex(KEY_NEWS_VISITED)) > 0);
                    item.setFavorite(data.getInt(data.getColumnIndex(KEY_NEWS_FAVORITE)) > 0);
                    news.add(item);
                    if (limit > 0 && news.size() >= limit){
                        break;
                    }
                } while (data.moveToNext());
            }
            data.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return new ArrayList<>(news);
    }

    public List<NewsItem> fetchNewsForSwap(int offset, int limit){
        SQLiteDatabase db = getReadableDatabase();

        String query = "select * from news";
        if (limit > 0){
            query = "select * from news limit "+limit;
        }
        if (offset > 0){
            query += (" offset "+offset);
        }

        Cursor cursor = db.rawQuery(query, null);

        NewsItem item;
        List<NewsItem> news = new ArrayList<>();
        if (cursor.moveToFirst()){
            do{
                item = new NewsItem();
                item.setNewsId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_ID)));
                item.setCached(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_DOWNLOADED)) > 0);
                item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_NEWS_TITLE)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_NEWS_URL)));
                item.setEnclosure(cursor.getString(cursor.getColumnIndex(KEY_NEWS_ENCLOSURE_URL)));
                item.setCatId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_CAT_ID)));
                item.setFeedId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_FEED_ID)));
                item.setPdate(cursor.getString(cursor.getColumnIndex(KEY_NEWS_PDATE)));
                if (item.isCached()) {
                    item.setContent(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CONTENT)));
                } else {
                    item.setDescription(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CONTENT)));
                }
                item.setVisited(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_VISITED)) > 0);
                item.setFavorite(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_FAVORITE)) > 0);
                news.add(item);
            }while (cursor.moveToNext());
        }
        cursor.close();
        return news;
    }

    public List<NewsItem> fetchFavoriteNews(int limit, String pdate){
        String query = "select * from news where favorite > 0 AND pdate<"+pdate+" order by pdate DESC";
        SQLiteDatabase db = getReadableDatabase();
        if (limit > 0){
            query += (" limit " + limit);
        }
        List<NewsItem> news = new ArrayList<>();
        try {
            Cursor data = db.rawQuery(query, null);
            if (data.moveToFirst()) {
                do {
                    NewsItem item = new NewsItem();
                    item.setNewsId(data.getLong(data.getColumnIndex(KEY_NEWS_ID)));
                    item.setCached(data.getInt(data.getColumnIndex(KEY_NEWS_DOWNLOADED)) > 0);
                    item.setTitle(data.getString(data.getColumnIndex(KEY_NEWS_TITLE)));
                    item.setUrl(data.getString(data.getColumnIndex(KEY_NEWS_URL)));
                    item.setEnclosure(data.getString(data.getColumnIndex(KEY_NEWS_ENCLOSURE_URL)));
                    item.setCatId(data.getLong(data.getColumnIndex(KEY_NEWS_CAT_ID)));
                    item.setFeedId(data.getLong(data.getColumnIndex(KEY_NEWS_FEED_ID)));
                    item.setPdate(data.getString(data.getColumnIndex(KEY_NEWS_PDATE)));
                    item.setVisited(data.getInt(data.getColumnIndex(KEY_NEWS_VISITED)) > 0);
                    item.setFavorite(data.getInt(data.getColumnIndex(KEY_NEWS_FAVORITE)) > 0);
                    news.add(item);
                    if (limit > 0 && news.size() >= limit){
                        break;
                    }
                } while (data.moveToNext());
            }
            data.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return news;
    }

    public NewsItem fetchNewsByIndex(String url, String pdate, Long feedId){
        String query = "select * from news where pdate="+pdate+" AND url=? AND feed_id="+feedId;

        SQLiteDatabase db = getReadableDatabase();

        NewsItem item = null;

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(url)});

        if (cursor.moveToFirst()){
            item = new NewsItem();
            item.setNewsId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_ID)));
            item.setCached(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_DOWNLOADED)) > 0);
            item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_NEWS_TITLE)));
            item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_NEWS_URL)));
            item.setEnclosure(cursor.getString(cursor.getColumnIndex(KEY_NEWS_ENCLOSURE_URL)));
            item.setCatId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_CAT_ID)));
            item.setFeedId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_FEED_ID)));
            item.setPdate(cursor.getString(cursor.getColumnIndex(KEY_NEWS_PDATE)));
            item.setFavorite(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_FAVORITE)) > 0);
            if (item.isCached()) {
                item.setContent(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CONTENT)));
            } else {
                item.setDescription(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CONTENT)));
            }
        }
        cursor.close();
        return item;
    }

    public void setNewsItemVisited(Long itemId){
        String query = "update news set visited=1 where rowid="+itemId;
        try{
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(query);
        } catch (SQLException e){
            e.printStackTrace();
        }
    }

    public void setNewsItemFavorite(Long itemId, boolean isFavorite){
        String query = "update news set favorite="+(isFavorite ? 1:0)+" where rowid="+itemId;
        try{
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(query);
        } catch (SQLException e){
            e.printStackTrace();
        }
    }

    public List<NewsItem> fetchSearchResultByCat(String filter, List<Long> feedIds, Long catId, String pdate, int limit){
        List<NewsItem> result = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for (Long feedId : feedIds) {
            builder.append(feedId);
            builder.append(",");
        }
        String feedsList = builder.length() > 0 ? builder.substring(0, builder.length()-1) : "";
        String query =
                "select * from news_fts s inner join news n on s.docid=n.rowid where n.feed_id in("+feedsList+") AND n.pdate<"+pdate+" AND n.cat_id="+catId+" AND news_fts match ? order by n.pdate DESC limit "+limit;
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(query, new String[]{filter+"*"});
            if (cursor.moveToFirst()) {
                do {
                    NewsItem item = new NewsItem();
                    item.setNewsId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_ID)));
                    item.setCached(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_DOWNLOADED)) > 0);
                    item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_NEWS_TITLE)));
                    item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_NEWS_URL)));
                    item.setEnclosure(cursor.getString(cursor.getColumnIndex(KEY_NEWS_ENCLOSURE_URL)));
                    item.setCatId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_CAT_ID)));
                    item.setFeedId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_FEED_ID)));
                    item.setPdate(cursor.getString(cursor.getColumnIndex(KEY_NEWS_PDATE)));
                    item.setVisited(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_VISITED)) > 0);
                    item.setFavorite(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_FAVORITE)) > 0);
                    if (item.isCached()) {
                        item.setContent(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CONTENT)));
                    } else {
                        item.setDescription(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CONTENT)));
                    }
                    result.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public List<NewsItem> fetchSearchResultByFeed(String filter, Long feedId, String pdate, int limit){
        List<NewsItem> result = new ArrayList<>();
        String query =
                "select * from news_fts s inner join news n on s.docid=n.rowid where n.feed_id ="+feedId+" AND n.pdate<"+pdate+" AND news_fts match ? order by n.pdate DESC limit "+limit;
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(query, new String[]{filter+"*"});
            if (cursor.moveToFirst()) {
                do {
                    NewsItem item = new NewsItem();
                    item.setNewsId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_ID)));
                    item.setCached(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_DOWNLOADED)) > 0);
                    item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_NEWS_TITLE)));
                    item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_NEWS_URL)));
                    item.setEnclosure(cursor.getString(cursor.getColumnIndex(KEY_NEWS_ENCLOSURE_URL)));
                    item.setCatId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_CAT_ID)));
                    item.setFeedId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_FEED_ID)));
                    item.setPdate(cursor.getString(cursor.getColumnIndex(KEY_NEWS_PDATE)));
                    item.setVisited(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_VISITED)) > 0);
                    item.setFavorite(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_FAVORITE)) > 0);
                    if (item.isCached()) {
                        item.setContent(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CONTENT)));
                    } else {
                        item.setDescription(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CONTENT)));
                    }
                    result.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public List<NewsItem> fetchSearchResultByFavorite(String filter, List<Long> feedIds, String pdate, int limit){
        List<NewsItem> result = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for (Long feedId : feedIds) {
            builder.append(feedId);
            builder.append(",");
        }
        String feedsList = builder.length() > 0 ? builder.substring(0, builder.length()-1) : "";
        String query =
                "select * from news_fts s inner join news n on s.docid=n.rowid where n.feed_id in("+feedsList+") AND n.pdate<"+pdate+" AND n.favorite>0 AND news_fts match ?  order by n.pdate DESC limit "+limit;
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(query, new String[]{filter+"*"});
            if (cursor.moveToFirst()) {
                do {
                    NewsItem item = new NewsItem();
                    item.setNewsId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_ID)));
                    item.setCached(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_DOWNLOADED)) > 0);
                    item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_NEWS_TITLE)));
                    item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_NEWS_URL)));
                    item.setEnclosure(cursor.getString(cursor.getColumnIndex(KEY_NEWS_ENCLOSURE_URL)));
                    item.setCatId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_CAT_ID)));
                    item.setFeedId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_FEED_ID)));
                    item.setPdate(cursor.getString(cursor.getColumnIndex(KEY_NEWS_PDATE)));
                    item.setVisited(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_VISITED)) > 0);
                    item.setFavorite(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_FAVORITE)) > 0);
                    if (item.isCached()) {
                        item.setContent(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CONTENT)));
                    } else {
                        item.setDescription(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CONTENT)));
                    }
                    result.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public List<NewsItem> fetchSearchResultGeneral(String filter, List<Long> feedIds, String pdate, int limit){
        List<NewsItem> result = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for (Long feedId : feedIds) {
            builder.append(feedId);
            builder.append(",");
        }
        String feedsList = builder.length() > 0 ? builder.substring(0, builder.length()-1) : "";
        String query =
                "select * from news_fts s inner join news n on s.docid=n.rowid where n.feed_id in("+feedsList+") AND n.pdate<"+pdate+" AND news_fts match ? order by n.pdate DESC limit "+limit;

        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(query, new String[]{filter+"*"});
            if (cursor.moveToFirst()) {
                do {
                    NewsItem item = new NewsItem();
                    item.setNewsId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_ID)));
                    item.setCached(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_DOWNLOADED)) > 0);
                    item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_NEWS_TITLE)));
                    item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_NEWS_URL)));
                    item.setEnclosure(cursor.getString(cursor.getColumnIndex(KEY_NEWS_ENCLOSURE_URL)));
                    item.setCatId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_CAT_ID)));
                    item.setFeedId(cursor.getLong(cursor.getColumnIndex(KEY_NEWS_FEED_ID)));
                    item.setPdate(cursor.getString(cursor.getColumnIndex(KEY_NEWS_PDATE)));
                    item.setVisited(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_VISITED)) > 0);
                    item.setFavorite(cursor.getInt(cursor.getColumnIndex(KEY_NEWS_FAVORITE)) > 0);
                    if (item.isCached()) {
                        item.setContent(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CONTENT)));
                    } else {
                        item.setDescription(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CONTENT)));
                    }
                    result.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public LongSparseArray<Integer> fetchBatchUnreadByFeeds(String beforeDate){
        // selected feeds
        List<Long> feedIds = ServiceDataHolder.getInstance().getSelectedFeedsIds();
        LongSparseArray<Integer> feedToNewMap = new LongSparseArray<>();
        Integer countUnread;
        for (Long id : feedIds) {
            countUnread = fetchUnreadByFeed(id, beforeDate);
            feedToNewMap.put(id, countUnread != null ? countUnread : 0);
        }
        return feedToNewMap;
    }

    private Integer fetchUnreadByFeed(Long feedId, String beforeDate) {
        Integer count = null;

        String query = "select count(*) from news where feed_id="+feedId+" AND pdate<"+beforeDate+" AND visited=0;";

        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null){
                try {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLException e ){
            e.printStackTrace();
        }
        return count;
    }

    public LongSparseArray<Integer> fetchBatchUnreadByCats(String pdate){
        // selected categories and feeds
        List<Long> catIds = ServiceDataHolder.getInstance().getSelectedCatsIds();
        List<Long> feedIds = ServiceDataHolder.getInstance().getSelectedFeedsIds();
        LongSparseArray<Integer> catToNewMap = new LongSparseArray<>();
        Integer countUnread;
        for (Long id : catIds) {
            countUnread = fetchUnreadByCat(id, pdate, feedIds);
            catToNewMap.put(id, countUnread != null ? countUnread : 0);
        }
        return catToNewMap;
    }

    private Integer fetchUnreadByCat(Long catId, String beforeDate, @NonNull List<Long> feedIds) {
        Integer count = null;

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT count(*) FROM news INNER JOIN cats ON (\"_id\" = \"news\".\"cat_id\")" +
                " WHERE (\"cat_id\"=");
        builder.append(catId);
        builder.append(" AND pdate<"+beforeDate+" AND (\"feed_id\" IN (");
        for (Long feedId : feedIds){
            builder.append(feedId);
            builder.append(",");
        }
        String query = builder.toString();
        if (query.endsWith(",")){
            query = query.substring(0, query.length()-1);
        }
        query = query + ")) AND visited=0)";

        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null){
                try {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLException e ){
            e.printStackTrace();
        }
        return count;
    }
}
