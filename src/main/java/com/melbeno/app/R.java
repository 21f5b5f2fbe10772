package com.melbeno.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int bg = 2131034145;
        public static int green = 2131034206;
        public static int ic_launcher_background = 2131034209;
        public static int red = 2131034874;
    }
    public static final class drawable {
        private drawable() {}
        public static int field_bg = 2131165318;
        public static int ic_launcher_foreground = 2131165329;
        public static int leg_bg = 2131165339;
        public static int logo = 2131165340;
        public static int rechargeborder = 2131165413;
    }
    public static final class id {
        private id() {}
        public static int addGroupFab = 2131230791;
        public static int callBackBtn = 2131230821;
        public static int callHangupBtn = 2131230822;
        public static int callHoldBtn = 2131230823;
        public static int callLegContainer = 2131230824;
        public static int callMuteBtn = 2131230826;
        public static int callStatusBanner = 2131230827;
        public static int confirmCancelBtn = 2131230849;
        public static int confirmNote = 2131230850;
        public static int confirmNumbers = 2131230851;
        public static int confirmStartBtn = 2131230852;
        public static int confirmTitle = 2131230853;
        public static int contactAddBtn = 2131230856;
        public static int contactCancelBtn = 2131230857;
        public static int contactCheck = 2131230858;
        public static int contactCount = 2131230859;
        public static int contactEmpty = 2131230860;
        public static int contactList = 2131230861;
        public static int contactName = 2131230862;
        public static int contactNumber = 2131230863;
        public static int contactSearch = 2131230864;
        public static int editGroupName = 2131230912;
        public static int editGroupNumbers = 2131230913;
        public static int editTitle = 2131230914;
        public static int emptyHint = 2131230919;
        public static int groupCount = 2131230950;
        public static int groupDeleteBtn = 2131230951;
        public static int groupEditBtn = 2131230952;
        public static int groupList = 2131230953;
        public static int groupName = 2131230954;
        public static int groupPreview = 2131230955;
        public static int header = 2131230959;
        public static int missedContainer = 2131231023;
        public static int missedHeader = 2131231024;
        public static int openCallScreenBtn = 2131231077;
        public static int parsedCount = 2131231101;
        public static int pickContactsBtn = 2131231107;
        public static int runningBanner = 2131231126;
        public static int saveGroupBtn = 2131231127;
        public static int settingsBtn = 2131231151;
        public static int setupActionBtn = 2131231152;
        public static int setupStatus = 2131231153;
        public static int simHint = 2131231160;
        public static int simRadioGroup = 2131231161;
    }
    public static final class layout {
        private layout() {}
        public static int activity_call = 2131427356;
        public static int activity_confirm_call = 2131427357;
        public static int activity_contact_picker = 2131427358;
        public static int activity_group_edit = 2131427359;
        public static int activity_group_list = 2131427360;
        public static int activity_settings = 2131427361;
        public static int activity_setup = 2131427362;
        public static int item_contact = 2131427381;
        public static int item_group = 2131427382;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131755019;
    }
}
