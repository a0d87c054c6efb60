package com.valdetra.adbcenter;

/**
 * Resource IDs — mirrors the standard aapt-generated class.
 */
public final class R {

    private R() {}

    public static final class id {
        public static int tabTools      = 0x7f0801a4;
        public static int tabApps       = 0x7f0801a1;
        public static int tabKeys       = 0x7f0801a2;
        public static int panelTools    = 0x7f080149;
        public static int panelApps     = 0x7f080147;
        public static int panelKeys     = 0x7f080148;
        public static int btnType       = 0x7f08005d;
        public static int btnShell      = 0x7f08005c;
        public static int btnSendKey    = 0x7f08005b;
        public static int btnAllApps    = 0x7f080059;
        public static int btnAdd        = 0x7f080058;
        public static int btnConnectAll = 0x7f08005a;
        public static int spinner       = 0x7f08018c;
        public static int chkVirtual    = 0x7f08006a;
        public static int chkAll        = 0x7f080069;
        public static int lblCount      = 0x7f0800db;
        public static int rvDevices     = 0x7f080167;
        public static int gridKeys      = 0x7f0800bf;
        public static int gridTools     = 0x7f0800c0;
        public static int gridApps      = 0x7f0800be;
        public static int videoArea     = 0x7f0801e2;
        public static int surface       = 0x7f0801a0;
        public static int mirrorBar     = 0x7f080106;
        public static int mBack         = 0x7f0800e7;
        public static int mHome         = 0x7f0800e9;
        public static int mRecent       = 0x7f0800ea;
        public static int txtType       = 0x7f0801dc;
        public static int lblStatus     = 0x7f0800dd;
        public static int lblInfo       = 0x7f0800dc;
        public static int lblCmd        = 0x7f0800da;
        public static int txtHost       = 0x7f0801d6;
        public static int txtSub        = 0x7f0801db;
        public static int dot           = 0x7f080091;
        public static int row           = 0x7f080165;
        public static int txtShell      = 0x7f0801da;
        public static int txtKeyCode    = 0x7f0801d7;
        public static int txtPick       = 0x7f0801d9;
        public static int txtOutput     = 0x7f0801d8;
        public static int txtDisplaySize = 0x7f0801d5;
        public static int mClose        = 0x7f0800e8;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_AdbCenter = 0x7f10020b;
        private style() {}
    }

    public static final class layout {
        public static int activity_main   = 0x7f0b001c;
        public static int activity_mirror = 0x7f0b001d;
        public static int item_device     = 0x7f0b0030;
        private layout() {}
    }

    public static final class color {
        public static int bg       = 0x7f050022;
        public static int panel    = 0x7f0502f8;
        public static int card     = 0x7f05002f;
        public static int line     = 0x7f050067;
        public static int text     = 0x7f05030e;
        public static int green    = 0x7f050063;
        public static int amber    = 0x7f05001b;
        public static int red      = 0x7f050301;
        public static int blue     = 0x7f050023;
        public static int blue_hi  = 0x7f050024;
        public static int dim      = 0x7f05005a;
        public static int green_hi = 0x7f050064;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }
}
