/*
 * Shows the entries of GlobalVars.mensajesUsuario as tappable rows. Tapping a row cancels both
 * dialogs passed in. It then sends that row's message text through ConexionServidor with the
 * stored idConductor and GlobalVars.idUsuario. Row count, items and ids all come from that shared
 * list by position.
 */
package com.dranefen.objetos;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranefen.taxiscootrafun.R;
import com.dranefen.ws.ConexionServidor;

public class ListViewAdapterMensajes extends BaseAdapter {

	private final Activity actividad;
	private final AlertDialog alertDialog,alertDialogOpciones;
	private final String idConductor;

	public ListViewAdapterMensajes(Activity actividad,AlertDialog alertDialog,AlertDialog alertDialogOpciones,String idConductor) {
		this.actividad = actividad;
		this.alertDialog=alertDialog;
		this.alertDialogOpciones=alertDialogOpciones;
		this.idConductor=idConductor;

	}

	/**
	 * Reuses a recycled row when one is passed in, finding the TextView only on first inflation
	 * and keeping it in the ViewHolder tag; the click listener is replaced on every bind.
	 */
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		if (view == null) {
			view = this.actividad.getLayoutInflater().inflate(
					R.layout.celda_mensaje_usuario, parent, false);
			holder = new ViewHolder();
			holder.textMensaje = (TextView) view.findViewById(R.id.mensajeUsuario);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.mensajeUsuario = GlobalVars.mensajesUsuario.get(position);
		holder.textMensaje.setText(holder.mensajeUsuario.getMensaje());

		holder.textMensaje.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
            // The listener reads holder.mensajeUsuario at click time, so it sends whatever
            // message is bound to the row then.
            try{            
            	
				// Both dialogs close before the send, so they close even if the send throws; any
				// exception is only logged.
				alertDialog.cancel();
				alertDialogOpciones.cancel();
				
				Log.w("Mensajes",idConductor);
				
     		   ConexionServidor conexion=new ConexionServidor(actividad);
     		  conexion.enviarMensajeUsuario(holder.mensajeUsuario.getMensaje(), idConductor, GlobalVars.idUsuario);
     		 	
     	   }catch(Exception e){
               Log.w("Error", "Acepta ListView Mensajes:"+e.toString());
            }            
				
			}

		});

		return view;
	}

	public int getCount() {
		return GlobalVars.mensajesUsuario.size();
	}

	public Object getItem(int posicion) {
		return GlobalVars.mensajesUsuario.get(posicion);
	}

	/**
	 * The position doubles as the id, so ids do not stay with a message if the list is reordered.
	 */
	public long getItemId(int posicion) {
		return posicion;
	}

	static class ViewHolder {
		TextView textMensaje;
		MensajeObjeto mensajeUsuario;

	}
}
