/*
 * Gives typed access to the views of the activity_login layout: a ScrollView root holding two
 * MaterialButtons, three TextInputEditTexts and three TextViews. Both inflate overloads build the
 * view tree and pass it to bind. bind looks up each child by id in a fixed order and calls the
 * private constructor only after all eight are found. Callers keep the returned object and reach
 * views through its public final fields, with getRoot giving the top view.
 */
package com.cyvitec.grouploc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.cyvitec.grouploc.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot already typed as ScrollView, so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnCreer;

  @NonNull
  public final MaterialButton btnRejoindre;

  @NonNull
  public final TextInputEditText champGroupe;

  @NonNull
  public final TextInputEditText champMdpGroupe;

  @NonNull
  public final TextInputEditText champPseudo;

  @NonNull
  public final TextView txtErreur;

  @NonNull
  public final TextView txtEtatGroupe;

  @NonNull
  public final TextView txtVersion;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnCreer,
      @NonNull MaterialButton btnRejoindre, @NonNull TextInputEditText champGroupe,
      @NonNull TextInputEditText champMdpGroupe, @NonNull TextInputEditText champPseudo,
      @NonNull TextView txtErreur, @NonNull TextView txtEtatGroupe, @NonNull TextView txtVersion) {
    this.rootView = rootView;
    this.btnCreer = btnCreer;
    this.btnRejoindre = btnRejoindre;
    this.champGroupe = champGroupe;
    this.champMdpGroupe = champMdpGroupe;
    this.champPseudo = champPseudo;
    this.txtErreur = txtErreur;
    this.txtEtatGroupe = txtEtatGroupe;
    this.txtVersion = txtVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means no parent layout params are applied to the root, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout root rather than the
    // parent, and the parent serves only for layout params. Attaching is then done by hand, which
    // needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnCreer;
      MaterialButton btnCreer = ViewBindings.findChildViewById(rootView, id);
      if (btnCreer == null) {
        break missingId;
      }

      id = R.id.btnRejoindre;
      MaterialButton btnRejoindre = ViewBindings.findChildViewById(rootView, id);
      if (btnRejoindre == null) {
        break missingId;
      }

      id = R.id.champGroupe;
      TextInputEditText champGroupe = ViewBindings.findChildViewById(rootView, id);
      if (champGroupe == null) {
        break missingId;
      }

      id = R.id.champMdpGroupe;
      TextInputEditText champMdpGroupe = ViewBindings.findChildViewById(rootView, id);
      if (champMdpGroupe == null) {
        break missingId;
      }

      id = R.id.champPseudo;
      TextInputEditText champPseudo = ViewBindings.findChildViewById(rootView, id);
      if (champPseudo == null) {
        break missingId;
      }

      id = R.id.txtErreur;
      TextView txtErreur = ViewBindings.findChildViewById(rootView, id);
      if (txtErreur == null) {
        break missingId;
      }

      id = R.id.txtEtatGroupe;
      TextView txtEtatGroupe = ViewBindings.findChildViewById(rootView, id);
      if (txtEtatGroupe == null) {
        break missingId;
      }

      id = R.id.txtVersion;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      // The cast assumes rootView is the layout's ScrollView root. A root of another type throws
      // ClassCastException here even though every child was found.
      return new ActivityLoginBinding((ScrollView) rootView, btnCreer, btnRejoindre, champGroupe,
          champMdpGroupe, champPseudo, txtErreur, txtEtatGroupe, txtVersion);
    }
    // Only the first missing id, in field order, is reported. For example, without btnCreer the
    // message ends in "com.cyvitec.grouploc:id/btnCreer".
    String missingId = rootView.getResources().getResourceName(id);
    // A layout edit that drops or renames any of these ids fails here, when the binding is made,
    // rather than later when a field is read.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
