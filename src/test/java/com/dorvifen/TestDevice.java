package com.dorvifen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.util.Xml;
import android.widget.TabHost;

import com.dorvifen.activities.CatalogActivity;
import com.dorvifen.activities.MainActivity;
import com.dorvifen.activities.ReaderActivity;
import com.dorvifen.network.ComicsLoader;
import com.dorvifen.util.BackgroundTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTabHost;

import storeserver.StoreServer;

/**
 * Sets the device up as a phone has it (mounted external storage with room) and keeps the store
 * server stand-in running, for the tests and the start.
 */
public final class TestDevice {
    private static StoreServer server;
    /** Activities start() and openTab() made; the next setUp() destroys them, as leaving the app would. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private TestDevice() {
    }

    public static void setUp() {
        for (ActivityController<?> activity : opened) {
            try {
                activity.destroy();
            } catch (RuntimeException e) {
                // already destroyed by its test
            }
        }
        opened.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        startServer();
    }

    private static synchronized void startServer() {
        if (server != null) return;
        try {
            server = StoreServer.start(new File("stubs/storeserver/data"));
        } catch (BindException e) {
            // another Robolectric sandbox of this JVM already runs it
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app as its user does: the launcher SplashActivity, touched, then MainActivity. */
    public static MainActivity start() {
        setUp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity());
        opened.add(main);
        return main.setup().get();
    }

    /** Opens the Store tab and waits until the catalog download is done and the list shows it. */
    public static CatalogActivity openStore(MainActivity main) {
        CatalogActivity store = (CatalogActivity) openTab(main, MainActivity.CATALOG_TAB);
        BackgroundTask<?> download = ComicsApplication.getInstance().network().downloadComices();
        waitFor(() -> download.getState() == BackgroundTask.State.DONE && store.getListView().getCount() > 0);
        return store;
    }

    /** Lets the app's ComicsLoader download comic {@code id} on a background thread and waits for it. */
    public static void download(long id) {
        ComicsLoader loader = ComicsApplication.getInstance().getComicsLoader();
        new Thread(() -> loader.downloadComics(id)).start();
        waitFor(() -> loader.getDownloadProgress(id) == 100);
    }

    /** The app's start, comic {@code id} downloaded from the store, then the reader opened on it as Read does. */
    public static ReaderActivity openReader(long id) {
        MainActivity main = start();
        openStore(main);
        download(id);
        return Robolectric.buildActivity(ReaderActivity.class,
                new Intent(main, ReaderActivity.class).putExtra("id", (Long) id)).setup().get();
    }

    /**
     * Robolectric starts no activity inside a TabHost: this opens tab {@code index} of {@code host}
     * as the tab host would, from the tab's content intent, with {@code host} as its parent.
     */
    public static Activity openTab(TabActivity host, int index) {
        TabHost tabs = host.getTabHost();
        tabs.setCurrentTab(index);
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs).getCurrentTabSpec());
        Intent content = spec.getContentAsIntent();
        try {
            ActivityController<? extends Activity> tab = Robolectric.buildActivity(
                    Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content);
            shadowOf(tab.get()).setParent(host);
            opened.add(tab);
            return tab.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Makes TabActivity.getTabHost() give the TabHost of the layout, as on a device (Robolectric's own
     * shadow gives a new, empty one). Set for every test in robolectric.properties.
     */
    @Implements(TabActivity.class)
    public static class LayoutTabHost extends ShadowActivityGroup {
        @RealObject
        private TabActivity activity;

        @Implementation
        protected TabHost getTabHost() {
            return (TabHost) activity.findViewById(android.R.id.tabhost);
        }
    }

    /**
     * Robolectric has no native expat behind android.util.Xml.parse: this parses with the JDK's SAX
     * parser, namespace aware as expat is. Set for every test in robolectric.properties.
     */
    @Implements(Xml.class)
    public static class JdkXml {
        @Implementation
        protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler)
                throws IOException, SAXException {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XMLReader reader = factory.newSAXParser().getXMLReader();
                reader.setContentHandler(handler);
                reader.parse(new InputSource(in));
            } catch (ParserConfigurationException e) {
                throw new SAXException(e);
            }
        }
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds; fails after 60 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
