/*
 * Mutable bean whose two fields start null and hold whatever the setters last stored.
 */
package com.dranefen.objetos;

/**
 * One ad of the banner list: the address of its image and the link it opens.
 */
public class ItemPublicidad {

	String urlImagen;
	String link;

	public String getUrlImagen() {
		return this.urlImagen;
	}

	public void setUrlImagen(String urlImagen) {
		this.urlImagen = urlImagen;
	}

	public String getLink() {
		return this.link;
	}

	public void setLink(String link) {
		this.link = link;
	}

}
