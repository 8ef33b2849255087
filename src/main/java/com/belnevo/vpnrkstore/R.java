package com.belnevo.vpnrkstore;

public final class R {
    public static final class id {
        public static final int lvServers=2130903052,tvTitle=2130903063,tvStatus=2130903062,
            tvServer=2130903059,tvPing=2130903058,tvPengumuman=2130903057,tvUsage=2130903064,tvStats=2130903061,
            btnConnect=2130903043,btnRefresh=2130903049,btnPing=2130903047,btnBeli=2130903041,
            btnBaterai=2130903040,btnInfo=2130903045,btnCekPaket=2130903042,btnMotivasi=2130903046,
            btnProxy=2130903048,btnFastest=2130903044,cardPengumuman=2130903050,
            ivLogo=2130903051,ring1=2130903053,ring2=2130903054,ring3=2130903055,
            splashRoot=2130903056,tvSplashTitle=2130903060;
    }
    public static final class layout { public static final int activity_main=2130968576,activity_splash=2130968577; }
    public static final class mipmap { public static final int ic_launcher=2131034112; }
    public static final class drawable { public static final int ic_launcher=2130837509,btn_ping=2130837507,btn_refresh=2130837508,btn_connect=2130837506,bg_card=2130837505,bg_announce=2130837504,splash_logo=2130837511,ring_pulse=2130837510; }
    public static final class color { public static final int bg=2130771970,card=2130771971,card2=2130771972,accent=2130771968,green=2130771973,red=2130771975,amber=2130771969,text=2130771977,muted=2130771974,vless=2130771978,vmess=2130771979,ssh=2130771976; }
    public static final class style { public static final int AppTheme=2131099648; }
}
