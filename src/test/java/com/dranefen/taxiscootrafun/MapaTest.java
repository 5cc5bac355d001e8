/*
 * Tests start a new activity with GPS turned on or off and give positions through darPosicion,
 * then check the centre address, the stored pickup point and the GPS pop. centroLeidoEsElDelMapa
 * requires GlobalVars.latitudCentro and longitudCentro to match the map's own centre within 1e-4
 * degrees.
 */
package com.dranefen.taxiscootrafun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import com.dranefen.objetos.GlobalVars;

import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.fakes.RoboMenu;

/** The map screen, the address of its centre, the GPS pop and the options menu. */
public class MapaTest extends PruebaBase {

    @Test
    public void abreEnElMapaYMuestraLaDireccionDelCentro() {
        gps(true);
        iniciarApp();
        // All seven controls of the map screen are visible before any position is known.
        for (int id : new int[]{R.id.mapview, R.id.editTextDireccion, R.id.imBotonTaxi, R.id.imLogoUser, R.id.imLogoFav, R.id.imLogoShare, R.id.imMyLocationButton}) {
            assertTrue(visible(id));
        }
        assertEquals("1", app.whereIs);
        darPosicion(4.6097, -74.0817);
        esperarDireccion();
        // The Bogotá position falls in a valid city, so banderaCiudadValida is set.
        assertTrue(app.banderaCiudadValida);
        centroLeidoEsElDelMapa();
    }

    /** The pickup point the app read is the centre the map shows once it has stopped moving. */
    void centroLeidoEsElDelMapa() {
        IGeoPoint centro = ((MapView) app.findViewById(R.id.mapview)).getMapCenter();
        assertEquals(centro.getLatitude(), GlobalVars.latitudCentro, 1e-4);
        assertEquals(centro.getLongitude(), GlobalVars.longitudCentro, 1e-4);
    }

    @Test
    public void unaSesionGuardadaSeRestauraYPideDatosFrescos() throws Exception {
        String correo = correoNuevo();
        String id = nuevoCliente(correo, "clave1");
        // The server gets a newer name and phone than the saved preferences, and the wait below
        // shows the app replaces the stored Ana Vieja with server data after restoring the
        // session.
        llamar("actualizarCliente", "ID", id, "NOMBRECOMPLETO", "Ana Nueva", "NUMEROTELEFONO", "3110000000");
        // commit writes synchronously, so the preferences exist before the activity starts.
        contexto().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("ID", id).putString("CORREO", correo).putString("NOMBRE", "Ana Vieja").commit();
        iniciarApp();
        assertTrue(app.isLogin);
        esperar(() -> "Ana Nueva".equals(GlobalVars.nombreUsuario) && "3110000000".equals(GlobalVars.numeroTelefono));
    }

    @Test
    public void arrastrarElMapaYMiUbicacionBuscanLaDireccionDelNuevoCentro() {
        gps(true);
        iniciarApp();
        darPosicion(6.2442, -75.5812);
        esperarDireccion();
        // The address is cleared before each action so that the next one has to come from a new
        // lookup.
        app.setDireccion("");
        long t = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart at the same point are enough to make the map look up
        // its centre again.
        app.findViewById(R.id.mapview).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        app.findViewById(R.id.mapview).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        esperarDireccion();
        app.setDireccion("");
        // The new fix is set before the tap so that My Location moves the map to it.
        darPosicion(10.9685, -74.7813);
        app.findViewById(R.id.imMyLocationButton).performClick();
        esperarDireccion();
        centroLeidoEsElDelMapa();
        assertEquals(10.9685, GlobalVars.latitudCentro, 1e-4);
    }

    @Test
    public void sinCiudadConocidaNoSeEncuentraLaDireccion() {
        gps(true);
        iniciarApp();
        // The point 20, -40 lies outside every known city, so the field shows the no-address text
        // and the found flag stays false.
        darPosicion(20.0, -40.0);
        esperar(() -> texto(R.id.editTextDireccion).equals(app.getString(R.string.sinDireccion)));
        assertFalse(app.banderaDireccionObtenida);
    }

    @Test
    public void conElGpsApagadoElPopSeAbreAlSegundoYSusBotonesFuncionan() {
        gps(false);
        iniciarApp();
        assertNull(app.findViewById(R.id.vistaPopActivarGPS));
        // The pop appears about one second after start: it is absent at first and present after
        // 1100 ms of simulated time.
        avanzar(1100);
        assertNotNull(app.findViewById(R.id.vistaPopActivarGPS));
        app.findViewById(R.id.btnConfigurarGPSPopActivarGPS).performClick();
        esperar(() -> app.findViewById(R.id.vistaPopActivarGPS) == null);
        // Configure closes the pop and opens the location settings screen; on the second start,
        // Cancel closes it without starting any activity.
        Intent ajustes = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.getAction());

        controlador.pause().stop().destroy();
        iniciarApp();
        avanzar(1100);
        app.findViewById(R.id.btnCancelarPopActivarGPS).performClick();
        esperar(() -> app.findViewById(R.id.vistaPopActivarGPS) == null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void conElGpsEncendidoNoHayPop() {
        gps(true);
        iniciarApp();
        // 1500 ms is past the pop's delay, so its absence means it was never scheduled.
        avanzar(1500);
        assertNull(app.findViewById(R.id.vistaPopActivarGPS));
    }

    @Test
    public void elMenuDeOpcionesSeInfla() {
        iniciarApp();
        RoboMenu menu = new RoboMenu(app);
        // The menu must be inflated, with a true result and an action_settings item.
        assertTrue(app.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
    }
}
