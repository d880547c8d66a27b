/*
 * Gives typed access to the feuille_membres layout: a LinearLayout root holding a
 * NestedScrollView, an inner LinearLayout and a title TextView. The inflate overloads build the
 * view tree and pass it to bind. bind looks up the three children by id and builds the binding
 * only if all of them exist, otherwise throwing with the first missing id. Callers use the public
 * fields, for example to add rows to listeMembres, and getRoot for the top view.
 */
package com.cyvitec.grouploc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvitec.grouploc.R;

public final class FeuilleMembresBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NestedScrollView defilementMembres;

  @NonNull
  public final LinearLayout listeMembres;

  @NonNull
  public final TextView txtTitreFeuille;

  private FeuilleMembresBinding(@NonNull LinearLayout rootView,
      @NonNull NestedScrollView defilementMembres, @NonNull LinearLayout listeMembres,
      @NonNull TextView txtTitreFeuille) {
    this.rootView = rootView;
    this.defilementMembres = defilementMembres;
    this.listeMembres = listeMembres;
    this.txtTitreFeuille = txtTitreFeuille;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeuilleMembresBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and without attaching, so the root is returned on
    // its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeuilleMembresBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the sheet's own root. When
    // attachToParent is true, the root is added to the parent afterwards, and that parent must
    // then be non-null.
    View root = inflater.inflate(R.layout.feuille_membres, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeuilleMembresBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.defilementMembres;
      NestedScrollView defilementMembres = ViewBindings.findChildViewById(rootView, id);
      if (defilementMembres == null) {
        break missingId;
      }

      id = R.id.listeMembres;
      LinearLayout listeMembres = ViewBindings.findChildViewById(rootView, id);
      if (listeMembres == null) {
        break missingId;
      }

      id = R.id.txtTitreFeuille;
      TextView txtTitreFeuille = ViewBindings.findChildViewById(rootView, id);
      if (txtTitreFeuille == null) {
        break missingId;
      }

      // The cast relies on rootView being the layout's LinearLayout root. Any other view type
      // fails here with ClassCastException.
      return new FeuilleMembresBinding((LinearLayout) rootView, defilementMembres, listeMembres,
          txtTitreFeuille);
    }
    // For example, a layout that has defilementMembres but lacks listeMembres ends the message in
    // "com.cyvitec.grouploc:id/listeMembres".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
