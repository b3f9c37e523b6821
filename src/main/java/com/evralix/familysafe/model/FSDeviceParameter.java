/*
 * Holds a device's editable parameters and turns changes into JSON members for a command. clone
 * gives an independent copy to edit through the setters; toCMDString on that copy, given the
 * original, emits only the fields that differ, and equals reports whether any of those same seven
 * fields differ. The two list fields are stored as JSON array text and converted to and from
 * List<String> by JsonParser.
 */
package com.evralix.familysafe.model;

import android.text.TextUtils;

import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FSDeviceParameter implements Serializable, Cloneable {

    private static final long serialVersionUID = 6399879836781736586L;

    private int rate;// 智能上报速率(秒)
    /**
     * String fields start as "" rather than null because toCMDString and equals call methods on
     * them directly; a null passed to a String setter makes those calls throw.
     */
    private String wlist = "";// 白名单，json数组
    private String smssoslist = "";//SOS短信群发
    /**
     * monitor, wg and smsbat are compared by neither toCMDString nor equals, so changing them
     * yields no command text.
     */
    private int monitor = -1;// 声音监听
    private int gps = 0;// GPS的开关
    private int wg = 1;// 语音上报
    private int smsbat = 0;// 低电通知
    private int smssos = 1;// sos开关
    private String sleep = "";// 休眠模式参数
    private String timezone = "";// 时区

    public int getRate() {
        return rate;
    }

    public int getRateMinute() {
        return DateUtil.secondToMinute(rate);
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getWlist() {
        return wlist;
    }

    /**
     * Returns a new empty list when wlist is null or empty, otherwise whatever JsonParser parses
     * from the stored text.
     */
    public List<String> getWlists() {
        List<String> settingWhiteList = new ArrayList<String>();
        if (!TextUtils.isEmpty(wlist)) {
            settingWhiteList = JsonParser.parseJsonToStrings(wlist);
        }
        return settingWhiteList;
    }

    /**
     * A null or empty list is stored as "", which toCMDString sends as []; otherwise the list is
     * stored as JSON array text.
     */
    public void setWlist(List<String> whitelist) {
        String listStr = "";
        if (whitelist != null && whitelist.size() > 0) {
            listStr = JsonParser.parseListToJsonArray(whitelist).toString();
        }
        this.wlist = listStr;
    }

    public void setWlist(String wlist) {
        this.wlist = wlist;
    }

    public String getSmssoslist() {
        return smssoslist;
    }

    public List<String> getSmssoslists() {
        List<String> settingSosList = new ArrayList<String>();
        if (!TextUtils.isEmpty(smssoslist)) {
            settingSosList = JsonParser.parseJsonToStrings(smssoslist);
        }
        return settingSosList;
    }

    public void setSmssoslist(List<String> sosList) {
        String listStr = "";
        if (sosList != null && sosList.size() > 0) {
            listStr = JsonParser.parseListToJsonArray(sosList).toString();
        }
        this.smssoslist = listStr;
    }

    public void setSmssoslist(String smssoslist) {
        this.smssoslist = smssoslist;
    }

    public int getMonitor() {
        return monitor;
    }

    public void setMonitor(int monitor) {
        this.monitor = monitor;
    }

    public int getGps() {
        return gps;
    }

    public void setGps(int gps) {
        this.gps = gps;
    }

    public int getWg() {
        return wg;
    }

    public void setWg(int wg) {
        this.wg = wg;
    }

    public int getSmsbat() {
        return smsbat;
    }

    public void setSmsbat(int smsbat) {
        this.smsbat = smsbat;
    }

    public int getSmssos() {
        return smssos;
    }

    public void setSmssos(int smssos) {
        this.smssos = smssos;
    }

    public String getSleep() {
        return sleep;
    }

    public void setSleep(String sleep) {
        this.sleep = sleep;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public FSDeviceParameter clone() {
        FSDeviceParameter o = null;
        try {
            o = (FSDeviceParameter) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return o;
    }

    /**
     * Appends "key":value pairs, comma-separated and without braces, for each compared field that
     * differs from originalParameter, which must not be null; returns "" when none differ. For
     * example rate 60 against 300 and gps 1 against 0 give "rate":60,"gps":1. rate goes first and
     * never needs a comma.
     */
    public String toCMDString(FSDeviceParameter originalParameter) {
        StringBuffer resultSB = new StringBuffer();

        if (rate != originalParameter.getRate()) {
            resultSB.append("\"rate\":" + rate);
        }

        // Text fields compare ignoring case, so a change only in letter case produces nothing.
        if (!wlist.equalsIgnoreCase(originalParameter.getWlist())) {
            if (!TextUtils.isEmpty(resultSB))
                resultSB.append(",");

            if (TextUtils.isEmpty(wlist))
                resultSB.append("\"wlist\":[]");
            else
                resultSB.append("\"wlist\":" + wlist);
        }


        if (!smssoslist.equalsIgnoreCase(originalParameter.getSmssoslist())) {
            if (!TextUtils.isEmpty(resultSB))
                resultSB.append(",");

            if (TextUtils.isEmpty(smssoslist))
                resultSB.append("\"smssoslist\":[]");
            else
                resultSB.append("\"smssoslist\":" + smssoslist);
        }

        if (gps != originalParameter.getGps()) {
            if (!TextUtils.isEmpty(resultSB))
                resultSB.append(",");

            resultSB.append("\"gps\":" + gps);
        }


        if (smssos != originalParameter.getSmssos()) {
            if (!TextUtils.isEmpty(resultSB))
                resultSB.append(",");

            resultSB.append("\"smssos\":" + smssos);
        }

        if (!sleep.equalsIgnoreCase(originalParameter.getSleep())) {
            if (!TextUtils.isEmpty(resultSB))
                resultSB.append(",");

            // sleep and timezone are quoted as JSON strings, whereas list text is inserted raw as
            // an array.
            resultSB.append("\"sleep\":\"" + sleep + "\"");
        }

        if (!timezone.equalsIgnoreCase(originalParameter.getTimezone())) {
            if (!TextUtils.isEmpty(resultSB))
                resultSB.append(",");

            resultSB.append("\"timezone\":\"" + timezone + "\"");
        }

        return resultSB.toString();
    }

    /**
     * Compares the same seven fields, but case-sensitively, so a case-only change makes this false
     * while toCMDString emits nothing for it. Being typed on FSDeviceParameter, it overloads
     * rather than replaces equals(Object). A null target gives false.
     */
    public boolean equals(FSDeviceParameter target) {
        boolean result = false;

        if (target != null) {
            if (rate == target.getRate()
                    && wlist.equals(target.getWlist())
                    && smssoslist.equals(target.getSmssoslist())
                    && gps == target.getGps()
                    && smssos == target.getSmssos()
                    && sleep.equals(target.getSleep())
                    && timezone.equals(target.getTimezone())) {
                result = true;
            }
        }

        return result;
    }
}
