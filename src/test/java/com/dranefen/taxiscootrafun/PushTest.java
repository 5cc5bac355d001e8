/*
 * Checks push registration and incoming push messages in the app. Registration results are read
 * back from the MainActivity preferences and from log lines tagged EnviadoRegCliente and
 * RespuestaRegistro. Incoming messages go through recibir, which broadcasts the receive action and
 * then runs GcmIntentService on the intent the receiver started. Results are read from the shadow
 * NotificationManager and from ShadowAlertDialog.
 */
package com.dranefen.taxiscootrafun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** GCM registration and push messages, with the GCM side played by the stand-in. */
public class PushTest extends PruebaBase {

    /**
     * The same file in which the app keeps its registration id and the appVersion it registered
     * with.
     */
    SharedPreferences gcm() {
        return contexto().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    List<String> enviados() {
        // Messages are kept in logging order, so the last entry is the latest send of the code to
        // the server.
        return ShadowLog.getLogsForTag("EnviadoRegCliente").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    NotificationManager notificaciones() {
        return (NotificationManager) contexto().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The host's part: broadcasts the GCM intent, then runs the service the receiver asked for. */
    void recibir(Intent gcmIntent) {
        // setAction returns the same intent, so the caller's extras travel with the receive
        // action.
        contexto().sendBroadcast(gcmIntent.setAction("com.google.android.c2dm.intent.RECEIVE"));
        // Lets the receiver run and ask for the service before the started-service queue is read.
        avanzar(100);
        Intent pedido = servicioPedido(GcmIntentService.class);
        assertNotNull(pedido);
        // handleIntent runs the service's work on the test thread, so the notification exists when
        // this returns.
        Robolectric.buildIntentService(GcmIntentService.class, pedido).create().handleIntent();
    }

    @Test
    public void registraUnaVezPorVersionYReenviaElCodigoGuardado() {
        iniciarApp();
        // Registration and the first send both finish in background work, so the test waits for
        // both.
        esperar(() -> !gcm().getString(MainActivity.PROPERTY_REG_ID, "").isEmpty() && enviados().size() >= 1);
        String codigo = gcm().getString(MainActivity.PROPERTY_REG_ID, "");
        assertEquals(1, gcm().getInt("appVersion", 0));
        esperar(() -> ShadowLog.getLogsForTag("RespuestaRegistro").stream().anyMatch(l -> l.msg.contains("CodigoRegistrado.")));
        int antes = enviados().size();
        // With the stored version unchanged, a resume sends the saved code again instead of
        // registering anew.
        controlador.pause().resume();
        esperar(() -> enviados().size() > antes);
        assertTrue(enviados().get(enviados().size() - 1).contains(codigo));
        assertEquals(codigo, gcm().getString(MainActivity.PROPERTY_REG_ID, ""));

        // A stored version of 0 no longer matches the app's version 1, which forces a new
        // registration and therefore a new code.
        gcm().edit().putInt("appVersion", 0).commit();
        controlador.pause().resume();
        esperar(() -> gcm().getInt("appVersion", 0) == 1);
        assertNotEquals(codigo, gcm().getString(MainActivity.PROPERTY_REG_ID, ""));
    }

    @Test
    public void unMensajeSeNotificaYLaAppLoMuestraUnaVez() {
        iniciarApp();
        recibir(new Intent().putExtra("message", "Promoción: 2x1 hoy"));
        Notification aviso = shadowOf(notificaciones()).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Promoción: 2x1 hoy", aviso.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Resuming after the push shows its text in a dialog.
        controlador.pause().resume();
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Promoción: 2x1 hoy", ((TextView) dialogo.findViewById(R.id.mensajeText)).getText().toString());
        dialogo.findViewById(R.id.cancelarAlert).performClick();
        // After the dialog is cancelled, another resume opens no new dialog, so the latest dialog
        // is still the same object.
        controlador.pause().resume();
        assertTrue(dialogo == ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void errorYBorradosSeAvisanYUnMensajeSinTextoNo() {
        iniciarApp();
        recibir(new Intent().putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // Both the send-error and deleted-messages notices use notification id 1, so the second
        // replaces the first.
        assertTrue(shadowOf(notificaciones()).getNotification(1).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().startsWith("Send error: "));
        recibir(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        assertTrue(shadowOf(notificaciones()).getNotification(1).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().startsWith("Deleted messages on server: "));
        // Clearing first lets the null check show that an intent without a message or a type posts
        // nothing.
        notificaciones().cancelAll();
        recibir(new Intent().putExtra("otro", "dato"));
        assertNull(shadowOf(notificaciones()).getNotification(1));
    }
}
