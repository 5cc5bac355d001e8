/*
 * Plain bean with a setter for both fields; only the message text has a getter.
 */
package com.dranefen.objetos;

/**
 * A fixed message the client can send to the driver.
 */
public class MensajeObjeto {

	String id;
	String mensaje;

	public void setId(String id) {
		this.id = id;
	}

	public String getMensaje() {
		return this.mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

}
