/*
 * Gives typed access to the views of the activity_main layout: a FrameLayout root holding a
 * toolbar, two buttons, an osmdroid MapView, two cards, two LinearLayouts and two TextViews. Each
 * inflate overload inflates the layout and hands the root to bind. bind resolves all ten children
 * by id, in the same order as the fields, before any binding exists. A missing child stops the
 * lookups and raises a NullPointerException naming that id, so a returned binding always has every
 * field set. getRoot exposes the FrameLayout for use as the activity content.
 */
package com.cyvitec.grouploc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.cyvitec.grouploc.R;

import org.osmdroid.views.MapView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private so the root is reached only through getRoot, which returns it as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialToolbar barre;

  @NonNull
  public final MaterialButton btnAnnulerItineraire;

  @NonNull
  public final MaterialButton btnMembres;

  @NonNull
  public final MapView carte;

  @NonNull
  public final MaterialCardView carteItineraire;

  @NonNull
  public final LinearLayout conteneurBtnStatut;

  @NonNull
  public final MaterialCardView legendeConteneur;

  @NonNull
  public final LinearLayout legendeLigne;

  @NonNull
  public final TextView txtItineraire;

  @NonNull
  public final TextView txtStatut;

  /**
   * Every argument comes from a successful lookup in bind, so no field of a built binding is null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull MaterialToolbar barre,
      @NonNull MaterialButton btnAnnulerItineraire, @NonNull MaterialButton btnMembres,
      @NonNull MapView carte, @NonNull MaterialCardView carteItineraire,
      @NonNull LinearLayout conteneurBtnStatut, @NonNull MaterialCardView legendeConteneur,
      @NonNull LinearLayout legendeLigne, @NonNull TextView txtItineraire,
      @NonNull TextView txtStatut) {
    this.rootView = rootView;
    this.barre = barre;
    this.btnAnnulerItineraire = btnAnnulerItineraire;
    this.btnMembres = btnMembres;
    this.carte = carte;
    this.carteItineraire = carteItineraire;
    this.conteneurBtnStatut = conteneurBtnStatut;
    this.legendeConteneur = legendeConteneur;
    this.legendeLigne = legendeLigne;
    this.txtItineraire = txtItineraire;
    this.txtStatut = txtStatut;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller decides where the returned root
    // goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the call return the layout's own root view. The
    // optional addView afterwards then attaches it. With attachToParent true, parent must not be
    // null, since addView is called on it directly.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.barre;
      MaterialToolbar barre = ViewBindings.findChildViewById(rootView, id);
      if (barre == null) {
        break missingId;
      }

      id = R.id.btnAnnulerItineraire;
      MaterialButton btnAnnulerItineraire = ViewBindings.findChildViewById(rootView, id);
      if (btnAnnulerItineraire == null) {
        break missingId;
      }

      id = R.id.btnMembres;
      MaterialButton btnMembres = ViewBindings.findChildViewById(rootView, id);
      if (btnMembres == null) {
        break missingId;
      }

      // bind only finds the map view by id and does not configure it. Any map setup is left to
      // whoever holds the binding.
      id = R.id.carte;
      MapView carte = ViewBindings.findChildViewById(rootView, id);
      if (carte == null) {
        break missingId;
      }

      id = R.id.carteItineraire;
      MaterialCardView carteItineraire = ViewBindings.findChildViewById(rootView, id);
      if (carteItineraire == null) {
        break missingId;
      }

      id = R.id.conteneurBtnStatut;
      LinearLayout conteneurBtnStatut = ViewBindings.findChildViewById(rootView, id);
      if (conteneurBtnStatut == null) {
        break missingId;
      }

      id = R.id.legendeConteneur;
      MaterialCardView legendeConteneur = ViewBindings.findChildViewById(rootView, id);
      if (legendeConteneur == null) {
        break missingId;
      }

      id = R.id.legendeLigne;
      LinearLayout legendeLigne = ViewBindings.findChildViewById(rootView, id);
      if (legendeLigne == null) {
        break missingId;
      }

      id = R.id.txtItineraire;
      TextView txtItineraire = ViewBindings.findChildViewById(rootView, id);
      if (txtItineraire == null) {
        break missingId;
      }

      id = R.id.txtStatut;
      TextView txtStatut = ViewBindings.findChildViewById(rootView, id);
      if (txtStatut == null) {
        break missingId;
      }

      // This line is reached only when all ten lookups succeeded. The cast requires that rootView
      // itself is the layout's FrameLayout root, or a ClassCastException is thrown.
      return new ActivityMainBinding((FrameLayout) rootView, barre, btnAnnulerItineraire,
          btnMembres, carte, carteItineraire, conteneurBtnStatut, legendeConteneur, legendeLigne,
          txtItineraire, txtStatut);
    }
    // getResourceName gives the "package:id/name" form. For example, "com.cyvitec.grouploc:id/carte"
    // is reported when the map view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Lookups stop at the first failure, so a layout missing several of these views reports only
    // the earliest one in field order.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
