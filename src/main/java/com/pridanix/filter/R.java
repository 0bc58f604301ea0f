package com.pridanix.filter;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 2131165328;
    public static int ic_launcher_foreground = 2131165329;
    public static int kodeshield_banner = 2131165338;
    public static int kodeshield_icon = 2131165339;

    private drawable() {}
  }

  public static final class id {
    public static int btnAddDomain = 2131230818;
    public static int btnAiReCheck = 2131230819;
    public static int btnClearLogs = 2131230820;
    public static int btnConfigureDns = 2131230821;
    public static int btnGoHome = 2131230822;
    public static int btnIgnoreBatteryOpt = 2131230823;
    public static int btnManageDomainsDialog = 2131230824;
    public static int btnOpenAccessibility = 2131230825;
    public static int btnOpenWizard = 2131230826;
    public static int btnOtaUpdate = 2131230827;
    public static int btnPickAppToBlock = 2131230828;
    public static int btnSandboxBypass = 2131230829;
    public static int btnShareBlockReport = 2131230830;
    public static int btnShareLastBlockFromDashboard = 2131230831;
    public static int btnToggleLockdown = 2131230832;
    public static int btnToggleLogs = 2131230833;
    public static int btnWizardBrandStandard = 2131230834;
    public static int btnWizardBrandXiaomi = 2131230835;
    public static int btnWizardDnsAdGuard = 2131230836;
    public static int btnWizardDnsCloudflare = 2131230837;
    public static int btnWizardIgnoreBattery = 2131230838;
    public static int btnWizardNext = 2131230839;
    public static int btnWizardOpenAccessibility = 2131230840;
    public static int btnWizardOpenAppInfo = 2131230841;
    public static int btnWizardPrev = 2131230842;
    public static int btnWizardRestrictedPreTapAccessibility = 2131230843;
    public static int btnWizardSkip = 2131230844;
    public static int btnWizardXiaomiAppBattery = 2131230845;
    public static int btnWizardXiaomiAutostart = 2131230846;
    public static int btnXiaomiAutostart = 2131230847;
    public static int containerBlockLogs = 2131230875;
    public static int containerBlockedApps = 2131230876;
    public static int etNewDomain = 2131230931;
    public static int layoutDashboardContainer = 2131230985;
    public static int layoutWizardContainer = 2131230986;
    public static int layoutWizardStep1 = 2131230987;
    public static int layoutWizardStep2 = 2131230988;
    public static int layoutWizardStep3 = 2131230989;
    public static int layoutWizardStep4 = 2131230990;
    public static int layoutWizardStep5 = 2131230991;
    public static int layoutWizardStep6 = 2131230992;
    public static int progressAiRecheck = 2131231114;
    public static int progressOtaUpdate = 2131231115;
    public static int progressWizard = 2131231116;
    public static int switchEnforceSafeSearch = 2131231191;
    public static int switchLockPrivateDns = 2131231192;
    public static int switchPauseFilterTesting = 2131231193;
    public static int tvAccessibilityStatus = 2131231240;
    public static int tvAiRecheckStatus = 2131231241;
    public static int tvBlockReason = 2131231242;
    public static int tvLockdownStatus = 2131231243;
    public static int tvModeBanner = 2131231244;
    public static int tvOtaStatus = 2131231245;
    public static int tvPrivateDnsStatus = 2131231246;
    public static int tvTargetInfo = 2131231247;
    public static int tvWizardAccessibilityStatus = 2131231248;
    public static int tvWizardBatteryDesc = 2131231249;
    public static int tvWizardBatteryStatus = 2131231250;
    public static int tvWizardBatteryTitle = 2131231251;
    public static int tvWizardBrandHint = 2131231252;
    public static int tvWizardDnsStatus = 2131231253;
    public static int tvWizardRestrictedDesc = 2131231254;
    public static int tvWizardStepIndicator = 2131231255;
    public static int tvWizardSummaryChecklist = 2131231256;
    public static int wizardDemoView = 2131231275;

    private id() {}
  }

  public static final class layout {
    public static int activity_block_overlay = 2131427356;
    public static int activity_main = 2131427357;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class string {
    public static int accessibility_service_description = 2131689499;
    public static int accessibility_service_label = 2131689500;
    public static int app_name = 2131689502;
    public static int device_admin_description = 2131689521;

    private string() {}
  }

  public static final class style {
    public static int Theme_PridaNix = 2131755633;
    public static int Theme_PridaNix_BlockOverlay = 2131755634;

    private style() {}
  }

  public static final class xml {
    public static int accessibility_service_config = 2131886080;
    public static int device_admin_receiver = 2131886081;
    public static int file_provider_paths = 2131886082;

    private xml() {}
  }
}
