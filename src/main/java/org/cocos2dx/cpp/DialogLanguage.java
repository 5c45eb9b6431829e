/*
 * Holds the title, body text and left and right button labels of a two-button dialog.
 */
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
     * This form leaves desc and lbtn as empty strings.
     */
    public DialogLanguage(String title,String rbtn) {
        this.title = title;
        this.rbtn = rbtn;
    }

    public DialogLanguage(String title,String desc,String lbtn,String rbtn) {
        this.title = title;
        this.desc = desc;
        this.lbtn = lbtn;
        this.rbtn = rbtn;
    }
}
