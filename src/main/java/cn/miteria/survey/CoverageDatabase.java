/*
 * Stores radio signal-strength samples, with phone and radio GPS positions, in a SQLite database,
 * and groups them into recording sessions tracked in a segments table. It serves them back for
 * maps, lists, counts and CSV export. Schema versions are migrated step by step in onUpgrade,
 * while onOpen adds the direction column separately. Deletion is soft: markDeletedInRange stamps
 * deleted_ms and every sample query filters on deleted_ms IS NULL, so undeleteAll can restore
 * rows. Demo sessions share the tables but are marked by a demo- session prefix, which export
 * skips and deleteDemoData removes.
 */
package cn.miteria.survey;

import app.device.RangeCheck;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class CoverageDatabase extends SQLiteOpenHelper {
    /**
     * Write-ahead logging lets reads through getReadableDatabase proceed while a write is in
     * progress.
     */
    public CoverageDatabase(Context context) { super(context, "coverage.db", null, 7); setWriteAheadLoggingEnabled(true); }

    /**
     * Runs on each open, before creation or upgrade; FULL synchronous mode syncs at each commit,
     * so committed samples survive power loss.
     */
    @Override public void onConfigure(SQLiteDatabase db) { db.execSQL("PRAGMA synchronous=FULL"); }

    @Override public void onCreate(SQLiteDatabase db){
        // Fresh installs get the full current column set directly, so none of the ALTER steps in
        // onUpgrade apply to them.
        db.execSQL("CREATE TABLE samples(id INTEGER PRIMARY KEY,time_ms INTEGER,session TEXT,radio_id INTEGER,rssi REAL,lat REAL,lon REAL,accuracy REAL,gps_age_ms INTEGER,location_source TEXT,radio_lat REAL,radio_lon REAL,radio_gps_time_ms INTEGER,radio_gps_age_ms INTEGER,radio_gps_accuracy REAL,radio_gps_status TEXT,deleted_ms INTEGER,zone INTEGER,channel INTEGER,channel_name TEXT,rx_source INTEGER,rx_group INTEGER,direction TEXT)");
        db.execSQL("CREATE INDEX session_time ON samples(session,time_ms)");
        // The outbox table is first created without its status columns, so fresh installs and
        // upgrades run the same ALTER statements in addOutboxColumns.
        createTables(db);
        addOutboxColumns(db);
    }

    @Override public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Add the direction column when the existing samples table lacks it
        boolean hasDirection = false;
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(samples)", null)) {
            // Column 1 of each table_info row is the column name.
            while (cursor.moveToNext()) if ("direction".equals(cursor.getString(1))) { hasDirection = true; break; }
        }
        // A read-only handle cannot be altered, so the check repeats on the next open; fresh
        // installs already have the column from onCreate.
        if (!hasDirection && !db.isReadOnly()) db.execSQL("ALTER TABLE samples ADD COLUMN direction TEXT");
    }

    @Override public void onUpgrade(SQLiteDatabase db,int oldVersion,int v){
        // Steps are cumulative, so a version-2 database runs every block below in order. Segments
        // are rebuilt from existing samples, one per session, spanning its first and last sample
        // time with status recovered; INSERT OR IGNORE skips sessions that already have a segment.
        if(oldVersion<3){for(String c:("radio_lat REAL,radio_lon REAL,radio_gps_time_ms INTEGER,radio_gps_age_ms INTEGER,radio_gps_accuracy REAL,radio_gps_status TEXT,deleted_ms INTEGER").split(","))db.execSQL("ALTER TABLE samples ADD COLUMN "+c);createTables(db);db.execSQL("INSERT OR IGNORE INTO segments SELECT session,min(time_ms),max(time_ms),'recovered' FROM samples GROUP BY session");}
        // For databases older than version 3, this relies on the outbox table created by
        // createTables in the step above.
        if(oldVersion<4)addOutboxColumns(db);
        if(oldVersion<5)for(String c:("zone INTEGER,channel INTEGER,channel_name TEXT").split(","))db.execSQL("ALTER TABLE samples ADD COLUMN "+c);
        if(oldVersion<6)for(String c:("rx_source INTEGER,rx_group INTEGER").split(","))db.execSQL("ALTER TABLE samples ADD COLUMN "+c);
    }

    /**
     * IF NOT EXISTS lets both onCreate and the version-3 upgrade step call this.
     */
    public final void createTables(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS segments(session TEXT PRIMARY KEY,started_ms INTEGER,ended_ms INTEGER,status TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS license_import_outbox(event_id TEXT PRIMARY KEY,request_id TEXT,server TEXT,body TEXT)");
    }

    /**
     * SQLite rejects adding a column that already exists, so this runs once per database, from
     * onCreate or from the version-4 upgrade step.
     */
    public final void addOutboxColumns(SQLiteDatabase db){
        db.execSQL("ALTER TABLE license_import_outbox ADD COLUMN status TEXT NOT NULL DEFAULT 'pending'");
        db.execSQL("ALTER TABLE license_import_outbox ADD COLUMN last_error TEXT");
    }

    /**
     * Builds the positional arguments for time_ms BETWEEN ? AND ?, appending the session only when
     * it is given; callers must add the matching session=? clause exactly when session is
     * non-null.
     */
    public final String[] buildTimeArgs(long start,long end,String session){return session==null?new String[]{String.valueOf(start),String.valueOf(end)}:new String[]{String.valueOf(start),String.valueOf(end),session};}

    /**
     * insertOrThrow fails if the session already has a segment, because session is the primary
     * key.
     */
    public void startSegment(String session){ContentValues v=new ContentValues();v.put("session",session);v.put("started_ms",System.currentTimeMillis());v.put("status","recording");getWritableDatabase().insertOrThrow("segments",null,v);}
    /**
     * Closes every segment still marked recording: the end time becomes the session's latest
     * sample time, or its start time when it has no samples.
     */
    public void interruptRecordingSegments(){getWritableDatabase().execSQL("UPDATE segments SET ended_ms=COALESCE((SELECT max(time_ms) FROM samples WHERE samples.session=segments.session),started_ms),status='interrupted' WHERE status='recording'");}
    /**
     * Only a segment still recording is changed, so a second call, or a call after
     * interruptRecordingSegments, keeps the earlier end time and status.
     */
    public void stopSegment(String session){ContentValues v=new ContentValues();v.put("ended_ms",System.currentTimeMillis());v.put("status","stopped");getWritableDatabase().update("segments",v,"session=? AND status='recording'",new String[]{session});}

    /**
     * Optional values are put only when non-null, so their columns stay NULL; a blank channel name
     * is dropped and any other name is trimmed.
     */
    public void insertSample(String session,int id,Double rssi,Location phone,RadioGpsReceiver.Report radio,Integer zone,Integer channel,String name,Integer rxSource,Integer rxGroup,String direction){ContentValues v=new ContentValues();if(direction!=null)v.put("direction",direction);if(rxSource!=null)v.put("rx_source",rxSource);if(rxGroup!=null)v.put("rx_group",rxGroup);if(zone!=null)v.put("zone",zone);if(channel!=null)v.put("channel",channel);if(name!=null&&!name.trim().isEmpty())v.put("channel_name",name.trim());v.put("time_ms",System.currentTimeMillis());v.put("session",session);v.put("radio_id",id);if(rssi!=null)v.put("rssi",rssi);
        // Phone fix age is the gap in milliseconds between the fix's elapsed-realtime stamp and
        // now: a fix stamped 2,500,000,000 ns earlier gives 2500 ms. Age and accuracy are stored
        // even when the position itself is rejected below.
        long phoneAge=phone==null?-1:(SystemClock.elapsedRealtimeNanos()-phone.getElapsedRealtimeNanos())/1_000_000L;if(phone!=null){v.put("gps_age_ms",phoneAge);v.put("accuracy",phone.hasAccuracy()?phone.getAccuracy():null);}
        // Coordinates are kept only for non-mock fixes that RangeCheck accepts for that age and
        // accuracy; location_source then records the provider, and otherwise stays unavailable.
        String source="unavailable";if(phone!=null&&!phone.isFromMockProvider()&&RangeCheck.isValidReading(phoneAge,phone.hasAccuracy(),phone.getAccuracy())){v.put("lat",phone.getLatitude());v.put("lon",phone.getLongitude());source="phone_"+phone.getProvider();}
        v.put("location_source",source);
        // A radio status of valid becomes stale once the report is older than 10 000 ms. Radio
        // coordinates are stored only for a valid report aged 0 to 10 000 ms that has a latitude,
        // so a report aged 12 000 ms gets status stale and no radio position.
        if(radio==null)v.put("radio_gps_status","disabled");else{long radioAge=SystemClock.elapsedRealtime()-radio.timestampMs;v.put("radio_gps_age_ms",radioAge);String radioStatus="valid".equals(radio.status)&&radioAge>10_000?"stale":radio.status;v.put("radio_gps_status",radioStatus);if("valid".equals(radio.status)&&radioAge>=0&&radioAge<=10_000&&radio.fix!=null&&radio.fix.latitude!=null){v.put("radio_lat",radio.fix.latitude);v.put("radio_lon",radio.fix.longitude);v.put("radio_gps_time_ms",radio.fix.timestamp);v.put("radio_gps_accuracy",radio.fix.accuracy);}}
        getWritableDatabase().insertOrThrow("samples",null,v);}

    /**
     * Takes the 3000 newest usable points by id, then reverses them so the list runs oldest to
     * newest; each entry holds lat, lon and rssi.
     */
    public List<double[]> loadSessionPoints(String session){List<double[]> rows=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT lat,lon,rssi FROM samples WHERE session=? AND deleted_ms IS NULL AND lat IS NOT NULL AND rssi IS NOT NULL ORDER BY id DESC LIMIT 3000",new String[]{session})){while(c.moveToNext())rows.add(new double[]{c.getDouble(0),c.getDouble(1),c.getDouble(2)});}Collections.reverse(rows);return rows;}

    /**
     * Creates the time index on first use, then loads every matching point in time order; zone and
     * channel filter only when both are given, and total[0] receives the count before
     * downsampling. Downsampling picks evenly spaced indices floor(i*step): 10 rows with max 4
     * give step 2.5 and indices 0, 2, 5 and 7.
     */
    public List<double[]> loadDownsampledPoints(long start,long end,int max,long[] total,Integer zone,Integer channel){getWritableDatabase().execSQL("CREATE INDEX IF NOT EXISTS samples_time ON samples(time_ms)");List<double[]> rows=new ArrayList<>();String zoneFilter=zone!=null&&channel!=null?" AND zone=? AND channel=?":"";String[] args=zone!=null&&channel!=null?new String[]{String.valueOf(start),String.valueOf(end),String.valueOf(zone),String.valueOf(channel)}:buildTimeArgs(start,end,null);try(Cursor c=getReadableDatabase().rawQuery("SELECT lat,lon,rssi FROM samples WHERE deleted_ms IS NULL AND lat IS NOT NULL AND rssi IS NOT NULL AND time_ms BETWEEN ? AND ?"+zoneFilter+" ORDER BY time_ms",args)){while(c.moveToNext())rows.add(new double[]{c.getDouble(0),c.getDouble(1),c.getDouble(2)});}if(total!=null&&total.length>0)total[0]=rows.size();if(rows.size()<=max)return rows;List<double[]> result=new ArrayList<>(max);double step=(double)rows.size()/max;for(int i=0;i<max;i++)result.add(rows.get((int)(i*step)));return result;}

    /**
     * Returns up to 100 most recent rows as text in the SELECT's column order, with a dash
     * placeholder for each NULL field.
     */
    public List<String[]> loadRecentRows(long start,long end){List<String[]> rows=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT time_ms,radio_id,rssi,lat,lon,radio_lat,radio_lon,radio_gps_status FROM samples WHERE deleted_ms IS NULL AND time_ms BETWEEN ? AND ? ORDER BY id DESC LIMIT 100",buildTimeArgs(start,end,null))){while(c.moveToNext()){String[] row=new String[8];for(int i=0;i<row.length;i++)row[i]=c.isNull(i)?"—":c.getString(i);rows.add(row);}}return rows;}
    /**
     * count(*) always yields exactly one row, so moveToFirst needs no check.
     */
    public long countSessionSamples(String session){try(Cursor c=getReadableDatabase().rawQuery("SELECT count(*) FROM samples WHERE session=? AND deleted_ms IS NULL",new String[]{session})){c.moveToFirst();return c.getLong(0);}}
    /**
     * Both the session clause and buildTimeArgs depend on whether session is null, which keeps
     * placeholders and arguments in step.
     */
    public long countSamplesInRange(long start,long end,String session){try(Cursor c=getReadableDatabase().rawQuery("SELECT count(*) FROM samples WHERE deleted_ms IS NULL AND time_ms BETWEEN ? AND ?"+(session==null?"":" AND session=?"),buildTimeArgs(start,end,session)))
    { c.moveToFirst(); return c.getLong(0); }}
    /**
     * Rows already deleted keep their original deleted_ms stamp; the return value is the number of
     * rows newly marked.
     */
    public int markDeletedInRange(long start,long end){ContentValues v=new ContentValues();v.put("deleted_ms",System.currentTimeMillis());return getWritableDatabase().update("samples",v,"deleted_ms IS NULL AND time_ms BETWEEN ? AND ?",buildTimeArgs(start,end,null));}
    /**
     * Restores every soft-deleted row, whenever and in whatever range it was deleted.
     */
    public int undeleteAll(){ContentValues values=new ContentValues();values.putNull("deleted_ms");return getWritableDatabase().update("samples",values,"deleted_ms IS NOT NULL",null);}
    /**
     * Each point holds lat, lon, rssi and an offset in seconds; the last point's offset sets the
     * session length, so the last sample lands at now. With a last offset of 60 s, a point at 15 s
     * gets now minus 45 000 ms. The segment and all samples go into one transaction, and
     * endTransaction without setTransactionSuccessful rolls all of them back.
     */
    public int insertDemoSession(List<double[]> points,Integer zone,Integer channel){if(points.isEmpty())return 0;long now=System.currentTimeMillis();String session="demo-"+now;double seconds=points.get(points.size()-1)[3];SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{ContentValues segment=new ContentValues();segment.put("session",session);segment.put("started_ms",now-(long)(seconds*1000));segment.put("ended_ms",now);segment.put("status","demo");db.insertOrThrow("segments",null,segment);for(double[] p:points){ContentValues v=new ContentValues();v.put("time_ms",now-(long)((seconds-p[3])*1000));v.put("session",session);v.put("radio_id",0);v.put("rssi",p[2]);v.put("lat",p[0]);v.put("lon",p[1]);v.put("accuracy",5.0);v.put("gps_age_ms",0);v.put("location_source","demo");v.put("radio_gps_status","disabled");if(zone!=null&&channel!=null){v.put("zone",zone);v.put("channel",channel);v.put("channel_name","演示信道");}db.insertOrThrow("samples",null,v);}db.setTransactionSuccessful();}finally{db.endTransaction();}return points.size();}
    /**
     * Segments are removed by the same demo- prefix, but only the count of deleted samples is
     * returned.
     */
    public int deleteDemoData(){SQLiteDatabase db=getWritableDatabase();db.delete("segments","session LIKE ?",new String[]{"demo-%"});return db.delete("samples","session LIKE ?",new String[]{"demo-%"});}
    /**
     * Returns up to 50 zone and channel pairs, most recently sampled first. Each row holds zone,
     * channel, one channel name (max picks one when several were seen) and the sample count; the
     * latest time is used only for ordering.
     */
    public List<String[]> loadChannelSummaries(){List<String[]> rows=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT zone,channel,max(channel_name),count(*),max(time_ms) m FROM samples WHERE deleted_ms IS NULL AND zone IS NOT NULL AND channel IS NOT NULL GROUP BY zone,channel ORDER BY m DESC LIMIT 50",null)){while(c.moveToNext())rows.add(new String[]{c.getString(0),c.getString(1),c.isNull(2)?"":c.getString(2),c.getString(3)});}return rows;}
    /**
     * The LEFT JOIN keeps segments with no live samples and counts them as zero; NULL fields
     * become empty strings.
     */
    public List<String[]> loadSegmentSummaries(){List<String[]> rows=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT s.session,s.started_ms,s.ended_ms,s.status,count(p.id) FROM segments s LEFT JOIN samples p ON p.session=s.session AND p.deleted_ms IS NULL GROUP BY s.session ORDER BY s.started_ms DESC LIMIT 200",null)){while(c.moveToNext()){String[] row=new String[5];for(int i=0;i<row.length;i++)row[i]=c.isNull(i)?"":c.getString(i);rows.add(row);}}return rows;}
    /**
     * Writes a UTF-8 byte-order mark and CRLF-terminated rows, excluding demo sessions; closing
     * the writer also closes output. Floats are written through getDouble and String.valueOf. A
     * value with a comma, quote or line break is quoted with its inner quotes doubled, so a"b
     * becomes "a""b". A local_time column formatted from time_ms follows the queried columns.
     */
    public void exportCsv(OutputStream output,long start,long end,String session)throws IOException{try(Writer w=new OutputStreamWriter(output,"UTF-8");Cursor c=getReadableDatabase().rawQuery("SELECT time_ms,session,radio_id,rssi,lat,lon,accuracy,gps_age_ms,location_source,radio_lat,radio_lon,radio_gps_time_ms,radio_gps_age_ms,radio_gps_accuracy,radio_gps_status,zone,channel,channel_name,rx_source,rx_group FROM samples WHERE deleted_ms IS NULL AND session NOT LIKE 'demo-%' AND time_ms BETWEEN ? AND ?"+(session==null?"":" AND session=?")+" ORDER BY id",buildTimeArgs(start,end,session))){w.write("\ufeff"+"time_ms,session,radio_id,rssi_dbm,phone_latitude,phone_longitude,phone_accuracy_m,phone_gps_age_ms,location_source,radio_latitude,radio_longitude,radio_gps_time_ms,radio_gps_age_ms,radio_gps_accuracy_m,radio_gps_status,zone,channel,channel_name,rx_source,rx_group,local_time\r\n");DateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.CHINA);while(c.moveToNext()){for(int i=0;i<c.getColumnCount();i++){if(i>0)w.write(',');if(!c.isNull(i)){String v=c.getType(i)==Cursor.FIELD_TYPE_FLOAT?String.valueOf(c.getDouble(i)):c.getString(i);if(!v.matches("[^,\"\r\n]*"))v="\""+v.replace("\"","\"\"")+"\"";w.write(v);}}w.write(","+f.format(new Date(c.getLong(0))));w.write("\r\n");}}}
}
