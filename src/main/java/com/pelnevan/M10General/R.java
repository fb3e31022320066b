package com.pelnevan.M10General;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int edit_icon=0x7f020001;
        public static final int ic_menu_set_as=0x7f020002;
        public static final int ic_menu_share=0x7f020003;
        public static final int ic_menu_start_conversation=0x7f020004;
        public static final int icon_option_rotate=0x7f020005;
        public static final int icon_option_sound_1=0x7f020006;
        public static final int icon_option_sound_2=0x7f020007;
        public static final int m10=0x7f020008;
        public static final int m10_notification=0x7f020009;
        public static final int off=0x7f02000a;
        public static final int phone=0x7f02000b;
        public static final int poi=0x7f02000c;
        public static final int position=0x7f02000d;
        public static final int tonavi=0x7f02000e;
        public static final int tonavi_normal=0x7f02000f;
        public static final int tonavi_pressed=0x7f020010;
        public static final int topreview=0x7f020011;
        public static final int topreview_normal=0x7f020012;
        public static final int topreview_pressed=0x7f020013;
        public static final int vp_next=0x7f020014;
        public static final int vp_next_normal=0x7f020015;
        public static final int vp_next_pressed=0x7f020016;
        public static final int vp_pause=0x7f020017;
        public static final int vp_pause_normal=0x7f020018;
        public static final int vp_pause_pressed=0x7f020019;
        public static final int vp_play=0x7f02001a;
        public static final int vp_play_normal=0x7f02001b;
        public static final int vp_play_pressed=0x7f02001c;
        public static final int vp_previous=0x7f02001d;
        public static final int vp_previous_normal=0x7f02001e;
        public static final int vp_previous_pressed=0x7f02001f;
        public static final int vp_stop=0x7f020020;
        public static final int vp_stop_normal=0x7f020021;
        public static final int vp_stop_pressed=0x7f020022;
    }
    public static final class id {
        public static final int ImageView01=0x7f070002;
        public static final int checkBox3G=0x7f070004;
        public static final int img=0x7f070009;
        public static final int info=0x7f07000b;
        public static final int input_edit=0x7f07000e;
        public static final int message=0x7f070003;
        public static final int naviFromClipboard=0x7f07001a;
        public static final int papago_pane=0x7f07000c;
        public static final int papago_panesample=0x7f07000d;
        public static final int password_edit=0x7f070008;
        public static final int password_view=0x7f070007;
        public static final int ppgbutton_pane=0x7f07000f;
        public static final int screen=0x7f070000;
        public static final int shareUsing=0x7f07001b;
        public static final int shareUsingSMS=0x7f07001c;
        public static final int text_entry_button=0x7f070001;
        public static final int title=0x7f07000a;
        public static final int tonavi_btn=0x7f070011;
        public static final int topreview_btn=0x7f070010;
        public static final int username_edit=0x7f070005;
        public static final int username_view=0x7f070006;
        public static final int video_pane=0x7f070012;
        public static final int view_btn=0x7f070019;
        public static final int vpbtn_back=0x7f070016;
        public static final int vpbtn_next=0x7f070015;
        public static final int vpbtn_pause=0x7f070017;
        public static final int vpbtn_play=0x7f070018;
        public static final int vpbtn_previous=0x7f070014;
        public static final int vpbutton_pane=0x7f070013;
    }
    public static final class layout {
        public static final int alert_dialog=0x7f030000;
        public static final int alert_dialog_checkbox=0x7f030001;
        public static final int alert_dialog_ime_text=0x7f030002;
        public static final int alert_dialog_text_entry=0x7f030003;
        public static final int list=0x7f030004;
        public static final int main=0x7f030005;
        public static final int vlist=0x7f030006;
    }
    public static final class menu {
        public static final int option_menu=0x7f060000;
    }
    public static final class string {
        public static final int Alter_DIALOG_Clipboard=0x7f05002a;
        public static final int Alter_DIALOG_SPACE_NOT_ENOUGH=0x7f05004f;
        public static final int Alter_Dialog_Btn_ContiuneTry=0x7f050050;
        public static final int DVRERRORMESSAGE=0x7f050054;
        public static final int DVRERRORNOFOLDER=0x7f050019;
        public static final int FlipScreen=0x7f05001a;
        public static final int activity_alert_dialog=0x7f050001;
        public static final int alert_DIALOG_MSG_Re_DOWNLOADMAP=0x7f05004e;
        public static final int alert_dialog_OverDueContext=0x7f050013;
        public static final int alert_dialog_OverDueTilte=0x7f050012;
        public static final int alert_dialog_TMC_CCTV_Warring=0x7f050018;
        public static final int alert_dialog_cancel=0x7f050006;
        public static final int alert_dialog_clean_Clipboard=0x7f050051;
        public static final int alert_dialog_comfirm_cancel_mapdownload=0x7f05002b;
        public static final int alert_dialog_downmapfile_usingnerwork=0x7f050030;
        public static final int alert_dialog_gpssetting=0x7f05000a;
        public static final int alert_dialog_iPoi_GetCurrent=0x7f05001d;
        public static final int alert_dialog_iPoi_NewDest=0x7f05001b;
        public static final int alert_dialog_iPoi_No=0x7f050023;
        public static final int alert_dialog_iPoi_Serach=0x7f050022;
        public static final int alert_dialog_iPoi_Yes=0x7f05001c;
        public static final int alert_dialog_ime_text=0x7f050007;
        public static final int alert_dialog_nativemsg001=0x7f05000e;
        public static final int alert_dialog_nativemsg002=0x7f05000f;
        public static final int alert_dialog_nonsupportdev1=0x7f05000c;
        public static final int alert_dialog_nonsupportdev2=0x7f05000d;
        public static final int alert_dialog_nonsupportdev3=0x7f050014;
        public static final int alert_dialog_nonsupportproduct=0x7f050010;
        public static final int alert_dialog_nosdcard=0x7f050009;
        public static final int alert_dialog_nosdcard_GT_P6800=0x7f050017;
        public static final int alert_dialog_ok=0x7f050005;
        public static final int alert_dialog_password=0x7f050004;
        public static final int alert_dialog_startrecordError=0x7f050016;
        public static final int alert_dialog_startrecordMessage=0x7f050015;
        public static final int alert_dialog_streetviewMessage=0x7f050011;
        public static final int alert_dialog_text_entry=0x7f050002;
        public static final int alert_dialog_tmcdlfailed=0x7f05000b;
        public static final int alert_dialog_username=0x7f050003;
        public static final int alert_dialog_usertitle=0x7f050008;
        public static final int alert_dialog_waitforconnection=0x7f05004d;
        public static final int alert_quit=0x7f050021;
        public static final int app_name=0x7f050000;
        public static final int iMapDownloadDesc=0x7f050031;
        public static final int iMapDownloadError=0x7f050034;
        public static final int iMapDownloadErrorInsufficientStorage1=0x7f050032;
        public static final int iMapDownloadErrorInsufficientStorage2=0x7f050033;
        public static final int iMapDownloadErrorInternetNeeded=0x7f050036;
        public static final int iMapDownloadErrorMediaNotAvailable=0x7f050035;
        public static final int iMapDownloadProgressDownloading=0x7f050039;
        public static final int iMapDownloadProgressExtracting=0x7f05003a;
        public static final int iMapDownloadProgressMessagePostfix=0x7f050038;
        public static final int iMapDownloadProgressMessagePrefix=0x7f050037;
        public static final int iPoiP2pEmailGoogleMapsHyperLink=0x7f050026;
        public static final int iPoiP2pEmailPapagoHyperLink=0x7f050025;
        public static final int iPoiP2pEmailPureTextHint=0x7f050027;
        public static final int iPoiP2pEmailSubjectCaption=0x7f050024;
        public static final int iPoiP2pProfilePoiGpsDataDataDefaultCaption=0x7f050029;
        public static final int iPoiP2pSmsPrompt=0x7f050028;
        public static final int ids_native_findtype_poi=0x7f05002e;
        public static final int ids_native_findtype_road=0x7f05002f;
        public static final int msg_CouldnotfindData=0x7f050055;
        public static final int naviFromClipBoard=0x7f05001e;
        public static final int notificationNaviFromClipboardContentText=0x7f05002d;
        public static final int notificationNaviFromClipboardTicker=0x7f05002c;
        public static final int prefCatConnKey=0x7f05003d;
        public static final int prefCatConnTitle=0x7f05003e;
        public static final int prefCatSetWelcomeKey=0x7f050045;
        public static final int prefCatSetWelcomeTitle=0x7f050046;
        public static final int prefConnAllowMobileDataKey=0x7f050042;
        public static final int prefConnAllowMobileDataSummary=0x7f050044;
        public static final int prefConnAllowMobileDataTitle=0x7f050043;
        public static final int prefConnUseWifiKey=0x7f05003f;
        public static final int prefConnUseWifiSummary=0x7f050041;
        public static final int prefConnUseWifiTitle=0x7f050040;
        public static final int prefSetWelcomeDialogDefaultVal=0x7f05004c;
        public static final int prefSetWelcomeDialogMessage=0x7f05004b;
        public static final int prefSetWelcomeDialogTitle=0x7f05004a;
        public static final int prefSetWelcomeKey=0x7f050047;
        public static final int prefSetWelcomeMessage=0x7f050048;
        public static final int prefSetWelcomeSummary=0x7f050049;
        public static final int preferences=0x7f05003c;
        public static final int shareUsing=0x7f05001f;
        public static final int shareUsingSMS=0x7f050020;
        public static final int toastGoBackHomeDuringIMapDownload=0x7f05003b;
        public static final int using3GandWifiDownloadMap=0x7f050053;
        public static final int usingWifiDownloadMap=0x7f050052;
    }
    public static final class xml {
        public static final int preferences_menu=0x7f040000;
    }
}
