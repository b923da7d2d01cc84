package org.obmetec.contacts;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_menu_delete=0x7f020000;
        public static final int ic_menu_preferences=0x7f020001;
        public static final int icon=0x7f020002;
    }
    public static final class layout {
        public static final int confirmdelete=0x7f030000;
        public static final int filechooser=0x7f030001;
        public static final int listitem=0x7f030002;
        public static final int main=0x7f030003;
        public static final int prefs=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
        public static final int prefsGroup=0x7f040006;
        public static final int prefsNamesOrder=0x7f040005;
        public static final int RadioFirstLast=0x7f040002;
        public static final int RadioLastCmFirst=0x7f040004;
        public static final int RadioLastFirst=0x7f040003;
        public static final int btnCancel=0x7f040008;
        public static final int btnSave=0x7f040009;
        public static final int btnImport=0x7f04000a;
        public static final int btnChooseFile=0x7f04000b;
        public static final int choosefile=0x7f040007;
        public static final int btnWipeNo=0x7f04000d;
        public static final int btnWipeOk=0x7f04000c;
    }
    public static final class id {
        public static final int Button01=0x7f050004;
        public static final int Button02=0x7f050006;
        public static final int ButtonDelCancel=0x7f050001;
        public static final int ButtonDelOk=0x7f050000;
        public static final int ButtonPrefsCancel=0x7f05000e;
        public static final int ButtonPrefsOk=0x7f05000d;
        public static final int FileDescr=0x7f050005;
        public static final int Hello=0x7f050003;
        public static final int Hello2=0x7f05000b;
        public static final int RadioFirstLast=0x7f050008;
        public static final int RadioLastCmFirst=0x7f05000a;
        public static final int RadioLastFirst=0x7f050009;
        public static final int RadioPrefsGroup=0x7f050007;
        public static final int RadioPrefsGrpGroup=0x7f05000c;
        public static final int text=0x7f050002;
    }
}
