package br.com.raldazo.taxifonedriver.home;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.androidservice.TaxifoneLocationService;
import br.com.raldazo.taxifonedriver.androidservice.UpstreamMessageService;
import br.com.raldazo.taxifonedriver.event.LocationAvailabilityEvent;
import br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;
import br.com.raldazo.taxifonedriver.service.NotificationService;
import br.com.raldazo.taxifonedriver.util.HttpRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location service started by the login: the fixes it sends to the server, the warning when
 * none comes, and how often it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxifoneLocationServiceTest {

    @Rule
    public AppTestSupport app = new AppTestSupport();

    private int flushes;
    private ServiceController<TaxifoneLocationService> service;

    /** The service would otherwise keep its last fix and send it in later tests. */
    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void sendsTheFixTheServerKeepsAndWarnsWhenNoneComes() {
        app.configureCompany();
        app.login();
        Intent started = shadowOf(app.app).getNextStartedService();
        assertEquals(TaxifoneLocationService.class.getName(), started.getComponent().getClassName());

        // Without permission the driver is told; once granted, a new start removes the notice.
        service = Robolectric.buildService(TaxifoneLocationService.class, started).create().startCommand(0, 1);
        NotificationManager notificationManager = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notificationManager).getNotification(NotificationService.NOTIFICATION_ID_NO_LOCATION_PERMISSION));
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service.startCommand(0, 2);
        assertNull(shadowOf(notificationManager).getNotification(NotificationService.NOTIFICATION_ID_NO_LOCATION_PERMISSION));

        EventBus.getDefault().removeStickyEvent(LocationAvailabilityEvent.class);
        idle(Duration.ofSeconds(55));
        assertNull(EventBus.getDefault().getStickyEvent(LocationAvailabilityEvent.class));
        idle(Duration.ofSeconds(5));
        LocationAvailabilityEvent warning = EventBus.getDefault().getStickyEvent(LocationAvailabilityEvent.class);
        assertFalse(warning.isLocationAvailable());
        assertTrue(warning.getMilisWithoutLocation() >= 60000);

        fix(-23.5613, -46.6565);
        waitForServerLatitude(-23.5613);
        assertTrue(EventBus.getDefault().getStickyEvent(LocationAvailabilityEvent.class).isLocationAvailable());
    }

    @Test
    public void sendingIntervalFollowsTheDriverAndRideState() {
        app.configureCompany();
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.login();
        service = Robolectric.buildService(TaxifoneLocationService.class, shadowOf(app.app).getNextStartedService())
                .create().startCommand(0, 1);

        fix(-23.50, -46.60);
        waitForServerLatitude(-23.50);

        // Out of service: every 5 minutes.
        assertNextSendAfter(Duration.ofMinutes(5), -23.51);

        // Free, as the home screen announces it: every 30 s, rescheduled at once.
        TaxifoneDriverStatus.change(TaxifoneDriverStatus.FREE, null, app.app);
        TaxifoneLocationService.adjustLocationSendingInterval(app.app);
        assertNextSendAfter(Duration.ofSeconds(30), -23.52);

        // A ride in progress: every 10 s.
        TaxifoneDriverStatus.change(TaxifoneDriverStatus.RUNNING, "7001", app.app);
        TaxifoneLocationService.adjustLocationSendingInterval(app.app);
        assertNextSendAfter(Duration.ofSeconds(10), -23.53);
    }

    /**
     * A fix that comes a second after the last send (GPS updates are asked every second) reaches
     * the server only when the interval has passed since that send.
     */
    private void assertNextSendAfter(Duration interval, double latitude) {
        double sent = serverLatitude();
        idle(Duration.ofSeconds(1));
        fix(latitude, -46.60);
        idle(interval.minusSeconds(2));
        flushUpstream();
        assertEquals(sent, serverLatitude(), 0);
        idle(Duration.ofSeconds(1));
        waitForServerLatitude(latitude);
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Upstream messages go out one at a time in order: once a later message reached the server,
     * every location queued before it did too.
     */
    private void flushUpstream() {
        String marker = "marca " + (++flushes);
        UpstreamMessageService.send(new MessageBuilder(app.app).createMessageToBaseMessage(marker, null), app.app);
        app.waitUntil(marker, () -> app.server.state().messagesToBase(AppTestSupport.COMPANY_ID, AppTestSupport.PREFIX).contains(marker));
    }

    private void waitForServerLatitude(double latitude) {
        app.waitUntil("position " + latitude + " on the server", () -> serverLatitude() == latitude);
    }

    /** The driver's position as the server keeps it (the track-car service reads it). */
    private double serverLatitude() {
        String body = HttpRequest.get(app.server.baseUrl() + "/service/" + AppTestSupport.COMPANY_ID
                + "/prefixPosition?prefix=" + AppTestSupport.PREFIX).getBody();
        return JsonParser.parseString(body).getAsJsonObject().get("latitude").getAsDouble();
    }
}
