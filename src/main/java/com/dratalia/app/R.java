package com.dratalia.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0700ce;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0700cf;
        public static int rn_edit_text_material = 0x7f0700dd;
        public static int src_assets_brand_boshang_icon_256 = 0x7f0700de;
        public static int src_assets_inventory_materialthumb = 0x7f0700df;
        public static int src_assets_inventory_productthumb = 0x7f0700e0;
        public static int src_assets_inventory_warningthumb = 0x7f0700e1;

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f090041;
        public static int react_native_inspector_proxy_port = 0x7f090042;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001d;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;

        private style() {}
    }
}
