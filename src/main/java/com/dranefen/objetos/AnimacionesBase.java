/*
 * Adds inflated layouts to a parent view and slides them in, and slides views out before detaching
 * them from their parent. Each add method inflates a layout resource into a fresh RelativeLayout,
 * attaches it, then hands it to one of the animacion methods. Each remove method starts an exit
 * animation whose end callback removes the view. Animations are loaded from XML but forced to 100
 * ms, and most are started through runOnUiThread so they may be requested off the main thread. The
 * pop methods share the context field, cast it to MainActivity, and call toogleMapa when the pop
 * panel starts entering and after it has been removed.
 */
package com.dranefen.objetos;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dranefen.taxiscootrafun.MainActivity;
import com.dranefen.taxiscootrafun.R;

public class AnimacionesBase extends FragmentActivity implements
		View.OnFocusChangeListener {
	/**
	 * Set from a caller-supplied Context by adicionarNombreFavorito, adicionarPanelPop and
	 * removerPanelPop; the pop callbacks cast it to MainActivity, so it must hold one before
	 * animacionPanelDerechoPop starts or removerPanelPop's animation ends.
	 */
	Context context;

	/**
	 * The container, inflater and animation all use this activity as their context, so these
	 * methods need a live activity instance, not just the Context argument.
	 */
	public void adicionarDesdeDerecha(RelativeLayout vistaPrincipal, int main) {
		RelativeLayout contenido = new RelativeLayout(this);

		LayoutInflater inflater = (LayoutInflater) AnimacionesBase.this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflating with a root adds the layout's views as children of contenido, so one wrapper
		// is attached and animated instead of the inflated root.
		inflater.inflate(main, contenido);
		vistaPrincipal.addView(contenido);

		animacionPanelDerecho(contenido);
	}

	public void adicionarBotonAbordeDesdeDerecha(RelativeLayout vistaPrincipal,
			int main, Context cont) {
		RelativeLayout contenido = new RelativeLayout(this);
		LayoutInflater inflater = (LayoutInflater) AnimacionesBase.this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(main, contenido);

		// Puts the wrapper directly above imBotonTaxi with matching left edges and a 4 pixel gap;
		// these rules resolve only if a view with that id is a sibling inside vistaPrincipal.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.imBotonTaxi);
		layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.imBotonTaxi);
		layoutParams.bottomMargin = 4;

		contenido.setLayoutParams(layoutParams);

		vistaPrincipal.addView(contenido);

		animacionPanelDerecho(contenido);
	}

	public void adicionarNombreFavorito(LinearLayout vistaSolicitudTaxi,
			int main, Context cont) {
		RelativeLayout contenido = new RelativeLayout(this);
		context = cont;
		LayoutInflater inflater = (LayoutInflater) AnimacionesBase.this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(main, contenido);

		// Gives the cell a known id for findViewById lookups; calling this twice adds two views
		// sharing that id.
		contenido.setId(R.id.vistaCeldaNombreFavorito);
		vistaSolicitudTaxi.addView(contenido);

		animacionPanelAbajo(contenido);
	}

	/**
	 * Starts the animation directly, so it must be called on the UI thread; the view's parent must
	 * be a LinearLayout, as in adicionarNombreFavorito, and the view is removed only once the
	 * slide-out ends.
	 */
	public void removerNombreFavorito(final View view) {

		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.slide_abajo_out);
		// Overrides the duration declared in the XML resource; every animation in this class runs
		// for 100 ms.
		animation.setDuration(100);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				LinearLayout padre = (LinearLayout) view.getParent();
				padre.removeView(view);

			}
		});
		view.startAnimation(animation);

	}

	public void adicionarPanelPop(RelativeLayout vistaPrincipal, int main,
			Context cont) {
		RelativeLayout contenido = new RelativeLayout(this);
		context = cont;
		LayoutInflater inflater = (LayoutInflater) AnimacionesBase.this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(main, contenido);
		vistaPrincipal.addView(contenido);

		animacionPanelDerechoPop(contenido);
	}

	public void adicionarDesdeIzquierda(RelativeLayout vistaPrincipal, int main) {
		RelativeLayout contenidoIzquierda = new RelativeLayout(this);

		LayoutInflater inflater = (LayoutInflater) AnimacionesBase.this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(main, contenidoIzquierda);

		vistaPrincipal.addView(contenidoIzquierda);

		animacionPanelIzquierda(contenidoIzquierda);
	}

	public void animacionPanelDerecho(final View view) {
		final Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.slide_derecha);
		animation.setDuration(100);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {

			}
		});

		// runOnUiThread starts the animation at once when already on the main thread and posts it
		// to the main thread otherwise.
		runOnUiThread(new Runnable() {
			public void run() {
				view.startAnimation(animation);
			}
		});
	}

	public void animacionPanelDerechoPop(final View view) {
		final Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.slide_derecha);
		animation.setDuration(100);
		animation.setAnimationListener(new Animation.AnimationListener() {

			// Runs when the slide-in starts, not when it ends, so toogleMapa is called while the
			// panel is still moving in.
			@Override
			public void onAnimationStart(Animation animation) {
				((MainActivity) context).toogleMapa();
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {

			}
		});

		runOnUiThread(new Runnable() {
			public void run() {
				view.startAnimation(animation);

			}
		});
	}

	public void animacionPanelIzquierda(final View view) {
		final Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.slide_izquierdo);
		animation.setDuration(100);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {

			}
		});

		runOnUiThread(new Runnable() {
			public void run() {
				view.startAnimation(animation);
			}
		});
	}

	/**
	 * Plays slide_izquierda_out and then removes the view; its parent must be a RelativeLayout
	 * still holding it when the animation ends, or the cast or removal fails.
	 */
	public void removerPanelDerecho(final View view) {

		final Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.slide_izquierda_out);
		animation.setDuration(100);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				// Posts the removal to the current thread's message queue instead of doing it
				// inside the animation callback, so it runs only after the callback returns.
				Handler handler = new Handler();
				handler.post(new Runnable() {

					public void run() {
						RelativeLayout padre = (RelativeLayout) view
								.getParent();
						padre.removeView(view);
					}
				});
			}
		});

		runOnUiThread(new Runnable() {
			public void run() {
				view.startAnimation(animation);
			}
		});
	}

	public void removerPanelPop(final View view, Context cont) {

		final Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.slide_izquierda_out);
		// Stored in the shared field because the end callback reads it only after the animation
		// has finished.
		context = cont;
		animation.setDuration(100);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				RelativeLayout padre = (RelativeLayout) view.getParent();
				// toogleMapa runs only after the panel is detached, the counterpart of the call at
				// the start of animacionPanelDerechoPop.
				padre.removeView(view);
				((MainActivity) context).toogleMapa();

			}

		});
		runOnUiThread(new Runnable() {

			public void run() {
				view.startAnimation(animation);
			}
		});

	}

	public void removerPanelIzquierdo(final View view) {
		final Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.slide_derecha_out);
		animation.setDuration(100);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				RelativeLayout padre = (RelativeLayout) view.getParent();
				padre.removeView(view);
			}
		});

		runOnUiThread(new Runnable() {
			public void run() {
				view.startAnimation(animation);
			}
		});

	}

	public void removerPanelArriba(final View view) {
		final Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.slide_arriba_out);
		animation.setDuration(100);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				RelativeLayout padre = (RelativeLayout) view.getParent();
				padre.removeView(view);

			}
		});

		runOnUiThread(new Runnable() {
			public void run() {
				view.startAnimation(animation);
			}
		});

	}

	/**
	 * adicionarNombreFavorito uses this to bring its new cell in; removerNombreFavorito plays the
	 * matching slide_abajo_out.
	 */
	public void animacionPanelAbajo(final View view) {
		final Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.slide_abajo_in);
		animation.setDuration(100);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {

			}
		});

		runOnUiThread(new Runnable() {
			public void run() {
				view.startAnimation(animation);
			}
		});
	}

	/**
	 * Required by View.OnFocusChangeListener; focus changes have no effect here.
	 */
	public void onFocusChange(View v, boolean hasFocus) {

	}

}
