/*
 * Describes one row of a device-settings list: a left icon resource id, a title, a tips text,
 * right-side text and a switch state. The constructor fills every field, and the setters let a
 * caller change a row after it is built.
 */
package com.evralix.familysafe.model;

import java.io.Serializable;

public class DeviceSettingOption implements Serializable {

    private static final long serialVersionUID = -5761023684591628023L;

    private int leftIconResId;//左侧选项图标资源id
    private String title;//标题
    private String tips;//提示
    private int switchStatus = -1;//0关闭，1打开,-1，不显示
    private String rightText;//右侧文字

    /**
     * Arguments take rightText before switchStatus, unlike the field order, so the switch state is
     * passed last; it replaces the -1 default.
     */
    public DeviceSettingOption(int leftIconResId, String title, String tips, String rightText, int switchStatus) {
        this.leftIconResId = leftIconResId;
        this.title = title;
        this.tips = tips;
        this.rightText = rightText;
        this.switchStatus = switchStatus;
    }

    public int getLeftIconResId() {
        return leftIconResId;
    }

    public void setLeftIconResId(int leftIconResId) {
        this.leftIconResId = leftIconResId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public int getSwitchStatus() {
        return switchStatus;
    }

    public void setSwitchStatus(int switchStatus) {
        this.switchStatus = switchStatus;
    }

    public String getRightText() {
        return rightText;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }
}
