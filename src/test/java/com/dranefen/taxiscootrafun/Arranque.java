/*
 * Produces output instead of asserting: a PNG of the whole decor view and one printed line for
 * each shown TextView with text, found by a depth-first walk of the view tree.
 */
package com.dranefen.taxiscootrafun;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity under Robolectric with the server replacement, gives a GPS fix in
 * Bogotá, waits for the address of the map centre, writes target/pantalla.png and prints the texts
 * on the screen. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque extends PruebaBase {

    @Test
    public void iniciar() throws Exception {
        gps(true);
        iniciarApp();
        // The system properties latitud and longitud replace the default position when set; a
        // value that is not a number makes parseDouble throw and the run fail.
        darPosicion(Double.parseDouble(System.getProperty("latitud", "4.6097")), Double.parseDouble(System.getProperty("longitud", "-74.0817")));
        // Accepts either outcome, an address found or the no-address text, so a position outside
        // known cities still gets a capture.
        esperar(() -> app.banderaDireccionObtenida || texto(R.id.editTextDireccion).equals(app.getString(R.string.sinDireccion)));
        View raiz = app.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view, and the NATIVE graphics mode lets
        // draw produce real pixels.
        Bitmap pantalla = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(pantalla));
        File archivo = new File("target/pantalla.png");
        // The target directory has to exist already; try-with-resources closes the stream even if
        // compress throws.
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            pantalla.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Captura: " + archivo.getAbsolutePath());
        imprimirTextos(raiz);
    }

    private void imprimirTextos(View vista) {
        // Empty and hidden texts are skipped, and children are visited in index order, so the
        // printed lines follow the order of the layout tree.
        if (vista instanceof TextView && vista.isShown() && ((TextView) vista).getText().length() > 0) {
            System.out.println("Pantalla: " + ((TextView) vista).getText());
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                imprimirTextos(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
