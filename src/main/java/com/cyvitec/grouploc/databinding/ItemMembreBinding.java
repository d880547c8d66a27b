/*
 * Gives typed access to the item_membre layout: a LinearLayout root with one MaterialButton and
 * two TextViews. Each inflation goes through bind, which finds the three children by id in field
 * order and returns a binding only when every one is present. The private root is exposed through
 * getRoot, and the children through public final fields.
 */
package com.cyvitec.grouploc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyvitec.grouploc.R;

public final class ItemMembreBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAllerVers;

  @NonNull
  public final TextView txtDetailsMembre;

  @NonNull
  public final TextView txtPseudoMembre;

  private ItemMembreBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAllerVers,
      @NonNull TextView txtDetailsMembre, @NonNull TextView txtPseudoMembre) {
    this.rootView = rootView;
    this.btnAllerVers = btnAllerVers;
    this.txtDetailsMembre = txtDetailsMembre;
    this.txtPseudoMembre = txtPseudoMembre;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMembreBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the row root is returned detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMembreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the row root itself. The parent, if any, only
    // supplies layout params until the manual addView, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_membre, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMembreBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnAllerVers;
      MaterialButton btnAllerVers = ViewBindings.findChildViewById(rootView, id);
      if (btnAllerVers == null) {
        break missingId;
      }

      id = R.id.txtDetailsMembre;
      TextView txtDetailsMembre = ViewBindings.findChildViewById(rootView, id);
      if (txtDetailsMembre == null) {
        break missingId;
      }

      id = R.id.txtPseudoMembre;
      TextView txtPseudoMembre = ViewBindings.findChildViewById(rootView, id);
      if (txtPseudoMembre == null) {
        break missingId;
      }

      // Reached only after all three lookups are non-null. rootView must be the row's LinearLayout
      // root for the cast to succeed.
      return new ItemMembreBinding((LinearLayout) rootView, btnAllerVers, txtDetailsMembre,
          txtPseudoMembre);
    }
    // The id reported is the first missing one in lookup order. For example, if both text views
    // are absent, the message ends in "com.cyvitec.grouploc:id/txtDetailsMembre", because that
    // lookup runs before txtPseudoMembre.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
