/*
 * Tests DownloadService end to end against a local HTTP server created for each test, which serves
 * the same deterministic bytes the assertions compare against. The first path segment picks the
 * server's behaviour: ranged with a Last-Modified header, ranged requests answered with 500, or
 * "plain" with neither header. Tests add links through the bound service, then poll the urls and
 * parts tables through their content providers until a status or byte count is reached. They then
 * check the files, the recorded Range headers, toasts and posted notifications. setUp empties the
 * database folder and tearDown waits for the serial executor to drain, so every test starts with
 * no rows and no running task.
 */
package ir.dralevel.download;

import static ir.dralevel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ir.dralevel.data.DBHelper;
import ir.dralevel.data.PreferenceManager;
import ir.dralevel.logic.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Only a closed "bytes=FROM-TO" header matches; an open-ended or multi-range header fails the
     * assertion in serve.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

    private final Context context = context();
    private final PreferenceManager pm = new PreferenceManager(context);
    /**
     * Every Range header received, in arrival order. Server threads run concurrently, so appends
     * take this list's own lock; one test compares the whole list.
     */
    private final List<String> ranges = new ArrayList<>();
    /**
     * Counts ranged requests on /fail paths, each of which was answered with 500.
     */
    private final AtomicInteger failures = new AtomicInteger();
    /**
     * Saved so tearDown can restore it after a test switches the default locale.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Read by server threads; volatile so a new value set by the test thread is sent on the next
     * request.
     */
    private volatile String lastModified = "Mon, 14 Dec 2026 10:00:00 GMT";
    /**
     * When non-null, each ranged request counts this down and then blocks on go before sending
     * headers, which lets a test act while a download is held.
     */
    private volatile CountDownLatch requested;
    private volatile CountDownLatch go;
    private HttpServer server;
    private DownloadService service;

    /**
     * Byte i is i*31 % 251, so byte 10 is 310 % 251 = 59. Server and assertions share this
     * function, so data written at the wrong offset shows up as an array mismatch.
     */
    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 31 % 251);
        return data;
    }

    /** Serves /NAME/SIZE with ranges; /fail/SIZE answers a range with 500; /plain/SIZE has no ranges or date. */
    private void serve(HttpExchange exchange) throws java.io.IOException {
        // The path starts with a slash, so "/three/30000" splits to ["", "three", "30000"]:
        // path[1] picks the behaviour and path[2] the size.
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] data = bytes(Integer.parseInt(path[2]));
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Without Accept-Ranges or Last-Modified the service has nothing to split parts on and no
        // date to compare.
        if (!path[1].equals("plain")) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Last-Modified", lastModified);
        }
        // With no Range header the whole body goes out with status 200.
        int from = 0, to = data.length - 1, status = 200;
        if (range != null) {
            synchronized (ranges) {
                ranges.add(range);
            }
            // Every ranged request on a fail path gets a 500 with no body (-1), so each retry is
            // counted.
            if (path[1].equals("fail")) {
                failures.incrementAndGet();
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            Matcher m = RANGE.matcher(range);
            assertTrue(m.matches());
            from = Integer.parseInt(m.group(1));
            // The service asks for an end equal to the size, such as "bytes=0-5000" on 5000 bytes,
            // so the end is clamped to index 4999 and exactly 5000 bytes are sent.
            to = Math.min(Integer.parseInt(m.group(2)), to);
            status = 206;
            // Tells the test the ranged request has arrived, then waits for go. If interrupted,
            // the exchange is left without a reply.
            if (requested != null) {
                requested.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        // A HEAD request gets headers only: -1 means no body. A ranged reply is 206 with the
        // length of the inclusive range.
        exchange.sendResponseHeaders(status, head ? -1 : to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head)
                out.write(data, from, to - from + 1);
        } catch (java.io.IOException e) {
            // a client that read only the headers
        }
    }

    @Before
    public void setUp() throws Exception {
        // the download database lives on the external storage, which outlasts a test
        for (File f : new File(ir.dralevel.io.DirectoryManager.getDir(context, ir.dralevel.io.DirectoryManager.ChildDir.Databases,
                ir.dralevel.io.DirectoryManager.ForcePath.SDCard)).listFiles())
            f.delete();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool gives each request its own thread, so a request held on go does not stall
        // the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The service is created through Robolectric and bound with an empty Intent; the binder
        // hands back the service instance itself.
        service = ((DownloadService.DownloadBinder) Robolectric.buildService(DownloadService.class).create().get()
                .onBind(new Intent())).getService();
    }

    @After
    public void tearDown() throws Exception {
        // the service's tasks run one after another: wait for the last one before the next test
        java.util.concurrent.FutureTask<Void> drained = new java.util.concurrent.FutureTask<>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(20, java.util.concurrent.TimeUnit.SECONDS);
        server.stop(0);
        Locale.setDefault(locale);
    }

    private String url(String name, int size) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + "/" + size;
    }

    private String file(String name) {
        return new File(context.getFilesDir(), name).getPath();
    }

    /**
     * Any table name other than "urls" goes to the parts provider. Columns are comma separated,
     * and where is a raw selection with no arguments.
     */
    private Cursor query(String table, String columns, String where) {
        return context.getContentResolver().query(table.equals("urls") ? UrlsContentProvider.getCONTENT_URI(context)
                : PartsContentProvider.getCONTENT_URI(context), columns.split(","), where, null, null);
    }

    /**
     * First column of the first row as a string, or null when nothing matches.
     * anUnreachableLinkIsNotRecorded relies on the null. The cursor is closed even if reading
     * throws.
     */
    private String value(String table, String column, String where) {
        Cursor c = query(table, column, where);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private int status(String url) {
        String s = value("urls", "status", "url = '" + url + "'");
        // -1 matches no status ordinal, so awaitStatus keeps polling until the row exists.
        return s == null ? -1 : Integer.parseInt(s);
    }

    private void awaitStatus(String url, DownloadService.Download_Status status) throws InterruptedException {
        until(() -> status(url) == status.ordinal());
    }

    /**
     * One "part:start-end" entry per part row of the link, space separated, such as "1:0-10000
     * 2:10001-20000". The result is empty when no parts exist yet.
     */
    private String parts(String url) {
        StringBuilder sb = new StringBuilder();
        Cursor c = query("parts", "part,start,end", "id = (select id from urls where url = '" + url + "')");
        while (c.moveToNext())
            sb.append(c.getInt(0)).append(':').append(c.getInt(1)).append('-').append(c.getInt(2)).append(' ');
        c.close();
        return sb.toString().trim();
    }

    /** The notification of download id, once the service has posted it. */
    private android.app.Notification awaitNotification(int id) throws InterruptedException {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The service posts each download under NotificationId plus the download's id.
        until(() -> shadowOf(nm).getNotification(DownloadService.NotificationId + id) != null);
        return shadowOf(nm).getNotification(DownloadService.NotificationId + id);
    }

    private static View shown(android.app.Notification notification) {
        // Inflates the notification's RemoteViews into a throwaway parent so their child views can
        // be looked up.
        return notification.contentView.apply(context(), new FrameLayout(context()));
    }

    @Test
    public void downloadsCompleteJoinAndStartTheNextOne() throws Exception {
        // Collects the link carried by each DOWNLOAD_COMPLETE broadcast, in the order they were
        // sent.
        List<String> completed = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                completed.add(intent.getStringExtra("DOWNLOAD_COMPLETE_URL"));
            }
        }, new IntentFilter(context.getPackageName() + ".DOWNLOAD_COMPLETE"));
        // whenever a link changes, no link that reads COMPLETE may have a part still to download
        AtomicInteger completeTooEarly = new AtomicInteger();
        context.getContentResolver().registerContentObserver(UrlsContentProvider.getCONTENT_URI(context), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Counts links marked COMPLETE whose length is still greater than the sum
                        // of their parts' downloaded bytes. Any nonzero count on any change fails
                        // the final assertion.
                        completeTooEarly.addAndGet(Integer.parseInt(value("urls", "count(*) as n", "status = "
                                + DownloadService.Download_Status.COMPLETE.ordinal()
                                + " and length > (select sum(dwonloaded) from parts where parts.id = urls.id)")));
                    }
                });
        // With three parts, 30000 bytes splits into 0-10000, 10001-20000 and 20001-30000. The last
        // end equals the size, and serve clamps it.
        pm.set(DownloadService.PREFNAME_DOWNLOAD_PARTS, 3);
        String three = url("three", 30000), one = url("one", 5000);

        service.addLink(three, file("three.bin"), false);
        until(() -> parts(three).split(" ").length == 3);
        assertEquals("1:0-10000 2:10001-20000 3:20001-30000", parts(three));
        // This link, added with true, completes before the three-part one, as the order of
        // broadcasts and of Range headers shows.
        service.addLink(one, file("one.bin"), true);
        awaitStatus(three, DownloadService.Download_Status.COMPLETE);
        until(() -> completed.size() == 2);

        assertEquals(Arrays.asList(one, three), completed);
        assertArrayEquals(bytes(5000), Files.readAllBytes(new File(file("one.bin")).toPath()));
        assertArrayEquals(bytes(30000), Files.readAllBytes(new File(file("three.bin")).toPath()));
        // Part files are named after the target path plus the part number; after the join none of
        // them is left.
        assertFalse(new File(file("three.bin") + "2").exists());
        assertEquals(0, completeTooEarly.get());
        assertEquals(Arrays.asList("bytes=0-5000", "bytes=0-10000", "bytes=10001-20000", "bytes=20001-30000"), ranges);
        // Robolectric hands a ResultReceiver's result over on the sending thread, so the
        // notification may come just after the broadcast
        View done = shown(awaitNotification(Integer.parseInt(value("urls", "id", "url = '" + three + "'"))));
        assertEquals(View.VISIBLE, done.findViewById(R.id.layoutComplete).getVisibility());
        // 30000 bytes is shown rounded to 0.03 MB.
        assertEquals(file("three.bin") + " (0.03 MB)", ((TextView) done.findViewById(R.id.txtComplete)).getText().toString());
    }

    @Test
    public void aKnownLinkIsADuplicateUntilItChanges() throws Exception {
        pm.set(DownloadService.PREFNAME_DOWNLOAD_PARTS, 3);
        String link = url("three", 30000);
        service.addLink(link, file("a.bin"), true);
        // The download is finished only when the file is whole and the last part file is gone,
        // which means the join has run.
        until(() -> new File(file("a.bin")).length() == 30000 && !new File(file("a.bin") + "3").exists());
        service.addLink(link, file("a.bin"), false);
        // The same link with the same Last-Modified is refused with the duplicate toast.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(ir.dralevel.ultrapowersave.free.R.string.string_duplicate_link),
                ShadowToast.getTextOfLatestToast());

        // A new Last-Modified makes the same link count as changed, so it is recorded again
        // instead of refused.
        lastModified = "Tue, 15 Dec 2026 10:00:00 GMT";
        service.addLink(link, file("a.bin"), false);
        // the new parts wait as PAUSE
        until(() -> "3".equals(value("parts", "count(*) as n", "status = " + DownloadService.Download_Status.PAUSE.ordinal())));
        assertEquals(lastModified, value("urls", "lastmodified", null));
        assertEquals("1:0-10000 2:10001-20000 3:20001-30000", parts(link));
        // Still only the first toast: the changed link raised no duplicate message.
        assertEquals(1, ShadowToast.shownToastCount());

        // downloaded again, the new parts replace the old file
        service.checkDownload(Integer.parseInt(value("urls", "id", null)));
        until(() -> "30000".equals(value("parts", "sum(dwonloaded) as n", null)) && !new File(file("a.bin") + "3").exists());
        assertArrayEquals(bytes(30000), Files.readAllBytes(new File(file("a.bin")).toPath()));
    }

    @Test
    public void aPausedDownloadResumesFromItsCheckpoint() throws Exception {
        // The body is large enough that the pause, made while the response is held, is seen before
        // the body ends.
        int size = 2_500_000;
        String link = url("big", size);
        requested = new CountDownLatch(1);
        go = new CountDownLatch(1);
        service.addLink(link, file("big.bin"), true);
        requested.await();
        String id = value("urls", "id", null);
        DownUtils.pauseLink(context, Integer.parseInt(id));
        // Cleared before go is released, so the resumed request later is not held.
        requested = null;
        go.countDown();
        until(() -> String.valueOf(DownloadService.Download_Status.PAUSE.ordinal()).equals(value("parts", "status", null)));

        int saved = Integer.parseInt(value("parts", "dwonloaded", null));
        assertTrue(saved > 0 && saved < size);
        service.checkDownload(Integer.parseInt(id));
        awaitStatus(link, DownloadService.Download_Status.COMPLETE);
        until(() -> new File(file("big.bin")).length() == size);
        // The second request resumes at the saved byte count and asks up to the size, which serve
        // clamps.
        assertEquals("bytes=" + saved + "-" + size, ranges.get(1));
        assertArrayEquals(bytes(size), Files.readAllBytes(new File(file("big.bin")).toPath()));
    }

    @Test
    public void aServerWithoutRangesOrDatesGetsOnePart() throws Exception {
        pm.set(DownloadService.PREFNAME_DOWNLOAD_PARTS, 3);
        String link = url("plain", 30000);
        service.addLink(link, file("p.bin"), false);
        // The server offers no ranges, so the link gets one part covering the whole file despite
        // the three-part setting.
        until(() -> !parts(link).isEmpty());
        assertEquals("1:0-30000", parts(link));

        // paused after 1000 bytes, it starts again from the first byte
        int id = Integer.parseInt(value("urls", "id", null));
        // Simulates a paused part: its file holds the first 1000 bytes and its row records 1000
        // downloaded.
        Files.write(new File(file("p.bin") + "1").toPath(), Arrays.copyOf(bytes(30000), 1000));
        ContentValues paused = new ContentValues();
        paused.put("dwonloaded", 1000);
        paused.put("status", DownloadService.Download_Status.PAUSE.ordinal());
        context.getContentResolver().update(PartsContentProvider.getCONTENT_URI(context), paused, null, null);
        DownUtils.pauseLink(context, id);
        service.checkDownload(id);
        awaitStatus(link, DownloadService.Download_Status.COMPLETE);
        // 30000 rather than 31000: the part was downloaded again from byte 0, not appended to.
        assertEquals("30000", value("parts", "dwonloaded", null));
        until(() -> new File(file("p.bin")).exists());
        assertArrayEquals(bytes(30000), Files.readAllBytes(new File(file("p.bin")).toPath()));

        // added again with no date to compare, it is the same link
        service.addLink(link, file("p.bin"), false);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(ir.dralevel.ultrapowersave.free.R.string.string_duplicate_link),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aJoinThatFailsIsReportedAsAnError() throws Exception {
        pm.set(DownloadService.PREFNAME_DOWNLOAD_PARTS, 3);
        String link = url("three", 30000);
        // the target is a folder that holds a file, so no file can be made there
        File target = new File(file("folder"));
        assertTrue(new File(target, "kept").mkdirs());
        service.addLink(link, target.getPath(), true);
        awaitStatus(link, DownloadService.Download_Status.ERROR);
        int id = Integer.parseInt(value("urls", "id", null));
        android.app.Notification error = awaitNotification(id);
        // The error notification's intent carries the download id under the bundle key.
        assertEquals(id, shadowOf(error.contentIntent).getSavedIntent().getIntExtra(DownloadService.EXTRA_DOWNLOAD_SERVICE_BUNDLE_ID, 0));
        // The part files stay behind when the join fails.
        assertTrue(new File(target.getPath() + "3").exists());
    }

    @Test
    public void anInsertedRowIsReachedThroughItsUri() {
        // A START row for id 4 that must survive the uri operations below; its status reads 0.
        insert("parts", 4, DownloadService.Download_Status.START);
        ContentValues values = new ContentValues();
        values.put("id", 4);
        values.put("part", 2);
        // Insert returns the new row's uri. Query, update and delete through it touch only that
        // row, each reporting one.
        Uri part = context.getContentResolver().insert(PartsContentProvider.getCONTENT_URI(context), values);
        Cursor c = context.getContentResolver().query(part, new String[] { "part" }, null, null, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        c.close();
        values.put("status", DownloadService.Download_Status.PAUSE.ordinal());
        assertEquals(1, context.getContentResolver().update(part, values, null, null));
        assertEquals(1, context.getContentResolver().delete(part, null, null));
        assertEquals("4:0", rows("parts"));

        values = new ContentValues();
        values.put("url", "http://example.com/a.zip");
        Uri url = context.getContentResolver().insert(UrlsContentProvider.getCONTENT_URI(context), values);
        c = context.getContentResolver().query(url, new String[] { "url" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("http://example.com/a.zip", c.getString(0));
        c.close();
    }

    @Test
    public void anUnreachableLinkIsNotRecorded() throws Exception {
        String link = url("one", 5000);
        // With the server stopped the connection fails, the service toasts "Not Found" with the
        // link, and no urls row is written.
        server.stop(0);
        service.addLink(link, file("x.bin"), true);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Not Found\n" + link, ShadowToast.getTextOfLatestToast());
        assertNull(value("urls", "id", null));
    }

    /**
     * Sets the status on every urls row, then sends CODE_PROGRESS for id 7 through the service's
     * ResultReceiver. The main looper is idled so the handler rebuilds service.notification before
     * it is inflated.
     */
    private View report(int status) throws InterruptedException {
        ContentValues values = new ContentValues();
        values.put("status", status);
        context.getContentResolver().update(UrlsContentProvider.getCONTENT_URI(context), values, null, null);
        Bundle id = new Bundle();
        id.putInt(DownloadService.EXTRA_DOWNLOAD_SERVICE_BUNDLE_ID, 7);
        ((android.os.ResultReceiver) service.progress).send(DownloadService.CODE_PROGRESS, id);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shown(service.notification);
    }

    @Test
    public void notificationsShowProgressAndErrors() throws Exception {
        // a Persian device, whose numbers have another decimal separator
        Locale.setDefault(new Locale("fa", "IR"));
        ContentValues url = new ContentValues();
        url.put("id", 7);
        url.put("path", "/sdcard/x.bin");
        // Length is 2 MiB and the two parts hold 512 KiB each, 1 MiB in all. That gives 50% and
        // "1.0 MB /2.0 MB" with a point as separator, even under the Persian locale.
        url.put("length", 2 * 1024 * 1024);
        url.put("error_count", 3);
        context.getContentResolver().insert(UrlsContentProvider.getCONTENT_URI(context), url);
        for (int part = 1; part <= 2; part++) {
            ContentValues values = new ContentValues();
            values.put("id", 7);
            values.put("part", part);
            values.put("dwonloaded", 512 * 1024);
            context.getContentResolver().insert(PartsContentProvider.getCONTENT_URI(context), values);
        }

        View progress = report(DownloadService.Download_Status.DOWNLOADING.ordinal());
        assertEquals("50%", ((TextView) progress.findViewById(R.id.txtPercent)).getText().toString());
        assertTrue(((TextView) progress.findViewById(R.id.txtLink)).getText().toString().startsWith("/sdcard/x.bin1.0 MB /2.0 MB ("));
        assertSame(service.notification, shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(DownloadService.NotificationId + 7));

        // In ERRORPAUSE the percent field shows the link's error_count instead.
        View errors = report(DownloadService.Download_Status.ERRORPAUSE.ordinal());
        assertEquals("Errors: 3", ((TextView) errors.findViewById(R.id.txtPercent)).getText().toString());
    }

    /**
     * Any table name other than "urls" goes to the parts provider.
     */
    private void insert(String table, int id, DownloadService.Download_Status status) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("status", status.ordinal());
        context.getContentResolver().insert(table.equals("urls") ? UrlsContentProvider.getCONTENT_URI(context)
                : PartsContentProvider.getCONTENT_URI(context), values);
    }

    /** id:status of each row. */
    private String rows(String table) {
        StringBuilder sb = new StringBuilder();
        Cursor c = query(table, "id,status", null);
        while (c.moveToNext())
            sb.append(c.getInt(0)).append(':').append(c.getInt(1)).append(' ');
        c.close();
        return sb.toString().trim();
    }

    @Test
    public void downUtilsPausesAndDeletes() {
        // Ordinals read back as COMPLETE 2, START 0 and PAUSE 3.
        DownloadService.Download_Status[] statuses = { DownloadService.Download_Status.COMPLETE,
                DownloadService.Download_Status.START, DownloadService.Download_Status.START };
        for (int id = 1; id <= 3; id++) {
            insert("urls", id, statuses[id - 1]);
            insert("parts", id, statuses[id - 1]);
        }
        // Pausing link 2 changes only its urls row, to 3. deleteCompleteLink then removes link 1
        // and its parts, and pauseAllLink pauses link 3. deleteLink and deleteAllLink remove urls
        // and parts rows together.
        DownUtils.pauseLink(context, 2);
        assertEquals("1:2 2:3 3:0", rows("urls"));
        DownUtils.deleteCompleteLink(context);
        assertEquals("2:3 3:0", rows("urls"));
        assertEquals("2:0 3:0", rows("parts"));
        DownUtils.pauseAllLink(context);
        assertEquals("2:3 3:3", rows("urls"));
        DownUtils.deleteLink(context, 2);
        assertEquals("3:3", rows("urls"));
        assertEquals("3:0", rows("parts"));
        DownUtils.deleteAllLink(context);
        assertEquals("", rows("urls") + rows("parts"));
    }

    @Test
    public void getDataBaseOpensTheProvidersDatabase() throws Exception {
        // DBHelper opens the same database file the providers write, so a row inserted through the
        // resolver is read back directly.
        DBHelper db = DownloadService.getDataBase(context);
        assertEquals("0", db.executeScalar("select count(*) from urls"));
        ContentValues values = new ContentValues();
        values.put("id", 5);
        values.put("url", "http://example.com/a.zip");
        context.getContentResolver().insert(UrlsContentProvider.getCONTENT_URI(context), values);
        assertEquals("http://example.com/a.zip", db.executeScalar("select url from urls where id = 5"));
    }

    @Test
    public void failuresAreRetriedUpToTheLimit() throws Exception {
        // With a limit of 2 the test expects three failed requests, the first attempt plus two
        // retries, and error_count 2.
        pm.set(DownloadService.PREFNAME_MAX_ERROR_COUNT, 2);
        String link = url("fail", 5000);
        service.addLink(link, file("f.bin"), true);
        until(() -> String.valueOf(DownloadService.Download_Status.ERROR.ordinal()).equals(value("parts", "status", null)));
        assertEquals(DownloadService.Download_Status.ERROR.ordinal(), status(link));
        assertEquals(3, failures.get());
        assertEquals("2", value("urls", "error_count", null));
        // the link's error notification, whose action resumes it
        int id = Integer.parseInt(value("urls", "id", null));
        android.app.Notification error = awaitNotification(id);
        // The error notification shows the finished layout, and its intent carries the id used to
        // resume the link.
        assertEquals(View.VISIBLE, shown(error).findViewById(R.id.layoutComplete).getVisibility());
        Intent resume = shadowOf(error.contentIntent).getSavedIntent();
        assertEquals(id, resume.getIntExtra(DownloadService.EXTRA_DOWNLOAD_SERVICE_BUNDLE_ID, 0));
    }
}
