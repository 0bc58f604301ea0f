/*
 * Gives typed access to the views of the block overlay layout, whose root is a ScrollView, so
 * callers get each button, progress bar and text view without looking them up by ID. Callers
 * either use inflate, which creates the layout and then calls bind, or pass an already inflated
 * root straight to bind. bind checks the eight required children in a fixed order and builds the
 * binding only when all of them are present; otherwise it throws with the resource name of the
 * first one it could not find.
 */
package com.pridanix.filter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.pridanix.filter.R;

public final class ActivityBlockOverlayBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAiReCheck;

  @NonNull
  public final MaterialButton btnGoHome;

  @NonNull
  public final MaterialButton btnSandboxBypass;

  @NonNull
  public final MaterialButton btnShareBlockReport;

  @NonNull
  public final ProgressBar progressAiRecheck;

  @NonNull
  public final TextView tvAiRecheckStatus;

  @NonNull
  public final TextView tvBlockReason;

  @NonNull
  public final TextView tvTargetInfo;

  /**
   * Private, so only bind creates instances, and only after every lookup has succeeded; each
   * public field is therefore non-null.
   */
  private ActivityBlockOverlayBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnAiReCheck, @NonNull MaterialButton btnGoHome,
      @NonNull MaterialButton btnSandboxBypass, @NonNull MaterialButton btnShareBlockReport,
      @NonNull ProgressBar progressAiRecheck, @NonNull TextView tvAiRecheckStatus,
      @NonNull TextView tvBlockReason, @NonNull TextView tvTargetInfo) {
    this.rootView = rootView;
    this.btnAiReCheck = btnAiReCheck;
    this.btnGoHome = btnGoHome;
    this.btnSandboxBypass = btnSandboxBypass;
    this.btnShareBlockReport = btnShareBlockReport;
    this.progressAiRecheck = progressAiRecheck;
    this.tvAiRecheckStatus = tvAiRecheckStatus;
    this.tvBlockReason = tvBlockReason;
    this.tvTargetInfo = tvTargetInfo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBlockOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent leaves the root detached, so the caller must add it to a window or
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBlockOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and only then added by hand, so the returned
    // binding wraps the layout's own root rather than the parent; when attachToParent is true,
    // parent must be non-null or addView fails.
    View root = inflater.inflate(R.layout.activity_block_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBlockOverlayBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup, so that after a break the code below can report which
    // view was missing.
    int id;
    // Any failed lookup breaks out of this labelled block, skipping the return and falling through
    // to the exception.
    missingId: {
      id = R.id.btnAiReCheck;
      MaterialButton btnAiReCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnAiReCheck == null) {
        break missingId;
      }

      id = R.id.btnGoHome;
      MaterialButton btnGoHome = ViewBindings.findChildViewById(rootView, id);
      if (btnGoHome == null) {
        break missingId;
      }

      id = R.id.btnSandboxBypass;
      MaterialButton btnSandboxBypass = ViewBindings.findChildViewById(rootView, id);
      if (btnSandboxBypass == null) {
        break missingId;
      }

      id = R.id.btnShareBlockReport;
      MaterialButton btnShareBlockReport = ViewBindings.findChildViewById(rootView, id);
      if (btnShareBlockReport == null) {
        break missingId;
      }

      id = R.id.progressAiRecheck;
      ProgressBar progressAiRecheck = ViewBindings.findChildViewById(rootView, id);
      if (progressAiRecheck == null) {
        break missingId;
      }

      id = R.id.tvAiRecheckStatus;
      TextView tvAiRecheckStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAiRecheckStatus == null) {
        break missingId;
      }

      id = R.id.tvBlockReason;
      TextView tvBlockReason = ViewBindings.findChildViewById(rootView, id);
      if (tvBlockReason == null) {
        break missingId;
      }

      id = R.id.tvTargetInfo;
      TextView tvTargetInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetInfo == null) {
        break missingId;
      }

      // The cast requires the root handed to bind to be a ScrollView; any other root type throws
      // ClassCastException here.
      return new ActivityBlockOverlayBinding((ScrollView) rootView, btnAiReCheck, btnGoHome,
          btnSandboxBypass, btnShareBlockReport, progressAiRecheck, tvAiRecheckStatus,
          tvBlockReason, tvTargetInfo);
    }
    // Converts the numeric ID into its full resource name, so the message names the layout element
    // rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
