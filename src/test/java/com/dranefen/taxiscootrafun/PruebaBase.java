/*
 * Drives MainActivity end to end under Robolectric, acting as the phone. The class setup starts
 * the server once and makes URLConnection.getContent return raw input streams. The per-test setup
 * resets every public static field of GlobalVars to the values its class initializer gives. Tests
 * build the activity with iniciarApp, feed GPS fixes with darPosicion and move time with avanzar,
 * which esperar repeats until a condition holds. llamar posts JSON requests to the server so a
 * test can act as the other party, and the session helpers write the MainActivity preferences
 * before the activity starts and reads them.
 */
package com.dranefen.taxiscootrafun;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranefen.objetos.GlobalVars;
import com.dranefen.servidor.ServidorTaxi;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the phone's part for the job tests: starts the server replacement, starts MainActivity,
 * gives GPS fixes, advances time and waits for the app's AsyncTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    /**
     * Set by iniciarApp; tests use it to run lifecycle steps such as pause, resume and destroy on
     * the same activity.
     */
    protected ActivityController<MainActivity> controlador;
    /**
     * Null until iniciarApp runs, which is why avanzar checks it before drawing and why the view
     * helpers need iniciarApp first.
     */
    protected MainActivity app;

    @BeforeClass
    public static void servidor() throws Exception {
        // Runs once per test class, before any activity exists, so both the app's requests and
        // llamar find the server up.
        ServidorTaxi.iniciar();
        // On a phone URLConnection.getContent() hands back the input stream; the JDK's handlers
        // turn an image into an AWT image source. The factory can be set once per JVM only.
        synchronized (URLConnection.class) {
            // The system property records that the factory is already installed, because a second
            // setContentHandlerFactory call in the same JVM throws an Error; later test classes
            // skip the call.
            if (System.getProperty("contenido.flujo") == null) {
                // Every content type maps to a handler that returns the connection's input stream,
                // so code that treats getContent as an InputStream works on the JVM.
                URLConnection.setContentHandlerFactory(tipo -> new ContentHandler() {
                    @Override
                    public Object getContent(URLConnection conexion) throws IOException {
                        return conexion.getInputStream();
                    }
                });
                System.setProperty("contenido.flujo", "1");
            }
        }
    }

    /** GlobalVars lives as long as the JVM: each test starts from its initial values. */
    @Before
    public void reiniciarGlobales() throws Exception {
        if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        // This child loader defines GlobalVars again from its class file instead of delegating to
        // the parent, so the copy's static initializers run afresh and hold the initial values.
        Class<?> inicial = new ClassLoader(GlobalVars.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(GlobalVars.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // The bytes come through the parent's resources, so the copy is built from the
                // same class file the tests load.
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }.loadClass(GlobalVars.class.getName());
        // getFields returns only public members, so only public static fields are reset; each is
        // read from the fresh copy and written into the class the app uses.
        for (Field f : GlobalVars.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                Object valor = inicial.getField(f.getName()).get(null);
                // Collections and JSONArrays get a new instance from the field type's public
                // no-argument constructor, so the live class never shares a mutable object with
                // the copy; such a field always starts empty after the reset, even if its
                // initializer filled it. A null initial value is copied as null.
                f.set(null, valor instanceof Collection || valor instanceof JSONArray ? f.getType().getConstructor().newInstance() : valor);
            }
        }
    }

    protected Context contexto() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * enElMapaConSesion calls this before starting the activity, so the provider state is set when
     * the app first looks at it.
     */
    protected void gps(boolean encendido) {
        LocationManager lm = (LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, encendido);
    }

    protected MainActivity iniciarApp() {
        // setup runs create, start, postCreate, resume and visible, so the layout exists when this
        // returns.
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        app = controlador.get();
        return app;
    }

    protected void darPosicion(double latitud, double longitud) {
        LocationManager lm = (LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitud);
        fix.setLongitude(longitud);
        fix.setAccuracy(5);
        // Wall time and elapsed realtime come from the current clocks, so the fix carries the
        // timestamps of a fresh reading.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        // The fix reaches the app's listeners through the main looper, as soon as on a phone.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper in 100 ms steps until the condition holds, for at most 60 s of real
     * time: a new machine runs the first tests slowly.
     */
    protected void esperar(BooleanSupplier condicion) {
        // The limit is real time, not looper time, so a condition that never holds fails after
        // about a minute however far the looper has moved.
        long limite = System.currentTimeMillis() + 60000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("la condición no se cumplió a tiempo");
            }
            // Each pass moves the looper 100 ms in five 20 ms steps; the 10 ms sleep gives
            // background threads, such as AsyncTask workers and the server, real time to answer.
            avanzar(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Advances the clock and, as a phone's display does, draws a frame (map scrolls run there). */
    protected void avanzar(long milisegundos) {
        // A remainder rounds up to a whole step: avanzar(300) makes 15 passes, avanzar(30) makes
        // two passes and so advances 40 ms.
        for (long t = 0; t < milisegundos; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View raiz = app == null ? null : app.getWindow().getDecorView();
            // Drawing waits until layout has given the decor view a width, since createBitmap
            // rejects a zero size.
            if (raiz != null && raiz.getWidth() > 0) {
                raiz.draw(new Canvas(Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    protected void escribir(int id, String texto) {
        ((EditText) app.findViewById(id)).setText(texto);
    }

    protected void tocar(int id) {
        app.findViewById(id).performClick();
        // The 300 ms let the work the click posts to the main looper run before the test checks
        // the result.
        avanzar(300);
    }

    protected String guardado(String clave) {
        // Reads the same preferences file that sesionGuardada writes; returns null when the key is
        // absent.
        return contexto().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString(clave, null);
    }

    /** A client registered on the server whose session the app saved earlier; returns its id. */
    protected String sesionGuardada() throws Exception {
        // The address includes System.nanoTime, so repeated registrations in one run never reuse
        // it.
        String correo = correoNuevo();
        String id = nuevoCliente(correo, "clave1");
        // commit writes synchronously, so the session is stored before iniciarApp builds the
        // activity.
        contexto().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("ID", id).putString("CORREO", correo).putString("NOMBRE", "Ana Ruiz").commit();
        return id;
    }

    /** Logged in, GPS on, the map centred in Bogotá with its address found. */
    protected String enElMapaConSesion() throws Exception {
        String id = sesionGuardada();
        gps(true);
        iniciarApp();
        // The fix is given after startup; the helper then waits first for the looked-up address
        // and then for the user name, both of which the app fills in asynchronously.
        darPosicion(4.6097, -74.0817);
        esperarDireccion();
        esperar(() -> "Ana Ruiz".equals(com.dranefen.objetos.GlobalVars.nombreUsuario));
        return id;
    }

    /** The intent of the last start the app asked for that service, or null. */
    protected Intent servicioPedido(Class<?> clase) {
        Intent pedido, ultimo = null;
        // getNextStartedService consumes the queue, so each start is seen once and the latest
        // matching intent is kept; a second call returns null unless the app starts the service
        // again.
        while ((pedido = shadowOf(app).getNextStartedService()) != null) {
            if (pedido.getComponent().getClassName().equals(clase.getName())) {
                ultimo = pedido;
            }
        }
        return ultimo;
    }

    protected String texto(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    /** True once the view shows a loaded bitmap, not just an empty drawable. */
    static boolean conImagen(View vista) {
        Drawable imagen = ((ImageView) vista).getDrawable();
        // A drawable of another type, or a BitmapDrawable without a bitmap, counts as not loaded.
        return imagen instanceof BitmapDrawable && ((BitmapDrawable) imagen).getBitmap() != null;
    }

    protected boolean visible(int id) {
        View v = app.findViewById(id);
        // isShown also requires every ancestor to be visible and attached, so a view inside a
        // hidden panel reads false; a view missing from the layout reads false as well.
        return v != null && v.isShown();
    }

    /** The text of a toast, custom (mensaje_toas) or plain. */
    static String textoToast(android.widget.Toast toast) {
        // A toast without a view was built from plain text, so its text is taken from
        // ShadowToast's latest toast.
        return toast.getView() == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) toast.getView().findViewById(R.id.mensajeToast)).getText().toString();
    }

    protected String ultimoToast() {
        return ShadowToast.getLatestToast() == null ? null : textoToast(ShadowToast.getLatestToast());
    }

    /** Waits until a custom toast shown since the app started begins with the text. */
    protected void esperarToastQueEmpieza(String inicio) {
        // Searches every toast shown since the application started, not just the latest, so a
        // toast later replaced by another still counts; plain toasts are ignored.
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .anyMatch(t -> t.getView() != null && textoToast(t).startsWith(inicio)));
    }

    protected void esperarToast(int idTexto) {
        String esperado = app.getString(idTexto);
        // Compares with the latest toast only, so the wait can miss a toast that another one
        // follows quickly.
        esperar(() -> esperado.equals(ultimoToast()));
    }

    protected void esperarDireccion() {
        // Both the field text and the activity's flag must hold, so an address shown before the
        // lookup is marked done does not end the wait.
        esperar(() -> texto(R.id.editTextDireccion).startsWith("Calle") && app.banderaDireccionObtenida);
    }

    /** Calls a METHOD of the server replacement over HTTP, as the app or a driver's side does. */
    public static JSONObject llamar(String metodo, Object... clavesValores) throws Exception {
        JSONObject params = new JSONObject();
        // Arguments alternate key and value; an odd count makes clavesValores[i + 1] throw, and a
        // non-String key throws ClassCastException.
        for (int i = 0; i < clavesValores.length; i += 2) {
            params.put((String) clavesValores[i], clavesValores[i + 1]);
        }
        // For example llamar("loginCliente", "CORREO", c) posts data= followed by the URL-encoded
        // form of an object with METHOD loginCliente and PARAMS holding CORREO c.
        String cuerpo = "data=" + URLEncoder.encode(new JSONObject().put("METHOD", metodo).put("PARAMS", params).toString(), StandardCharsets.UTF_8);
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost/servidor").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // The URL-encoded body is pure ASCII, so ISO-8859-1 writes it byte for byte.
        con.getOutputStream().write(cuerpo.getBytes(StandardCharsets.ISO_8859_1));
        try (InputStream in = con.getInputStream()) {
            // Only the RESULT member is returned; callers read ESTADO or RESULTADO inside it.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("RESULT");
        }
    }

    /** Registers a client on the server and returns its id. */
    protected static String nuevoCliente(String correo, String clave) throws Exception {
        llamar("insertarCliente", "CORREO", correo, "PASS", clave, "NOMBRECOMPLETO", "Ana Ruiz", "NUMEROTELEFONO", "3001234567");
        // The id is read from the login reply, not from the insert.
        return llamar("loginCliente", "CORREO", correo, "PASS", clave).getJSONObject("RESULTADO").getString("ID");
    }

    protected static String correoNuevo() {
        return "cliente" + System.nanoTime() + "@correo.com";
    }
}
