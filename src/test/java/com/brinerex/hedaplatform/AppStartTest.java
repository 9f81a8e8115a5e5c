/*
 * Robolectric tests that check which location fixes GPSSaveService turns into Position rows in the
 * xUtils database. setUp takes the shared application and settings from TestSupport. tearDown
 * destroys any service that was built, clears the latitude property and resets TestSupport. Fixes
 * reach the service in two ways: through the application's own location updates, with the latitude
 * chosen by a system property, or by calling onLocationChanged directly with fix(). The tests then
 * read the rows back through positions().
 */
package com.brinerex.hedaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.amap.api.location.AMapLocation;
import com.brinerex.hedaplatform.Service.GPSSaveService;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.application.ExitApplication;
import com.brinerex.hedaplatform.model.Position;
import com.brinerex.hedaplatform.model.RunState;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ExitApplication app;
    private AppSettings settings;
    private ServiceController<GPSSaveService> service;

    @Before
    public void setUp() throws Exception {
        // The application and settings are the shared instances held by TestSupport, so settings
        // written here are the ones the service reads.
        app = TestSupport.app();
        settings = TestSupport.settings();
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the service before TestSupport.reset, so its lifecycle ends inside the test
        // that built it.
        if (service != null) {
            service.destroy();
        }
        // The first test sets this property; clearing it keeps it from reaching later tests in the
        // same JVM.
        System.clearProperty("amap.location.lat");
        TestSupport.reset();
    }

    private List<Position> positions() throws Exception {
        // The off-duty test expects null here, not an empty list, when nothing was stored.
        return DbUtils.create(app).findAll(Selector.from(Position.class));
    }

    private static AMapLocation fix(double lat, double lng) {
        AMapLocation loc = new AMapLocation("test");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        return loc;
    }

    @Test
    public void onDutyTheApplicationsFixIsStored() throws Exception {
        // Checks that the singleton the service uses is the same object whose location is asserted
        // at the end.
        assertSame(app, ExitApplication.getInstance());
        System.setProperty("amap.location.lat", "30.5");
        service = Robolectric.buildService(GPSSaveService.class).create();

        settings.setRunState(RunState.Person_On); // going on duty starts the location updates
        // Runs the main-looper tasks queued by the run-state change, so the fix is saved before
        // the table is read.
        ShadowLooper.idleMainLooper();

        List<Position> rows = positions();
        assertNotNull(rows);
        assertEquals(1, rows.size());
        assertEquals(30.5, rows.get(0).Lat, 1e-9);
        // Model is 0 on foot, against 1 in the Car_On test below.
        assertEquals(0, rows.get(0).Model);
        assertEquals(30.5, app.getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void offDutyNoFixIsStored() throws Exception {
        // The run state is left as TestSupport.reset leaves it, which is off duty, so the direct
        // fix is dropped.
        service = Robolectric.buildService(GPSSaveService.class).create();
        service.get().onLocationChanged(fix(30.0, 120.0));
        assertEquals(null, positions());
    }

    @Test
    public void aFixIsStoredWhenMovedFarEnoughOrAfterEnoughSkippedFixes() throws Exception {
        settings.setRunState(RunState.Car_On);
        app.changeLocationState(false); // the fixes come from the test alone
        service = Robolectric.buildService(GPSSaveService.class).create();
        GPSSaveService gps = service.get();

        gps.onLocationChanged(fix(30.0, 120.0));      // first fix
        // 0.00001 degrees of latitude is about 1.1 m, under the distance that triggers a save.
        gps.onLocationChanged(fix(30.00001, 120.0));  // about 1 m: skipped
        assertEquals(1, positions().size());
        gps.onLocationChanged(fix(30.001, 120.0));    // about 110 m: stored
        assertEquals(2, positions().size());
        assertEquals(1, positions().get(1).Model);    // on duty with the car

        // The loop runs from 0 to timeout inclusive, so it sends timeout + 1 unmoved fixes and
        // none is stored. For example, with a timeout of 3, four fixes are skipped and the fifth,
        // sent below, is stored.
        int timeout = settings.GPS_TIMEOUT_REQUEST.get();
        for (int i = 0; i <= timeout; i++) {
            gps.onLocationChanged(fix(30.001, 120.0));
        }
        assertEquals(2, positions().size());
        gps.onLocationChanged(fix(30.001, 120.0));    // more than the timeout skipped: stored
        assertEquals(3, positions().size());
    }
}
