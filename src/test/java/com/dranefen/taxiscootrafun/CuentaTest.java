/*
 * Each test starts the activity and drives it with taps and typing, waiting on the presence of
 * views instead of using fixed delays, while llamar prepares and checks state directly on the
 * server. iniciarSesion builds on abrirBienvenida, then fills in and submits the login form,
 * leaving the caller to wait for whatever outcome it expects. Several tests destroy the activity
 * and start a new one to check what the saved preferences keep between runs.
 */
package com.dranefen.taxiscootrafun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranefen.objetos.GlobalVars;

import org.junit.Test;

/** Welcome panel, register, log in, password recovery, user panel, edit data, log out. */
public class CuentaTest extends PruebaBase {

    /**
     * Without a stored session the user icon opens the welcome panel instead of the user panel.
     */
    void abrirBienvenida() {
        iniciarApp();
        tocar(R.id.imLogoUser);
        esperar(() -> visible(R.id.vistaMainPrimeraVez));
    }

    /**
     * Returns straight after the login tap without waiting, so each caller picks the toast or
     * panel it expects; empty strings are used to test the field checks.
     */
    void iniciarSesion(String correo, String clave) {
        abrirBienvenida();
        tocar(R.id.IrAInicioSesion);
        escribir(R.id.editCorreo, correo);
        escribir(R.id.editContrasena, clave);
        tocar(R.id.imLoginUsuario);
    }

    @Test
    public void sinSesionLosBotonesDelMapaAbrenLaBienvenidaYAtrasLaCierra() {
        // Each of the three map buttons gets a new activity; the controller is destroyed at the
        // end of every pass so the next iniciarApp starts from scratch.
        for (int boton : new int[]{R.id.imLogoUser, R.id.imLogoFav, R.id.imBotonTaxi}) {
            iniciarApp();
            tocar(boton);
            // The welcome panel takes the place of the map buttons inside the pop container,
            // whereIs reads "2" while it is open, and back returns it to "1".
            esperar(() -> visible(R.id.vistaMainPrimeraVez) && !visible(R.id.imBotonTaxi));
            assertTrue(visible(R.id.vistaPanelPop));
            assertEquals("2", app.whereIs);
            app.onBackPressed();
            esperar(() -> app.findViewById(R.id.vistaMainPrimeraVez) == null && visible(R.id.imBotonTaxi));
            assertNull(app.findViewById(R.id.vistaPanelPop));
            assertEquals("1", app.whereIs);
            controlador.pause().stop().destroy();
        }
    }

    @Test
    public void registroValidaLosCamposYAlFinalIniciaSesion() throws Exception {
        // A client with this address is created first so the duplicate-email check further down
        // has a record to clash with.
        String repetido = correoNuevo();
        nuevoCliente(repetido, "x");
        abrirBienvenida();
        tocar(R.id.imIrARegistrarse);
        esperar(() -> visible(R.id.vistaRegistroUsuario));
        // The checks run in this order: empty fields, then mismatched passwords, then email
        // format, then duplicate email; each step keeps the earlier fields valid so that only the
        // next check fails.
        tocar(R.id.imRegistrarUsuario);
        esperarToast(R.string.camposObligatorios);
        escribir(R.id.editRegNombre, "Luis Gómez");
        escribir(R.id.editRegTelefono, "3005550000");
        escribir(R.id.editRegCorreo, "luis@correo");
        escribir(R.id.editRegContrasena, "abc");
        escribir(R.id.editRegVerContrasena, "abd");
        tocar(R.id.imRegistrarUsuario);
        esperarToast(R.string.contrasenasDiff);
        // A password mismatch clears both password fields, which is why they are typed again
        // below.
        assertEquals("", texto(R.id.editRegContrasena));
        assertEquals("", texto(R.id.editRegVerContrasena));
        // The password contains + and &, which have special meaning in URL-encoded data; the
        // loginCliente call at the end, with the same string, shows the server stored it
        // unchanged.
        escribir(R.id.editRegContrasena, "ab+c&1");
        escribir(R.id.editRegVerContrasena, "ab+c&1");
        tocar(R.id.imRegistrarUsuario);
        esperarToast(R.string.correoNoValido);
        escribir(R.id.editRegCorreo, repetido);
        tocar(R.id.imRegistrarUsuario);
        esperarToast(R.string.correoRegistradoPreviamente);
        String correo = correoNuevo();
        escribir(R.id.editRegCorreo, correo);
        tocar(R.id.imRegistrarUsuario);
        // A successful registration logs the user in at once: the session flag is set, the panel
        // closes, the map comes back and the email is saved under CORREO.
        esperar(() -> app.isLogin && app.findViewById(R.id.vistaRegistroUsuario) == null && visible(R.id.imBotonTaxi));
        assertEquals("Luis Gómez", GlobalVars.nombreUsuario);
        assertEquals(correo, guardado("CORREO"));
        assertEquals("TRUE", llamar("loginCliente", "CORREO", correo, "PASS", "ab+c&1").getString("ESTADO"));
    }

    @Test
    public void loginRechazaVaciosYClaveErradaYGuardaLaSesion() throws Exception {
        String correo = correoNuevo();
        nuevoCliente(correo, "cla+ve&1");
        iniciarSesion("", "");
        esperarToast(R.string.camposObligatorios);
        // After the empty fields are rejected the login button is enabled again, so the user can
        // retry.
        assertTrue(app.findViewById(R.id.imLoginUsuario).isEnabled());
        escribir(R.id.editCorreo, correo);
        escribir(R.id.editContrasena, "otra");
        tocar(R.id.imLoginUsuario);
        esperarToast(R.string.errorLogin);
        assertFalse(app.isLogin);
        escribir(R.id.editContrasena, "cla+ve&1");
        tocar(R.id.imLoginUsuario);
        esperarToast(R.string.bienvenidaUtaxi);
        esperar(() -> app.findViewById(R.id.vistaLogin) == null && visible(R.id.imBotonTaxi));
        assertEquals("1", app.whereIs);
        assertNotNull(guardado("ID"));

        // A new activity must restore the session saved under ID without logging in again.
        controlador.pause().stop().destroy();
        iniciarApp();
        assertTrue(app.isLogin);
    }

    @Test
    public void recuperarContrasenaValidaElCorreoYEnviaElPedido() throws Exception {
        String correo = correoNuevo();
        nuevoCliente(correo, "clave1");
        // With empty values iniciarSesion only opens the login panel; the toast from its login tap
        // is not awaited here.
        iniciarSesion("", "");
        tocar(R.id.btnRecuperarContrasenaLogin);
        esperarToast(R.string.correoVacio);
        escribir(R.id.editCorreo, "malo@");
        tocar(R.id.btnRecuperarContrasenaLogin);
        esperarToast(R.string.correoNoValido);
        escribir(R.id.editCorreo, correo);
        tocar(R.id.btnRecuperarContrasenaLogin);
        // A valid address first opens a confirmation pop; cancelling closes it without sending
        // anything and leaves whereIs at "3" with the login panel still open.
        esperar(() -> visible(R.id.vistaPopEnvioRecuperarContrasena));
        tocar(R.id.btnCancelarPopRecuperarContrasena);
        esperar(() -> app.findViewById(R.id.vistaPopEnvioRecuperarContrasena) == null);
        assertEquals("3", app.whereIs);
        tocar(R.id.btnRecuperarContrasenaLogin);
        tocar(R.id.btnEnviarPopRecuperarContrasena);
        esperar(() -> "Correo enviado, verifique su bandeja de entrada.".equals(ultimoToast()));
        // The old password stops working after the request, which shows the server really reset
        // it.
        assertEquals("DatosIncorrectos.", llamar("loginCliente", "CORREO", correo, "PASS", "clave1").getString("MENSAJE"));

        // An address that is not registered passes the local check, but the request fails and the
        // app shows the connection error text.
        escribir(R.id.editCorreo, correoNuevo());
        tocar(R.id.btnRecuperarContrasenaLogin);
        tocar(R.id.btnEnviarPopRecuperarContrasena);
        esperar(() -> "Error de conexión.".equals(ultimoToast()));
    }

    @Test
    public void redSocialYAtrasDeCadaPanelVuelvenALaBienvenida() {
        abrirBienvenida();
        // Each pair is a welcome-panel button and the panel it opens; back from any of them must
        // bring back the welcome panel with whereIs at "2".
        int[][] pasos = {{R.id.IrAInicioSesion, R.id.vistaLogin}, {R.id.imIrARegistrarse, R.id.vistaRegistroUsuario}, {R.id.linearLayout1, R.id.vistaLoginRedSocial}};
        for (int[] paso : pasos) {
            tocar(paso[0]);
            esperar(() -> visible(paso[1]) && app.findViewById(R.id.vistaMainPrimeraVez) == null);
            app.onBackPressed();
            esperar(() -> app.findViewById(paso[1]) == null && visible(R.id.vistaMainPrimeraVez));
            assertEquals("2", app.whereIs);
        }
    }

    @Test
    public void panelDeUsuarioEditarDatosYCerrarSesion() throws Exception {
        String correo = correoNuevo();
        String id = nuevoCliente(correo, "clave1");
        // One service is registered directly on the server so the user panel has a last-ride
        // address to show.
        llamar("registrarServiciosMultiplesAndroid", "LATITUD", "4.6", "LONGITUD", "-74.08", "DIRECCION", "Calle 1 # 2-3",
                "REFERENCIA", "Portería", "CLIENTEID", id, "CANTIDADES", 1);
        iniciarSesion(correo, "clave1");
        // The user icon has to be enabled again after the login before it is tapped.
        esperar(() -> app.isLogin && visible(R.id.imLogoUser) && app.findViewById(R.id.imLogoUser).isEnabled());
        tocar(R.id.imLogoUser);
        esperar(() -> visible(R.id.vistaPanelUsuario) && texto(R.id.txtDireccionUltimoRecorridoPanelUsuario).equals("Calle 1 # 2-3"));
        assertEquals("Ana Ruiz", texto(R.id.txtPanelUsuarioNombre));
        assertEquals("3001234567", texto(R.id.txtPanelUsuarioTelefono));
        assertEquals(correo, texto(R.id.txtPanelUsuarioCorreoElectronico));

        tocar(R.id.imIrActInformacionUsuario);
        esperar(() -> visible(R.id.vistaActualizarInformacionUsuario));
        assertEquals("Ana Ruiz", texto(R.id.editActNombre));
        // An empty name must be refused with the required-fields toast, and the accept button must
        // stay usable afterwards.
        escribir(R.id.editActNombre, "");
        tocar(R.id.imAceptarActInformacionUsuario);
        esperarToast(R.string.camposObligatorios);
        assertTrue(app.findViewById(R.id.imAceptarActInformacionUsuario).isEnabled());
        escribir(R.id.editActNombre, "Ana María");
        escribir(R.id.editActTelefono, "3209998877");
        tocar(R.id.imAceptarActInformacionUsuario);
        esperar(() -> visible(R.id.vistaPanelUsuario) && texto(R.id.txtPanelUsuarioNombre).equals("Ana María"));
        assertEquals("3209998877", texto(R.id.txtPanelUsuarioTelefono));
        // Checks that the change reached the server and not only the screen.
        assertEquals("Ana María", llamar("datosCliente", "IDCLIENTE", id).getJSONObject("RESULTADO").getString("NOMBRECOMPLETO"));

        tocar(R.id.imIrActInformacionUsuario);
        esperar(() -> visible(R.id.vistaActualizarInformacionUsuario));
        // Back goes up one level at a time: from the edit form to the user panel, then from the
        // user panel to the map.
        app.onBackPressed();
        esperar(() -> visible(R.id.vistaPanelUsuario) && app.findViewById(R.id.vistaActualizarInformacionUsuario) == null);
        app.onBackPressed();
        esperar(() -> app.findViewById(R.id.vistaPanelUsuario) == null && visible(R.id.imBotonTaxi));
        assertEquals("1", app.whereIs);

        tocar(R.id.imLogoUser);
        esperar(() -> visible(R.id.vistaPanelUsuario));
        tocar(R.id.imCerrarSesion);
        esperar(() -> app.findViewById(R.id.vistaPanelUsuario) == null && visible(R.id.imBotonTaxi));
        assertFalse(app.isLogin);
        // Logging out removes the stored ID, so the restart below stays logged out.
        assertNull(guardado("ID"));
        controlador.pause().stop().destroy();
        iniciarApp();
        assertFalse(app.isLogin);
    }
}
