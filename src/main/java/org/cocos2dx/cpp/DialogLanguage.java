package org.cocos2dx.cpp;

/*
	此类用于存弹窗语言
 */
class DialogLanguage {

    String title = "";
    String desc = "";
    String lbtn = "";
    String rbtn = "";

    /**
     * The two-string form leaves desc and lbtn as empty strings, for a dialog with only a title
     * and one button.
     */
    public DialogLanguage(String tit,String rb) {
        this.title = tit;
        this.rbtn = rb;
    }

    public DialogLanguage(String tit,String d,String l,String r) {
        this.title = tit;
        this.desc = d;
        this.lbtn = l;
        this.rbtn = r;
    }
}
