/*
 * Holds direct, typed references to the views of the activity_main layout, so callers can reach
 * each one without repeated id lookups. Both inflate methods turn the layout resource into a view
 * tree and pass it to bind, which can also be called on a tree inflated elsewhere. bind checks
 * every required id in a fixed order and calls the private constructor only when all of them are
 * present, so any instance has every field filled. The root of the tree must be a ScrollView, and
 * getRoot hands back that same object for the caller to place on screen.
 */
package com.pridanix.filter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.pridanix.filter.R;
import com.pridanix.filter.ui.WizardDemoView;

/**
 * Implements ViewBinding, whose only contract is getRoot; every other member is either a view
 * reference or one of the static methods that build an instance.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The top view of the tree, kept private and exposed only through getRoot. bind fills it by
   * casting the view it was given, so it is the very object passed in rather than the result of a
   * lookup.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Public and final, so callers read these references directly and none can be reassigned after
   * construction. The NonNull marks are not checked at run time, but bind reaches the constructor
   * only after testing each lookup against null, so the marks hold for every instance.
   */
  @NonNull
  public final MaterialButton btnAddDomain;

  @NonNull
  public final MaterialButton btnClearLogs;

  @NonNull
  public final MaterialButton btnConfigureDns;

  @NonNull
  public final MaterialButton btnIgnoreBatteryOpt;

  @NonNull
  public final MaterialButton btnManageDomainsDialog;

  @NonNull
  public final MaterialButton btnOpenAccessibility;

  @NonNull
  public final MaterialButton btnOpenWizard;

  @NonNull
  public final MaterialButton btnOtaUpdate;

  @NonNull
  public final MaterialButton btnPickAppToBlock;

  @NonNull
  public final MaterialButton btnShareLastBlockFromDashboard;

  @NonNull
  public final MaterialButton btnToggleLockdown;

  @NonNull
  public final MaterialButton btnToggleLogs;

  @NonNull
  public final MaterialButton btnWizardBrandStandard;

  @NonNull
  public final MaterialButton btnWizardBrandXiaomi;

  @NonNull
  public final MaterialButton btnWizardDnsAdGuard;

  @NonNull
  public final MaterialButton btnWizardDnsCloudflare;

  @NonNull
  public final MaterialButton btnWizardIgnoreBattery;

  @NonNull
  public final MaterialButton btnWizardNext;

  @NonNull
  public final MaterialButton btnWizardOpenAccessibility;

  @NonNull
  public final MaterialButton btnWizardOpenAppInfo;

  @NonNull
  public final MaterialButton btnWizardPrev;

  @NonNull
  public final MaterialButton btnWizardRestrictedPreTapAccessibility;

  @NonNull
  public final MaterialButton btnWizardSkip;

  @NonNull
  public final MaterialButton btnWizardXiaomiAppBattery;

  @NonNull
  public final MaterialButton btnWizardXiaomiAutostart;

  @NonNull
  public final MaterialButton btnXiaomiAutostart;

  /**
   * The layout fields are containers inside the tree. Adding or removing children through them
   * changes what is displayed, because the binding holds the same view objects that sit in the
   * hierarchy.
   */
  @NonNull
  public final LinearLayout containerBlockLogs;

  @NonNull
  public final LinearLayout containerBlockedApps;

  /**
   * Typed as EditText. If the layout put a view of some other class under this id, the assignment
   * in bind would fail with a ClassCastException instead of returning a binding.
   */
  @NonNull
  public final EditText etNewDomain;

  @NonNull
  public final LinearLayout layoutDashboardContainer;

  @NonNull
  public final LinearLayout layoutWizardContainer;

  /**
   * There are six step containers, each with a numbered id and each its own required lookup.
   * Renaming or removing any one of them in the layout makes bind throw an exception that names
   * that id.
   */
  @NonNull
  public final LinearLayout layoutWizardStep1;

  @NonNull
  public final LinearLayout layoutWizardStep2;

  @NonNull
  public final LinearLayout layoutWizardStep3;

  @NonNull
  public final LinearLayout layoutWizardStep4;

  @NonNull
  public final LinearLayout layoutWizardStep5;

  @NonNull
  public final LinearLayout layoutWizardStep6;

  /**
   * Two progress bars, each found by its own id. The binding only holds the views and never sets a
   * progress value or visibility itself.
   */
  @NonNull
  public final ProgressBar progressOtaUpdate;

  @NonNull
  public final ProgressBar progressWizard;

  /**
   * The switch fields are plain view references too, and their checked state and listeners are
   * left entirely to the calling code.
   */
  @NonNull
  public final MaterialSwitch switchEnforceSafeSearch;

  @NonNull
  public final MaterialSwitch switchLockPrivateDns;

  @NonNull
  public final MaterialSwitch switchPauseFilterTesting;

  /**
   * These text views are stored exactly as found. The binding writes no text to them, so anything
   * they show comes from the layout or from the caller.
   */
  @NonNull
  public final TextView tvAccessibilityStatus;

  @NonNull
  public final TextView tvLockdownStatus;

  @NonNull
  public final TextView tvModeBanner;

  @NonNull
  public final TextView tvOtaStatus;

  @NonNull
  public final TextView tvPrivateDnsStatus;

  @NonNull
  public final TextView tvWizardAccessibilityStatus;

  @NonNull
  public final TextView tvWizardBatteryDesc;

  @NonNull
  public final TextView tvWizardBatteryStatus;

  @NonNull
  public final TextView tvWizardBatteryTitle;

  @NonNull
  public final TextView tvWizardBrandHint;

  @NonNull
  public final TextView tvWizardDnsStatus;

  @NonNull
  public final TextView tvWizardRestrictedDesc;

  @NonNull
  public final TextView tvWizardStepIndicator;

  @NonNull
  public final TextView tvWizardSummaryChecklist;

  /**
   * Typed as the app's own WizardDemoView, so the layout must declare that class, or a subclass of
   * it, under this id for the assignment in bind to succeed.
   */
  @NonNull
  public final WizardDemoView wizardDemoView;

  /**
   * Private, so the only way to get an instance is through bind, either directly or through
   * inflate. The parameter order must match the argument list in bind one for one. Many parameters
   * share a type, so swapping two of the same type would still compile but would wire the wrong
   * view to a field.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnAddDomain,
      @NonNull MaterialButton btnClearLogs, @NonNull MaterialButton btnConfigureDns,
      @NonNull MaterialButton btnIgnoreBatteryOpt, @NonNull MaterialButton btnManageDomainsDialog,
      @NonNull MaterialButton btnOpenAccessibility, @NonNull MaterialButton btnOpenWizard,
      @NonNull MaterialButton btnOtaUpdate, @NonNull MaterialButton btnPickAppToBlock,
      @NonNull MaterialButton btnShareLastBlockFromDashboard,
      @NonNull MaterialButton btnToggleLockdown, @NonNull MaterialButton btnToggleLogs,
      @NonNull MaterialButton btnWizardBrandStandard, @NonNull MaterialButton btnWizardBrandXiaomi,
      @NonNull MaterialButton btnWizardDnsAdGuard, @NonNull MaterialButton btnWizardDnsCloudflare,
      @NonNull MaterialButton btnWizardIgnoreBattery, @NonNull MaterialButton btnWizardNext,
      @NonNull MaterialButton btnWizardOpenAccessibility,
      @NonNull MaterialButton btnWizardOpenAppInfo, @NonNull MaterialButton btnWizardPrev,
      @NonNull MaterialButton btnWizardRestrictedPreTapAccessibility,
      @NonNull MaterialButton btnWizardSkip, @NonNull MaterialButton btnWizardXiaomiAppBattery,
      @NonNull MaterialButton btnWizardXiaomiAutostart, @NonNull MaterialButton btnXiaomiAutostart,
      @NonNull LinearLayout containerBlockLogs, @NonNull LinearLayout containerBlockedApps,
      @NonNull EditText etNewDomain, @NonNull LinearLayout layoutDashboardContainer,
      @NonNull LinearLayout layoutWizardContainer, @NonNull LinearLayout layoutWizardStep1,
      @NonNull LinearLayout layoutWizardStep2, @NonNull LinearLayout layoutWizardStep3,
      @NonNull LinearLayout layoutWizardStep4, @NonNull LinearLayout layoutWizardStep5,
      @NonNull LinearLayout layoutWizardStep6, @NonNull ProgressBar progressOtaUpdate,
      @NonNull ProgressBar progressWizard, @NonNull MaterialSwitch switchEnforceSafeSearch,
      @NonNull MaterialSwitch switchLockPrivateDns,
      @NonNull MaterialSwitch switchPauseFilterTesting, @NonNull TextView tvAccessibilityStatus,
      @NonNull TextView tvLockdownStatus, @NonNull TextView tvModeBanner,
      @NonNull TextView tvOtaStatus, @NonNull TextView tvPrivateDnsStatus,
      @NonNull TextView tvWizardAccessibilityStatus, @NonNull TextView tvWizardBatteryDesc,
      @NonNull TextView tvWizardBatteryStatus, @NonNull TextView tvWizardBatteryTitle,
      @NonNull TextView tvWizardBrandHint, @NonNull TextView tvWizardDnsStatus,
      @NonNull TextView tvWizardRestrictedDesc, @NonNull TextView tvWizardStepIndicator,
      @NonNull TextView tvWizardSummaryChecklist, @NonNull WizardDemoView wizardDemoView) {
    // These are plain field stores with no checks of their own, because the null tests have
    // already run in bind before this constructor is reached.
    this.rootView = rootView;
    this.btnAddDomain = btnAddDomain;
    this.btnClearLogs = btnClearLogs;
    this.btnConfigureDns = btnConfigureDns;
    this.btnIgnoreBatteryOpt = btnIgnoreBatteryOpt;
    this.btnManageDomainsDialog = btnManageDomainsDialog;
    this.btnOpenAccessibility = btnOpenAccessibility;
    this.btnOpenWizard = btnOpenWizard;
    this.btnOtaUpdate = btnOtaUpdate;
    this.btnPickAppToBlock = btnPickAppToBlock;
    this.btnShareLastBlockFromDashboard = btnShareLastBlockFromDashboard;
    this.btnToggleLockdown = btnToggleLockdown;
    this.btnToggleLogs = btnToggleLogs;
    this.btnWizardBrandStandard = btnWizardBrandStandard;
    this.btnWizardBrandXiaomi = btnWizardBrandXiaomi;
    this.btnWizardDnsAdGuard = btnWizardDnsAdGuard;
    this.btnWizardDnsCloudflare = btnWizardDnsCloudflare;
    this.btnWizardIgnoreBattery = btnWizardIgnoreBattery;
    this.btnWizardNext = btnWizardNext;
    this.btnWizardOpenAccessibility = btnWizardOpenAccessibility;
    this.btnWizardOpenAppInfo = btnWizardOpenAppInfo;
    this.btnWizardPrev = btnWizardPrev;
    this.btnWizardRestrictedPreTapAccessibility = btnWizardRestrictedPreTapAccessibility;
    this.btnWizardSkip = btnWizardSkip;
    this.btnWizardXiaomiAppBattery = btnWizardXiaomiAppBattery;
    this.btnWizardXiaomiAutostart = btnWizardXiaomiAutostart;
    this.btnXiaomiAutostart = btnXiaomiAutostart;
    this.containerBlockLogs = containerBlockLogs;
    this.containerBlockedApps = containerBlockedApps;
    this.etNewDomain = etNewDomain;
    this.layoutDashboardContainer = layoutDashboardContainer;
    this.layoutWizardContainer = layoutWizardContainer;
    this.layoutWizardStep1 = layoutWizardStep1;
    this.layoutWizardStep2 = layoutWizardStep2;
    this.layoutWizardStep3 = layoutWizardStep3;
    this.layoutWizardStep4 = layoutWizardStep4;
    this.layoutWizardStep5 = layoutWizardStep5;
    this.layoutWizardStep6 = layoutWizardStep6;
    this.progressOtaUpdate = progressOtaUpdate;
    this.progressWizard = progressWizard;
    this.switchEnforceSafeSearch = switchEnforceSafeSearch;
    this.switchLockPrivateDns = switchLockPrivateDns;
    this.switchPauseFilterTesting = switchPauseFilterTesting;
    this.tvAccessibilityStatus = tvAccessibilityStatus;
    this.tvLockdownStatus = tvLockdownStatus;
    this.tvModeBanner = tvModeBanner;
    this.tvOtaStatus = tvOtaStatus;
    this.tvPrivateDnsStatus = tvPrivateDnsStatus;
    this.tvWizardAccessibilityStatus = tvWizardAccessibilityStatus;
    this.tvWizardBatteryDesc = tvWizardBatteryDesc;
    this.tvWizardBatteryStatus = tvWizardBatteryStatus;
    this.tvWizardBatteryTitle = tvWizardBatteryTitle;
    this.tvWizardBrandHint = tvWizardBrandHint;
    this.tvWizardDnsStatus = tvWizardDnsStatus;
    this.tvWizardRestrictedDesc = tvWizardRestrictedDesc;
    this.tvWizardStepIndicator = tvWizardStepIndicator;
    this.tvWizardSummaryChecklist = tvWizardSummaryChecklist;
    this.wizardDemoView = wizardDemoView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when the caller asked for it. Passing parent
    // still lets the inflater build layout params that suit that parent. Attaching by hand
    // afterwards keeps the returned value as the inflated root, not the parent that inflate would
    // return when asked to attach.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // The view is attached before bind runs, so if bind then throws for a missing view, the root
      // has already been added to parent.
      parent.addView(root);
    }
    // bind receives the inflated root, so a missing id or a root that is not a ScrollView shows up
    // as an exception thrown from inflate.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; the first one missing leaves the block
    // with its id so that the error can name it.
    int id;
    // The labeled block replaces a deep chain of nested ifs. Each break jumps to the code after
    // the closing brace, and the only normal way out of the block is the return at its end.
    missingId: {
      // id is assigned before each lookup, never after it, so that at a break it still names the
      // view that failed rather than the one checked before it.
      id = R.id.btnAddDomain;
      // findChildViewById is generic in its result, so the cast to MaterialButton happens at this
      // assignment. A view of a different class under this id throws ClassCastException instead of
      // taking the break.
      MaterialButton btnAddDomain = ViewBindings.findChildViewById(rootView, id);
      if (btnAddDomain == null) {
        break missingId;
      }

      id = R.id.btnClearLogs;
      MaterialButton btnClearLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLogs == null) {
        break missingId;
      }

      id = R.id.btnConfigureDns;
      MaterialButton btnConfigureDns = ViewBindings.findChildViewById(rootView, id);
      if (btnConfigureDns == null) {
        break missingId;
      }

      id = R.id.btnIgnoreBatteryOpt;
      MaterialButton btnIgnoreBatteryOpt = ViewBindings.findChildViewById(rootView, id);
      if (btnIgnoreBatteryOpt == null) {
        break missingId;
      }

      id = R.id.btnManageDomainsDialog;
      MaterialButton btnManageDomainsDialog = ViewBindings.findChildViewById(rootView, id);
      if (btnManageDomainsDialog == null) {
        break missingId;
      }

      id = R.id.btnOpenAccessibility;
      MaterialButton btnOpenAccessibility = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenAccessibility == null) {
        break missingId;
      }

      id = R.id.btnOpenWizard;
      MaterialButton btnOpenWizard = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenWizard == null) {
        break missingId;
      }

      id = R.id.btnOtaUpdate;
      MaterialButton btnOtaUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnOtaUpdate == null) {
        break missingId;
      }

      id = R.id.btnPickAppToBlock;
      MaterialButton btnPickAppToBlock = ViewBindings.findChildViewById(rootView, id);
      if (btnPickAppToBlock == null) {
        break missingId;
      }

      id = R.id.btnShareLastBlockFromDashboard;
      MaterialButton btnShareLastBlockFromDashboard = ViewBindings.findChildViewById(rootView, id);
      if (btnShareLastBlockFromDashboard == null) {
        break missingId;
      }

      id = R.id.btnToggleLockdown;
      MaterialButton btnToggleLockdown = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleLockdown == null) {
        break missingId;
      }

      id = R.id.btnToggleLogs;
      MaterialButton btnToggleLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleLogs == null) {
        break missingId;
      }

      id = R.id.btnWizardBrandStandard;
      MaterialButton btnWizardBrandStandard = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardBrandStandard == null) {
        break missingId;
      }

      id = R.id.btnWizardBrandXiaomi;
      MaterialButton btnWizardBrandXiaomi = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardBrandXiaomi == null) {
        break missingId;
      }

      id = R.id.btnWizardDnsAdGuard;
      MaterialButton btnWizardDnsAdGuard = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardDnsAdGuard == null) {
        break missingId;
      }

      id = R.id.btnWizardDnsCloudflare;
      MaterialButton btnWizardDnsCloudflare = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardDnsCloudflare == null) {
        break missingId;
      }

      id = R.id.btnWizardIgnoreBattery;
      MaterialButton btnWizardIgnoreBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardIgnoreBattery == null) {
        break missingId;
      }

      id = R.id.btnWizardNext;
      MaterialButton btnWizardNext = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardNext == null) {
        break missingId;
      }

      id = R.id.btnWizardOpenAccessibility;
      MaterialButton btnWizardOpenAccessibility = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardOpenAccessibility == null) {
        break missingId;
      }

      id = R.id.btnWizardOpenAppInfo;
      MaterialButton btnWizardOpenAppInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardOpenAppInfo == null) {
        break missingId;
      }

      id = R.id.btnWizardPrev;
      MaterialButton btnWizardPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardPrev == null) {
        break missingId;
      }

      id = R.id.btnWizardRestrictedPreTapAccessibility;
      MaterialButton btnWizardRestrictedPreTapAccessibility = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardRestrictedPreTapAccessibility == null) {
        break missingId;
      }

      id = R.id.btnWizardSkip;
      MaterialButton btnWizardSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardSkip == null) {
        break missingId;
      }

      id = R.id.btnWizardXiaomiAppBattery;
      MaterialButton btnWizardXiaomiAppBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardXiaomiAppBattery == null) {
        break missingId;
      }

      id = R.id.btnWizardXiaomiAutostart;
      MaterialButton btnWizardXiaomiAutostart = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardXiaomiAutostart == null) {
        break missingId;
      }

      id = R.id.btnXiaomiAutostart;
      MaterialButton btnXiaomiAutostart = ViewBindings.findChildViewById(rootView, id);
      if (btnXiaomiAutostart == null) {
        break missingId;
      }

      id = R.id.containerBlockLogs;
      LinearLayout containerBlockLogs = ViewBindings.findChildViewById(rootView, id);
      if (containerBlockLogs == null) {
        break missingId;
      }

      id = R.id.containerBlockedApps;
      LinearLayout containerBlockedApps = ViewBindings.findChildViewById(rootView, id);
      if (containerBlockedApps == null) {
        break missingId;
      }

      id = R.id.etNewDomain;
      EditText etNewDomain = ViewBindings.findChildViewById(rootView, id);
      if (etNewDomain == null) {
        break missingId;
      }

      id = R.id.layoutDashboardContainer;
      LinearLayout layoutDashboardContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutDashboardContainer == null) {
        break missingId;
      }

      id = R.id.layoutWizardContainer;
      LinearLayout layoutWizardContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutWizardContainer == null) {
        break missingId;
      }

      // The step containers are checked in numeric order. For example, if steps 1 to 5 are present
      // and step 6 is absent, id holds layoutWizardStep6's id at the break, and that is the name
      // the error reports.
      id = R.id.layoutWizardStep1;
      LinearLayout layoutWizardStep1 = ViewBindings.findChildViewById(rootView, id);
      if (layoutWizardStep1 == null) {
        break missingId;
      }

      id = R.id.layoutWizardStep2;
      LinearLayout layoutWizardStep2 = ViewBindings.findChildViewById(rootView, id);
      if (layoutWizardStep2 == null) {
        break missingId;
      }

      id = R.id.layoutWizardStep3;
      LinearLayout layoutWizardStep3 = ViewBindings.findChildViewById(rootView, id);
      if (layoutWizardStep3 == null) {
        break missingId;
      }

      id = R.id.layoutWizardStep4;
      LinearLayout layoutWizardStep4 = ViewBindings.findChildViewById(rootView, id);
      if (layoutWizardStep4 == null) {
        break missingId;
      }

      id = R.id.layoutWizardStep5;
      LinearLayout layoutWizardStep5 = ViewBindings.findChildViewById(rootView, id);
      if (layoutWizardStep5 == null) {
        break missingId;
      }

      id = R.id.layoutWizardStep6;
      LinearLayout layoutWizardStep6 = ViewBindings.findChildViewById(rootView, id);
      if (layoutWizardStep6 == null) {
        break missingId;
      }

      id = R.id.progressOtaUpdate;
      ProgressBar progressOtaUpdate = ViewBindings.findChildViewById(rootView, id);
      if (progressOtaUpdate == null) {
        break missingId;
      }

      id = R.id.progressWizard;
      ProgressBar progressWizard = ViewBindings.findChildViewById(rootView, id);
      if (progressWizard == null) {
        break missingId;
      }

      id = R.id.switchEnforceSafeSearch;
      MaterialSwitch switchEnforceSafeSearch = ViewBindings.findChildViewById(rootView, id);
      if (switchEnforceSafeSearch == null) {
        break missingId;
      }

      id = R.id.switchLockPrivateDns;
      MaterialSwitch switchLockPrivateDns = ViewBindings.findChildViewById(rootView, id);
      if (switchLockPrivateDns == null) {
        break missingId;
      }

      id = R.id.switchPauseFilterTesting;
      MaterialSwitch switchPauseFilterTesting = ViewBindings.findChildViewById(rootView, id);
      if (switchPauseFilterTesting == null) {
        break missingId;
      }

      id = R.id.tvAccessibilityStatus;
      TextView tvAccessibilityStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAccessibilityStatus == null) {
        break missingId;
      }

      id = R.id.tvLockdownStatus;
      TextView tvLockdownStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLockdownStatus == null) {
        break missingId;
      }

      id = R.id.tvModeBanner;
      TextView tvModeBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvModeBanner == null) {
        break missingId;
      }

      id = R.id.tvOtaStatus;
      TextView tvOtaStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOtaStatus == null) {
        break missingId;
      }

      id = R.id.tvPrivateDnsStatus;
      TextView tvPrivateDnsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivateDnsStatus == null) {
        break missingId;
      }

      id = R.id.tvWizardAccessibilityStatus;
      TextView tvWizardAccessibilityStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWizardAccessibilityStatus == null) {
        break missingId;
      }

      id = R.id.tvWizardBatteryDesc;
      TextView tvWizardBatteryDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvWizardBatteryDesc == null) {
        break missingId;
      }

      id = R.id.tvWizardBatteryStatus;
      TextView tvWizardBatteryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWizardBatteryStatus == null) {
        break missingId;
      }

      id = R.id.tvWizardBatteryTitle;
      TextView tvWizardBatteryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWizardBatteryTitle == null) {
        break missingId;
      }

      id = R.id.tvWizardBrandHint;
      TextView tvWizardBrandHint = ViewBindings.findChildViewById(rootView, id);
      if (tvWizardBrandHint == null) {
        break missingId;
      }

      id = R.id.tvWizardDnsStatus;
      TextView tvWizardDnsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWizardDnsStatus == null) {
        break missingId;
      }

      id = R.id.tvWizardRestrictedDesc;
      TextView tvWizardRestrictedDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvWizardRestrictedDesc == null) {
        break missingId;
      }

      id = R.id.tvWizardStepIndicator;
      TextView tvWizardStepIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvWizardStepIndicator == null) {
        break missingId;
      }

      id = R.id.tvWizardSummaryChecklist;
      TextView tvWizardSummaryChecklist = ViewBindings.findChildViewById(rootView, id);
      if (tvWizardSummaryChecklist == null) {
        break missingId;
      }

      // This is the last lookup. Once it passes, every local declared in this block is non-null,
      // which lets the constructor call below satisfy all of its NonNull parameters.
      id = R.id.wizardDemoView;
      WizardDemoView wizardDemoView = ViewBindings.findChildViewById(rootView, id);
      if (wizardDemoView == null) {
        break missingId;
      }

      // The ScrollView cast happens only after all lookups have succeeded. A tree missing an id
      // therefore reports that id first, while a complete tree whose root is not a ScrollView
      // fails here with a ClassCastException. The argument order mirrors the constructor's
      // parameter list exactly.
      return new ActivityMainBinding((ScrollView) rootView, btnAddDomain, btnClearLogs,
          btnConfigureDns, btnIgnoreBatteryOpt, btnManageDomainsDialog, btnOpenAccessibility,
          btnOpenWizard, btnOtaUpdate, btnPickAppToBlock, btnShareLastBlockFromDashboard,
          btnToggleLockdown, btnToggleLogs, btnWizardBrandStandard, btnWizardBrandXiaomi,
          btnWizardDnsAdGuard, btnWizardDnsCloudflare, btnWizardIgnoreBattery, btnWizardNext,
          btnWizardOpenAccessibility, btnWizardOpenAppInfo, btnWizardPrev,
          btnWizardRestrictedPreTapAccessibility, btnWizardSkip, btnWizardXiaomiAppBattery,
          btnWizardXiaomiAutostart, btnXiaomiAutostart, containerBlockLogs, containerBlockedApps,
          etNewDomain, layoutDashboardContainer, layoutWizardContainer, layoutWizardStep1,
          layoutWizardStep2, layoutWizardStep3, layoutWizardStep4, layoutWizardStep5,
          layoutWizardStep6, progressOtaUpdate, progressWizard, switchEnforceSafeSearch, switchLockPrivateDns, switchPauseFilterTesting,
          tvAccessibilityStatus, tvLockdownStatus, tvModeBanner, tvOtaStatus, tvPrivateDnsStatus,
          tvWizardAccessibilityStatus, tvWizardBatteryDesc, tvWizardBatteryStatus,
          tvWizardBatteryTitle, tvWizardBrandHint, tvWizardDnsStatus, tvWizardRestrictedDesc,
          tvWizardStepIndicator, tvWizardSummaryChecklist, wizardDemoView);
    }
    // Reached only through a break, with id holding the id of the lookup that failed.
    // getResourceName turns it into the full resource name in package:type/entry form, so the
    // message points to the exact layout entry to check.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly filled binding.
    // concat appends the resource name to the fixed message prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
