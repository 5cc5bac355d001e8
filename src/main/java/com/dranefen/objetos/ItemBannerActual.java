/*
 * Holds the current banner's image and link in two package-visible fields behind getters and
 * setters.
 */
package com.dranefen.objetos;

import android.graphics.Bitmap;

public class ItemBannerActual {

	Bitmap imagenBanner;
	String link;

	public Bitmap getImagen() {
		return this.imagenBanner;
	}

	public void setImagen(Bitmap imagen) {
		this.imagenBanner = imagen;
	}

	public String getLink() {
		return this.link;
	}

	public void setLink(String link) {
		this.link = link;
	}

}
